/*
 * Opens the discount XML file and the function definition XML files (condition and rate functions,
 * plus their counter variants) as classpath resources, with one static accessor per file; the
 * class cannot be instantiated.
 */
package su.obvaza.loyalty.service.impl.parser;

import java.io.InputStream;

public abstract class ParserResources {

    /**
     * The names have no leading slash, so each one is resolved relative to this class's package. A
     * missing file yields null rather than an exception.
     */
    private static final String CONDITION_FUNCTION_FILE = "condition_functions.xml";
    private static final String RATE_FUNCTION_FILE = "rate_functions.xml";
    private static final String RATE_COUNTER_FUNCTION_FILE = "rate_counter_functions.xml";
    private static final String CONDITION_COUNTER_FUNCTION_FILE = "condition_counter_functions.xml";
    private static final String DISCOUNT_FILE = "discount.xml";

    /**
     * Throws so that even reflective instantiation fails; together with the abstract modifier this
     * keeps the class purely static.
     */
    private ParserResources() {
        throw new IllegalStateException("Utility class");
    }

    public static InputStream getDiscountStream() {
        return ParserResources.class.getResourceAsStream(DISCOUNT_FILE);
    }

    public static InputStream getConditionFunctionStream() {
        return ParserResources.class.getResourceAsStream(CONDITION_FUNCTION_FILE);
    }

    public static InputStream getRateFunctionStream() {
        return ParserResources.class.getResourceAsStream(RATE_FUNCTION_FILE);
    }

    public static InputStream getRateCounterFunctionStream() {
        return ParserResources.class.getResourceAsStream(RATE_COUNTER_FUNCTION_FILE);
    }

    public static InputStream getConditionCounterFunctionStream() {
        return ParserResources.class.getResourceAsStream(CONDITION_COUNTER_FUNCTION_FILE);
    }
}
