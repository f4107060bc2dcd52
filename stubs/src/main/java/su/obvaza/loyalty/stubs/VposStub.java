// Заменяет демо-кассу VPOS (устройство): отвечает на ping, возвращает присланный чек на
// calculateDiscount/spendBonus, принимает дисконтную систему на aifexchange/loaddicts (Basic
// exchanger.rest.login/password) и пишет её в лог. Порты vpos.rest.port и vpos.unload.port.
package su.obvaza.loyalty.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class VposStub extends StubServer {

    private static volatile JsonNode lastCommands;

    public VposStub() {
        super("Демо-касса VPOS");
        allowSetting("exchanger.rest.login", "exchanger.rest.password");
        lastCommands = null;

        open("GET", "/ping", r -> NODES.objectNode().put("status", "ok"));
        open("POST", "/calculateDiscount", Req::json);
        open("POST", "/spendBonus", Req::json);
        on("POST", "/aifexchange/loaddicts", r -> {
            JsonNode commands = r.json();
            lastCommands = commands;
            StringBuilder text = new StringBuilder();
            commands.forEach(c -> c.fields().forEachRemaining(e -> text.append("\n--- ").append(e.getKey()).append(":\n")
                    .append(e.getValue().asText())));
            log.info("[{}] загружена дисконтная система (directload={}):{}", getName(), r.q("directload"), text);
            return NODES.objectNode().put("result", "OK").put("commands", commands.size());
        });
    }

    @Override
    public void start() throws IOException {
        start(port("vpos.rest.port"), port("vpos.unload.port"));
    }

    /** Последние команды, принятые на aifexchange/loaddicts (массив ReplaceDiscountSystemCommand), или null. */
    public static JsonNode lastCommands() {
        return lastCommands;
    }
}
