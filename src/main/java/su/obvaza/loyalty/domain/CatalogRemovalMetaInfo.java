package su.obvaza.loyalty.domain;

import java.util.Date;
import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import su.obvaza.loyalty.domain.catalogs.Catalog;

/**
 * Каталоги закрытой акции, которые удаляются с кассового сервера в момент timeToRemove.
 */
@Document(collection = "catalogRemovalMetaInfo")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CatalogRemovalMetaInfo {
    @Id
    private String id;
    /**
     * The catalogs of the closed campaign stay on the cash server until this moment.
     */
    private Date timeToRemove;
    private List<Catalog> catalogs;
    /** Идентификатор акции, к которой относятся каталоги. */
    private String campaignMetaInfoId;
}
