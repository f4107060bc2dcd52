/*
 * Normalises collections of campaign states around the draft variants. The static helpers either
 * drop DRAFT_ACTIVE and TO_CONFIRM_DRAFT_ACTIVE or add both when DRAFT is present, working on a
 * HashSet copy. The AsList methods wrap those results in an ArrayList.
 */
package su.obvaza.loyalty.service.misc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import su.obvaza.loyalty.domain.CampaignState;

public class CampaignStateSanitizer {
    public static Collection<CampaignState> removeRedundantStates(Collection<CampaignState> states) {
        // Copying into a HashSet leaves the caller's collection untouched, collapses duplicates
        // and loses input order; a null argument throws NullPointerException.
        Set<CampaignState> statesLocal = new HashSet<>(states);
        statesLocal.remove(CampaignState.DRAFT_ACTIVE);
        statesLocal.remove(CampaignState.TO_CONFIRM_DRAFT_ACTIVE);
        return statesLocal;
    }
    public static Collection<CampaignState> appendSimiliarStatesIfNeeded(Collection<CampaignState> states) {
        Set<CampaignState> statesLocal = new HashSet<>(states);
        // Example: {DRAFT, ACTIVE} becomes {DRAFT, ACTIVE, DRAFT_ACTIVE, TO_CONFIRM_DRAFT_ACTIVE};
        // without DRAFT the copy is returned as is.
        if (statesLocal.contains(CampaignState.DRAFT)) {
            statesLocal.add(CampaignState.DRAFT_ACTIVE);
            statesLocal.add(CampaignState.TO_CONFIRM_DRAFT_ACTIVE);
        }
        return statesLocal;
    }
    public List<CampaignState> campaignStatesToHideOnTableRender() {
        List<CampaignState> statesLocal = new ArrayList<>();
        if (statesLocal.contains(CampaignState.DRAFT)) {
            statesLocal.add(CampaignState.DRAFT_ACTIVE);
            statesLocal.add(CampaignState.TO_CONFIRM_DRAFT_ACTIVE);
        }
        return statesLocal;
    }

    public static List<CampaignState> appendSimiliarStatesIfNeededAsList(Collection<CampaignState> states) {
        return new ArrayList<>(appendSimiliarStatesIfNeeded(states));
    }

    public static List<CampaignState> removeRedundantStatesAsList(Collection<CampaignState> states) {
        return new ArrayList<>(removeRedundantStates(states));
    }


}
