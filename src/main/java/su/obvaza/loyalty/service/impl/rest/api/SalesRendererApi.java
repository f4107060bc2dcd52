/*
 * Retrofit endpoints of the sales renderer service: rendering a receipt to an image, fetching the
 * logo and the stylesheet, and looking up a receipt by its transaction data. Every method declares
 * a JSON content type.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import su.obvaza.loyalty.service.impl.rest.api.model.CashDocumentDto;

public interface SalesRendererApi {

    /**
     * The paths have no leading slash, so Retrofit resolves them under the path of the base
     * address rather than from the host root.
     */
    @Headers("Content-Type:application/json")
    @POST("v1/renderReceiptAsImage")
    Call<ResponseBody> renderReceiptAsImage(@Body CashDocumentDto cashDocument);

    @Headers("Content-Type:application/json")
    @GET("v1/css/picts/logo1.png")
    Call<ResponseBody> getLogo();

    @Headers("Content-Type:application/json")
    @GET("v1/css/style.css")
    Call<ResponseBody> getStyles();

    /**
     * With encoded set, the values go into the query string without further URL-encoding.
     * timeFromCash is in epoch milliseconds, as the controller passes Date.getTime().
     */
    @Headers("Content-Type:application/json")
    @GET("v1/getReceiptByTransactionData")
    Call<ResponseBody> getReceiptByTransactionsData(@Query(value = "shopId", encoded = true) String shopId,
                                                    @Query(value = "cashCode", encoded = true) String cashCode,
                                                    @Query(value = "shiftNum", encoded = true) Integer shiftNum,
                                                    @Query(value = "checkNum", encoded = true) Integer checkNum,
                                                    @Query(value = "timeFromCash", encoded = true) Long timeFromCash);
}
