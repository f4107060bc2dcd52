package su.obvaza.loyalty.domain.template;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import su.obvaza.loyalty.domain.ConditionTags;

/**
 * Шаблон условия акции. Хранится в коллекциях *ConditionTemplate (имя коллекции задаёт сервис)
 * и встраивается в условия акций, шаблоны результатов и счетчиков.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ConditionTemplate extends Template {

    private String expression;
    private ConditionType type;
    private Set<ConditionTags> tags;

    /**
     * The set is created on first add, so tags stays null until then. A repeated tag is kept once.
     */
    public void addTag(ConditionTags tag) {
        if (tags == null) {
            tags = new HashSet<>();
        }
        tags.add(tag);
    }
}
