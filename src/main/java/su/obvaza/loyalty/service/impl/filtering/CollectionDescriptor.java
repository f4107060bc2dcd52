/*
 * Pairs a Mongo collection name with the Campaign subtype its documents are converted into when
 * read. Lombok adds null checks to the setters.
 */
package su.obvaza.loyalty.service.impl.filtering;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.utils.LoyaltyConstants;

@Data
@NoArgsConstructor
public class CollectionDescriptor {

    @NonNull
    private LoyaltyConstants.CollectionName collectionName;

    @NonNull
    private Class<? extends Campaign> collectionItemType;
}
