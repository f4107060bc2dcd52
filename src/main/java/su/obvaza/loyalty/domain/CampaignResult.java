package su.obvaza.loyalty.domain;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Результат акции. Конкретный класс определяется типом {@link #getType()}:
 * IMPACT - {@link CampaignResultImpact}, KIT_OBJECT - {@link CampaignResultKitObject},
 * COUPON - {@link CampaignResultCoupon}, сообщения - {@link CampaignResultMessage}.
 */
@Data
public abstract class CampaignResult {
    private String name;
    private List<CampaignCondition> conditions;
    /** Условия счётчиков результата; имеют приоритет перед условиями самих счётчиков. */
    private List<CampaignCondition> conditionCounters;
    private List<Counter> counters;
    private Boolean useMaxPriorityForCounters;

    public abstract ResultType getType();

    /**
     * counters starts as null; the list is created on the first add.
     */
    public void addCounter(Counter counter) {
        if (counters == null) {
            counters = new ArrayList<>();
        }
        counters.add(counter);
    }

    /**
     * Переносит из прежнего результата свойства, заданные пользователем, а не шаблоном.
     * Условия, счётчики и значения переменных не переносятся.
     */
    public void copyProperiesOfState(CampaignResult old) {
        // Copies only the name and the priority flag; subclasses add their own user-chosen fields.
        this.name = old.getName();
        this.useMaxPriorityForCounters = old.getUseMaxPriorityForCounters();
    }

    /**
     * The type decides the concrete subclass, so a new constant needs a matching result class.
     */
    public enum ResultType {
        IMPACT,
        KIT_OBJECT,
        COUPON,
        MESSAGECASH,
        MESSAGECLIENT,
        MESSAGEDISPLAYCLIENT,
        MESSAGEREPORT,
        POSITION_NOTIFICATION
    }
}
