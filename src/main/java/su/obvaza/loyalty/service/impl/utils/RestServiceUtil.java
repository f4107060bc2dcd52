package su.obvaza.loyalty.service.impl.utils;

/**
 * Helpers for building REST addresses.
 */
public final class RestServiceUtil {

    private RestServiceUtil() {
    }

    /**
     * Joins the parts without separators; a null part appears as the text "null".
     */
    public static String buildString(String... strings) {
        // No separators or encoding are added, e.g. ("a/", "b") gives "a/b"; callers supply the
        // slashes.
        StringBuilder sb = new StringBuilder();
        for (String string : strings) {
            sb.append(string);
        }
        return sb.toString();
    }
}
