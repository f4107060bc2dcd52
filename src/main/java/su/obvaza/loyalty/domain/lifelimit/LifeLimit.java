package su.obvaza.loyalty.domain.lifelimit;

import java.time.LocalDate;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Срок жизни значения счетчика: когда начинается и когда заканчивается.
 */
@Data
@NoArgsConstructor
public class LifeLimit {
    private String id;

    private BeginCondition beginIntervalCondition;
    private Integer beginIntervalValue;
    private IntervalMetric beginIntervalMetric;
    private IntervalMetric beginDateWithBeginNextMetric;
    private IntervalMetric beginDateWithBeginCurrentMetric;
    private LocalDate beginDateCalculate;
    private LocalDate beginRangeDate;

    private EndCondition endIntervalCondition;
    private Integer endIntervalValue;
    private IntervalMetric endIntervalMetric;
    private LocalDate endDateCalculate;
    private LocalDate endRangeDate;
}
