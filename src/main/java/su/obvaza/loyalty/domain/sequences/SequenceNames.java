package su.obvaza.loyalty.domain.sequences;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import su.obvaza.loyalty.domain.DiscountCampaign;

/**
 * Имена последовательностей и классы сущностей, к которым они привязаны.
 */
public final class SequenceNames {

    /**
     * Последовательность -> класс сущности, по коллекции которого она сверяется.
     * Кампании всех типов получают id из общей последовательности SEQUENCE_CAMPAIGN; за образец берутся
     * скидочные кампании (коллекция discountCampaign).
     */
    public static final Map<String, Class<?>> uniformClasses;

    static {
        Map<String, Class<?>> classes = new HashMap<>();
        classes.put("SEQUENCE_CAMPAIGN", DiscountCampaign.class);
        // The map is unmodifiable, so put() throws UnsupportedOperationException. Only
        // SEQUENCE_CAMPAIGN is mapped.
        uniformClasses = Collections.unmodifiableMap(classes);
    }

    private SequenceNames() {
    }
}
