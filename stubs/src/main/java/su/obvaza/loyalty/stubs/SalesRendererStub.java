// Заменяет рендер чеков: по присланному документу (CashDocumentDto) строит HTML-текст чека;
// чек по данным транзакции ищется среди чеков из stubs-seed.json (receipts). Порт sale.renderer.port.
package su.obvaza.loyalty.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

public class SalesRendererStub extends StubServer {

    private final List<ObjectNode> receipts = seedList("receipts");

    public SalesRendererStub() {
        super("Рендер чеков");

        on("POST", "/v1/renderReceiptAsImage", r -> Reply.text(200, render(r.object()), "text/html"));
        on("GET", "/v1/getReceiptByTransactionData", r -> {
            if (r.q("shopId") == null || r.q("cashCode") == null || r.qi("shiftNum") == null || r.qi("checkNum") == null) {
                return Reply.text(200, "Error: не заданы данные чека. Code: 400", "text/plain");
            }
            return receipts.stream()
                    .filter(c -> r.q("shopId").equals(str(c, "shopId")) && r.q("cashCode").equals(str(c, "cashCode"))
                            && Objects.equals(r.qi("shiftNum"), c.path("shiftNum").asInt())
                            && Objects.equals(r.qi("checkNum"), c.path("checkNum").asInt()))
                    .findFirst()
                    .map(c -> Reply.text(200, render(c.path("document")), "text/html"))
                    .orElse(Reply.text(200, "Receipt not found", "text/plain"));
        });
    }

    @Override
    public void start() throws IOException {
        start(port("sale.renderer.port"));
    }

    /** Текст чека: позиции со скидками и бонусами, итог (docSum или сумма позиций). */
    private static String render(JsonNode doc) {
        StringBuilder html = new StringBuilder("<html><body><pre>\n");
        html.append("Чек № ").append(doc.path("docNum").asInt());
        if (str(doc, "identifier") != null) {
            html.append(" (").append(str(doc, "identifier")).append(")");
        }
        html.append('\n');
        if (str(doc, "timeBeg") != null) {
            html.append(str(doc, "timeBeg")).append(" - ").append(String.valueOf(str(doc, "timeEnd"))).append('\n');
        }
        BigDecimal total = BigDecimal.ZERO;
        for (JsonNode position : doc.path("inventPositions")) {
            BigDecimal sum = decimal(position, "posSum", "sume");
            total = total.add(sum);
            html.append(escape(str(position, "name"))).append(" [").append(str(position, "inventCode")).append("] ")
                    .append(decimal(position, "quant")).append(" x ").append(decimal(position, "price"))
                    .append(" = ").append(sum).append('\n');
            for (JsonNode discount : position.path("discountPositions")) {
                html.append("    скидка ").append(str(discount, "type")).append(": ")
                        .append(decimal(discount, "discountRate")).append(" / -").append(decimal(discount, "discountSum")).append('\n');
            }
            for (JsonNode bonus : position.path("bonusPositions")) {
                html.append("    бонусы ").append(decimal(bonus, "amount")).append(" на карту ")
                        .append(str(bonus, "cardNumber")).append('\n');
            }
        }
        html.append("ИТОГО: ").append(doc.hasNonNull("docSum") ? decimal(doc, "docSum") : total).append('\n');
        return html.append("</pre></body></html>").toString();
    }

    private static BigDecimal decimal(JsonNode node, String... names) {
        JsonNode value = field(node, names);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.asText());
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
