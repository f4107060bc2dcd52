package su.obvaza.loyalty.domain;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Расписание периодического начисления бонусов (сервис расписаний, Retrofit: поля - имена JSON).
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Schedule {
    /**
     * The server's id for the schedule. Field names match the JSON names exactly, since no mapping
     * annotations are used.
     */
    private String id;
    /** Тип расписания, например "BONUSES_IMPACTS". */
    private String type;
    /** Коды акций периодического начисления. */
    private List<String> campaignCodes;
    /** Активные акции с кодами campaignCodes; заполняются локально и на сервер не передаются. */
    @JsonIgnore
    private List<BonusAutoAccrueCampaign> campaigns;

    /** Состояние планировщика начислений. */
    public enum WorkingState {
        /**
         * UNKNOWN covers a planner state that could not be read.
         */
        RUNNING,
        PAUSED,
        UNKNOWN
    }
}
