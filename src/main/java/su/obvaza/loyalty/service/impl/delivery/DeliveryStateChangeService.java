/*
 * Moves a delivery between lifecycle states through DeliveryRestService and carries out the side
 * effects each target state needs. Closing or ending a delivery deletes its child drafts,
 * activating a confirmed draft closes its parent, and moving an active delivery to draft creates a
 * deep-copied child linked by parentId. Parent and child are tied only through parentId, so each
 * step reads or writes through the REST service and nothing is cached. Failures are logged and
 * swallowed rather than reported to the caller.
 */
package su.obvaza.loyalty.service.impl.delivery;

import com.rits.cloning.Cloner;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.delivery.domain.persistence.delivery.DeliveryState;
import su.obvaza.delivery.domain.vo.delivery.VODelivery;
import su.obvaza.loyalty.service.impl.delivery.exception.DeliveryClientException;
import su.obvaza.loyalty.service.impl.delivery.exception.DeliveryUnknownException;

@Service
public class DeliveryStateChangeService {
    private static final Logger log = LoggerFactory.getLogger(DeliveryStateChangeService.class);

    private final DeliveryRestService deliveryRestService;

    @Autowired
    public DeliveryStateChangeService(DeliveryRestService deliveryRestService) {
        this.deliveryRestService = deliveryRestService;
    }

    /**
     * Always returns null; any exception inside the switch, including the NullPointerException
     * that a null target state causes, is logged and not rethrown, so the result cannot show
     * success or failure.
     */
    public String changeStatus(VODelivery delivery, DeliveryState deliveryState) {
        log.info("Change delivery {} status: from {} to {}", delivery.getId(),
                delivery.getDeliveryState(), deliveryState);
        try {

            switch (deliveryState) {
                case END_TIME:
                case CLOSE:
                    // Children are deleted before the parent's new state is saved; if one delete
                    // throws, the remaining children stay and the parent keeps its old state.
                    List<VODelivery>draftDeliveries = deliveryRestService.getAllDeliveryWithParentId(delivery.getId());
                    for (VODelivery voDelivery : draftDeliveries){
                        deliveryRestService.delete(voDelivery.getId());
                        log.debug("Remove draft active delivery with id: {}",voDelivery.getId());
                    }
                    delivery.setDeliveryState(deliveryState);
                    deliveryRestService.update(delivery);
                    break;
                case ACTIVE:
                    // Promoting a confirmed draft replaces its parent: the parent is closed first,
                    // then this delivery becomes active. A missing parentId or parent makes the
                    // break leave this delivery's state unchanged.
                    if(delivery.getDeliveryState() == DeliveryState.CONFIRM_DRAFT_ACTIVE){
                        if (delivery.getParentId() == null){
                            log.error("Delivery with {} does not have parentId", delivery.getId());
                            break;
                        }

                        VODelivery activeDelivery =
                                deliveryRestService.getEntityById(delivery.getParentId());
                        if (activeDelivery == null){
                            log.error("Not found active delivery for delivery with status{}",
                                    delivery.getDeliveryState());
                            break;

                        }
                        activeDelivery.setDeliveryState(DeliveryState.CLOSE);
                        deliveryRestService.update(activeDelivery);
                    }
                    delivery.setDeliveryState(deliveryState);
                    deliveryRestService.update(delivery);
                    break;
                case DRAFT_ACTIVE:
                    // Inside draftActive the delivery's current state, not the target, decides
                    // what happens.
                    draftActive(delivery);
                    break;
                case CONFIRM:
                case CONFIRM_DRAFT_ACTIVE:
                    delivery.setDeliveryState(deliveryState);
                    deliveryRestService.update(delivery);
                    break;
                default:
                    delivery.setDeliveryState(deliveryState);
                    deliveryRestService.update(delivery);

            }
        } catch (Exception ex) {
            log.error("Ошибка перевода статуса {}", ex);
        }
        return null;
    }

    /**
     * Dispatches on the delivery's existing state, and each branch logs its own failures instead
     * of throwing.
     */
    private void draftActive(VODelivery delivery) {

        switch (delivery.getDeliveryState()) {

            case ACTIVE:
                List<VODelivery> deliveriesDB = null;
                try{
                deliveriesDB = deliveryRestService.getAllDeliveryWithParentId(delivery.getId());
                }catch (DeliveryClientException e ){
                    log.error("Client request failed", e);
                } catch (DeliveryUnknownException e) {
                    log.error("Unknown error", e);
                }
                // A copy is made only when the lookup succeeded and found no children; a failed
                // lookup leaves deliveriesDB null and, like an existing child, leads to no copy.
                if(deliveriesDB != null && deliveriesDB.isEmpty()){
                    // The deep clone shares no nested objects with the original; the ids on the
                    // delivery, its contents and its actual variables are cleared so that save
                    // creates new records, and parentId links the draft back.
                    Cloner cloner = new Cloner();
                    VODelivery newDelivery = cloner.deepClone(delivery);
                    newDelivery.setId(null);
                    newDelivery.setDeliveryState(DeliveryState.DRAFT_ACTIVE);
                    newDelivery.setParentId(delivery.getId());
                    newDelivery.getContents().forEach(voContent -> voContent.setId(null));
                    newDelivery.getDeliveryActualVariables().forEach(voDeliveryActualVariable ->
                            voDeliveryActualVariable.setId(null));
                    try{
                        deliveryRestService.save(newDelivery);
                    }catch(Exception e){
                        log.error("Save request failed", e);
                    }

                }else{
                    log.debug("Draft active delivery already exist {}", delivery.getId());
                }
                break;
            case CONFIRM_DRAFT_ACTIVE:
                // A confirmed draft is returned to draft by a plain update, with no new record
                // created.
                delivery.setDeliveryState(DeliveryState.DRAFT_ACTIVE);
                try{
                    deliveryRestService.update(delivery);
                } catch (Exception e){
                    log.error("Update failed", e);
                }
                break;
            default:
                log.warn("Wrong state of current delivery: {}. Forbidden change to 'draft active'",
                        delivery.getDeliveryState());
        }
    }
}
