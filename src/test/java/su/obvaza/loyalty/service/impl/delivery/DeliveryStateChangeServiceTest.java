/*
 * Tests how a state change on a delivery handles drafts of active deliveries: creating one draft
 * copy, moving it through confirmation, activating it in place of its parent, deleting drafts when
 * the parent closes, and refusing to activate a confirmed draft with no parent. Deliveries are
 * made with the shared builder and saved through the delivery service; every state check reloads
 * the delivery by id, because the assertions need the stored state and not the object that was
 * passed in.
 */
package su.obvaza.loyalty.service.impl.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import su.obvaza.delivery.domain.persistence.delivery.DeliveryState;
import su.obvaza.delivery.domain.vo.delivery.VODelivery;
import su.obvaza.loyalty.TestApp;

/**
 * Смена статуса рассылки.
 */
public class DeliveryStateChangeServiceTest {

    private final DeliveryStateChangeService changer = TestApp.bean(DeliveryStateChangeService.class);
    private final DeliveryRestService service = TestApp.bean(DeliveryRestService.class);

    /**
     * У активной рассылки появляется один черновик-копия; черновик на утверждении можно вернуть
     * в черновики, а при активации он закрывает родителя.
     */
    @Test
    public void draftOfActiveDeliveryReplacesParentOnActivation() throws Exception {
        VODelivery parent = saved(DeliveryState.ACTIVE);

        // Requested twice, yet only one child is expected, so a repeated request must not make a
        // second copy.
        changer.changeStatus(parent, DeliveryState.DRAFT_ACTIVE);
        changer.changeStatus(parent, DeliveryState.DRAFT_ACTIVE);

        assertEquals(1, service.getAllDeliveryWithParentId(parent.getId()).size());
        VODelivery draft = service.getDeliveryWithParentId(parent.getId());
        assertEquals(DeliveryState.DRAFT_ACTIVE, draft.getDeliveryState());
        // The draft copies the parent's name, and the parent itself stays ACTIVE.
        assertEquals(parent.getDeliveryName(), draft.getDeliveryName());
        assertEquals(DeliveryState.ACTIVE, state(parent));

        changer.changeStatus(draft, DeliveryState.CONFIRM_DRAFT_ACTIVE);
        assertEquals(DeliveryState.CONFIRM_DRAFT_ACTIVE, state(draft));
        // Each later change gets a freshly loaded copy, so the service sees the state stored by
        // the step before.
        changer.changeStatus(service.getEntityById(draft.getId()), DeliveryState.DRAFT_ACTIVE);
        assertEquals(DeliveryState.DRAFT_ACTIVE, state(draft));
        changer.changeStatus(service.getEntityById(draft.getId()), DeliveryState.CONFIRM_DRAFT_ACTIVE);
        // Activating the confirmed draft is expected to close the parent and make the draft
        // ACTIVE.
        changer.changeStatus(service.getEntityById(draft.getId()), DeliveryState.ACTIVE);

        assertEquals(DeliveryState.CLOSE, state(parent));
        assertEquals(DeliveryState.ACTIVE, state(draft));
    }

    @Test
    public void closingDeletesDraftChildren() throws Exception {
        VODelivery parent = saved(DeliveryState.ACTIVE);
        changer.changeStatus(parent, DeliveryState.DRAFT_ACTIVE);
        assertEquals(1, service.getAllDeliveryWithParentId(parent.getId()).size());

        // Closing the parent is expected to delete its DRAFT_ACTIVE child, leaving no child.
        changer.changeStatus(parent, DeliveryState.CLOSE);

        assertTrue(service.getAllDeliveryWithParentId(parent.getId()).isEmpty());
        assertEquals(DeliveryState.CLOSE, state(parent));
    }

    /** Утверждённый черновик без родителя не активируется. */
    @Test
    public void confirmedDraftWithoutParentStaysUnchanged() throws Exception {
        // Saved straight in CONFIRM_DRAFT_ACTIVE with no parent id, so the request for ACTIVE has
        // no parent to replace and the state must stay as it was.
        VODelivery orphan = saved(DeliveryState.CONFIRM_DRAFT_ACTIVE);
        changer.changeStatus(orphan, DeliveryState.ACTIVE);
        assertEquals(DeliveryState.CONFIRM_DRAFT_ACTIVE, state(orphan));
    }

    /**
     * Returns the stored copy, so it carries the generated id and whatever the server set on save.
     */
    private VODelivery saved(DeliveryState state) throws Exception {
        VODelivery delivery = DeliveryRestServiceTest.delivery("Рассылка " + System.nanoTime(), state);
        service.save(delivery);
        return service.getEntityById(delivery.getId());
    }

    private DeliveryState state(VODelivery delivery) throws Exception {
        return service.getEntityById(delivery.getId()).getDeliveryState();
    }
}
