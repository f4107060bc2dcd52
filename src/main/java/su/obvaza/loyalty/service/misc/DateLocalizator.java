/*
 * Formats dates as day, full month name and year for Russian output, with one overload for Date
 * and one for LocalDate.
 */
package su.obvaza.loyalty.service.misc;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import su.obvaza.loyalty.domain.utils.LoyaltyConstants;

/**
 * Утилита для преобразования даты в языковое представление.
 */
public abstract class DateLocalizator {

    public static String getRusDate(Date date) {

        Locale local = new Locale("ru", "RU");

        DateFormatSymbols russSymbol = DateFormatSymbols.getInstance(local);
        // Month names come from LoyaltyConstants rather than from the locale, and only this
        // overload uses that list.
        russSymbol.setMonths(LoyaltyConstants.RUSSIAN_MONTHS);

        // A new formatter per call keeps it unshared, as SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy", russSymbol);

        return sdf.format(date);
    }

    /**
     * Uses the locale's own month names through java.time instead of the custom list above.
     */
    public static String getRusDate(LocalDate date) {

        Locale local = new Locale("ru", "RU");

        DateTimeFormatter formatter =
                DateTimeFormatter.ofPattern("d MMMM yyyy", local);

        return date.format(formatter);
    }


}
