package su.obvaza.loyaltylib.domain.java.discountsystem;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Результат акции. Для воздействия expression - выражение расчета скидки (rateType, calculationType),
 * для набора - kitItems и maxTimes, для купона - code и формат купона, для сообщения - message.
 */
@Data
public class DiscountResult {
    private String type;
    private String name;
    private String rateType;
    private String calculationType;
    private String expression;
    private String maxTimes;
    private String code;
    private String xmlFormat;
    private Boolean oldFormat;
    private String message;
    /**
     * Every list starts empty, so a result of one type leaves the lists of the other types empty
     * rather than null.
     */
    private List<String> conditions = new ArrayList<>();
    private List<DiscountKitItem> kitItems = new ArrayList<>();
    private List<DiscountGift> gifts = new ArrayList<>();
    private List<DiscountCounter> counters = new ArrayList<>();
}
