/*
 * Tests the gateway adapter service end to end: an adapter built from the first template is saved,
 * read back, deactivated, checked in the audit log, kept from deletion while a delivery uses it,
 * then deleted. The delivery service and delivery builder come from the same package's delivery
 * test. The audit helper reads the Mongo audit bean's actions and keeps those about this adapter
 * id, in stored order, so the indexes 0, 1 and 2 follow the save, update and delete calls.
 */
package su.obvaza.loyalty.service.impl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import su.obvaza.delivery.domain.persistence.delivery.DeliveryState;
import su.obvaza.delivery.domain.vo.delivery.VODelivery;
import su.obvaza.delivery.domain.vo.gateway.VOAdapter;
import su.obvaza.delivery.domain.vo.gateway.VOAdapterVariable;
import su.obvaza.delivery.domain.vo.gateway.VOTemplateAdapter;
import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.UserAction;
import su.obvaza.loyalty.service.impl.AuditServiceMongo;

/**
 * Адаптеры шлюзов рассылок.
 */
public class AdapterRestServiceTest {

    private final AdapterRestService service = TestApp.bean(AdapterRestService.class);

    /** Адаптер по шаблону сохраняется с аудитом; удалить его можно, только пока рассылки его не используют. */
    @Test
    public void adapterIsSavedAndDeletableOnlyWhenUnused() throws Exception {
        // The first template in the test store is expected to be the SMS gateway, with exactly two
        // variables in this order.
        VOTemplateAdapter template = service.getTemplateAdapterAll().get(0);
        assertEquals("SMS-шлюз", template.getName());
        List<VOAdapterVariable> variables = service.getAdapterVariablesForTemplateAdapter(template.getId());
        assertEquals(List.of("Адрес шлюза", "Токен"), variables.stream().map(VOAdapterVariable::getName).collect(Collectors.toList()));
        // The nanoTime suffix lets the name checks against the full adapter lists match only this
        // run's adapter.
        String name = "Шлюз " + System.nanoTime();
        VOAdapter adapter = new VOAdapter();
        adapter.setName(name);
        adapter.setActive(true);
        adapter.setTemplateAdapter(template);
        // Only the first variable gets a value and is attached; the second is left out of the
        // adapter.
        variables.get(0).setValue("https://sms.example/api");
        adapter.getActualVariables().add(variables.get(0));

        // save is expected to fill the id on the passed object, since getId is read straight after
        // it.
        service.save(adapter);

        assertEquals(name, service.getEntityById(adapter.getId()).getName());
        // Switching active from true to false is what produces the second audit entry, with old
        // value "да" and new value "нет".
        adapter.setActive(false);
        service.update(adapter);
        assertFalse(service.getEntityById(adapter.getId()).getActive());
        assertTrue(audit(adapter.getId()).get(0).startsWith("Создан новый адаптер."));
        assertTrue(audit(adapter.getId()).get(1).contains("Изменилась активность адаптера: Было \"да\". Стало \"нет\""));

        // A draft delivery that points at the adapter must make isDeleteAllowed false until that
        // delivery is deleted.
        DeliveryRestService deliveries = TestApp.bean(DeliveryRestService.class);
        VODelivery delivery = DeliveryRestServiceTest.delivery("Рассылка " + System.nanoTime(), DeliveryState.DRAFT);
        delivery.setAdapter(adapter);
        deliveries.save(delivery);
        assertTrue(deliveries.getAllAdapters().stream().anyMatch(a -> name.equals(a.getName())));
        assertFalse(service.isDeleteAllowed(adapter.getId()));
        deliveries.delete(delivery.getId());
        assertTrue(service.isDeleteAllowed(adapter.getId()));

        service.delete(adapter.getId());
        assertTrue(service.getEntities().stream().noneMatch(a -> name.equals(a.getName())));
        // The third entry is compared exactly, including the space before the first period.
        assertEquals("Адаптер удален . Идентификатор " + adapter.getId() + ". Наименование " + name, audit(adapter.getId()).get(2));
    }

    /** Записи журнала действий об адаптере с этим id (не о рассылках), по порядку. */
    private static List<String> audit(Long id) {
        // Entries are matched by campaignId equal to the adapter id, and delivery entries are
        // dropped because a delivery can carry the same numeric id; the stems leave out the first
        // letter, so both capitalised and lower-case words match.
        return TestApp.bean(AuditServiceMongo.class).getUserActions().stream()
                .filter(a -> String.valueOf(id).equals(a.getCampaignId())).map(UserAction::getAction)
                .filter(a -> a != null && a.contains("дапт") && !a.contains("ассылк")).collect(Collectors.toList());
    }
}
