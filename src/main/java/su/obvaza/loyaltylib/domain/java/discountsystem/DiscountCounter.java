/*
 * Lombok supplies accessors, equals, hashCode and toString for a result counter. Both lists start
 * empty rather than null.
 */
package su.obvaza.loyaltylib.domain.java.discountsystem;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** Счетчик результата: выражение расчета и условия накопления. */
@Data
public class DiscountCounter {
    private String id;
    private String name;
    private String calculation;
    private Boolean calcWhenLessLimit;
    private String typeLife;
    private List<String> qualifiers = new ArrayList<>();
    private List<String> conditions = new ArrayList<>();
}
