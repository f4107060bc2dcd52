/*
 * Retrofit contract for the bonus accrual scheduler on the cash server. It can rebuild, pause and
 * resume the scheduler's task, read its state and current schedule, and run one impact for an
 * action and a terminal. The control calls return raw bodies, so BonusImpactsPlannerController
 * looks only at their status codes.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import okhttp3.ResponseBody;

import org.springframework.ui.ModelMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import su.obvaza.loyalty.domain.Schedule;

public interface BonusImpactsPlannerApi {

    @POST("schedulers/bonuses/recreate")
    Call<ResponseBody> recreate();

    @GET("schedulers/bonuses/status")
    Call<Schedule.WorkingState> getStatus();

    @PUT("schedulers/bonuses/resume")
    Call<ResponseBody> resume();

    @PUT("schedulers/bonuses/pause")
    Call<ResponseBody> pause();

    @POST("schedulers/bonuses/execute/{actionId}/{terminalId}")
    Call<ResponseBody> executeImpact(@Path("actionId") String actionId,
                                     @Path("terminalId") String terminalId,
                                     @Body ModelMap params) throws Exception;

    @GET("schedulers/bonuses/current")
    Call<Schedule> getCurrentSchedule();
}
