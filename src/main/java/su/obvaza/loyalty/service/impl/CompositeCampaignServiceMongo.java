/*
 * Stores and looks up composite campaigns in MongoDB through a Spring Data repository. Each method
 * is a thin wrapper over one repository call; only the lookup by code adds logging and copies the
 * result into a new list.
 */
package su.obvaza.loyalty.service.impl;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.CompositeCampaign;
import su.obvaza.loyalty.service.dao.CompositeCampaignMongoRepository;
import su.obvaza.loyalty.service.CompositeCampaignService;
import su.obvaza.loyalty.util.LoyaltyPropertyProfileAware;

@Service
public class CompositeCampaignServiceMongo extends LoyaltyPropertyProfileAware implements CompositeCampaignService {

	private static final Logger log = LoggerFactory.getLogger(CompositeCampaignServiceMongo.class);

    @Autowired
	private CompositeCampaignMongoRepository compositeCampaignMongoRepository;

	/**
	 * Nothing here depends on the profile, so there is nothing to reset.
	 */
	public void resetProfile() {
		// do nothing
	}

	@Override
	public void addCompositeCampaign(CompositeCampaign campaign) {
		// Saving inserts a new document or overwrites the one with the same id.
		compositeCampaignMongoRepository.save(campaign);
	}

	@Override
	public void removeCompositeCampaign(String id) {
		compositeCampaignMongoRepository.delete(id);
	}
	
	@Override
	public List<CompositeCampaign> getCompositeCampaigns() {
		return compositeCampaignMongoRepository.findAll();
	}

	@Override
	public CompositeCampaign getCompositeCampaignById(String id) {
		// The older Spring Data findOne returns null when no document has this id.
		return compositeCampaignMongoRepository.findOne(id);
	}

	@Override
	public List<CompositeCampaign> getCompositeCampaignsByCode(String code) {
		log.info("Get composite campaign by code {}", code);
	    // Copying into a new ArrayList gives callers a list they can change without touching the
	    // repository's result.
	    List<CompositeCampaign> campaigns = new ArrayList<>();

        campaigns.addAll(compositeCampaignMongoRepository.findByCode(code));

	    return  campaigns;
	}

}
