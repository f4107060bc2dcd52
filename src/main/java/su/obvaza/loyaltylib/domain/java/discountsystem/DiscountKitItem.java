package su.obvaza.loyaltylib.domain.java.discountsystem;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** Позиция набора: каталог, количество, условия и выражение скидки на позицию. */
@Data
public class DiscountKitItem {
    private String name;
    private String catalog;
    /**
     * Double, so a fractional quantity such as 0.5 fits; may be null.
     */
    private Double count;
    private String rateType;
    private String expression;
    private List<String> conditions = new ArrayList<>();
}
