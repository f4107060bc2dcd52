/*
 * Retrofit contract for card endpoints on the cash server: paged search, bulk creation and bulk
 * update. Retrofit drops null query arguments, so the boxed filters in the search are optional.
 * The query names differ in case between endpoints (shopid here, shopId below) and must match the
 * server exactly.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

import su.obvaza.loyalty.domain.cards.Card;
import su.obvaza.loyalty.domain.cards.CardSearchResult;
import su.obvaza.loyalty.domain.cards.GroupCardResponse;

public interface CardsApi {

    @GET("dictionaries/cards/bypage")
    Call<CardSearchResult> findCardByPage(
            @Query(value = "clusterId", encoded = true) String clusterId,
            @Query(value = "shopid", encoded = true) String shopCode,
            @Query("page") int page,
            @Query("size") int size,
            @Query("number") String number,
            @Query("number_like") Boolean numberLike,
            @Query("idcardgroup") Integer idCardGroup,
            @Query("idclient") String idClient
    );

    @POST("v2/cards/groupCreate")
    Call<List<GroupCardResponse>> groupCreate(
            @Body List<Card> cards,
            @Query("shopId") String shopCode,
            @Query("clusterId") String clusterId);

    /**
     * The card body carries the values to apply. Numbers and fields are sent as repeated query
     * parameters, e.g. numbers=100&numbers=101.
     */
    @PUT("v2/cards/groupUpdate")
    Call<List<GroupCardResponse>> groupUpdate(
            @Body Card card,
            @Query("numbers") List<String> cards,
            @Query("fields") List<String> fields,
            @Query("shopId") String shopCode,
            @Query("clusterId") String clusterId);

}
