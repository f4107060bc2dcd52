/*
 * Holds the begin and end settings for how long a counter value lives. Each side is chosen by a
 * condition enum, together with an interval value and unit, or with fixed dates. The four
 * LocalDate fields use the nested DateSerializer and DateDeserializer. These write a date as an
 * object with year, monthValue and dayOfMonth, and read either that object or an ISO date string,
 * so Jackson needs no java.time module for these fields.
 */
package su.obvaza.loyalty.domain.lifelimit;

import java.io.IOException;
import java.time.LocalDate;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Срок жизни значения счетчика: когда начинается и когда заканчивается. Даты в JSON пишутся как
 * {year, monthValue, dayOfMonth} (формат импорта шаблонов), без модуля jsr310.
 */
@Data
@NoArgsConstructor
public class LifeLimit {
    private String id;

    private BeginCondition beginIntervalCondition;
    private Integer beginIntervalValue;
    private IntervalMetric beginIntervalMetric;
    private IntervalMetric beginDateWithBeginNextMetric;
    private IntervalMetric beginDateWithBeginCurrentMetric;
    @JsonSerialize(using = DateSerializer.class)
    @JsonDeserialize(using = DateDeserializer.class)
    private LocalDate beginDateCalculate;
    @JsonSerialize(using = DateSerializer.class)
    @JsonDeserialize(using = DateDeserializer.class)
    private LocalDate beginRangeDate;

    private EndCondition endIntervalCondition;
    private Integer endIntervalValue;
    private IntervalMetric endIntervalMetric;
    @JsonSerialize(using = DateSerializer.class)
    @JsonDeserialize(using = DateDeserializer.class)
    private LocalDate endDateCalculate;
    @JsonSerialize(using = DateSerializer.class)
    @JsonDeserialize(using = DateDeserializer.class)
    private LocalDate endRangeDate;

    public static class DateSerializer extends JsonSerializer<LocalDate> {
        @Override
        public void serialize(LocalDate value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            // Jackson writes null fields itself and calls this only for non-null values. For
            // example, 5 March 2020 is written as {year: 2020, monthValue: 3, dayOfMonth: 5}.
            gen.writeStartObject();
            gen.writeNumberField("year", value.getYear());
            gen.writeNumberField("monthValue", value.getMonthValue());
            gen.writeNumberField("dayOfMonth", value.getDayOfMonth());
            gen.writeEndObject();
        }
    }

    /**
     * Reads {year, monthValue, dayOfMonth}; an ISO string ("2020-03-05") is accepted too.
     */
    public static class DateDeserializer extends JsonDeserializer<LocalDate> {
        @Override
        public LocalDate deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // The text is trimmed, so surrounding spaces are accepted; a malformed string throws
            // DateTimeParseException.
            if (p.currentToken() == JsonToken.VALUE_STRING) {
                return LocalDate.parse(p.getText().trim());
            }
            JsonNode node = ctxt.readTree(p);
            // If a key is missing, node.get returns null and a NullPointerException follows;
            // out-of-range parts such as month 13 throw DateTimeException.
            return LocalDate.of(node.get("year").asInt(), node.get("monthValue").asInt(), node.get("dayOfMonth").asInt());
        }
    }
}
