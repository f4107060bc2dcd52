package su.obvaza.loyalty.domain;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Группа меток магазинов кассового сервера. Равенство - по идентификатору группы: группа,
 * пришедшая внутри метки, равна группе из списка групп независимо от собранных меток.
 */
@Data
@EqualsAndHashCode(of = "id")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShopGroupLabel {
    /**
     * Only id takes part in equals and hashCode, so adding labels does not change a group's hash
     * while it sits in a set.
     */
    private String id;
    private String name;
    private String clusterId;
    private List<ShopLabel> labels = new ArrayList<>();

    /**
     * The list may be null after deserialization or setLabels(null). It is recreated instead of
     * failing.
     */
    public void addLabel(ShopLabel label) {
        if (labels == null) {
            labels = new ArrayList<>();
        }
        labels.add(label);
    }
}
