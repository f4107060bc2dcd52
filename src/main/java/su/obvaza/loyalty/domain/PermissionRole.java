/*
 * Mongo document in the permissionRole collection holding only an id and a role name.
 */
package su.obvaza.loyalty.domain;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;

/**
 * Роль доступа.
 */
@Document(collection = "permissionRole")
@Data
public class PermissionRole {
    @Id
    private String id;
    private String name;
}
