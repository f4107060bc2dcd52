/*
 * Turns a map of string lists into a CampaignBatchRemovalService.BatchRemovalFilter, adding one
 * criterion per value under the keys state, _id, collectionNames and finishDate. A missing key
 * contributes nothing, so an empty map yields a filter with no criteria added.
 */
package su.obvaza.loyalty.service.impl.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.service.impl.removal.CampaignBatchRemovalService;

public final class BatchRemovalFilterConverter {

    private static final Logger log = LoggerFactory.getLogger(BatchRemovalFilterConverter.class);

    public static CampaignBatchRemovalService.BatchRemovalFilter convert(final Map<String, List<String>> filterMap) {
        final CampaignBatchRemovalService.BatchRemovalFilter filter = new CampaignBatchRemovalService.BatchRemovalFilter();
        for (final String state: filterMap.getOrDefault("state", new ArrayList<>())) {
            // CampaignState.valueOf needs the exact constant name. An unknown name throws
            // IllegalArgumentException and stops the conversion.
            filter.removeForStatus(CampaignState.valueOf(state));
        }
        for (final String id: filterMap.getOrDefault("_id", new ArrayList<>())) {
            filter.removeIdCampaign(id);
        }
        for (final String collectionName: filterMap.getOrDefault("collectionNames", new ArrayList<>())) {
            filter.removeForCollectionName(collectionName);
        }
        for (final String date: filterMap.getOrDefault("finishDate", new ArrayList<>())) {
            // The expected text is day.month.year, a dash with spaces around it, then 24-hour
            // hours and minutes. Any parse failure is logged and rethrown as
            // IllegalArgumentException carrying the bad value.
            final DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy - HH:mm");
            try {
                filter.removeFinishDateBefore(formatter.parse(date));
            } catch (final ParseException e) {
                log.error("Incorrect date format.", e);
                throw new IllegalArgumentException("Incorrect date format: " + date, e);
            }
        }

        return filter;
    }

    /**
     * Throwing here means the class cannot be created, even through reflection.
     */
    private BatchRemovalFilterConverter() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
