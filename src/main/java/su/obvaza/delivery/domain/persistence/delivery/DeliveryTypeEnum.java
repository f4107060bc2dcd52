package su.obvaza.delivery.domain.persistence.delivery;

/**
 * Type names of the delivery server, put into the delivery-type lookup path by name.
 */
public enum DeliveryTypeEnum {
    /**
     * The name goes verbatim into the lookup path, so renaming a constant changes that path.
     */
    SMS,
    EMAIL
}
