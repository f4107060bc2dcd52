/*
 * Narrows LoggingHelperService to Campaign, adding no members of its own.
 */
package su.obvaza.loyalty.service.impl;

import su.obvaza.loyalty.domain.Campaign;

public interface CampaignLoggingHelperService extends LoggingHelperService<Campaign> {
}
