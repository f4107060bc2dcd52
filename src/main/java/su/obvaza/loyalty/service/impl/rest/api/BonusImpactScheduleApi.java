/*
 * Retrofit contract for schedule records on the cash server: counting and paging by type, plus
 * create, delete and update by id. The type and paging values are marked encoded, so Retrofit
 * inserts them without URL-escaping, and callers must pass values that need no escaping.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import su.obvaza.loyalty.domain.Schedule;

public interface BonusImpactScheduleApi {

    @GET("schedules/count/byType")
    Call<Long> getCount(@Query(value = "type", encoded = true) String type);

    @GET("schedules/byPage")
    Call<List<Schedule>> getSchedulesByPage(
            @Query(value = "type", encoded = true) String type,
            @Query(value = "page", encoded = true) int page,
            @Query(value = "size", encoded = true) int size);

    @POST("schedules")
    Call<Void> addSchedule(@Body Schedule bonusImpactScheduleLog);

    @DELETE("schedules/{id}")
    Call<Void> removeSchedule(@Path("id") String id);

    @PUT("schedules/{id}")
    Call<Void> updateSchedule(@Path("id") String id, @Body Schedule bonusImpactScheduleLog);
}
