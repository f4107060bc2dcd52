package su.obvaza.loyalty.service.impl.rest.api.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cash register as the cash server lists it. The service only passes it on, so the properties are
 * kept as they came and written back unchanged.
 */
public class CashInfoDto {

    private final Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }

    @JsonAnySetter
    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    @Override
    public String toString() {
        return "CashInfoDto" + properties;
    }
}
