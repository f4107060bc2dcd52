package su.obvaza.loyalty.service.misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import su.obvaza.loyalty.service.exeptions.ClientException;

public abstract class StringTools {

    /**
     * Получение строки из коллекции - разделитель ","
     */
    public static String getString(Collection<String> strings) {
        // Empty and null entries are dropped and the rest trimmed before joining; a null or empty
        // collection gives "".
        return getString(strings, ",");
    }

    /**
     * Получение строки из коллекции
     */
    public static String getString(Collection<String> strings, String delimiter) {
        return StringUtils.join(getArr(strings), delimiter);
    }

    /**
     * Получение строки из коллекции с `'`
     */
    public static String getString(Collection<String> strings, String delimiter, String wrapper) {
        return getString(strings, delimiter, wrapper, wrapper);
    }

    /**
     * Получение строки из коллекции с `'`
     */
    public static String getString(Collection<String> strings, String delimiter, String prefix, String suffix) {
        // Prefix and suffix are added to each trimmed, non-empty element; no elements gives "",
        // not a bare prefix.
        String result = "";
        Collection<String> arr = getArr(strings);
        if (!arr.isEmpty()) {
            List<String> arr2 = new ArrayList<>();
            for (String s : arr) {
                arr2.add(prefix + s + suffix);
            }
            result = StringUtils.join(arr2, delimiter);
        }
        return result;
    }

    /**
     * Получение строки из коллекции с заданным разделителем. С обрезанием до символов
     */
    public static String getLimitString(Collection<String> strings, String delimiter, Integer symbolCount) {
        StringBuilder sb = new StringBuilder();
        String str = getString(strings, delimiter);
        // StringUtils.abbreviate replaces the tail with "..." within the limit; a limit under 4
        // throws IllegalArgumentException.
        sb.append(StringUtils.abbreviate(str, symbolCount));
        return sb.toString();
    }

    /**
     * Получение строки из коллекции с заданным разделителем. С обрезанием до символов
     */
    public static String getLimitString(Collection<String> strings, String delimiter, String wrapper, Integer symbolCount) {
        StringBuilder sb = new StringBuilder();
        String str = getString(strings, delimiter, wrapper);
        sb.append(StringUtils.abbreviate(str, symbolCount));
        return sb.toString();
    }

    /**
     * Преобразование строки с разделителем и спецсимволом в лист строк
     *
     * @param str                 Строка вида `'` TEST 1
     *                            `', `
     *                            `'` TEST 2
     *                            `', `
     *                            `'` TEST 3 `'`
     * @param delimiter           , - Разделитель
     * @param wrapper             `'` - Специальный символ
     * @param ignoreWrapperErrors Игнорировать ошибки в парсинге wrapper.
     * @return A {@code List} object of type {@code String}.
     */
    public static List<String> splitString(String str, String delimiter, String wrapper, Boolean ignoreWrapperErrors) throws ClientException {
        if (str != null && !str.isEmpty()) {
            // The delimiter is a regex for String.split; trailing empty parts are dropped, and the
            // fixed-size list allows set but not add.
            List<String> strings = Arrays.asList(str.split(delimiter));
            int i = 0;
            if (!StringUtils.isEmpty(wrapper)) {
                for (String s : strings) {
                    if (s.startsWith(wrapper) && s.endsWith(wrapper)) {
                        // Strips exactly one character at each end, so only a one-character
                        // wrapper is removed correctly.
                        s = s.substring(1, s.length() - 1);
                    } else {
                        // With ignoreWrapperErrors true an unwrapped part is kept unchanged;
                        // otherwise it fails.
                        if (!ignoreWrapperErrors)
                            throw new ClientException("String part " + s + " is not wrapped by a special symbol: " + wrapper + " .");
                    }
                    // Rejects parts that still contain the wrapper after stripping, for example
                    // 'a'b', unless errors are ignored.
                    if (s.contains(wrapper) && !ignoreWrapperErrors) throw new ClientException("String part contains " + wrapper);
                    strings.set(i++, s);
                }
            }
            return strings;
        } else {
            // Both null and "" are rejected with ClientException, never an empty list.
            throw new ClientException("Input string is empty or null");
        }
    }

    /**
     * Преобразование строки с спецсимволом в лист строк
     *
     * @param str       Строка вида `'` TEST 1
     *                  `'` TEST 2
     *                  `'` TEST 3 `'`
     * @param delimiter , - Разделитель
     * @param wrapper   `'` - Специальный символ
     * @return A {@code List} object of type {@code String}.
     */
    public static List<String> splitString(String str, String delimiter, String wrapper) throws ClientException{
        if (str != null && !str.isEmpty()) {
            List<String> strings = Arrays.asList(str.split(delimiter));
            int i = 0;
            if (!StringUtils.isEmpty(wrapper)) {
                for (String s : strings) {
                    // This strict variant always fails on any part missing the wrapper at either
                    // end.
                    if (!s.startsWith(wrapper) || !s.endsWith(wrapper))
                        throw new ClientException("String part " + s + " is not wrapped by a special symbol: " + wrapper + " .");

                    s = s.substring(1, s.length() - 1);
                    strings.set(i++, s);
                }
            }
            return strings;
        } else {
            throw new ClientException("Input string is empty or null");
        }
    }

    /**
     * Получение строки с обрезанием до символов
     */
    public static String getLimitString(String str, Integer symbolCount) {
        return StringUtils.abbreviate(str, symbolCount);
    }

    /**
     * Получение массива очищенных строк из массива строк
     */
    private static Collection<String> getArr(Collection<String> strings) {
        List<String> result = new ArrayList<>();
        // Null-safe: a null collection is treated as empty.
        if (strings != null && !strings.isEmpty()) {
            for (String string : strings) {
                if (!StringUtils.isEmpty(string)) {
                    result.add(string.trim());
                }
            }
        }
        return result;
    }
}
