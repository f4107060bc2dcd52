/*
 * Retrofit contract for catalogs on the cash server: existence checks for one id or a batch, bulk
 * deletion, and saving a catalog with its items, each scoped by cluster and shop. Every parameter
 * is marked encoded, so Retrofit passes values without URL-escaping and callers must supply
 * strings that need none. Null cluster or shop values are left out of the query.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import su.obvaza.loyalty.service.impl.rest.api.body.CatalogWithInventsBody;

public interface CatalogsApi {

    @GET("dictionaries/catalogs/id/{id}/exists")
    Call<Boolean> existCatalog(
        @Path(value = "id", encoded = true) String id,
        @Query(value = "clusterId", encoded = true) String clusterId,
        @Query(value = "shopid", encoded = true) String shopid
    );

    /**
     * Ids go out as repeated query parameters, e.g. catalogIds=3&catalogIds=7, even though the
     * method is POST and has no body.
     */
    @POST("dictionaries/catalogs/getExistsByIds")
    Call<List<Integer>> getExistsCatalogsIds(
        @Query(value = "catalogIds", encoded = true) List<Integer> currentCatalogIds,
        @Query(value = "clusterId", encoded = true) String clusterId,
        @Query(value = "shopid", encoded = true) String shopid
    );

    @POST("dictionaries/catalogs/multiDeleteWithInvents")
    Call<Void> deleteCatalogsWithItems(
        @Query(value = "catalogIds", encoded = true) List<String> ids,
        @Query(value = "clusterId", encoded = true) String clusterId,
        @Query(value = "shopid", encoded = true) String shopid
    );

    @POST("dictionaries/catalogs/saveWithInvents")
    Call<Void> saveCatalogWithItems(
        @Body CatalogWithInventsBody catalogDto,
        @Query(value = "clusterId", encoded = true) String clusterId,
        @Query(value = "shopid", encoded = true) String shopid
    );

}
