/*
 * Renders a LifeLimit as one Russian display line built from a start part and an end part, each
 * chosen by the interval condition on that side. The start side handles more conditions than the
 * end side, and any unhandled condition falls back to an administrator error text.
 */
package su.obvaza.loyalty.service.impl.utils;

import su.obvaza.loyalty.domain.lifelimit.LifeLimit;

public class LifeLimitUtils {

    private LifeLimitUtils() {
        throw new IllegalStateException("Utility class");
    }

    public static String getHumanizedDisplayValue(LifeLimit lifeLimit) {

        // A missing limit gets a single notice instead of the start and end line.
        if (lifeLimit == null) {
            return "Срок действия - не задан!";
        }

        // The result has the form 'Начало - <start> Окончание - <end>'.
        StringBuilder bonus = new StringBuilder();
        bonus.append("Начало - ").append(getBeginDisplayValue(lifeLimit));
        bonus.append(" ");
        bonus.append("Окончание - ").append(getEndDisplayValue(lifeLimit));

        return bonus.toString();
    }

    private static String getBeginDisplayValue(LifeLimit lifeLimit) {

        StringBuilder displayStartValue = new StringBuilder();
        // A null condition reads as not defined, which is a different text from the one for
        // NOT_SET.
        if (lifeLimit.getBeginIntervalCondition() == null) {
            displayStartValue.append("Не определено");
            return displayStartValue.toString();
        }
        switch (lifeLimit.getBeginIntervalCondition()) {
            case NOT_SET: {
                displayStartValue.append("Не задано");
                break;
            }
            case THROUGH: {
                // For a value of 3 this yields 'через 3 ' followed by the metric's name. The
                // metric must be set, or this throws NullPointerException.
                displayStartValue.append("через ").append(lifeLimit.getBeginIntervalValue()).append(" ").append(lifeLimit.getBeginIntervalMetric().getName());
                break;
            }
            case DATE: {
                // Uses the DateLocalizator from the misc package, not the one in this package.
                displayStartValue.append(su.obvaza.loyalty.service.misc.DateLocalizator.getRusDate(lifeLimit.getBeginRangeDate()));
                break;
            }
            case BEGIN_CURRENT: {
                // BEGIN_CURRENT and BEGIN_NEXT are handled only on the start side, and each reads
                // its own metric getter.
                displayStartValue.append("с начала текущ. ").append(lifeLimit.getBeginDateWithBeginCurrentMetric().getName());
                break;
            }
            case BEGIN_NEXT: {
                displayStartValue.append("начиная со след. ").append(lifeLimit.getBeginDateWithBeginNextMetric().getName());
                break;
            }
            default: {
                displayStartValue.append("Ошибка. Обратитесь к администратору.");
                break;
            }
        }
        return displayStartValue.toString();
    }

    private static String getEndDisplayValue(LifeLimit lifeLimit) {

        StringBuilder displayEndValue = new StringBuilder();
        if (lifeLimit.getEndIntervalCondition() == null) {
            displayEndValue.append("Не определено");
            return displayEndValue.toString();
        }
        // Only NOT_SET, THROUGH and DATE are handled for the end; any other condition gets the
        // error text.
        switch (lifeLimit.getEndIntervalCondition()) {
            case NOT_SET: {
                displayEndValue.append("Не задано");
                break;
            }
            case THROUGH: {
                displayEndValue.append("через ").append(lifeLimit.getEndIntervalValue()).append(" ").append(lifeLimit.getEndIntervalMetric().getName());
                break;
            }
            case DATE: {
                displayEndValue.append(su.obvaza.loyalty.service.misc.DateLocalizator.getRusDate(lifeLimit.getEndRangeDate()));
                break;
            }
            default: {
                displayEndValue.append("Ошибка. Обратитесь к администратору.");
                break;
            }
        }
        return displayEndValue.toString();
    }
}
