/*
 * The eight states that StatusManager tests and SubmissionResponse carries.
 */
package io.ralravex.sdk;

public enum SubmissionStatus {
  QUEUED,
  SUBMITTED,
  PROCESSING,
  COMPLETED,
  FAILED,
  VALIDATION_ERROR,
  APPROVED,
  REJECTED;
}
