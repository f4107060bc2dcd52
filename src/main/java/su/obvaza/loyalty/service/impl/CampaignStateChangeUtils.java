/*
 * Formats the message that explains why a campaign could not be moved to a state.
 */
package su.obvaza.loyalty.service.impl;

import java.util.List;

import su.obvaza.loyalty.domain.CampaignState;

abstract class CampaignStateChangeUtils {

    /**
     * Throws if called, so the class is only used through its static method.
     */
    private CampaignStateChangeUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Writes a header with the state's short value in quotes, then each error on its own line;
     * with errors "a" and "b" the text is the header, "a\n" and "b\n". An empty list gives only
     * the header.
     */
    public static String buildInfoString(List<String> list, CampaignState state) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Акция не может быть переведена в статус \"");
        stringBuilder.append(state.getShortValue());
        stringBuilder.append("\" \n");
        for (String str : list) {
            stringBuilder.append(str);
            stringBuilder.append("\n");
        }
        return stringBuilder.toString();
    }
}
