/*
 * Declares storage of composite campaigns: adding one, removing by campaign id, and reading all of
 * them, one by id, or those with a given code.
 */
package su.obvaza.loyalty.service;

import java.util.List;

import su.obvaza.loyalty.domain.CompositeCampaign;

public interface CompositeCampaignService {

    void addCompositeCampaign(CompositeCampaign compositeCampaign);

    void removeCompositeCampaign(String campaignId);

    List<CompositeCampaign> getCompositeCampaigns();

    CompositeCampaign getCompositeCampaignById(String compositeCampaignId);

    List<CompositeCampaign> getCompositeCampaignsByCode(String code);
}
