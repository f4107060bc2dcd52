package su.obvaza.loyalty.domain.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Утилиты для дат акций.
 */
public final class CampaignUtils {

    private CampaignUtils() {
    }

    /**
     * Та же календарная дата (в часовом поясе по умолчанию) с заданным временем; null для null.
     */
    public static Date convertFromDateTimeFormatWithTime(Date date, int hour, int minute, int second, int millis) {
        if (date == null) {
            return null;
        }
        // getInstance() uses the JVM default time zone and locale, so the calendar date depends on
        // them.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar is lenient by default: hour 24 rolls over, e.g. 24:00:00.000 gives the next
        // midnight.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millis);
        return calendar.getTime();
    }
}
