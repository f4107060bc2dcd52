/*
 * Fills ${key} placeholders in template strings with input values. fill and fillCondition look up
 * each input's TemplateVariable type to decide how the value is escaped (for the mapper or for
 * Python), whether it is re-quoted with a u prefix, and whether it is a comma-separated list; all
 * placeholders are then replaced at once. fillTechParam does plain substitution with no escaping.
 */
package su.obvaza.loyalty.service.misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import su.obvaza.loyalty.domain.template.TemplateVariable;

/**
 * Сервис заполнения значений в перменных выражений
 */
public abstract class TemplateStringFiller {

    private static final String DELIMITER = ",";
    private static final String WRAPPER = "'";

    /**
     * Заполнение шаблона значениями - с экранированием для маппера
     *
     * @param inputs    Набор данных для заполнения
     * @param variables Информация о параметрах (нужна для правильного экранирования)
     * @return Строка с заполненным шаблоном
     */
    public static String fill(String unfilledTemplate, Map<String, String> inputs, Map<String, TemplateVariable> variables) {
        String result = unfilledTemplate;
        List<String> keys = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (Map.Entry<String, String> entry : inputs.entrySet()) {
            String wrappedKey = "${" + entry.getKey() + "}";
            String replacement = entry.getValue();
            List<String> list = new ArrayList<>();

            // Every key in inputs needs an entry in variables; otherwise get returns null and
            // getType throws NullPointerException.
            switch (variables.get(entry.getKey()).getType()) {
                case TEXT:
                case MULTI_TEXT: {
                    // Free text is only escaped, never quoted or prefixed, so the template must
                    // supply its own quotes around the placeholder.
                    replacement = escapeForMapper(replacement);
                    break;
                }
                case DATE:
                case STRING:
                case CODE:
                case BARCODE:
                case CARD: {
                    // One outer quote pair is stripped so pre-quoted and bare input come out the
                    // same, then the value is escaped, re-quoted and prefixed: both abc and 'abc'
                    // become u'abc'.
                    replacement = unwrap(replacement, WRAPPER);
                    replacement = escapeForMapper(replacement);
                    replacement = StringUtils.wrap(replacement, WRAPPER);
                    replacement = addUnicodeSymbol(replacement);
                    break;
                }
                case CODES:
                case BARCODES:
                case CARDS:
                case PRODUCT_GROUPS: {
                    String delimiter = "";
                    // Each comma-separated element gets the scalar treatment, so a,'b' becomes
                    // u'a',u'b'.
                    for (String s : split(replacement, DELIMITER)) {
                        s = unwrap(s, WRAPPER);
                        s = escapeForMapper(s);
                        s = StringUtils.wrap(s, WRAPPER);
                        s = addUnicodeSymbol(s);
                        // The first element gets an empty prefix and every later one a comma, so
                        // the joined list has no leading or trailing separator.
                        list.add(delimiter + s);
                        delimiter = DELIMITER;
                    }
                    replacement = build(list);
                    break;
                }
                // This branch does exactly what the CODES branch does.
                case MULTI_STRING:
                case PRODUCT_OPTIONS: {
                    String delimiter = "";
                    for (String s : split(replacement, DELIMITER)) {
                        s = unwrap(s, WRAPPER);
                        s = escapeForMapper(s);
                        s = StringUtils.wrap(s, WRAPPER);
                        s = addUnicodeSymbol(s);
                        list.add(delimiter + s);
                        delimiter = DELIMITER;
                    }
                    replacement = build(list);
                    break;
                }
                // Other types are substituted raw, with no escaping or quoting.
                default:
                    break;
            }
            // Every occurrence of ${key} is replaced in a single pass below, so text inserted
            // for one key is never matched by another.
            keys.add(wrappedKey);
            values.add(replacement);
        }
        // A placeholder with no entry in inputs is left in the result as written.
        return StringUtils.replaceEach(result, keys.toArray(new String[0]), values.toArray(new String[0]));
    }

    /**
     * Заполнение шаблона значениями - с экранированием для Python
     *
     * @param inputs    Набор данных для заполнения
     * @param variables Информация о параметрах (нужна для правильного экранирования)
     * @return Строка с заполненным шаблоном
     */
    public static String fillCondition(String unfilledTemplate, Map<String, String> inputs, Map<String, TemplateVariable> variables) {
        // Same flow as fill, except that values are escaped for Python instead of for the mapper.
        String result = unfilledTemplate;
        List<String> keys = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (Map.Entry<String, String> entry : inputs.entrySet()) {
            String wrappedKey = "${" + entry.getKey() + "}";
            String replacement = entry.getValue();
            List<String> list = new ArrayList<>();

            switch (variables.get(entry.getKey()).getType()) {
                case TEXT:
                case MULTI_TEXT: {
                    replacement = escapeForPython(replacement);
                    break;
                }
                case DATE:
                case STRING:
                case CODE:
                case BARCODE:
                case CARD: {
                    replacement = unwrap(replacement, WRAPPER);
                    replacement = escapeForPython(replacement);
                    replacement = StringUtils.wrap(replacement, WRAPPER);
                    replacement = addUnicodeSymbol(replacement);
                    break;
                }
                case CODES:
                case BARCODES:
                case CARDS:
                case PRODUCT_GROUPS: {
                    String delimiter = "";
                    for (String s : split(replacement, DELIMITER)) {
                        s = unwrap(s, WRAPPER);
                        s = escapeForPython(s);
                        s = StringUtils.wrap(s, WRAPPER);
                        s = addUnicodeSymbol(s);
                        list.add(delimiter + s);
                        delimiter = DELIMITER;
                    }
                    replacement = build(list);
                    break;
                }
                case MULTI_STRING:
                case PRODUCT_OPTIONS: {
                    String delimiter = "";
                    for (String s : split(replacement, DELIMITER)) {
                        s = unwrap(s, WRAPPER);
                        s = escapeForPython(s);
                        s = StringUtils.wrap(s, WRAPPER);
                        s = addUnicodeSymbol(s);
                        list.add(delimiter + s);
                        delimiter = DELIMITER;
                    }
                    replacement = build(list);
                    break;
                }
                default:
                    break;
            }
            keys.add(wrappedKey);
            values.add(replacement);
        }
        return StringUtils.replaceEach(result, keys.toArray(new String[0]), values.toArray(new String[0]));
    }

    static String escapeForPython(String unescaped) {
        // Backslashes are doubled before quotes are escaped, otherwise the backslash added before
        // a quote would itself be doubled; it's becomes it\'s.
        String escapedX = StringUtils.replaceAll(unescaped, "\\\\", "\\\\$0"); // change \ to \\
        return StringUtils.replaceAll(escapedX, "'", "\\\\$0"); // change ' to \'
    }

    static String escapeForMapper(String unescaped) {
        // Backslashes go first for the same reason, so the backslashes added before quotes are not
        // escaped again; it's becomes it\\'s.
        String escapedX = StringUtils.replaceAll(unescaped, "\\\\", "\\\\\\\\\\\\$0"); // change \ to \\\\
        escapedX = StringUtils.replaceAll(escapedX, "'", "\\\\\\\\$0"); // change ' to \\'
        return StringUtils.replaceAll(escapedX, "\"", "\\\\$0"); // change " to \"
    }

    /**
     * Strips one character from each end only when the value both starts and ends with the
     * wrapper, matching the one-character WRAPPER; 'abc stays as is.
     */
    private static String unwrap(String str, String wrapper) {
        if (str.startsWith(wrapper) && str.endsWith(wrapper)) {
            return str.substring(1, str.length() - 1);
        }
        return str;
    }

    private static List<String> split(String str, String delimiter) {
        // String.split treats the delimiter as a regular expression and drops trailing empty
        // parts; quotes are ignored, so a comma inside a quoted element still splits it.
        return Arrays.asList(str.split(delimiter));
    }

    private static String build(List<String> strings) {
        // Concatenates with no separator, because every element after the first already carries
        // its leading comma.
        StringBuilder builder = new StringBuilder();
        for (String str : strings) {
            builder.append(str);
        }
        return builder.toString();
    }

    private static String addUnicodeSymbol(String str) {
        // Turns 'x' into u'x', the form of a Python unicode string literal.
        return "u" + str;
    }

    /**
     * Заполнение шаблона технического параметра кампании
     *
     * @param inputs Набор данных для заполнения
     * @return Строка с заполненным шаблоном
     */
    public static String fillTechParam(String unfilledTemplate, Map<String, String> inputs) {
        String result = unfilledTemplate;
        // Unlike fill, keys are replaced one at a time, so a value containing another ${key} is
        // expanded again if that key comes later in the map's iteration order.
        for (Map.Entry<String, String> entry : inputs.entrySet()) {
            String wrappedKey = "${" + entry.getKey() + "}";
            String replacement = entry.getValue();
            // Values are inserted as is, with no escaping or quoting; keys absent from inputs stay
            // in the text.
            result = StringUtils.replace(result, wrappedKey, replacement);
        }
        return result;
    }

}
