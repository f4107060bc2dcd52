/*
 * Converts byte arrays to and from Base64 text with commons-codec, building each result String
 * with the platform default charset.
 */
package su.obvaza.loyalty.service.impl.model;

import org.apache.commons.codec.binary.Base64;

public final class SystemBase64Utils {

    public static String encodeSystem(byte[] system) {
        return new String(Base64.encodeBase64(system));
    }

    public static String decodeSystem(byte[] system) {
        return new String(Base64.decodeBase64(system));
    }

    /**
     * Throwing here also blocks creation through reflection.
     */
    private SystemBase64Utils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
