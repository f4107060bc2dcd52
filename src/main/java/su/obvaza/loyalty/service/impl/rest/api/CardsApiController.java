/*
 * Runs card search, bulk creation and bulk update on the cash server for a given user, sending the
 * shop code stored by init with every request. Each method throws ServiceLoyaltyException with its
 * own message when the status is not 2xx, and otherwise returns the decoded body.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import java.util.List;

import org.springframework.stereotype.Service;

import retrofit2.Response;

import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.cards.Card;
import su.obvaza.loyalty.domain.cards.CardSearchResult;
import su.obvaza.loyalty.domain.cards.GroupCardResponse;
import su.obvaza.loyalty.service.ServiceLoyaltyException;

@Service
public class CardsApiController extends CsAbstractRestController<CardsApi> {

    /**
     * Always null, so Retrofit leaves clusterId out of create and update requests; the search
     * takes its cluster from the caller instead.
     */
    private static final String CLUSTER_ID = null;

    private String shopCode;

    @Override
    protected void init() {
        // Stored each time init runs. Requests use the last stored value, so a property change
        // reaches them only if init runs again.
        this.shopCode = propertyService.getProperty("exchanger.rest.shop");
    }

    public List<GroupCardResponse> createCards(final LoyaltyUser loyaltyUser, final List<Card> cards) throws ServiceLoyaltyException {
        final Response<List<GroupCardResponse>> response = execute(api.groupCreate(cards, shopCode, CLUSTER_ID), loyaltyUser);
        if (!response.isSuccessful()) {
            throw new ServiceLoyaltyException("Ошибка при генерации карт на кассовом сервере");
        }
        return  response.body();
    }

    public List<GroupCardResponse> updateCards(LoyaltyUser loyaltyUser, Card body, List<String> numbers, List<String> fields) throws ServiceLoyaltyException {
        final Response<List<GroupCardResponse>> response = execute(api.groupUpdate(body, numbers, fields, shopCode, CLUSTER_ID), loyaltyUser);
        if (!response.isSuccessful()) {
            throw new ServiceLoyaltyException("Ошибка при обновлении карт на кассовом сервере");
        }
        return response.body();
    }

    public CardSearchResult findCardByPage(LoyaltyUser loyaltyUser, String clusterId, int page, int size, String number, Boolean numberLike, Integer idCardGroup, String idClient) throws ServiceLoyaltyException {
        final Response<CardSearchResult> response = execute(api.findCardByPage(clusterId, shopCode, page, size, number, numberLike, idCardGroup, idClient), loyaltyUser);
        if (!response.isSuccessful()) {
            throw new ServiceLoyaltyException("Ошибка получения карт");
        }
        return response.body();
    }

}
