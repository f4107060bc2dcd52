package su.obvaza.loyalty.service.impl.rest.api;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.ui.ModelMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import su.obvaza.loyalty.domain.CounterToUnload;
import su.obvaza.loyalty.service.impl.rest.api.model.CounterSum;

/**
 * Counter server endpoints. All paths start with "/", so Retrofit resolves them from the host root
 * and ignores any path in the base URL. CountersController builds that URL from host and port
 * only, with no "rest/" segment.
 */
public interface CountersApi {

    /**
     * Метод для проверки наличия счетчика в БД
     *
     * @param id уникальный идентификатор счетчика
     * @return тру - если счетчик существует, иначе - нет
     */
    @GET("/v1/counters/exist/{id}")
    Call<Boolean> isExist(@Path("id") String id);

    /**
     * Метод для выгрузки списка счетчиков на сервер
     *
     * @param counters список счетчиков для выгрузки
     */
    @POST("/v1/counters/save")
    Call<Void> save(@Body List<CounterToUnload> counters);

    /**
     * Гет-метод для получения списка счетчиков с телефоном
     *
     * @param destination телефон участника программы лояльности
     * @return список счетчиков с телефоном
     */
    @GET("/v1/destinations/{destination}/counters")
    Call<List<CounterSum>> getSumCounters(@Path("destination") String destination);

    /**
     * Метод получения генеральной суммы по счетчику
     *
     * @param counterName имя счетчика
     * @param cardNumber  номер карты
     * @return генеральное число именного счетчика по карте
     */
    @GET("/v1/counters/sumCountersByName")
    Call<BigDecimal> getGeneralSumCountersByName(@Query("counterName") String counterName, @Query("cardNumber") String cardNumber);

    /**
     * Метод для получения данных о счетчике
     *
     * @param counterId   идентификатор счетчика
     * @param destination телефон участника программы лояльности
     * @return данные по счетчику
     */
    @GET("/v1/destinations/{destination}/counters/{counterId}")
    Call<ModelMap> getSumCounterById(@Path("counterId") String counterId, @Path("destination") String destination);
}
