package su.obvaza.loyalty.service.impl.rest.api;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import su.obvaza.loyalty.service.impl.rest.api.model.ValutInfoDto;

/**
 * Retrofit interface for the currency endpoint.
 */
public interface  ValutsApi {

    /**
     * Получение списка валют, доступных на магазине
     *
     * @param shopId код магазина
     *
     * @return список валют
     */
    @GET("v2/valuts")
    Call<List<ValutInfoDto>> getValuts(@Query(value = "shopId", encoded = true) String shopId);
}
