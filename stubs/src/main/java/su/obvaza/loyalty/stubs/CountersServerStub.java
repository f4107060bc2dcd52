// Заменяет сервер счётчиков: принимает описания счётчиков (id, имя) и считает суммы значений
// по карте/телефону (destination); значения счётчиков берутся из stubs-seed.json (counterValues).
// Порт counters.server.rest.port, Basic из counters.server.*.
package su.obvaza.loyalty.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class CountersServerStub extends StubServer {

    /** Описания счётчиков: id -> имя. */
    private final Map<String, String> counters = new LinkedHashMap<>();
    private final List<ObjectNode> values = seedList("counterValues");

    public CountersServerStub() {
        super("Сервер счётчиков");
        allowSetting("counters.server.username", "counters.server.password");
        values.forEach(v -> counters.put(str(v, "counterId"), str(v, "counterName")));

        on("GET", "/v1/counters/exist/{id}", r -> counters.containsKey(r.var("id")));
        on("POST", "/v1/counters/save", r -> {
            for (JsonNode counter : r.json()) {
                counters.put(str(counter, "id"), str(counter, "counterName"));
            }
            log.info("[{}] описаний счётчиков: {}", getName(), counters.size());
            return Reply.empty();
        });
        on("GET", "/v1/destinations/{destination}/counters", r -> values.stream()
                .filter(v -> r.var("destination").equals(str(v, "destination")))
                .map(v -> str(v, "counterId")).distinct()
                .map(id -> sum(r.var("destination"), id))
                .collect(Collectors.toList()));
        on("GET", "/v1/destinations/{destination}/counters/{counterId}", r -> sum(r.var("destination"), r.var("counterId")));
        on("GET", "/v1/counters/sumCountersByName", r -> BigDecimal.valueOf(values.stream()
                .filter(v -> r.q("cardNumber") == null || r.q("cardNumber").equals(str(v, "destination")))
                .filter(v -> Objects.equals(r.q("counterName"), counters.get(str(v, "counterId"))))
                .mapToDouble(v -> num(v, "sum")).sum()));
    }

    @Override
    public void start() throws IOException {
        start(port("counters.server.rest.port"));
    }

    /** Сумма счётчика по destination; sum всегда дробное число (программа читает его как Double). */
    private ObjectNode sum(String destination, String counterId) {
        double sum = values.stream()
                .filter(v -> destination.equals(str(v, "destination")) && counterId.equals(str(v, "counterId")))
                .mapToDouble(v -> num(v, "sum")).sum();
        return NODES.objectNode().put("counterId", counterId).put("counterName", counters.get(counterId))
                .put("destination", destination).put("sum", sum);
    }
}
