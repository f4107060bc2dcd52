/*
 * Mongo document in userSettings with one user's interface state: split panel size, campaign table
 * column widths, status filter and whether the begin and end date filters are on. The document id
 * is separate from userId, and sizeSplitPanel is 0 when never set.
 */
package su.obvaza.loyalty.domain;

import java.util.List;
import java.util.Map;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;

/**
 * Настройки интерфейса пользователя.
 */
@Document(collection = "userSettings")
@Data
public class UserSettings {
    @Id
    private String id;
    private String userId;
    private int sizeSplitPanel;
    /** Столбцы таблицы акций: имя столбца - ширина (-1 - по умолчанию). */
    private Map<String, Integer> campaignTableColumns;
    private List<CampaignState> filterTableStatus;
    private boolean filterTableTimeRangeBeginDateEnabled;
    private boolean filterTableTimeRangeEndDateEnabled;
}
