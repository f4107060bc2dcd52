/*
 * Keeps every setting of the program in one in-memory map. init loads the classpath file into
 * defaults, copies them into values, then overlays the saved documents of the "properties"
 * collection whose profile field matches. Reads come straight from the map. setProperty changes
 * only memory and notifies registered listeners. saveProperties writes the whole map back, one
 * document per key.
 */
package su.obvaza.loyalty.util.service;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

/**
 * Settings of the program: the shipped defaults from loyalty.properties, overlaid with the values
 * saved for the profile in force (collection "properties", one document per key).
 */
@Service
public class PropertyService {

    private static final Logger log = LoggerFactory.getLogger(PropertyService.class);

    public static final String SETTINGS_FILE = "/loyalty.properties";
    private static final String COLLECTION = "properties";

    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Fixed, so init always reads the documents of profile "default" and getProfile always returns
     * that value.
     */
    private final String profile = "default";
    private final Properties defaults = new Properties();
    /**
     * Effective values. ConcurrentHashMap accepts no null key or value, which is why setProperty
     * removes the key when the value is null.
     */
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    @PostConstruct
    public void init() throws IOException {
        // The file must be on the classpath: a null stream makes the reader constructor throw, and
        // the bean is not created.
        try (InputStream in = PropertyService.class.getResourceAsStream(SETTINGS_FILE)) {
            defaults.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        // Defaults go in first, so the saved values read next override them key by key.
        defaults.stringPropertyNames().forEach(key -> values.put(key, defaults.getProperty(key)));
        for (DBObject saved : collection().find(new BasicDBObject("profile", profile))) {
            // Each saved document must carry string key and value fields, since the map accepts no
            // nulls.
            values.put((String) saved.get("key"), (String) saved.get("value"));
        }
    }

    public String getProperty(String key) {
        return values.get(key);
    }

    public void setProperty(String key, String value) {
        // A null value removes the key. old is the previous value, or null if the key was absent.
        String old = value == null ? values.remove(key) : values.put(key, value);
        // PropertyChangeSupport notifies nobody when old and new are equal and non-null.
        changeSupport.firePropertyChange(key, old, value);
    }

    public String getProfile() {
        return profile;
    }

    /** Persists the current values of the profile; keys that are missing get the shipped defaults. */
    public void saveProperties(String profile) {
        // Refills keys removed through setProperty(key, null) with their defaults before writing.
        defaults.stringPropertyNames().forEach(key -> values.putIfAbsent(key, defaults.getProperty(key)));
        DBCollection collection = collection();
        // The _id "profile:key", e.g. "default:buildSecondTree", makes save replace the earlier
        // document of that key. Keys no longer in the map are not removed from the collection.
        values.forEach((key, value) -> collection.save(new BasicDBObject("_id", profile + ":" + key)
                .append("profile", profile).append("key", key).append("value", value)));
        log.info("Настройки профиля {} сохранены", profile);
    }

    public boolean isUnloadByShops() {
        // BooleanUtils reads "true", "yes", "on", "y" and "t" in any case as true. null or
        // anything else is false.
        return BooleanUtils.toBoolean(getProperty("unloadDiscountByShops"));
    }

    public boolean isBuildSecondTree() {
        return BooleanUtils.toBoolean(getProperty("buildSecondTree"));
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    private DBCollection collection() {
        return mongoTemplate.getCollection(COLLECTION);
    }
}
