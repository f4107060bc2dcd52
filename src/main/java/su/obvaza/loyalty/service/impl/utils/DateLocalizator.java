/*
 * Formats dates as day, full month name and year in the Russian locale, for both legacy Date and
 * LocalDate values.
 */
package su.obvaza.loyalty.service.impl.utils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import su.obvaza.loyalty.domain.utils.LoyaltyConstants;

public class DateLocalizator {

    public static String getRusDate(Date date) {
        Locale local = new Locale("ru", "RU");
        DateFormatSymbols russSymbol = DateFormatSymbols.getInstance(local);
        // Month names come from LoyaltyConstants.RUSSIAN_MONTHS instead of the locale's own names,
        // which the LocalDate overload keeps.
        russSymbol.setMonths(LoyaltyConstants.RUSSIAN_MONTHS);
        SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy", russSymbol);
        return sdf.format(date);
    }

    public static String getRusDate(LocalDate date) {
        Locale local = new Locale("ru", "RU");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("d MMMM yyyy", local);
        return date.format(formatter);
    }
}
