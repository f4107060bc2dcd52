package su.obvaza.loyalty.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Сведения о сервере (rest/v1/version, rest/system/info): версия, сборка, тип, режим и версия
 * REST API.
 * <p>
 * Проверка версии REST API: versionRest сравнивается с минимальной версией по частям, разделённым
 * точкой, как числа (у каждой части берутся ведущие цифры, недостающие части считаются нулём).
 * Проходят версии не ниже минимальной: при минимуме 1.0 проходят "1", "1.0", "1.0.3", "1.2",
 * "2.0", "10.1"; не проходят "0.9", "0.10.5", пустая строка, строка без цифр и отсутствие
 * versionRest.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerInfo {

    /** Минимальная версия REST API кассового сервера для работы приложения. */
    public static final String MIN_REST_API_VERSION = "1.0";
    /** Минимальная версия REST API кассового сервера для выгрузки скидочной схемы и каталогов. */
    public static final String MIN_REST_API_VERSION_DISCOUNT = "1.0";

    private String version;
    private String buildNumber;
    private String serverType;
    private String serverMode;
    private String versionRest;

    /**
     * @return true, если версия REST API сервера не ниже {@link #MIN_REST_API_VERSION}
     */
    public boolean verificationRestApiVersion() {
        return isVersionAtLeast(versionRest, MIN_REST_API_VERSION);
    }

    /**
     * @return true, если версия REST API сервера не ниже {@link #MIN_REST_API_VERSION_DISCOUNT}
     */
    public boolean verificationRestApiVersionDiscount() {
        return isVersionAtLeast(versionRest, MIN_REST_API_VERSION_DISCOUNT);
    }

    /**
     * Compares numerically part by part, so "10.1" beats "2.0" even though it sorts lower as text.
     */
    private static boolean isVersionAtLeast(String actual, String minimal) {
        // Null, blank, or anything not starting with a digit after trimming fails at once.
        // Examples are "", "v1" and " .5".
        if (actual == null || !actual.trim().matches("\\d.*")) {
            return false;
        }
        // split drops trailing empty parts, so "1." becomes ["1"]. An empty middle part, as in
        // "1..2", parses as 0 through the prepended "0".
        String[] actualParts = actual.trim().split("\\.");
        String[] minimalParts = minimal.split("\\.");
        // Missing parts count as 0. So "1" against "1.0" compares 1=1 and then 0=0, and passes.
        for (int i = 0; i < Math.max(actualParts.length, minimalParts.length); i++) {
            // ведущие цифры части ("2-SNAPSHOT" -> 2), нет цифр или нет части -> 0
            long a = i < actualParts.length ? Long.parseLong("0" + actualParts[i].replaceFirst("\\D.*$", "")) : 0;
            long m = i < minimalParts.length ? Long.parseLong("0" + minimalParts[i].replaceFirst("\\D.*$", "")) : 0;
            // The first differing part decides. For "0.10.5" against "1.0", 0<1 fails; for "1.2",
            // 1=1 and then 2>0 passes.
            if (a != m) {
                return a > m;
            }
        }
        return true;
    }
}
