package su.obvaza.loyalty.service;

/**
 * Compares the loyalty server version with this application's version.
 */
public interface CompatibilityVersionService {

    /**
     * Проверяет на версию с ЗЭ на версию (с учетом), которая должна совпадать с версией Визора
     * @return true если версии ЗЭ и Визора совпадают
     */
    boolean isCompatibility() throws ServiceLoyaltyException;
}
