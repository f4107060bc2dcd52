package su.obvaza.loyalty.domain;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Результат на комплект товаров.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CampaignResultKitObject extends CampaignResult {
    private List<CampaignResultKitObjectItem> kitItems;
    /** Выражение: сколько раз комплект может сработать в чеке. */
    private String maxtimes;
    /**
     * Primitive, so when absent from a stored document it reads as false, not null.
     */
    private boolean maxTimesNotSpecified;
    /** Значения переменных шаблона результата. */
    private Map<String, String> values;

    @Override
    public ResultType getType() {
        return ResultType.KIT_OBJECT;
    }
}
