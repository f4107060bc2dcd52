package su.obvaza.loyalty.domain.cards;

/**
 * Страница результатов поиска (Client).
 */
public class ClientSearchResult extends EntitySearchResult<Client> {
}
