package su.obvaza.loyalty.domain.cards;

/**
 * Страница результатов поиска (Organization).
 */
public class OrganizationSearchResult extends EntitySearchResult<Organization> {
}
