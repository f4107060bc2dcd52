package su.obvaza.loyaltylib.domain.java.discountsystem;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Группа акций схемы. interaction - тип взаимодействия акций группы (для составной акции),
 * у групп верхнего уровня не задан.
 */
@Data
public class DiscountGroup {
    private String name;
    private String interaction;
    private List<DiscountAction> campaigns = new ArrayList<>();
    /**
     * Nested groups make the tree recursive; both lists start empty on a new group.
     */
    private List<DiscountGroup> groups = new ArrayList<>();
}
