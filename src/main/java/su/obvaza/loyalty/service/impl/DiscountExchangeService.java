/*
 * Sends pending discount campaigns and catalogs through DiscountUnloadService, but only when the
 * discount builder reports a change. First it gathers catalogs whose scheduled removal time has
 * passed and catalogs of active campaigns. For closed or ended campaigns it schedules catalog
 * removal one day ahead. After the exchange call returns, it queues each campaign's counters once.
 * It then deletes flag entries without a campaign id, deletes the used removal records, and sends
 * any queued counters. Failures in that phase are wrapped in RuntimeException.
 */
package su.obvaza.loyalty.service.impl;

import static java.util.stream.Collectors.toMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import su.obvaza.loyalty.domain.CampaignMetaInfo;
import su.obvaza.loyalty.domain.CatalogRemovalMetaInfo;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.catalogs.Catalog;
import su.obvaza.loyalty.service.dao.CatalogRemovalMetaInfoMongoRepository;
import su.obvaza.loyalty.service.CampaignMetaInfoService;
import su.obvaza.loyalty.service.discountscheme.CSDiscountSchemeFactory;
import su.obvaza.loyalty.service.exeptions.ClientException;
import su.obvaza.loyalty.service.exeptions.ServerException;

@Service
public class DiscountExchangeService {

    @Autowired
    private CampaignMetaInfoService campaignMetaInfoService;

    @Autowired
    private DiscountUnloadService discountUnloadService;

    @Autowired
    private CSDiscountSchemeFactory discountSchemeFactory;

    @Autowired
    private CatalogRemovalMetaInfoMongoRepository catalogRemovalMetaInfoMongoRepository;

    @Autowired
    private CounterToUnloadMongoRepositoryService countersToUnloadMongoRepository;

    public void synchronizeDiscountAndCatalogsDelayed(LoyaltyUser user) throws ServerException, ClientException {
        // Nothing is read or written when the discount builder reports no change.
        if (!discountSchemeFactory.getDiscountBuilder().isDiscountChanged()) {
            return;
        }
        List<CampaignMetaInfo> campaignMetaInfos = campaignMetaInfoService.getCampaignsMetaInfo();
        List<Catalog> catalogsToRemove = new ArrayList<>();
        List<Catalog> catalogsToUnload = new ArrayList<>();
        Calendar now = Calendar.getInstance();
        List<CatalogRemovalMetaInfo> catalogsToRemoveFromTemporalRepo = new ArrayList<>();
        for (CatalogRemovalMetaInfo catalogRemovalMetaInfo : catalogRemovalMetaInfoMongoRepository.findAll()) {
            // A removal record is due once its time lies before now and it has catalogs; a record
            // with empty catalogs is never picked up here.
            if (catalogRemovalMetaInfo.getTimeToRemove().before(new Date(now.getTimeInMillis())) && !CollectionUtils.isEmpty(catalogRemovalMetaInfo.getCatalogs())) {
                catalogsToRemove.addAll(catalogRemovalMetaInfo.getCatalogs());
                // Kept so the record is deleted only after the exchange succeeds.
                catalogsToRemoveFromTemporalRepo.add(catalogRemovalMetaInfo);
            }
        }
        for (CampaignMetaInfo campaignMetaInfo : campaignMetaInfos) {
            // Entries with an id but no campaign id skip the state switch and are deleted later as
            // flags. Entries with no id at all are ignored throughout.
            if (campaignMetaInfo.getId() != null && campaignMetaInfo.getId().getCampaignId() != null) {
                switch (campaignMetaInfo.getState()) {
                case ACTIVE:
                    // Catalogs shared by several active campaigns may be added more than once;
                    // distinct removes the repeats before the exchange.
                    if (!CollectionUtils.isEmpty(campaignMetaInfo.getCampaignCatalog()))
                        catalogsToUnload.addAll(campaignMetaInfo.getCampaignCatalog());
                    break;
                case CLOSE:
                case END_TIME:
                    // The removal time is one day after now. Example: a campaign closed at 10:00
                    // gets a record due at 10:00 next day, collected by the first run after that.
                    Calendar tomorrow = Calendar.getInstance();
                    tomorrow.add(Calendar.DATE, 1);
                    // The count check keeps at most one pending removal record per campaign, so
                    // repeated runs do not reschedule it.
                    if (!CollectionUtils.isEmpty(campaignMetaInfo.getCampaignCatalog()) &&
                            catalogRemovalMetaInfoMongoRepository.countByCampaignMetaInfoId(campaignMetaInfo.getId().getCampaignId()) == 0) {
                        CatalogRemovalMetaInfo catalogRemovalMetaInfo = CatalogRemovalMetaInfo.builder()
                                .timeToRemove(new Date(tomorrow.getTimeInMillis()))
                                .catalogs(campaignMetaInfo.getCampaignCatalog())
                                .campaignMetaInfoId(campaignMetaInfo.getId().getCampaignId())
                                .build();
                        catalogRemovalMetaInfoMongoRepository.save(catalogRemovalMetaInfo);
                    }
                    break;
                default:
                    // Any other state aborts before the exchange; removal records already saved in
                    // this loop remain stored.
                    throw new ServerException("Upload queue has at least one campaign with wrong state: " + campaignMetaInfo.getState());
                }
            }
        }

        try {
            discountUnloadService.exchangeDiscountAndCatalogs(
                    catalogsToRemove,
                    catalogsToUnload.stream()
                            .distinct()
                            .collect(Collectors.toList()),
                    true,
                    campaignMetaInfos,
                    user
            );

            // one meta info per campaign id
            Collection<CampaignMetaInfo> campaignMetaInfosCollection =
                    campaignMetaInfos.stream()
                            .filter(c -> c.getId()!= null && c.getId().getCampaignId()!= null )
                            .collect(toMap(p -> p.getId().getCampaignId(), p -> p, (p, q) -> p ))
                            .values();
            // Counters are queued only after the exchange call returns without throwing.
            for (CampaignMetaInfo campaignMetaInfo : campaignMetaInfosCollection) {
                countersToUnloadMongoRepository.addCounters(campaignMetaInfo.getCounters());
            }
            // Entries with an id but no campaign id are removed once the exchange has gone
            // through.
            List<CampaignMetaInfo> fakeFlagsToUnload = campaignMetaInfos.stream().
                    filter(cmi -> cmi.getId() != null && cmi.getId().getCampaignId() == null).
                    collect(Collectors.toList());
            if (!fakeFlagsToUnload.isEmpty()) {
                campaignMetaInfoService.deleteCampaignsMetaInfo(fakeFlagsToUnload);
            }
            // Deleting used removal records only here means a failed exchange leaves them to be
            // collected again on the next run.
            for (CatalogRemovalMetaInfo catalogRemovalMetaInfo : catalogsToRemoveFromTemporalRepo) {
                catalogRemovalMetaInfoMongoRepository.delete(catalogRemovalMetaInfo);
            }

            // Counters are sent whenever the queue holds any, including ones stored by earlier
            // runs.
            if (countersToUnloadMongoRepository.count() > 0) {
                discountUnloadService.exchangeCounters(countersToUnloadMongoRepository.getCounters());
            }
        }
        catch (Exception ex) {
            // Only failures after the switch are wrapped; a ServerException from the state check
            // propagates unwrapped.
            throw new RuntimeException(
                    "Unable to synchronize discount",
                    ex
            );
        }
    }

}
