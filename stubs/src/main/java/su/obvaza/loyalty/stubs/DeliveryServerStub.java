// Заменяет сервер рассылок: рассылки и адаптеры шлюзов хранятся в памяти, рассылки ищутся по
// состояниям и полям запроса; блокировка рассылки копит изменения, commit их применяет, revert
// отбрасывает. Типы рассылок, контента, переменные, шаблоны условий и адаптеров - из stubs-seed.json
// (delivery). Порт delivery.server.rest.port; авторизации программа не передаёт.
package su.obvaza.loyalty.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public class DeliveryServerStub extends StubServer {

    private static final String D = "/repository/delivery";
    private static final String A = "/repository/gateway-adapter";

    private final Store deliveries = new Store(true, "id");
    private final Store adapters = new Store(true, "id");
    private final Store settingsStore = new Store(true, "id");
    /** Блокировки: id блокировки -> id рассылки; накопленные в блокировке изменения. */
    private final Map<Long, String> locks = new HashMap<>();
    private final Map<Long, ObjectNode> pending = new HashMap<>();
    private long lockSeq;

    public DeliveryServerStub() {
        super("Сервер рассылок");

        // --- справочники из seed
        on("GET", D + "/deliverytypes", r -> seedList("delivery.deliveryTypes"));
        on("GET", D + "/delivery-type/id/{id}/variable", r -> byRef("delivery.deliveryVariables", "deliveryTypeId", r.var("id")));
        on("GET", D + "/delivery-type/type/{type}", r -> seedList("delivery.deliveryTypes").stream()
                .filter(t -> r.var("type").equals(str(t, "type"))).findFirst()
                .orElseThrow(() -> notFound("Тип рассылки " + r.var("type"))));
        on("GET", D + "/delivery-type/id/{id}", r -> seedList("delivery.deliveryTypes").stream()
                .filter(t -> r.var("id").equals(str(t, "id"))).findFirst()
                .orElseThrow(() -> notFound("Тип рассылки " + r.var("id"))));
        on("GET", D + "/content-type/deliverytype/{id}", r -> byRef("delivery.contentTypes", "deliveryTypeId", r.var("id")));
        on("GET", D + "/content-type/id/{id}/content-variable", r -> byRef("delivery.contentVariables", "contentTypeId", r.var("id")));
        on("GET", D + "/conditiontemplate/{id}", r -> byRef("delivery.conditionTemplates", "deliveryTypeId", r.var("id")));
        on("GET", A + "/templates", r -> seedList("delivery.templateAdapters"));
        on("GET", A + "/variables/template/{id}", r -> byRef("delivery.adapterVariables", "templateAdapterId", r.var("id")));

        // --- рассылки
        on("GET", D + "/isaccess", r -> Reply.empty());
        on("GET", D + "/adapters", r -> adapters.all());
        on("POST", D + "/setting", r -> Reply.text(200, settingsStore.put(r.object()), "text/plain"));
        on("GET", D + "/parentid/{id}", r -> filter(deliveries.all(), d -> r.var("id").equals(str(d, "parentId"))));
        on("POST", D + "/", this::search);
        entities(D, deliveries, "Рассылка");
        on("GET", D + "/{id}", r -> deliveries.require(r.var("id"), "Рассылка"));

        // --- адаптеры шлюзов
        on("GET", A + "/isaccess", r -> Reply.empty());
        on("GET", A + "/adapters/{id}/allowedDelete", r -> deliveries.all().stream()
                .noneMatch(d -> r.var("id").equals(str(d.path("adapter"), "id"))));
        entities(A, adapters, "Адаптер");

        // --- блокировки рассылок
        on("POST", "/repository/lock/delivery/id/{id}/lock", r -> {
            deliveries.require(r.var("id"), "Рассылка");
            if (locks.containsValue(r.var("id"))) {
                return Reply.empty();
            }
            locks.put(++lockSeq, r.var("id"));
            return lockSeq;
        });
        on("PUT", "/repository/lock/delivery/id/{lockId}/commit", r -> {
            ObjectNode changed = pending.remove(lockId(r));
            locks.remove(lockId(r));
            if (changed != null) {
                deliveries.put(changed);
            }
            return Reply.empty();
        });
        on("PUT", "/repository/lock/delivery/id/{lockId}/revert", r -> {
            pending.remove(lockId(r));
            locks.remove(lockId(r));
            return Reply.empty();
        });
    }

    @Override
    public void start() throws IOException {
        start(port("delivery.server.rest.port"));
    }

    /** Общие операции хранилища: список, по id, создание (ответ - новый id), замена, удаление, правка в блокировке. */
    private void entities(String base, Store store, String what) {
        on("GET", base, r -> store.all());
        on("GET", base + "/id/{id}", r -> store.require(r.var("id"), what));
        on("DELETE", base + "/id/{id}", r -> {
            store.require(r.var("id"), what);
            store.remove(r.var("id"));
            return Reply.empty();
        });
        on("POST", base, r -> {
            ObjectNode entity = r.object();
            entity.remove("id");
            return Long.parseLong(store.put(entity));
        });
        on("PUT", base, r -> {
            ObjectNode entity = r.object();
            store.require(store.id(entity), what);
            store.put(entity);
            return Reply.empty();
        });
        on("PUT", base + "/session/{sessId}", r -> {
            ObjectNode entity = r.object();
            store.require(store.id(entity), what);
            Long lock = Long.valueOf(r.var("sessId"));
            if (store == deliveries && Objects.equals(locks.get(lock), store.id(entity))) {
                pending.put(lock, entity);
            } else if (store == deliveries) {
                throw new HttpError(409, error("Рассылка " + store.id(entity) + " не заблокирована сессией " + lock));
            } else {
                store.put(entity);
            }
            return Reply.empty();
        });
    }

    private Long lockId(Req r) {
        Long lock = Long.valueOf(r.var("lockId"));
        if (!locks.containsKey(lock)) {
            throw notFound("Блокировка " + lock);
        }
        return lock;
    }

    private static List<ObjectNode> byRef(String seedPath, String refField, String id) {
        return filter(seedList(seedPath), n -> id.equals(str(n, refField)));
    }

    /** Поиск: тело - набор состояний; фильтры по имени, датам, типу, адаптеру; сортировка ordername; limit/offset. */
    private Object search(Req r) throws IOException {
        Set<String> states = new HashSet<>();
        r.json().forEach(s -> states.add(s.asText()));
        Predicate<JsonNode> filter = d -> states.isEmpty() || states.contains(str(d, "deliveryState"));
        filter = filter.and(match(r, "deliveryname", true, "deliveryName", "name"));
        String from = r.q("begindate");
        if (from != null) {
            filter = filter.and(d -> day(d, "beginDate") != null && day(d, "beginDate").compareTo(from) >= 0);
        }
        String to = r.q("enddate");
        if (to != null) {
            filter = filter.and(d -> day(d, "beginDate") != null && day(d, "beginDate").compareTo(to) <= 0);
        }
        if (r.q("typeid") != null) {
            filter = filter.and(d -> r.q("typeid").equals(str(d.path("deliveryType"), "id")));
        }
        if (r.q("adapterid") != null) {
            filter = filter.and(d -> r.q("adapterid").equals(str(d.path("adapter"), "id")));
        }
        List<ObjectNode> found = filter(deliveries.all(), filter);
        if (r.q("ordername") != null) {
            found.sort(byField(r.q("ordername")));
        }
        int offset = r.qi("offset") == null ? 0 : r.qi("offset");
        int limit = r.qi("limit") == null || r.qi("limit") <= 0 ? found.size() : r.qi("limit");
        List<ObjectNode> content = new ArrayList<>(found.subList(Math.min(offset, found.size()),
                Math.min(found.size(), offset + limit)));
        ObjectNode result = pageResult(content, 0, null);
        result.put("totalElements", found.size());
        result.put("size", limit);
        result.put("number", limit == 0 ? 0 : offset / Math.max(1, limit));
        result.put("totalPages", limit == 0 ? 0 : (found.size() + limit - 1) / limit);
        return result;
    }
}
