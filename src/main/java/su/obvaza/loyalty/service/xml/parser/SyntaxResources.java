/*
 * Each constant holds a ParserResources supplier that opens its description stream;
 * SyntaxTree.createFromResources hands it to ConstructorTreeFileDAO, which reads and closes it
 * once.
 */
package su.obvaza.loyalty.service.xml.parser;

import java.io.InputStream;
import java.util.function.Supplier;

import su.obvaza.loyalty.service.impl.parser.ParserResources;

/**
 * The XML descriptions a syntax tree can be built from.
 */
public enum SyntaxResources {
    DISCOUNT(ParserResources::getDiscountStream),
    CONDITION_FUNCTION(ParserResources::getConditionFunctionStream),
    RATE_FUNCTION(ParserResources::getRateFunctionStream),
    RATE_COUNTER_FUNCTION(ParserResources::getRateCounterFunctionStream),
    CONDITION_COUNTER_FUNCTION(ParserResources::getConditionCounterFunctionStream);

    /**
     * Kept as a supplier rather than an open stream, so each tree built opens a fresh stream.
     */
    private final Supplier<InputStream> stream;

    SyntaxResources(Supplier<InputStream> stream) {
        this.stream = stream;
    }

    public Supplier<InputStream> getStream() {
        return stream;
    }
}
