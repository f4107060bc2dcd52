package su.obvaza.loyalty.service.impl.rest.api;

import java.util.Collection;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import su.obvaza.loyalty.service.impl.rest.api.model.SegmentInfo;

/**
 * Endpoints of the segment (BI) server; paths are relative to the address built in ObvazaBiClient.
 */
public interface ObvazaBiApi {

    @GET("service/version")
    Call<String> getApiVersion();

    @GET("segment/infos")
    Call<Collection<SegmentInfo>> getSegmentInfos();

    /**
     * The segment name is sent unescaped (encoded = true), so the caller must pass it already
     * URL-encoded.
     */
    @GET("segment/sections/name")
    Call<Collection<String>> getSectionsBySegment(
        @Query(value = "segmentName", encoded = true) String segmentName
    );

}
