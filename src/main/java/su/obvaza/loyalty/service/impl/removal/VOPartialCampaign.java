/*
 * Mutable holder for a partial view of a campaign: its identifier, name, state, type, begin and
 * end dates and catalogs. It is filled through the no-argument constructor and the setters and
 * read back through the getters. No field is validated or defaulted, so each getter returns null
 * until its setter has run.
 */
package su.obvaza.loyalty.service.impl.removal;

import java.util.Date;
import java.util.List;

import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.catalogs.Catalog;

public class VOPartialCampaign {

    private String id;
    private String name;
    private CampaignState state;
    private Campaign.CampaignType campaignType;
    /**
     * Both dates are mutable java.util.Date objects, and the setters keep the given instances
     * rather than copies.
     */
    private Date begin;
    private Date end;
    /**
     * The list is stored and returned as the same reference, so a change made through either the
     * setter's argument or the getter's result shows up here.
     */
    private List<Catalog> campaignCatalogs;

    public VOPartialCampaign() {}

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setState(CampaignState state) {
        this.state = state;
    }

    public void setCampaignType(Campaign.CampaignType campaignType) {
        this.campaignType = campaignType;
    }

    public void setBegin(Date begin) {
        this.begin = begin;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setCampaignCatalogs(List<Catalog> campaignCatalogs) {
        this.campaignCatalogs = campaignCatalogs;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public CampaignState getState() {
        return state;
    }

    public Campaign.CampaignType getCampaignType() {
        return campaignType;
    }

    public Date getBegin() {
        return begin;
    }

    public Date getEnd() {
        return end;
    }

    public List<Catalog> getCampaignCatalogs() {
        return campaignCatalogs;
    }
}
