/*
 * Describes one counter of a campaign result: its name, calculation expression, life limit,
 * qualifiers and the conditions it counts under. It can be made through the builder, the
 * no-argument constructor or the all-argument constructor; Lombok supplies accessors and value
 * equality.
 */
package su.obvaza.loyalty.domain;

import java.util.List;
import java.util.Set;

import org.springframework.data.annotation.Id;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import su.obvaza.loyalty.domain.lifelimit.LifeLimit;

/**
 * Счётчик результата акции.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Counter {
    @Id
    private String id;
    /** Переменная шаблона, например "${x}"; по ней сопоставляются счётчики при перезаполнении. */
    private String counterId;
    private String name;
    /**
     * The expression is kept as text; nothing in this class evaluates it.
     */
    private String calculation;
    private Boolean calcWhenLessLimit;
    /** Генерировать ли новый идентификатор счётчика при создании акции. */
    @Builder.Default
    private Boolean isGenerateCounterId = Boolean.FALSE;
    private String lifeLimitVarName;
    private LifeLimit lifeLimit;
    private String typeLife;
    private Boolean position;
    private Set<Qualifiers> qualifiers;
    private List<CampaignCondition> conditions;

    /** @deprecated заменено на {@link #lifeLimit}. */
    @Deprecated
    private String beginBonusesIntervalCondition;
    @Deprecated
    private Integer beginBonusesIntervalValue;
    @Deprecated
    private String beginBonusesIntervalMetric;
    @Deprecated
    private String beginDateWithBeginNextMetric;
    @Deprecated
    private String beginDateWithBeginCurrentMetric;
    @Deprecated
    private String beginBonusesDateCalculate;
    @Deprecated
    private String endBonusesIntervalCondition;
    @Deprecated
    private Integer endBonusesIntervalValue;
    @Deprecated
    private String endBonusesIntervalMetric;
    @Deprecated
    private String endBonusesDateCalculate;

    /**
     * A null qualifier set gives false instead of an exception.
     */
    public boolean hasQualifierByValut() {
        return qualifiers != null && qualifiers.contains(Qualifiers.BY_VALUT);
    }
}
