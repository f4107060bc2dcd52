// Заменяет купонный сервер (режим LIGHT_MODE: купонами управляет он): купоны создаются, ищутся
// по номеру и по фильтру (страницами), активируются, деактивируются и удаляются в памяти.
// Порт coupon.server.rest.port, Basic из coupon.server.*.
package su.obvaza.loyalty.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public class CouponServerStub extends StubServer {

    private final Store coupons = new Store(false, "number");

    public CouponServerStub() {
        super("Купонный сервер");
        allowSetting("coupon.server.username", "coupon.server.password");
        allow(setting("coupon.terminal.id"), "");
        prefix(setting("coupon.server.rest.contextpath"));

        open("GET", "/rest/v1/version", r -> ((ObjectNode) seed().path("serverInfo")).deepCopy()
                .put("serverType", "COUPON").put("serverMode", "LIGHT_MODE"));
        on("GET", "/rest/coupon/coupons/bypage", r ->
                pageResult(filter(coupons.all(), couponFilter(r)), r.qi("pageNumber"), r.qi("pageSize")));
        // удаление делается GET-запросом; без force активные купоны остаются
        on("GET", "/rest/coupon/coupons/remove", r -> {
            List<ObjectNode> found = filter(coupons.all(), couponFilter(r));
            int removed = 0;
            for (ObjectNode coupon : found) {
                if (r.qb("force") || !"ACTIVE".equals(str(coupon, "state"))) {
                    coupons.remove(coupons.id(coupon));
                    removed++;
                }
            }
            return NODES.objectNode().put("found", found.size()).put("removed", removed);
        });
        on("GET", "/rest/coupon/coupons/{number}", r -> coupons.require(r.var("number"), "Купон"));
        on("POST", "/rest/coupon/coupons", r -> {
            ObjectNode coupon = r.object();
            if (coupons.id(coupon) == null) {
                throw new HttpError(400, error("Не указан номер купона"));
            }
            if (coupons.get(coupons.id(coupon)) != null) {
                throw new HttpError(400, error("Купон " + coupons.id(coupon) + " уже существует"));
            }
            coupons.put(coupon);
            return Reply.empty();
        });
        on("PUT", "/rest/coupon/coupons/{number}/activate", r -> state(r.var("number"), "ACTIVE"));
        on("PUT", "/rest/coupon/coupons/{number}/deactivate", r -> state(r.var("number"), "EXPIRED"));
    }

    @Override
    public void start() throws IOException {
        start(port("coupon.server.rest.port"));
    }

    private Object state(String number, String state) {
        coupons.require(number, "Купон").put("state", state);
        return Reply.empty();
    }

    /** Фильтр купонов: начало номера, маска (* и ?), состояние, акция, даты (yyyy-MM-dd). */
    private static Predicate<JsonNode> couponFilter(Req r) {
        Predicate<JsonNode> result = match(r, "state", false).and(match(r, "campaignId", false));
        String start = r.q("number_starting");
        if (start != null) {
            result = result.and(c -> String.valueOf(str(c, "number")).startsWith(start));
        }
        String mask = r.q("mask");
        if (mask != null) {
            Pattern pattern = Pattern.compile(Pattern.quote(mask).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
            result = result.and(c -> pattern.matcher(String.valueOf(str(c, "number"))).matches());
        }
        String from = r.q("dateBeg");
        if (from != null) {
            result = result.and(c -> day(c, "dateBeg", "dateBegin", "beginDate") == null
                    || day(c, "dateBeg", "dateBegin", "beginDate").compareTo(from) >= 0);
        }
        String to = r.q("dateEnd");
        if (to != null) {
            result = result.and(c -> day(c, "dateEnd", "endDate") == null || day(c, "dateEnd", "endDate").compareTo(to) <= 0);
        }
        return result;
    }
}
