/*
 * Reserved variable ids; getName gives the string key, lifeCounter for LIFE_COUNTER, rather than
 * the constant name.
 */
package su.obvaza.loyalty.domain.template;

/**
 * Зарезервированные id переменных шаблонов.
 */
public enum VariableID {
    LIFE_COUNTER("lifeCounter");

    private final String name;

    VariableID(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
