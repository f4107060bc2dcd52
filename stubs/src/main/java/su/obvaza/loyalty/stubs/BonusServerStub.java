// Заменяет бонусный сервер: бонусные карты и счета создаются, читаются и меняются в памяти,
// начисления/списания (assets) применяются и отменяются, баланс считается по ним; ошибки - 400
// с errorClassName, как их разбирает программа. Порт bonus.server.rest.port, Basic из bonus.server.*.
package su.obvaza.loyalty.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

public class BonusServerStub extends StubServer {

    protected final Store cards = new Store(false, "number", "cardNumber");
    protected final Store accounts = new Store(false, "number", "accountNumber");
    protected final Store assets = new Store(true, "id");
    private final String portKey;
    private final String serverType;
    private final boolean withAccounts;

    public BonusServerStub() {
        this("Бонусный сервер", "bonus.server", "terminal.id", "BONUS", true);
    }

    protected BonusServerStub(String name, String prefix, String terminalKey, String serverType, boolean withAccounts) {
        super(name);
        this.portKey = prefix + ".rest.port";
        this.serverType = serverType;
        this.withAccounts = withAccounts;
        allowSetting(prefix + ".username", prefix + ".password");
        allow(setting(terminalKey), "");
        String base = setting(prefix + ".rest.contextpath") + "/rest/v1";

        open("GET", base + "/version", r -> serverInfo());
        on("GET", base + "/cards/{number}/assets", r -> {
            requireCard(r.var("number"));
            List<ObjectNode> list = filter(assets.all(), a -> r.var("number").equals(cardOf(a)));
            Comparator<JsonNode> byTime = Comparator.comparingLong(a -> a.path("time").asLong());
            list.sort(r.qb("sortByTimeDescending") ? byTime.reversed() : byTime);
            return page(list, r.qi("pageNumber"), r.qi("pageSize"));
        });
        on("GET", base + "/cards/{number}", r -> extended(requireCard(r.var("number"))));
        on("PUT", base + "/cards/{number}", r -> {
            requireCard(r.var("number"));
            ObjectNode card = r.object();
            card.put("number", r.var("number"));
            bindAccount(card, r.qb("forceBindAccount"));
            cards.put(card);
            return Reply.empty();
        });
        on("POST", base + "/cards", r -> {
            ObjectNode card = r.object();
            if (cards.id(card) == null) {
                throw new HttpError(400, error("Не указан номер карты"));
            }
            if (cards.get(cards.id(card)) != null) {
                throw new HttpError(400, errorClass("CardAlreadyExistsException", "Card already exists"));
            }
            bindAccount(card, true);
            cards.put(card);
            return card;
        });
        if (withAccounts) {
            on("GET", base + "/accounts/{number}", r -> account(r.var("number"), r.qb("withCards"), r.qb("withoutBalance")));
            on("POST", base + "/accounts", r -> {
                ObjectNode account = r.object();
                if (accounts.get(accounts.id(account)) != null) {
                    throw new HttpError(400, errorClass("AccountAlreadyExistsException", "Account already exists"));
                }
                accounts.put(account);
                return account;
            });
            on("GET", base + "/assets/date-range", r -> {
                long from = r.ql("fromDate") == null ? Long.MIN_VALUE : r.ql("fromDate");
                long to = r.ql("toDate") == null ? Long.MAX_VALUE : r.ql("toDate");
                List<ObjectNode> list = filter(assets.all(), a -> Objects.equals(r.q("cardNumber"), cardOf(a))
                        && a.path("time").asLong() >= from && a.path("time").asLong() <= to);
                int offset = r.qi("offset") == null ? 0 : r.qi("offset");
                int limit = r.qi("limit") == null ? Integer.MAX_VALUE : r.qi("limit");
                return list.stream().skip(offset).limit(limit).collect(Collectors.toList());
            });
        }
        on("GET", base + "/assets/{sessionId}", r -> sessionAssets(r.var("sessionId")));
        on("PUT", base + "/assets/{sessionId}/cancel", r -> {
            List<ObjectNode> session = sessionAssets(r.var("sessionId"));
            if (session.isEmpty()) {
                throw new HttpError(400, error("Session not found: " + r.var("sessionId")));
            }
            session.forEach(a -> cancel(a, r.q("transactionReason")));
            return Reply.empty();
        });
        on("POST", base + "/assets", r -> {
            ObjectNode asset = r.object();
            requireCard(cardOf(asset));
            String session = str(asset, "sessionId");
            if (session == null) {
                session = UUID.randomUUID().toString();
                asset.put("sessionId", session);
            }
            if (r.qb("cancelOthers")) {
                sessionAssets(session).forEach(a -> cancel(a, r.q("transactionReason")));
            }
            if (!asset.has("time")) {
                asset.put("time", System.currentTimeMillis());
            }
            asset.put("state", r.qb("nonConfirm") ? "NOT_CONFIRMED" : "CONFIRMED");
            if (r.q("transactionReason") != null) {
                asset.put("transactionReason", r.q("transactionReason"));
            }
            String id = assets.put(asset);
            return NODES.objectNode().put("id", Long.parseLong(id)).put("sessionId", session);
        });
    }

    @Override
    public void start() throws IOException {
        start(port(portKey));
    }

    /** Тело ошибки, которое программа читает как RestResponseEntity (сертификаты ищут в нём "Card not found"). */
    private static ObjectNode errorClass(String className, String message) {
        return NODES.objectNode().put("errorClassName", className).put("message", message);
    }

    private ObjectNode serverInfo() {
        return ((ObjectNode) seed().path("serverInfo")).deepCopy().put("serverType", serverType).put("serverMode", "FULL_MODE");
    }

    private ObjectNode requireCard(String number) {
        ObjectNode card = cards.get(number);
        if (card == null) {
            throw new HttpError(400, errorClass("CardNotFoundException", "Card not found: " + number));
        }
        return card;
    }

    private static String cardOf(JsonNode asset) {
        return str(asset, "cardNumber", "card", "number");
    }

    private static String accountOf(JsonNode card) {
        String number = str(card, "accountNumber");
        return number != null ? number : str(card.path("account"), "number", "accountNumber");
    }

    /** Счёт карты должен существовать; при force (или при создании карты) он заводится. */
    private void bindAccount(ObjectNode card, boolean force) {
        String number = accountOf(card);
        if (!withAccounts || number == null || accounts.get(number) != null) {
            return;
        }
        if (!force) {
            throw new HttpError(400, errorClass("AccountNotFoundException", "Account not found: " + number));
        }
        accounts.put(NODES.objectNode().put("number", number));
    }

    private double balance(String cardNumber) {
        return assets.all().stream().filter(a -> cardNumber.equals(cardOf(a)) && !"CANCELLED".equals(str(a, "state")))
                .mapToDouble(a -> num(a, "amount", "sum", "value")).sum();
    }

    private ObjectNode extended(ObjectNode card) {
        ObjectNode result = card.deepCopy().put("balance", balance(cards.id(card)));
        String account = accountOf(card);
        if (account != null && accounts.get(account) != null) {
            result.set("account", accounts.get(account).deepCopy());
        }
        return result;
    }

    private ObjectNode account(String number, boolean withCards, boolean withoutBalance) {
        ObjectNode account = accounts.get(number);
        if (account == null) {
            throw new HttpError(400, errorClass("AccountNotFoundException", "Account not found: " + number));
        }
        List<ObjectNode> own = filter(cards.all(), c -> number.equals(accountOf(c)));
        ObjectNode result = account.deepCopy();
        if (withCards) {
            result.set("cards", array(own));
        }
        if (!withoutBalance) {
            result.put("balance", own.stream().mapToDouble(c -> balance(cards.id(c))).sum());
        }
        return result;
    }

    private List<ObjectNode> sessionAssets(String sessionId) {
        return filter(assets.all(), a -> sessionId.equals(str(a, "sessionId")));
    }

    private static void cancel(ObjectNode asset, String reason) {
        asset.put("state", "CANCELLED");
        if (reason != null) {
            asset.put("cancelReason", reason);
        }
    }
}
