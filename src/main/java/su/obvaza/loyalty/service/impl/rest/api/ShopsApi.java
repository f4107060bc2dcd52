package su.obvaza.loyalty.service.impl.rest.api;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import su.obvaza.loyalty.service.impl.rest.api.model.ShopInfoDto;

/**
 * Retrofit interface for the shop endpoints. Each method returns a Call that the controller runs.
 */
public interface ShopsApi {


    /**
     * Получение списка магазинов, отфильтрованного по меткам групп
     *
     * @param labelIds метки групп магазинов
     *
     * @return список магазинов
     */
    @GET("shops/short")
    Call<List<ShopInfoDto>> getShopsByLabelId(@Query(value = "shopLabelIds", encoded = true) List<String> labelIds);

    /**
     * Получение списка всех магазинов
     *
     * @return список всех магазинов
     */
    @GET("shops/short")
    Call<List<ShopInfoDto>> getShops();


    /**
     * Получение магазина по коду
     *
     * @param shopCode код магазина
     * @return магазин
     */
    @GET("shops/{shopCode}")
    Call<ShopInfoDto> getShopByCode(@Path("shopCode") String shopCode);

    /**
     * Проверка на наличие магазина по коду
     * @param shopCode код магазина
     * @return true или false
     */
    @GET("shops/{shopCode}/exists")
    Call<Boolean> isExistShop(@Path("shopCode") String shopCode);;
}
