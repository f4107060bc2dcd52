/*
 * Retrofit GET that returns the list of cash register descriptions from the cashes endpoint.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

import su.obvaza.loyalty.service.impl.rest.api.model.CashInfoDto;

public interface CashesApi {

    @GET("cashes")
    Call<List<CashInfoDto>> getCashes();
}
