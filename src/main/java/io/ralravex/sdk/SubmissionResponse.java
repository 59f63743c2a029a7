/*
 * Mutable holder for the result of a submission: an id, a top-level status, three more detailed
 * statuses and an optional error. Every field has a plain getter and setter with no checks, so any
 * of them may be null.
 */
package io.ralravex.sdk;

public class SubmissionResponse {
  private String submissionId;
  private SubmissionStatus status; // Top-level status
  /**
   * globalStatus, localStatus and documentStatus are set only by the six-argument constructor or
   * their setters, and stay null otherwise.
   */
  private SubmissionStatus globalStatus;
  private SubmissionStatus localStatus;
  private SubmissionStatus documentStatus;
  private ErrorDetail error;

  /**
   * Short form for callers that have only a top-level status; the three detailed statuses are left
   * null.
   */
  public SubmissionResponse(String submissionId, SubmissionStatus status, ErrorDetail error) {
    this.submissionId = submissionId;
    this.status = status;
    this.error = error;
  }

  public SubmissionResponse(String submissionId, SubmissionStatus status, 
      SubmissionStatus globalStatus, SubmissionStatus localStatus, 
      SubmissionStatus documentStatus, ErrorDetail error) {
    this.submissionId = submissionId;
    this.status = status;
    this.globalStatus = globalStatus;
    this.localStatus = localStatus;
    this.documentStatus = documentStatus;
    this.error = error;
  }

  public String getSubmissionId() {
    return submissionId;
  }

  public void setSubmissionId(String submissionId) {
    this.submissionId = submissionId;
  }

  public SubmissionStatus getStatus() {
    return status;
  }

  public void setStatus(SubmissionStatus status) {
    this.status = status;
  }

  public SubmissionStatus getGlobalStatus() {
    return globalStatus;
  }

  public void setGlobalStatus(SubmissionStatus globalStatus) {
    this.globalStatus = globalStatus;
  }

  public SubmissionStatus getLocalStatus() {
    return localStatus;
  }

  public void setLocalStatus(SubmissionStatus localStatus) {
    this.localStatus = localStatus;
  }

  public SubmissionStatus getDocumentStatus() {
    return documentStatus;
  }

  public void setDocumentStatus(SubmissionStatus documentStatus) {
    this.documentStatus = documentStatus;
  }

  public ErrorDetail getError() {
    return error;
  }

  public void setError(ErrorDetail error) {
    this.error = error;
  }
}
