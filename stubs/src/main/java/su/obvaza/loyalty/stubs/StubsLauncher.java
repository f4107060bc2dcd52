// Запускает заглушки всех внешних серверов программы на 127.0.0.1: MongoDB в памяти
// (mongo-java-server) и HTTP-заглушки КС, счётчиков, BI, рендера чеков, бонусов, сертификатов,
// купонов, рассылок и демо-кассы VPOS. Порты - из loyalty.properties (копия в stubs-seed.json).
package su.obvaza.loyalty.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class StubsLauncher {

    static {
        // под "mvn -q ... exec:java" журнал Maven пропускает только ошибки; заглушки пишут свой лог (INFO)
        if (System.getProperty("org.slf4j.simpleLogger.log.su.obvaza.loyalty.stubs") == null) {
            System.setProperty("org.slf4j.simpleLogger.log.su.obvaza.loyalty.stubs", "info");
        }
    }

    private static final Logger log = LoggerFactory.getLogger(StubsLauncher.class);
    private static MongoServer mongo;
    private static final List<StubServer> servers = new ArrayList<>();

    private StubsLauncher() {
    }

    public static void main(String[] args) throws Exception {
        startAll();
        Runtime.getRuntime().addShutdownHook(new Thread(StubsLauncher::stopAll));
        log.info("Заглушки запущены; остановка - Ctrl+C или kill");
        Thread.currentThread().join();
    }

    /** Запускает MongoDB и все HTTP-заглушки; повторный вызов ничего не делает. */
    public static synchronized void startAll() throws IOException {
        if (mongo != null) {
            return;
        }
        try {
            mongo = new MongoServer(new MemoryBackend());
            mongo.bind(StubServer.setting("mongo.host"), StubServer.port("mongo.port"));
            log.info("[MongoDB] слушает {}:{}", StubServer.setting("mongo.host"), StubServer.port("mongo.port"));
            for (StubServer server : List.of(new CashServerStub(), new CountersServerStub(), new BiServerStub(),
                    new SalesRendererStub(), new BonusServerStub(), new CertificateServerStub(), new CouponServerStub(),
                    new DeliveryServerStub(), new VposStub())) {
                servers.add(server);
                server.start();
            }
        } catch (IOException | RuntimeException e) {
            stopAll();
            throw e;
        }
    }

    /** Останавливает всё запущенное; данные в памяти пропадают. */
    public static synchronized void stopAll() {
        servers.forEach(StubServer::stop);
        servers.clear();
        if (mongo != null) {
            mongo.shutdownNow();
            mongo = null;
        }
    }
}
