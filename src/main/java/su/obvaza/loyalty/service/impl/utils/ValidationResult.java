/*
 * Immutable validation outcome in which an empty error message means success and a non-empty one
 * means failure.
 */
package su.obvaza.loyalty.service.impl.utils;

import org.apache.commons.lang3.StringUtils;

public class ValidationResult {

    private final String errorMessage;

    private ValidationResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public static ValidationResult ok() {
        // Success is stored as an empty string, so getErrorMessage never returns null for it.
        return new ValidationResult("");
    }

    public static ValidationResult fail(String errorMessage) {
        // Rejecting null or empty input keeps every failed result carrying a message, since an
        // empty one would read as success.
        if (StringUtils.isEmpty(errorMessage)) {
            throw new IllegalArgumentException("ValidationResult must contain an error message then failed");
        }
        return new ValidationResult(errorMessage);
    }

    public boolean isSuccess() {
        return StringUtils.isEmpty(errorMessage);
    }

    public boolean isFailed() {
        return !isSuccess();
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
