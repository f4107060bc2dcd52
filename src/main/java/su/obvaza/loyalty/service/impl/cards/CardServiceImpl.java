/*
 * Implements CardService by forwarding every call, with identical arguments, to the
 * CardsApiController bean and returning its result unchanged. It adds no validation, mapping or
 * exception handling, so a ServiceLoyaltyException from the controller reaches the caller as is.
 */
package su.obvaza.loyalty.service.impl.cards;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.cards.Card;
import su.obvaza.loyalty.domain.cards.CardSearchResult;
import su.obvaza.loyalty.domain.cards.GroupCardResponse;
import su.obvaza.loyalty.service.ServiceLoyaltyException;
import su.obvaza.loyalty.service.impl.rest.api.CardsApiController;

@Service
public class CardServiceImpl implements CardService{

    /**
     * Set once through constructor injection; the field is final.
     */
    private final CardsApiController cardsApiController;

    @Autowired
    public CardServiceImpl(CardsApiController cardsApiController) {
        this.cardsApiController = cardsApiController;
    }

    @Override
    public List<GroupCardResponse> createCards(LoyaltyUser user, List<Card> cards) throws ServiceLoyaltyException {
        return cardsApiController.createCards(user, cards);
    }

    @Override
    public List<GroupCardResponse> updateCards(LoyaltyUser user, Card body, List<String> numbers, List<String> fields) throws ServiceLoyaltyException {
        return cardsApiController.updateCards(user, body, numbers, fields);
    }

    @Override
    public CardSearchResult findCardByPage(LoyaltyUser user, String clusterId, int page, int size, String number, Boolean numberLike, Integer idCardGroup, String idClient) throws ServiceLoyaltyException {
        // page and size pass through unchecked, so any range rules are the controller's.
        return cardsApiController.findCardByPage(user, clusterId, page, size, number, numberLike, idCardGroup, idClient);
    }
}
