/*
 * Tests the delivery service on the delivery server: save with audit, search by name, type and
 * state, a schedule change with its audit text, and deletion; then edits under a lock that take
 * effect only on commit; then reference-data lookups. The static audit reader and delivery builder
 * are shared with the adapter and state-change tests in this package. Names carry nanoTime so
 * searches and audit filters see only this run's deliveries.
 */
package su.obvaza.loyalty.service.impl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import su.obvaza.delivery.domain.persistence.delivery.DeliveryState;
import su.obvaza.delivery.domain.persistence.delivery.DeliveryTypeEnum;
import su.obvaza.delivery.domain.vo.content.VOContent;
import su.obvaza.delivery.domain.vo.content.VOContentType;
import su.obvaza.delivery.domain.vo.delivery.VODelivery;
import su.obvaza.delivery.domain.vo.delivery.VODeliveryType;
import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.UserAction;
import su.obvaza.loyalty.service.impl.AuditServiceMongo;
import su.obvaza.loyalty.service.impl.delivery.exception.DeliveryClientException;

/**
 * Рассылки на сервере рассылок: сохранение с аудитом, поиск, правка под блокировкой.
 */
public class DeliveryRestServiceTest {

    private final DeliveryRestService service = TestApp.bean(DeliveryRestService.class);

    /** Каждая запись рассылки попадает в журнал действий; рассылка ищется по имени, типу и статусу. */
    @Test
    public void deliveryIsSavedFoundUpdatedAndDeletedWithAudit() throws Exception {
        String name = "Рассылка " + System.nanoTime();
        VODelivery delivery = delivery(name, DeliveryState.DRAFT);

        // save is expected to set the generated id on the passed object, which the next line
        // reads.
        service.save(delivery);

        Long id = delivery.getId();
        assertNotNull(id);
        assertEquals(name, service.getEntityById(id).getDeliveryName());
        assertTrue(audit(id).get(0).startsWith("Создана новая рассылка. Идентификатор \"" + id + "\""));
        // The two searches differ only in 2L versus 1L in the seventh argument; the fixture's type
        // id is 2, so the first finds exactly this delivery and the second finds nothing.
        List<VODelivery> found = service.getDelivery(10, 0, name, null, null, null, 2L, null,
                EnumSet.of(DeliveryState.DRAFT)).getContent();
        assertEquals(List.of(id), found.stream().map(VODelivery::getId).collect(Collectors.toList()));
        assertTrue(service.getDelivery(10, 0, name, null, null, null, 1L, null, EnumSet.of(DeliveryState.DRAFT))
                .getContent().isEmpty());

        // The fixture has no schedule, so the audit text shows "не задано" as the old value.
        delivery.setCronExpression("0 0 12 * * ?");
        service.update(delivery);
        assertEquals("0 0 12 * * ?", service.getDeliveryById(id).getCronExpression());
        assertTrue(audit(id).get(1).contains("Изменилось расписание проверки данных клиентов: Было \"не задано\" Стало \"0 0 12 * * ?\""));

        service.delete(id);
        // After deletion a lookup by id is expected to throw DeliveryClientException, not return
        // null.
        assertThrows(DeliveryClientException.class, () -> service.getEntityById(id));
        assertEquals("Рассылка удалена . Идентификатор " + id + ". Наименование " + name, audit(id).get(2));
    }

    /** Правка под блокировкой применяется только при commit; revert её отбрасывает. */
    @Test
    public void lockedChangesApplyOnlyOnCommit() throws Exception {
        DeliveryLockService locks = TestApp.bean(DeliveryLockService.class);
        VODelivery delivery = delivery("Рассылка " + System.nanoTime(), DeliveryState.ACTIVE);
        service.save(delivery);
        delivery.setCronExpression("0 0 9 * * ?");

        // The lock number returned here ties the staged update to the session; until commit the
        // stored schedule stays null, and revert drops the change.
        Integer lock = locks.lockDeliveryWithExceptionOnFail(delivery.getId());
        service.updateWithSession(delivery, lock);
        assertNull(service.getEntityById(delivery.getId()).getCronExpression());
        locks.revert(lock);
        assertNull(service.getEntityById(delivery.getId()).getCronExpression());

        // lockDelivery on a delivery that is already locked returns null, while the
        // WithExceptionOnFail variant throws IllegalStateException for the same case.
        lock = locks.lockDelivery(delivery.getId());
        assertNull(locks.lockDelivery(delivery.getId()));
        assertThrows(IllegalStateException.class, () -> locks.lockDeliveryWithExceptionOnFail(delivery.getId()));
        service.updateWithSession(delivery, lock);
        // Only after commit does the stored schedule hold the new value.
        locks.commit(lock);
        assertEquals("0 0 9 * * ?", service.getEntityById(delivery.getId()).getCronExpression());
        // Removes the delivery so the state-change and search data of other runs stay unaffected
        // by it.
        service.delete(delivery.getId());
    }

    @Test
    public void typesContentsAndConditionsAreLookedUp() throws Exception {
        // Relies on reference data in the test store: type 1 is SMS, type 2 is e-mail with two
        // variables, its first content type is HTML with two variables, and exactly two delivery
        // types exist.
        assertTrue(service.isAccessServer());
        VODeliveryType email = service.getDeliveryTypeById(2L);
        assertEquals("Электронная почта", email.getName());
        assertEquals(List.of("Адрес отправителя", "Тема письма"), service.getDeliveryVariablesForType(email).stream()
                .map(v -> v.getName()).collect(Collectors.toList()));
        List<VOContentType> contents = service.getContentTypesByDeliveryTypeId(2L);
        assertEquals("HTML", contents.get(0).getName());
        assertEquals(2, service.getVariablesWithContentTypeId(contents.get(0).getId()).size());
        assertEquals("День рождения клиента", service.getAllConditionTemplateByTypeDeliveryType(1L).get(0).getName());
        assertEquals(2, service.getAllDeliveryTypes().size());
        assertEquals(Long.valueOf(1L), service.getDeliveryTypeByName(DeliveryTypeEnum.SMS).getId());
        Settings settings = new Settings();
        settings.setProperty("smsSender", "LOYALTY");
        // No assertion follows; the call only has to complete without an exception.
        service.postDeliverySetting(settings);
    }

    /** Записи журнала действий о рассылке с этим id, по порядку. */
    static List<String> audit(Long id) {
        // Keeps entries whose campaignId equals the id and whose text has the delivery stem, so
        // adapter entries with the same number are left out; order follows the audit bean's list.
        return TestApp.bean(AuditServiceMongo.class).getUserActions().stream()
                .filter(a -> String.valueOf(id).equals(a.getCampaignId()) && a.getAction() != null && a.getAction().contains("ассылк"))
                .map(UserAction::getAction).collect(Collectors.toList());
    }

    /**
     * Builds an unsaved delivery of e-mail type id 2 with one content text; the id stays null so
     * save assigns it, and both name fields get the same value so searches and audit lines can use
     * either.
     */
    static VODelivery delivery(String name, DeliveryState state) {
        VODeliveryType type = new VODeliveryType();
        type.setId(2L);
        type.setName("Электронная почта");
        VOContent content = new VOContent();
        content.setText("Здравствуйте!");
        VODelivery delivery = new VODelivery();
        delivery.setName(name);
        delivery.setDeliveryName(name);
        delivery.setDeliveryState(state);
        delivery.setDeliveryType(type);
        delivery.getContents().add(content);
        return delivery;
    }
}
