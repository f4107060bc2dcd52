package su.obvaza.loyalty.domain;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Группа акций дерева системы лояльности: акции группы и вложенные группы.
 */
@Data
public class CampaignGroup {
    private String name;
    /** Тип взаимодействия акций группы (для группы составной акции). */
    private CompositeCampaign.InteractionType interactionType;
    private List<Campaign> campaigns = new ArrayList<>();
    private List<CampaignGroup> groups;

    public void addCampaign(Campaign campaign) {
        // campaigns is never null on a new group, but after setCampaigns(null) this call throws.
        campaigns.add(campaign);
    }

    /**
     * Добавляет одну вложенную группу.
     */
    public void addGroups(CampaignGroup group) {
        // groups is created on the first add and stays null for a group without nested groups.
        if (groups == null) {
            groups = new ArrayList<>();
        }
        groups.add(group);
    }

    /**
     * Копирует собственные свойства группы; акции и вложенные группы не копируются.
     */
    public void copyProperties(CampaignGroup source) {
        this.name = source.getName();
        this.interactionType = source.getInteractionType();
    }
}
