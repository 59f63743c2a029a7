package io.ralravex.sdk;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes one SDK or API error: its code, a message and a suggestion for the caller, plus the
 * field at fault, context values and any validation errors the API listed.
 * Also read by Jackson from the {@code error} object of an API answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorDetail {

    /**
     * Jackson fills these through the setters when it reads an API error object. Keys with no
     * matching property are ignored.
     */
    private ErrorCode code;
    private String message;
    private String suggestion;
    private String field;
    /**
     * False unless set. None of the constructors or factory methods here mark an error retryable.
     */
    private boolean retryable;
    /**
     * An Integer, so an absent value (null) differs from zero seconds.
     */
    private Integer retryAfterSeconds;
    /**
     * Holds one value per key; a later add replaces an earlier one. No getter exposes the whole
     * map, so it takes no part in JSON binding.
     */
    private final Map<String, Object> context = new HashMap<>();
    /**
     * Keeps the order of addition, duplicates included.
     */
    private final List<ValidationError> validationErrors = new ArrayList<>();

    /**
     * Creates an empty error detail, as Jackson needs.
     */
    public ErrorDetail() {}

    /**
     * Creates an error detail.
     * @param code the error code
     * @param message the error message
     */
    public ErrorDetail(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Creates an error detail with a suggestion.
     * @param code the error code
     * @param message the error message
     * @param suggestion what the caller can do about it
     */
    public ErrorDetail(ErrorCode code, String message, String suggestion) {
        this(code, message);
        this.suggestion = suggestion;
    }

    /**
     * Creates an API_ERROR that keeps the HTTP status as context value "httpStatus".
     * @param httpStatus the HTTP status code
     * @param message the error message
     * @return the error detail
     */
    public static ErrorDetail apiError(int httpStatus, String message) {
        // The status is stored boxed as an Integer, so readers of getContextValue must cast it.
        ErrorDetail error = new ErrorDetail(ErrorCode.API_ERROR, message);
        error.addContextValue("httpStatus", httpStatus);
        return error;
    }

    /**
     * Creates the error for an operation that was cancelled.
     * @param message the error message
     * @return the error detail
     */
    public static ErrorDetail operationCancelled(String message) {
        // There is no cancellation code. A cancellation is reported as PROCESSING_ERROR, and only
        // the suggestion marks it as one.
        return new ErrorDetail(ErrorCode.PROCESSING_ERROR, message, "The operation was cancelled before it completed");
    }

    /**
     * Creates the error for an operation that failed on every attempt.
     * @param attempts the number of attempts made
     * @return the error detail
     */
    public static ErrorDetail maxRetriesExceeded(int attempts) {
        // For 3 attempts the message is "Operation failed after 3 attempts" and the context value
        // attempts is 3.
        ErrorDetail error = new ErrorDetail(ErrorCode.MAX_RETRIES_EXCEEDED,
                "Operation failed after " + attempts + " attempts");
        error.addContextValue("attempts", attempts);
        return error;
    }

    /**
     * @return the error code
     */
    public ErrorCode getCode() {
        return code;
    }

    /**
     * @param code the error code
     */
    public void setCode(ErrorCode code) {
        this.code = code;
    }

    /**
     * @return the error message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message the error message
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return what the caller can do about the error
     */
    public String getSuggestion() {
        return suggestion;
    }

    /**
     * @param suggestion what the caller can do about the error
     */
    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    /**
     * @return the field at fault, if any
     */
    public String getField() {
        return field;
    }

    /**
     * @param field the field at fault
     */
    public void setField(String field) {
        this.field = field;
    }

    /**
     * @return whether the failed operation may be retried
     */
    public boolean isRetryable() {
        return retryable;
    }

    /**
     * @param retryable whether the failed operation may be retried
     */
    public void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }

    /**
     * @return the seconds to wait before retrying, or null if the server gave none
     */
    public Integer getRetryAfterSeconds() {
        return retryAfterSeconds;
    }

    /**
     * @param retryAfterSeconds the seconds to wait before retrying
     */
    public void setRetryAfterSeconds(Integer retryAfterSeconds) {
        this.retryAfterSeconds = retryAfterSeconds;
    }

    /**
     * Adds a context value.
     * @param key the key
     * @param value the value
     */
    public void addContextValue(String key, Object value) {
        context.put(key, value);
    }

    /**
     * Gets a context value.
     * @param key the key
     * @return the value, or null if none
     */
    public Object getContextValue(String key) {
        // Returns null both for a missing key and for a key stored with a null value.
        return context.get(key);
    }

    /**
     * @return the validation errors, in the order they were added
     */
    public List<ValidationError> getValidationErrors() {
        // Returns the list itself, not a copy, so adding to it adds to this error.
        return validationErrors;
    }

    /**
     * Adds a validation error.
     * @param field the field that failed
     * @param message what is wrong with it
     * @param code the validation code
     */
    public void addValidationError(String field, String message, String code) {
        validationErrors.add(new ValidationError(field, message, code));
    }

    /**
     * One field that failed validation.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ValidationError {
        private final String field;
        private final String message;
        private final String code;

        /**
         * Creates a validation error.
         * @param field the field that failed
         * @param message what is wrong with it
         * @param code the validation code
         */
        @JsonCreator
        public ValidationError(@JsonProperty("field") String field, @JsonProperty("message") String message,
                @JsonProperty("code") String code) {
            this.field = field;
            this.message = message;
            this.code = code;
        }

        /**
         * @return the field that failed
         */
        public String getField() {
            return field;
        }

        /**
         * @return what is wrong with the field
         */
        public String getMessage() {
            return message;
        }

        /**
         * @return the validation code
         */
        public String getCode() {
            return code;
        }
    }
}
