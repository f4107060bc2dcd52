// Заменяет кассовый сервер (КС), который управляет кассами: справочники карт, клиентов, групп карт,
// организаций, групп сертификатов, проверок и расписаний хранятся в памяти; приём схемы лояльности
// (PUT rest/systemLoyalty) и каталогов; магазины, метки, кассы, валюты, товары и сведения о сервере
// берутся из stubs-seed.json. Порт client.port, пользователи - из seed-файла и настроек api/service.
package su.obvaza.loyalty.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class CashServerStub extends StubServer {

    /** Ключ схемы, отправленной без shopId. */
    public static final String NO_SHOP = "";
    private static final Map<String, ObjectNode> SCHEMES = new ConcurrentHashMap<>();
    private static volatile String lastSchemeShop;

    private final Map<String, ObjectNode> users = new LinkedHashMap<>();
    private final List<ObjectNode> groupLabels = seedList("shopGroupLabels");
    private final List<ObjectNode> labels = seedList("shopLabels");
    private final List<ObjectNode> shops = seedList("shops");
    private final List<ObjectNode> cashes = seedList("cashes");
    private final List<ObjectNode> valuts = seedList("valuts");
    private final List<ObjectNode> productGroups = seedList("productGroups");
    private final List<ObjectNode> products = seedList("products");

    private final Store cards = new Store(false, "idcard");
    private final Store cardGroups = new Store(true, "idcardgroup");
    private final Store clients = new Store(false, "idclient");
    private final Store organizations = new Store(false, "code", "organizationcode");
    private final Store certificateGroups = new Store(false, "code");
    private final Store cardHistory = new Store(true, "id");
    private final Store clientHistory = new Store(true, "id");
    private final Map<String, Store> verifications = new HashMap<>();
    private final Map<String, ObjectNode> catalogs = new LinkedHashMap<>();
    private final Map<String, List<ObjectNode>> invents = new HashMap<>();
    private final Store schedules = new Store(false, "id");
    private final Store impacts = new Store(true, "id");
    private String plannerState = "PAUSED";

    public CashServerStub() {
        super("КС");
        seedList("users").forEach(u -> {
            users.put(str(u, "userName"), u);
            allow(str(u, "userName"), str(u, "password"));
        });
        allowSetting("api.username", "api.password");
        allowSetting("service.username", "service.password");
        allowSetting("exchanger.rest.login", "exchanger.rest.password");
        SCHEMES.clear();
        lastSchemeShop = null;
        prefix(setting("client.contextPath"));

        // --- пользователи и сведения о сервере
        open("POST", "/rest/login", this::login);
        on("GET", "/rest/users/{login}", this::user);
        open("GET", "/rest/system/info", r -> serverInfo());

        // --- метки, магазины, кассы, валюты, товары (seed)
        on("GET", "/rest/shopGroupLabels", r -> groupLabels);
        on("GET", "/rest/shopLabels", r -> labels.stream().map(this::labelWithGroup).collect(Collectors.toList()));
        on("GET", "/rest/shops/short", this::shortShops);
        on("GET", "/rest/shops/{code}/exists", r -> findShop(r.var("code")) != null);
        on("GET", "/rest/shops/{code}", r -> shopDto(requireShop(r.var("code"))));
        on("GET", "/rest/cashes", r -> cashes);
        on("GET", "/rest/cashes/{terminalId}", r -> cashes.stream()
                .filter(c -> r.var("terminalId").equals(str(c, "terminalId", "id"))).findFirst()
                .orElseThrow(() -> notFound("Касса " + r.var("terminalId"))));
        on("GET", "/rest/v2/valuts", r -> valuts);
        on("GET", "/rest/dictionaries/tmcGroups/count", r -> productGroups.size());
        on("GET", "/rest/dictionaries/tmcGroups", this::productGroups);
        on("GET", "/rest/dictionaries/tmcs/bypage", r -> pageResult(filter(products,
                match(r, "code", r.qb("code_like")).and(match(r, "name", r.qb("name_like")))), r.qi("page"), r.qi("size")));
        on("GET", "/rest/dictionaries/tmcs/namesByCodes/", this::productsByCodes);
        on("GET", "/rest/dictionaries/tmcs/namesByCodes", this::productsByCodes);
        on("GET", "/rest/dictionaries/tmcs/{code}", r -> products.stream()
                .filter(p -> r.var("code").equals(str(p, "code"))).findFirst()
                .orElseThrow(() -> notFound("Товар " + r.var("code"))));

        // --- карты
        on("GET", "/rest/dictionaries/cards/count", r -> cards.size());
        on("GET", "/rest/dictionaries/cards/bypage", r -> pageResult(findCards(r), r.qi("page"), r.qi("size")));
        on("GET", "/rest/dictionaries/cards/number/{number}/exists", r -> cardByNumber(r.var("number")) != null);
        on("GET", "/rest/dictionaries/cards/id/{id}", r -> cards.require(r.var("id"), "Карта"));
        on("PUT", "/rest/dictionaries/cards/id/{id}", r -> {
            cards.require(r.var("id"), "Карта");
            ObjectNode card = r.object().put("idcard", r.var("id"));
            cards.put(card);
            history(cardHistory, "idcard", r.var("id"), r.var("id"), "UPDATE", r);
            return Reply.empty();
        });
        on("DELETE", "/rest/dictionaries/cards/id/{id}", r -> {
            cards.require(r.var("id"), "Карта");
            cards.remove(r.var("id"));
            history(cardHistory, "idcard", r.var("id"), null, "DELETE", r);
            return Reply.text(200, r.var("id"), "text/plain");
        });
        on("GET", "/rest/dictionaries/cards", r -> page(findCards(r), r.qi("page"), r.qi("size")));
        on("POST", "/rest/dictionaries/cards", r -> NODES.objectNode().put("idcard", createCard(r.object(), r)));
        on("GET", "/rest/dictionaries/account_binding_cards/byPhoneNumber", r -> filter(cards.all(), c ->
                Objects.equals(r.q("phoneNumber"), str(c, "phoneNumber", "phonenumber"))
                        || Objects.equals(r.q("phoneNumber"), str(clients.get(str(c, "idclient")), "phonenumber", "phoneNumber"))));
        on("GET", "/rest/dictionaries/account_binding_cards/byCardNumbers", r ->
                filter(cards.all(), c -> r.qs("cardNumbers").contains(str(c, "number"))));
        on("GET", "/rest/dictionaries/account_binding_cards/byCardNumber", r -> {
            ObjectNode card = cardByNumber(r.q("cardNumber"));
            if (card == null) {
                throw notFound("Карта " + r.q("cardNumber"));
            }
            return card;
        });
        on("POST", "/rest/v2/cards/groupCreate", this::groupCreate);
        on("PUT", "/rest/v2/cards/groupUpdate", this::groupUpdate);
        on("GET", "/rest/dictionaries/cardChanged", r -> history(cardHistory, "idcard", r));

        // --- группы карт
        on("GET", "/rest/dictionaries/cardGroups/count", r -> cardGroups.size());
        on("GET", "/rest/dictionaries/cardGroups/bypage", r -> pageResult(findByName(cardGroups, r), r.qi("page"), r.qi("size")));
        on("GET", "/rest/dictionaries/cardGroups/id/{id}", r -> cardGroups.require(r.var("id"), "Группа карт"));
        on("DELETE", "/rest/dictionaries/cardGroups/id/{id}", r -> {
            cardGroups.require(r.var("id"), "Группа карт");
            cardGroups.remove(r.var("id"));
            return Reply.text(200, r.var("id"), "text/plain");
        });
        on("GET", "/rest/dictionaries/cardGroups", r -> page(findByName(cardGroups, r), r.qi("page"), r.qi("size")));
        on("POST", "/rest/dictionaries/cardGroups", r -> {
            ObjectNode group = r.object();
            if (cardGroups.get(cardGroups.id(group)) != null) {
                throw new HttpError(400, error("Группа карт уже существует"));
            }
            String id = cardGroups.put(group);
            return NODES.objectNode().put("idcardgroup", Long.parseLong(id));
        });

        // --- клиенты
        on("GET", "/rest/dictionaries/clients/count", r -> clients.size());
        on("GET", "/rest/dictionaries/clients/bypage", r -> pageResult(findClients(r), r.qi("page"), r.qi("size")));
        on("GET", "/rest/dictionaries/clients/id/{id}", r -> clients.require(r.var("id"), "Клиент"));
        on("PUT", "/rest/dictionaries/clients/id/{id}", r -> {
            clients.require(r.var("id"), "Клиент");
            clients.put(r.object().put("idclient", r.var("id")));
            history(clientHistory, "idclient", r.var("id"), r.var("id"), "UPDATE", r);
            return Reply.empty();
        });
        on("DELETE", "/rest/dictionaries/clients/id/{id}", r -> {
            clients.require(r.var("id"), "Клиент");
            clients.remove(r.var("id"));
            history(clientHistory, "idclient", r.var("id"), null, "DELETE", r);
            return Reply.text(200, r.var("id"), "text/plain");
        });
        on("GET", "/rest/dictionaries/clients", r -> page(findClients(r), r.qi("page"), r.qi("size")));
        on("POST", "/rest/dictionaries/clients", r -> {
            ObjectNode client = r.object();
            if (clients.get(clients.id(client)) != null) {
                throw new HttpError(400, error("Клиент уже существует"));
            }
            String id = clients.put(client);
            history(clientHistory, "idclient", null, id, "INSERT", r);
            return client;
        });
        on("GET", "/rest/dictionaries/clientChanged", r -> history(clientHistory, "idclient", r));

        // --- организации
        on("GET", "/rest/dictionaries/organizations/count", r -> organizations.size());
        on("GET", "/rest/dictionaries/organizations/bypage", r -> pageResult(findByName(organizations, r), r.qi("page"), r.qi("size")));
        on("GET", "/rest/dictionaries/organizations/id/{code}", r -> organizations.require(r.var("code"), "Организация"));
        on("DELETE", "/rest/dictionaries/organizations/id/{code}", r -> {
            organizations.require(r.var("code"), "Организация");
            organizations.remove(r.var("code"));
            return Reply.text(200, r.var("code"), "text/plain");
        });
        on("GET", "/rest/dictionaries/organizations", r -> organizations.all());
        on("POST", "/rest/dictionaries/organizations", r -> {
            ObjectNode organization = r.object();
            if (organizations.get(organizations.id(organization)) != null) {
                throw new HttpError(400, error("Организация уже существует"));
            }
            return NODES.objectNode().put("organizationcode", organizations.put(organization));
        });

        // --- группы сертификатов
        on("GET", "/rest/dictionaries/certificates/count", r -> certificateGroups.size());
        on("GET", "/rest/dictionaries/certificates/bypage", r -> pageResult(filter(certificateGroups.all(),
                match(r, "range", false).and(match(r, "name", true)).and(match(r, "code", false))), r.qi("page"), r.qi("size")));
        on("GET", "/rest/dictionaries/certificates/byrange", r -> filter(certificateGroups.all(), match(r, "range", false)));
        on("GET", "/rest/dictionaries/certificates/id/{id}", r -> certificateGroups.require(r.var("id"), "Группа сертификатов"));
        on("DELETE", "/rest/dictionaries/certificates/id/{id}", r -> {
            certificateGroups.require(r.var("id"), "Группа сертификатов");
            certificateGroups.remove(r.var("id"));
            return Reply.text(200, r.var("id"), "text/plain");
        });
        on("POST", "/rest/dictionaries/certificates", r -> {
            ObjectNode group = r.object();
            if (certificateGroups.get(certificateGroups.id(group)) != null) {
                throw new HttpError(400, error("Группа сертификатов уже существует"));
            }
            return Reply.text(200, certificateGroups.put(group), "text/plain");
        });

        // --- проверки (по магазину shopid)
        on("GET", "/rest/dictionaries/verifications/count", r -> verifications(r).size());
        on("GET", "/rest/dictionaries/verifications/find", r -> page(verifications(r).all(), r.qi("page"), r.qi("size")));
        on("GET", "/rest/dictionaries/verifications/maxId", r -> verifications(r).maxId());
        on("GET", "/rest/dictionaries/verifications/id/{id}/exists", r -> verifications(r).get(r.var("id")) != null);
        on("GET", "/rest/dictionaries/verifications/id/{id}", r -> verifications(r).require(r.var("id"), "Проверка"));
        on("PUT", "/rest/dictionaries/verifications/id/{id}", r -> {
            verifications(r).require(r.var("id"), "Проверка");
            verifications(r).put(r.object().put("id", Long.parseLong(r.var("id"))));
            return NODES.objectNode().put("id", Long.parseLong(r.var("id")));
        });
        on("DELETE", "/rest/dictionaries/verifications/id/{id}", r -> {
            verifications(r).require(r.var("id"), "Проверка");
            verifications(r).remove(r.var("id"));
            return Reply.empty();
        });
        on("POST", "/rest/dictionaries/verifications/save", r -> {
            r.json().forEach(v -> verifications(r).put((ObjectNode) v));
            return Reply.empty();
        });
        on("POST", "/rest/dictionaries/verifications", r ->
                NODES.objectNode().put("id", Long.parseLong(verifications(r).put(r.object()))));

        // --- каталоги (списки товаров акций)
        on("GET", "/rest/dictionaries/catalogs/id/{id}/exists", r -> catalogs.containsKey(r.var("id")));
        on("POST", "/rest/dictionaries/catalogs/getExistsByIds", r -> r.qs("catalogIds").stream()
                .filter(catalogs::containsKey).map(Integer::valueOf).collect(Collectors.toList()));
        on("POST", "/rest/dictionaries/catalogs/multiDeleteWithInvents", r -> {
            r.qs("catalogIds").forEach(id -> {
                catalogs.remove(id);
                invents.remove(id);
            });
            return Reply.empty();
        });
        on("POST", "/rest/dictionaries/catalogs/saveWithInvents", this::saveCatalogs);

        // --- схема лояльности и генерация справочников для касс
        on("PUT", "/rest/systemLoyalty", this::systemLoyalty);
        on("POST", "/rest/dicts/generate", this::generate);

        // --- периодические начисления бонусов
        on("GET", "/rest/schedules/count/byType", r -> (long) schedulesOfType(r.q("type")).size());
        on("GET", "/rest/schedules/byPage", r -> page(schedulesOfType(r.q("type")), r.qi("page"), r.qi("size")));
        on("POST", "/rest/schedules", r -> {
            schedules.put(r.object());
            return Reply.empty();
        });
        on("PUT", "/rest/schedules/{id}", r -> {
            schedules.require(r.var("id"), "Расписание");
            schedules.put(r.object().put("id", r.var("id")));
            return Reply.empty();
        });
        on("DELETE", "/rest/schedules/{id}", r -> {
            schedules.require(r.var("id"), "Расписание");
            schedules.remove(r.var("id"));
            return Reply.empty();
        });
        on("POST", "/rest/schedulers/bonuses/recreate", r -> planner("RUNNING"));
        on("PUT", "/rest/schedulers/bonuses/resume", r -> planner("RUNNING"));
        on("PUT", "/rest/schedulers/bonuses/pause", r -> planner("PAUSED"));
        on("GET", "/rest/schedulers/bonuses/status", r -> plannerState);
        on("GET", "/rest/schedulers/bonuses/current", r -> currentSchedule());
        on("POST", "/rest/schedulers/bonuses/execute/{actionId}/{terminalId}", r -> {
            ObjectNode impact = NODES.objectNode()
                    .put("actionId", r.var("actionId"))
                    .put("terminalId", r.var("terminalId"))
                    .put("date", LocalDateTime.now().toString());
            impact.set("tagIds", r.json().path("tagIds"));
            impacts.put(impact);
            return impact;
        });
        on("GET", "/rest/accountingScheduledImpacts/count", r -> (long) impacts.size());
        on("GET", "/rest/accountingScheduledImpacts/byPage", r -> page(impacts.all(), r.qi("page"), r.qi("size")));
    }

    @Override
    public void start() throws IOException {
        start(port("client.port"));
    }

    // ---------------------------------------------------------------- доступ из тестов

    /** Последняя схема лояльности для магазина (shopId; {@link #NO_SHOP} - без магазина), как её прислали. */
    public static ObjectNode systemLoyalty(String shopId) {
        return SCHEMES.get(shopId == null ? NO_SHOP : shopId);
    }

    /** Последняя принятая схема лояльности (любого магазина) или null. */
    public static ObjectNode lastSystemLoyalty() {
        String shop = lastSchemeShop;
        return shop == null ? null : SCHEMES.get(shop);
    }

    /** YAML части схемы (discountSystem, secondDiscountSystem, bonusEarnSystem, ...), раскодированный из Base64. */
    public static String schemePart(ObjectNode scheme, String part) {
        JsonNode value = scheme == null ? null : scheme.get(part);
        return value == null || value.isNull() ? null
                : new String(Base64.getMimeDecoder().decode(value.asText()), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- обработчики

    private Object login(Req r) throws Exception {
        ObjectNode body = r.object();
        ObjectNode user = users.get(str(body, "userName"));
        if (user == null || !Objects.equals(str(user, "password"), str(body, "password"))) {
            throw new HttpError(401, error("Неверный логин или пароль"));
        }
        return NODES.objectNode().put("userName", str(user, "userName")).put("name", str(user, "name"));
    }

    private Object user(Req r) {
        ObjectNode user = users.get(r.var("login"));
        if (user == null) {
            throw notFound("Пользователь " + r.var("login"));
        }
        if (!r.var("login").equals(r.user())) {
            throw new HttpError(403, error("Нет доступа к чужому пользователю"));
        }
        ObjectNode result = NODES.objectNode().put("userName", str(user, "userName"));
        result.set("rights", user.get("rights"));
        return result;
    }

    private ObjectNode serverInfo() {
        ObjectNode info = ((ObjectNode) seed().path("serverInfo")).deepCopy();
        return info.put("serverType", "CS");
    }

    private ObjectNode labelWithGroup(ObjectNode label) {
        ObjectNode result = NODES.objectNode().put("code", str(label, "code")).put("name", str(label, "name"));
        groupLabels.stream().filter(g -> Objects.equals(str(g, "id"), str(label, "groupId"))).findFirst()
                .ifPresent(g -> result.set("shopGroupLabel", g.deepCopy()));
        return result;
    }

    private Object shortShops(Req r) {
        List<String> labelIds = r.qs("shopLabelIds");
        return shops.stream()
                .filter(s -> labelIds.isEmpty() || shopLabelCodes(s).stream().anyMatch(labelIds::contains))
                .map(this::shopDto).collect(Collectors.toList());
    }

    private ObjectNode findShop(String code) {
        return shops.stream().filter(s -> code.equals(str(s, "id")) || code.equals(str(s, "shopCode"))).findFirst().orElse(null);
    }

    private ObjectNode requireShop(String code) {
        ObjectNode shop = findShop(code);
        if (shop == null) {
            throw notFound("Магазин " + code);
        }
        return shop;
    }

    private List<String> shopLabelCodes(JsonNode shop) {
        List<String> codes = new ArrayList<>();
        shop.path("labelCodes").forEach(c -> codes.add(c.asText()));
        return codes;
    }

    /** Магазин в виде ShopInfoDto: id, shopCode, title и метки (code, name). */
    private ObjectNode shopDto(ObjectNode shop) {
        ObjectNode dto = NODES.objectNode().put("id", str(shop, "id")).put("shopCode", str(shop, "shopCode"))
                .put("title", str(shop, "title"));
        ArrayNode shopLabels = dto.putArray("shopLabels");
        shopLabelCodes(shop).forEach(code -> labels.stream().filter(l -> code.equals(str(l, "code"))).findFirst()
                .ifPresent(l -> shopLabels.addObject().put("code", code).put("name", str(l, "name"))));
        return dto;
    }

    private Object productGroups(Req r) {
        String parent = r.q("parentGroupCode");
        List<ObjectNode> result = filter(productGroups, g -> parent != null
                ? parent.equals(str(g, "parentCode"))
                : !r.qb("rootGroups") || str(g, "parentCode") == null);
        return page(result, 0, r.qi("size")).stream()
                .map(g -> NODES.objectNode().put("code", str(g, "code")).put("name", str(g, "name")))
                .collect(Collectors.toList());
    }

    private Object productsByCodes(Req r) {
        List<String> codes = r.qs("codes");
        return filter(products, p -> codes.contains(str(p, "code")));
    }

    private ObjectNode cardByNumber(String number) {
        return cards.all().stream().filter(c -> Objects.equals(number, str(c, "number"))).findFirst().orElse(null);
    }

    private List<ObjectNode> findCards(Req r) {
        return filter(cards.all(), match(r, "number", r.qb("number_like"))
                .and(match(r, "idcardgroup", false)).and(match(r, "idclient", false)));
    }

    private String createCard(ObjectNode card, Req r) {
        if (cardByNumber(str(card, "number")) != null || cards.get(cards.id(card)) != null) {
            throw new HttpError(400, error("Карта " + str(card, "number") + " уже существует"));
        }
        String id = cards.put(card);
        history(cardHistory, "idcard", null, id, "INSERT", r);
        return id;
    }

    /** Массовое создание: ответ по каждой карте, дубликаты не прерывают остальные. */
    private Object groupCreate(Req r) throws Exception {
        List<ObjectNode> result = new ArrayList<>();
        for (JsonNode card : r.json()) {
            ObjectNode answer = NODES.objectNode().put("number", str(card, "number"));
            try {
                answer.put("idcard", createCard((ObjectNode) card, r)).put("success", true);
            } catch (HttpError e) {
                answer.put("success", false).put("message", "Карта уже существует");
            }
            result.add(answer);
        }
        return result;
    }

    /** Массовое изменение: поля fields копируются из тела в каждую карту из numbers. */
    private Object groupUpdate(Req r) throws Exception {
        ObjectNode body = r.object();
        List<ObjectNode> result = new ArrayList<>();
        for (String number : r.qs("numbers")) {
            ObjectNode card = cardByNumber(number);
            ObjectNode answer = NODES.objectNode().put("number", number);
            if (card == null) {
                answer.put("success", false).put("message", "Карта не найдена");
            } else {
                for (String name : r.qs("fields")) {
                    JsonNode value = body.get(name);
                    card.set(name, value == null ? NODES.nullNode() : value.deepCopy());
                }
                history(cardHistory, "idcard", cards.id(card), cards.id(card), "UPDATE", r);
                answer.put("idcard", cards.id(card)).put("success", true);
            }
            result.add(answer);
        }
        return result;
    }

    private List<ObjectNode> findByName(Store store, Req r) {
        return filter(store.all(), match(r, "name", r.qb("name_like")));
    }

    private List<ObjectNode> findClients(Req r) {
        Predicate<JsonNode> filter = match(r, "last_name", r.qb("last_name_like"))
                .and(match(r, "patronymic", r.qb("patronymic_like")))
                .and(match(r, "organizationcode", false))
                .and(match(r, "codeword", r.qb("codeword_like")));
        if (r.qb("phone_or_name_containing")) {
            String text = r.q("name") != null ? r.q("name") : r.q("phonenumber");
            if (text != null) {
                String wanted = text.toLowerCase();
                filter = filter.and(c -> List.of("phonenumber", "name", "last_name", "patronymic").stream()
                        .map(f -> str(c, f)).anyMatch(v -> v != null && v.toLowerCase().contains(wanted)));
            }
        } else {
            filter = filter.and(match(r, "name", r.qb("name_like"))).and(match(r, "phonenumber", r.qb("phonenumber_like")));
        }
        String birthday = r.q("birthday");
        if (birthday != null) {
            filter = filter.and(c -> String.valueOf(str(c, "birthday")).startsWith(birthday));
        }
        List<ObjectNode> result = filter(clients.all(), filter);
        if (r.q("order") != null) {
            result.sort(byField(r.q("order")));
        }
        return result;
    }

    /** Запись истории изменений карты/клиента: старый и новый id, пользователь, операция. */
    private void history(Store store, String idName, String oldId, String newId, String operation, Req r) {
        ObjectNode entry = NODES.objectNode();
        entry.put(idName + "OLD", oldId).put(idName + "NEW", newId).put("userName", r.user())
                .put("operation", operation).put("application", "loyalty").put("date", LocalDateTime.now().toString());
        store.put(entry);
    }

    private Object history(Store store, String idName, Req r) {
        return page(filter(store.all(), match(r, idName + "OLD", false).and(match(r, idName + "NEW", false))
                .and(match(r, "userName", false)).and(match(r, "operation", false)).and(match(r, "application", false))),
                r.qi("page"), r.qi("size"));
    }

    private Store verifications(Req r) {
        return verifications.computeIfAbsent(String.valueOf(r.q("shopid")), k -> new Store(true, "id"));
    }

    private Object saveCatalogs(Req r) throws Exception {
        ObjectNode body = r.object();
        for (JsonNode catalog : body.path("catalogs")) {
            String id = str(catalog, "catalogId");
            catalogs.put(id, (ObjectNode) catalog);
            invents.put(id, new ArrayList<>());
        }
        for (JsonNode invent : body.path("invents")) {
            String id = str(invent.path("pk"), "catalogId");
            invents.computeIfAbsent(id, k -> new ArrayList<>()).add((ObjectNode) invent);
        }
        log.info("[{}] принято каталогов: {}, позиций: {}", getName(), body.path("catalogs").size(), body.path("invents").size());
        return Reply.empty();
    }

    private Object systemLoyalty(Req r) throws Exception {
        ObjectNode scheme = r.object();
        String shop = r.q("shopId") == null ? NO_SHOP : r.q("shopId");
        SCHEMES.put(shop, scheme);
        lastSchemeShop = shop;
        StringBuilder text = new StringBuilder();
        scheme.fieldNames().forEachRemaining(part -> text.append("\n--- ").append(part).append(":\n")
                .append(schemePart(scheme, part)));
        log.info("[{}] схема лояльности для магазина '{}' принята от {}:{}", getName(), shop, r.user(), text);
        return Reply.empty();
    }

    /** Генерация справочников для касс: отчёт о том, что есть для генерации по запрошенным объектам. */
    private Object generate(Req r) throws Exception {
        String shop = r.q("shopId") == null ? NO_SHOP : r.q("shopId");
        ObjectNode result = NODES.objectNode().put("shopId", shop);
        ArrayNode objects = result.putArray("generated");
        for (JsonNode object : r.json().path("aifObjects")) {
            String name = object.asText();
            ObjectNode item = objects.addObject().put("aifObject", name);
            switch (name) {
                case "DiscSystem":
                    item.put("loaded", SCHEMES.containsKey(shop));
                    break;
                case "Catalog":
                    item.put("count", catalogs.size());
                    break;
                case "InventCatalog":
                    item.put("count", invents.values().stream().mapToInt(List::size).sum());
                    break;
                default:
                    item.put("count", 0);
            }
        }
        return result;
    }

    private List<ObjectNode> schedulesOfType(String type) {
        return filter(schedules.all(), s -> type == null || str(s, "type") == null || type.equals(str(s, "type")));
    }

    private Object planner(String state) {
        plannerState = state;
        return NODES.objectNode().put("state", state).put("schedules", schedules.size());
    }

    /** Текущее расписание планировщика: первое по id, пока планировщик запущен. */
    private Object currentSchedule() {
        if (!"RUNNING".equals(plannerState)) {
            return Reply.empty();
        }
        return schedules.all().stream().min(Comparator.comparing(s -> String.valueOf(schedules.id(s))))
                .map(s -> (Object) s).orElse(Reply.empty());
    }
}
