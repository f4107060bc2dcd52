/*
 * Runs the counters controller against the counter server of the test application and the unload
 * queue kept in MongoDB. One test pushes a new counter and reads sums for a fixed card, another
 * swaps in a wrong server password to check that errors reach the caller, and the last adds and
 * deletes counters in the queue.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.CounterToUnload;
import su.obvaza.loyalty.service.ServiceLoyaltyException;
import su.obvaza.loyalty.service.impl.CounterToUnloadMongoRepositoryService;
import su.obvaza.loyalty.util.service.PropertyService;

/**
 * Счётчики: описания на сервер счётчиков, суммы по карте, очередь выгрузки в Mongo.
 */
public class CountersControllerTest {

    /**
     * Card number for which the test counter server holds sums.
     */
    private static final String CARD = "2000000000017";

    private final CountersController controller = TestApp.bean(CountersController.class);

    @Test
    public void countersArePushedAndSumsRead() throws Exception {
        String id = "counter-" + System.nanoTime();
        // isExist must be false before save and true after, so the id has to be new; nanoTime
        // keeps it so.
        assertFalse(controller.isExist(id));
        assertTrue(controller.save(List.of(new CounterToUnload(id, "Счётчик " + id))));
        assertTrue(controller.isExist(id));

        Map<Object, Object> sums = controller.getSumCounters(CARD).stream()
                .collect(Collectors.toMap(c -> c.getProperties().get("counterId"), c -> c.getProperties().get("sum")));
        // Sums arrive as doubles, collected into a map keyed by counter id.
        assertEquals(Map.of("purchases", 1520.5, "visits", 7.0), sums);
        // compareTo is used because BigDecimal.equals also compares scale, so 7 and 7.0 would
        // count as different.
        assertEquals(0, new BigDecimal("1520.5").compareTo(controller.getGeneralSumCountersByName("Сумма покупок", CARD)));
        assertEquals(0, new BigDecimal("7").compareTo(controller.getSumCounterById("visits", CARD)));
        // A counter with no sums for the card reads as zero rather than failing.
        assertEquals(0, BigDecimal.ZERO.compareTo(controller.getSumCounterById(id, CARD)));
    }

    @Test
    public void wrongCredentialsAreReported() {
        PropertyService properties = TestApp.bean(PropertyService.class);
        // The real password is kept and restored in finally, so the changed property does not leak
        // into other tests.
        String password = properties.getProperty("counters.server.password");
        properties.setProperty("counters.server.password", "wrong");
        try {
            assertThrows(ServiceLoyaltyException.class, () -> controller.getSumCounters(CARD));
            assertThrows(ServiceLoyaltyException.class, () -> controller.getSumCounterById("visits", CARD));
        } finally {
            properties.setProperty("counters.server.password", password);
        }
    }

    /** Очередь выгрузки счётчиков хранит их до удаления. */
    @Test
    public void unloadQueueKeepsCountersUntilDeleted() {
        CounterToUnloadMongoRepositoryService queue = TestApp.bean(CounterToUnloadMongoRepositoryService.class);
        String id = "queue-" + System.nanoTime();
        List<CounterToUnload> counters = List.of(new CounterToUnload(id, "Визиты"), new CounterToUnload(id + "-2", "Покупки"));
        // Counts are compared with the starting count, since the queue may already hold other
        // counters.
        long count = queue.count();

        queue.addCounters(counters);
        assertTrue(queue.isExist(id));
        assertEquals(count + 2, queue.count());
        assertTrue(queue.getCounters().containsAll(counters));

        queue.deleteCounters(counters);
        assertFalse(queue.isExist(id + "-2"));
        assertEquals(count, queue.count());
    }
}
