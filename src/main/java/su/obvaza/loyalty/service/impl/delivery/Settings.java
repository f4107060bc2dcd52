package su.obvaza.loyalty.service.impl.delivery;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings posted to the delivery server. The loyalty side does not interpret them, so they are
 * kept as name/value pairs and sent as the properties of one JSON object.
 */
public class Settings {

    private final Map<String, Object> values = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getValues() {
        return values;
    }

    @JsonAnySetter
    public void setValue(String name, Object value) {
        values.put(name, value);
    }

    @Override
    public String toString() {
        return "Settings" + values;
    }
}
