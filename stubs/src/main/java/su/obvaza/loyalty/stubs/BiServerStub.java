// Заменяет BI-сервер (сегменты покупателей): версия, группы сегментов и их разделы
// из stubs-seed.json (biVersion, segments). Порт bi.server.rest.port, Basic из bi.server.login/password.
package su.obvaza.loyalty.stubs;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public class BiServerStub extends StubServer {

    private final List<ObjectNode> segments = seedList("segments");

    public BiServerStub() {
        super("BI-сервер");
        allowSetting("bi.server.login", "bi.server.password");

        on("GET", "/bi/service/version", r -> seed().path("biVersion").asText());
        on("GET", "/bi/segment/infos", r -> segments.stream().map(s -> {
            ObjectNode info = s.deepCopy();
            info.remove("sections");
            return info.put("sectionsCount", s.path("sections").size());
        }).collect(Collectors.toList()));
        on("GET", "/bi/segment/sections/name", r -> segments.stream()
                .filter(s -> String.valueOf(r.q("segmentName")).equals(str(s, "name")))
                .findFirst().orElseThrow(() -> notFound("Группа сегментов " + r.q("segmentName")))
                .path("sections"));
    }

    @Override
    public void start() throws IOException {
        start(port("bi.server.rest.port"));
    }
}
