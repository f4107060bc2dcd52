package su.obvaza.loyalty.domain.lifelimit;

/**
 * Единица интервала. Имя подставляется в тексты вида "через 2 мес.", "с начала текущ. мес.".
 */
public enum IntervalMetric {
    DAY("дн."),
    WEEK("нед."),
    MONTH("мес."),
    YEAR("г.");

    /**
     * Shadows the meaning of Enum.name(): getName() returns the short label, while name() returns
     * the constant.
     */
    private final String name;

    IntervalMetric(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
