package su.obvaza.loyalty.domain.cards;

/**
 * Страница результатов поиска (CardGroup).
 */
public class CardGroupSearchResult extends EntitySearchResult<CardGroup> {
}
