package su.obvaza.loyaltylib.domain.java.discountsystem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;

/** Акция схемы: условия и результаты хранятся как заполненные шаблонами выражения. */
@Data
public class DiscountAction {
    private String id;
    private String code;
    private String name;
    private String type;
    private String objectType;
    private Integer priority;
    private Date begin;
    private Date end;
    /** Интервалы времени действия в виде "ЧЧ:ММ-ЧЧ:ММ". */
    private List<String> timeLimits = new ArrayList<>();
    /**
     * Boxed flags: each may be null besides true and false.
     */
    private Boolean actualWithAll;
    private Boolean noCertificate;
    private Boolean minPriceIgnored;
    /**
     * The lists start empty, so the getters of a new action return no null until a setter passes
     * one.
     */
    private List<String> qualifiers = new ArrayList<>();
    private List<String> conditions = new ArrayList<>();
    private List<DiscountResult> results = new ArrayList<>();
}
