package su.obvaza.delivery.domain.spec;

/**
 * Value object of the delivery server with a numeric id and a name.
 */
public interface VOEntity {

    Long getId();

    /**
     * The id is writable through this interface, while the name can only be read here.
     */
    void setId(Long id);

    String getName();
}
