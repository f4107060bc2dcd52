/*
 * Defines card operations performed on behalf of a user: batch creation and batch update, both
 * answered with per-group responses, and a paged search. Every method may throw
 * ServiceLoyaltyException.
 */
package su.obvaza.loyalty.service.impl.cards;

import java.util.List;

import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.cards.Card;
import su.obvaza.loyalty.domain.cards.CardSearchResult;
import su.obvaza.loyalty.domain.cards.GroupCardResponse;
import su.obvaza.loyalty.service.ServiceLoyaltyException;

public interface CardService {
    List<GroupCardResponse> createCards(LoyaltyUser user, List<Card> cards) throws ServiceLoyaltyException;
    List<GroupCardResponse> updateCards(LoyaltyUser user, Card body, List<String> numbers, List<String> fields) throws ServiceLoyaltyException;
    /**
     * The boxed parameters numberLike, idCardGroup and idClient can be null, unlike the primitive
     * page and size.
     */
    CardSearchResult findCardByPage(LoyaltyUser user, String clusterId, int page, int size, String number, Boolean numberLike, Integer idCardGroup, String idClient) throws ServiceLoyaltyException;
}
