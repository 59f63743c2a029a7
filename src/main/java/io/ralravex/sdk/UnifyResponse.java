package io.ralravex.sdk;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The Unify API's answer to a request: its status and success flag, the error if any, and the
 * submission and document results.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UnifyResponse {

    private String status;
    /**
     * A primitive, so an answer without a success key reads as false.
     */
    private boolean success;
    /**
     * Read as an ErrorDetail from the answer's error object.
     */
    private ErrorDetail error;
    /**
     * Stays null when the answer has no data key.
     */
    private Data data;

    /**
     * @return the answer's status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status the answer's status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return whether the API reports success
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * @param success whether the API reports success
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * @return the error the API reported, or null
     */
    public ErrorDetail getError() {
        return error;
    }

    /**
     * @param error the error the API reported
     */
    public void setError(ErrorDetail error) {
        this.error = error;
    }

    /**
     * @return the submission and document results, or null
     */
    public Data getData() {
        return data;
    }

    /**
     * @param data the submission and document results
     */
    public void setData(Data data) {
        this.data = data;
    }

    /**
     * The submission and document results of an answer.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        private SubmissionResponse submission;
        private DocumentResponse document;

        /**
         * @return the submission result
         */
        public SubmissionResponse getSubmission() {
            return submission;
        }

        /**
         * @param submission the submission result
         */
        public void setSubmission(SubmissionResponse submission) {
            this.submission = submission;
        }

        /**
         * @return the document result
         */
        public DocumentResponse getDocument() {
            return document;
        }

        /**
         * @param document the document result
         */
        public void setDocument(DocumentResponse document) {
            this.document = document;
        }
    }

    /**
     * The API's result for the submission.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SubmissionResponse {
        private String submissionId;
        private String status;
        /**
         * The country as the API wrote it, a string rather than a Country.
         */
        private String country;
        /**
         * A primitive, so a missing accepted key reads as false whatever the status says.
         */
        private boolean accepted;

        /**
         * @return the submission ID the API assigned
         */
        public String getSubmissionId() {
            return submissionId;
        }

        /**
         * @param submissionId the submission ID the API assigned
         */
        public void setSubmissionId(String submissionId) {
            this.submissionId = submissionId;
        }

        /**
         * @return the submission status, e.g. "accepted"
         */
        public String getStatus() {
            return status;
        }

        /**
         * @param status the submission status
         */
        public void setStatus(String status) {
            this.status = status;
        }

        /**
         * @return the submission's country
         */
        public String getCountry() {
            return country;
        }

        /**
         * @param country the submission's country
         */
        public void setCountry(String country) {
            this.country = country;
        }

        /**
         * @return whether the API accepted the submission
         */
        public boolean isAccepted() {
            return accepted;
        }

        /**
         * @param accepted whether the API accepted the submission
         */
        public void setAccepted(boolean accepted) {
            this.accepted = accepted;
        }
    }

    /**
     * The API's result for the document.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DocumentResponse {
        private String status;

        /**
         * @return the document status, e.g. "success"
         */
        public String getStatus() {
            return status;
        }

        /**
         * @param status the document status
         */
        public void setStatus(String status) {
            this.status = status;
        }
    }
}
