/*
 * Runs the whole lifecycle of a verification on the cash server: save, read, update, batch save
 * with an explicit id, search and delete, checking that the total count returns to its starting
 * value.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.cards.Verification;

/**
 * Справочник проверок на КС.
 */
public class VerificationsControllerTest {

    private final VerificationsController controller = TestApp.bean(VerificationsController.class);
    private final LoyaltyUser manager = LoyaltyUser.builder().userName("manager").password("manager").build();

    @Test
    public void verificationsAreSavedUpdatedAndDeleted() {
        String name = "Проверка возраста " + System.nanoTime();
        long count = controller.getCount(manager);

        // Saving with a null id returns a map with the id the server assigned; it may come as any
        // Number, so intValue is taken.
        Integer id = ((Number) controller.save(verification(null, name), manager).get("id")).intValue();

        assertEquals(count + 1, (long) controller.getCount(manager));
        assertEquals(name, controller.getById(id, manager).getName());
        controller.update(id, verification(null, name + " (18+)"), manager);
        assertEquals(name + " (18+)", controller.getById(id, manager).getName());

        // The batch save carries an explicit id, so one past the current maximum is used to avoid
        // clashing with stored ones.
        int next = controller.getMaxId(manager) + 1;
        controller.save(List.of(verification(next, name + " (пакет)")), manager);
        assertTrue(controller.exist(next, manager));
        // find reads only the first 1000 records, so the new verification must fall within that
        // page.
        assertTrue(controller.find(0, 1000, manager).stream().anyMatch(v -> v.getId() == next));

        controller.delete(id, manager);
        controller.delete(next, manager);
        assertFalse(controller.exist(id, manager));
        // After both deletes the count is back where it started.
        assertEquals(count, (long) controller.getCount(manager));
    }

    private static Verification verification(Integer id, String name) {
        Verification verification = new Verification();
        verification.setId(id);
        verification.setName(name);
        return verification;
    }
}
