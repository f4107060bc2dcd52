/*
 * Declares two Retrofit GET endpoints of the scheduled accrual service: the total count of entries
 * and one page of them. AccountScheduledImpactController wraps both calls.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import su.obvaza.loyalty.domain.AccountingScheduledImpact;

/**
 *  Интерфейс для общения с методами построения графика плановых начислений через RestService
 */
public interface AccountScheduledImpactApi {

    @GET("accountingScheduledImpacts/count")
    Call<Long> getCount();

    @GET("accountingScheduledImpacts/byPage")
    Call<List<AccountingScheduledImpact>> getAccountScheduledImpactsByPage(
        @Query("page") int page,
        @Query("size") int size);
}
