package su.obvaza.delivery.domain.persistence.delivery;

/**
 * Type names of the delivery server, put into the delivery-type lookup path by name. No type is
 * named in this tree; add the constants the delivery server knows when a caller needs one.
 */
public enum DeliveryTypeEnum {
}
