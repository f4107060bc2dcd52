package su.obvaza.loyalty.domain;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A server object whose properties the service does not read: they are kept as they came and
 * written back unchanged.
 */
public abstract class JsonPassThrough {

    /**
     * The map is ignored as a field so it is not written under its own key. The any-getter writes
     * its entries as top-level properties instead.
     */
    @JsonIgnore
    private final Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * Every unmapped JSON property lands here. A repeated name keeps the last value, and
     * LinkedHashMap preserves arrival order for write-back.
     */
    @JsonAnySetter
    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + properties;
    }
}
