package su.obvaza.loyaltylib.domain.java.discountsystem;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Дисконтная схема в формате библиотеки лояльности: корень дерева групп акций, который
 * выгружается на кассовый сервер в виде yaml.
 */
@Data
public class DiscountSystem {
    /**
     * Starts empty, so a new system is a root without groups.
     */
    private List<DiscountGroup> groups = new ArrayList<>();
}
