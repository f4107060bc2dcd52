package su.obvaza.loyalty.domain;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Корень дерева системы лояльности, выгружаемого на кассовый сервер.
 */
@Data
public class LoyaltySystem {
    private List<CampaignGroup> campaignGroups = new ArrayList<>();

    /**
     * Добавляет группу; null пропускается.
     */
    public void addGroup(CampaignGroup group) {
        if (group != null) {
            campaignGroups.add(group);
        }
    }

    /**
     * Unlike addGroup, null entries are added as they are. A null list throws NullPointerException
     * from addAll.
     */
    public void addGroups(List<CampaignGroup> groups) {
        campaignGroups.addAll(groups);
    }
}
