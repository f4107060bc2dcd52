/*
 * Produces new identifiers: sequence values by name, catalog ids checked against existing catalogs
 * through the catalogs controller, random UUID counter ids checked against discount and bonus
 * campaigns, and campaign codes from their own sequence.
 */
package su.obvaza.loyalty.service.impl;

import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.service.dao.BonusCampaignMongoRepository;
import su.obvaza.loyalty.service.dao.DiscountCampaignMongoRepository;
import su.obvaza.loyalty.domain.sequences.SequenceGeneratorService;
import su.obvaza.loyalty.domain.sequences.SequenceNames;
import su.obvaza.loyalty.service.exeptions.ClientException;
import su.obvaza.loyalty.service.impl.rest.api.CatalogsController;

@Service
public class LoyaltyGenerateIdService {
    private static final Logger log = LoggerFactory.getLogger(LoyaltyGenerateIdService.class);
    private final String CODE_NAME_SEQUENCE = "campaignCode";
    @Autowired
    private DiscountCampaignMongoRepository discountCampaignMongoRepository;
    @Autowired
    private BonusCampaignMongoRepository bonusCampaignMongoRepository;
    @Autowired
    private SequenceGeneratorService sequenceGeneratorService;
    @Autowired
    private CatalogsController catalogs;

    /**
     * Create Id for specific collection
     *
     * @param sequenceName name of the sequence
     * @return next id of the sequence
     */
    public Integer generateId(String sequenceName) {
        return sequenceGeneratorService.generateSequence(sequenceName);
    }

    /**
     * Generate catalog id that is not yet taken
     *
     * @return free catalog id
     */
    public Integer generateCatalogId(LoyaltyUser user) throws ClientException {
        return generateCatalogId(user, null);
    }

    public Integer generateCatalogId(LoyaltyUser user, Integer currentId) throws ClientException {
        // With currentId null a value is always drawn; a given id is kept if no catalog uses it,
        // otherwise SEQUENCE_CATALOG values are drawn until one is free. Example: 5 is taken, the
        // sequence gives 6, also taken, then 7, which is free, so the result is 7.
        while (currentId == null || catalogs.existsCatalogId(String.valueOf(currentId), user)) {
            currentId = sequenceGeneratorService.generateSequence("SEQUENCE_CATALOG");
        }
        return currentId;
    }

    /**
     * Create random counter id not used by discount or bonus campaigns
     *
     * @return counter id
     */

    public String generateIdCounter() {

        String id = null;
        boolean exist = true;
        int count=0;

        // Each pass draws a new UUID and counts the campaigns in both repositories that use it;
        // the id counts as free when both counts are null or zero.
        while (exist) {
            id = UUID.randomUUID().toString();

            // When count passes 2000 the loop exits before the repository check, returning the
            // UUID drawn in that pass.
            if(count > 2000) {
                log.error("Can`t generate unique catalog id. 2000 tries were made.");
                break;
            }

            Long sizeD = discountCampaignMongoRepository.findCampaignByIdCounter(id);
            Long sizeB = bonusCampaignMongoRepository.findCampaignByIdCounter(id);

            exist = (sizeD != null && sizeD != 0) || (sizeB != null && sizeB != 0);
            count++;
        }
        log.info("Id for Counter generate Accepted. Id = {}", id);
        return id;
    }

    /**
     *  Create unique code
     * @return unique campaign code
     */

    public String generateCampaignCode() {
        // Draws from the campaignCode sequence with field name code and the class registered under
        // SEQUENCE_CAMPAIGN, and returns the number as a string.
        return sequenceGeneratorService.generateSequence(CODE_NAME_SEQUENCE, "code", SequenceNames.uniformClasses.get("SEQUENCE_CAMPAIGN")).toString();
    }
}
