/*
 * Reports a change when the wrapped builder's unloader type differs from the type stored under
 * last.type.scheme. StringUtils.equals treats two nulls as equal.
 */
package su.obvaza.loyalty.service.discountscheme.discountstate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class TypeUnloadStateService extends ActivityTrackingDiscountState {
    @Override
    public boolean isChanged() {
        return !StringUtils.equals(getCurrentUnloadScheme(), getLastUnloadScheme());
    }

    private String getCurrentUnloadScheme() {
        return extendedScheme.getTypeUnloader();
    }

    private String getLastUnloadScheme() {
        return propertyService.getProperty("last.type.scheme");
    }

    /**
     * Stores and saves the current type under the current profile; after that, isChanged returns
     * false until the wrapped builder's type changes.
     */
    public void writeCurrentUnloadScheme() {
        propertyService.setProperty("last.type.scheme", getCurrentUnloadScheme());
        propertyService.saveProperties(propertyService.getProfile());
    }
}
