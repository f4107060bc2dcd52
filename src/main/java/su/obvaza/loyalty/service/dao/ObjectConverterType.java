/*
 * Chooses how deeply a stored record is converted into an entity; ObjectRepositoryImpl maps PLAIN
 * and EXTENDED to the same conversion.
 */
package su.obvaza.loyalty.service.dao;

public enum ObjectConverterType {
    SHORT,
    PLAIN,
    EXTENDED,
    FULL
}
