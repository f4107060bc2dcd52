package su.obvaza.loyalty.domain.cards;

/**
 * Страница результатов поиска (Card).
 */
public class CardSearchResult extends EntitySearchResult<Card> {
}
