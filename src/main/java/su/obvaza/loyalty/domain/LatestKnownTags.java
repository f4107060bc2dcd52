/*
 * Mongo document in latestKnownTags keyed by shop id, so saving again for the same shop replaces
 * its stored label list rather than adding a second snapshot.
 */
package su.obvaza.loyalty.domain;

import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Последние известные метки магазина: снимок для отслеживания изменений меток.
 */
@Document(collection = "latestKnownTags")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LatestKnownTags {
    @Id
    private String shopId;
    private List<ShopLabel> labels;
}
