/*
 * Retrofit declarations for the verifications dictionary: count, fetch by id, single and bulk
 * save, update, delete, paged find, existence check and highest id. Every method takes the
 * clusterId and shopid query parameters. Because of encoded = true, Retrofit puts their values
 * into the URL as given, without percent-encoding them again.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import java.util.Collection;
import java.util.List;

import org.springframework.ui.ModelMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import su.obvaza.loyalty.domain.cards.Verification;

public interface VerificationsApi {

    @GET("dictionaries/verifications/count")
    Call<Long> getCount(
            @Query(value = "clusterId", encoded = true) String clusterId,
            @Query(value = "shopid", encoded = true) String shopid);

    @GET("dictionaries/verifications/id/{id}")
    Call<Verification> getById(
            @Path("id") Integer id,
            @Query(value = "clusterId", encoded = true) String clusterId,
            @Query(value = "shopid", encoded = true) String shopid);

    /**
     * Single create posts one Verification as a JSON body to the collection path and gets a
     * ModelMap back.
     */
    @Headers("Content-Type:application/json")
    @POST("dictionaries/verifications")
    Call<ModelMap> save(
            @Query(value = "clusterId", encoded = true) String clusterId,
            @Query(value = "shopid", encoded = true) String shopid,
            @Body Verification verification);

    /**
     * Bulk save is an overload that differs by body type; it goes to the separate save sub-path
     * and returns no body.
     */
    @Headers("Content-Type:application/json")
    @POST("dictionaries/verifications/save")
    Call<Void> save(
            @Query(value = "clusterId", encoded = true) String clusterId,
            @Query(value = "shopid", encoded = true) String shopid,
            @Body Collection<Verification> verifications);

    @Headers("Content-Type:application/json")
    @PUT("dictionaries/verifications/id/{id}")
    Call<ModelMap> update(
            @Path("id") Integer id,
            @Query(value = "clusterId", encoded = true) String clusterId,
            @Query(value = "shopid", encoded = true) String shopid,
            @Body Verification verification);

    @DELETE("dictionaries/verifications/id/{id}")
    Call<Void> delete(
            @Path("id") Integer id,
            @Query(value = "clusterId", encoded = true) String clusterId,
            @Query(value = "shopid", encoded = true) String shopid);

    /**
     * The Java parameter number is sent as the page query parameter, and size is sent as size.
     */
    @GET("dictionaries/verifications/find")
    Call<List<Verification>> find(
            @Query(value = "clusterId", encoded = true) String clusterId,
            @Query(value = "shopid", encoded = true) String shopid,
            @Query(value = "page", encoded = true) Integer number,
            @Query(value = "size", encoded = true) Integer size);

    /**
     * Returns a Boolean body, which the controller reads as false when it is null.
     */
    @GET("dictionaries/verifications/id/{id}/exists")
    Call<Boolean> exist(
            @Path("id") Integer id,
            @Query(value = "clusterId", encoded = true) String clusterId,
            @Query(value = "shopid", encoded = true) String shopid);

    /**
     * Returns the highest stored id as an Integer body.
     */
    @GET("dictionaries/verifications/maxId")
    Call<Integer> getMaxId(
            @Query(value = "clusterId", encoded = true) String clusterId,
            @Query(value = "shopid", encoded = true) String shopid);

}
