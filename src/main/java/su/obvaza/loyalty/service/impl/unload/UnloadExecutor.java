/*
 * Runs an unload for the given list of campaigns.
 */
package su.obvaza.loyalty.service.impl.unload;

import java.util.List;

import su.obvaza.loyalty.domain.CampaignMetaInfo;

public interface UnloadExecutor {

	void exec(List<CampaignMetaInfo> campaigns);
}
