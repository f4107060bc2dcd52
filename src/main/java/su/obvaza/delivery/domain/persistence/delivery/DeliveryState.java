package su.obvaza.delivery.domain.persistence.delivery;

/**
 * State of a delivery; the states and transitions mirror those of campaigns.
 */
public enum DeliveryState {
    /**
     * Constant names, not the display strings, identify a state; renaming a constant changes
     * name() and valueOf() results.
     */
    DRAFT("Черновик"),
    CONFIRM("На утверждении"),
    ACTIVE("Активная"),
    DRAFT_ACTIVE("Черновик активной"),
    CONFIRM_DRAFT_ACTIVE("Черновик активной на утверждении"),
    END_TIME("Завершена"),
    CLOSE("Закрыта");

    /**
     * Name of the state shown to the user.
     */
    private final String shortValue;

    DeliveryState(String shortValue) {
        this.shortValue = shortValue;
    }

    public String getShortValue() {
        return shortValue;
    }
}
