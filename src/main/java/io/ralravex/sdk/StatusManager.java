/*
 * Static predicates over SubmissionStatus that compare by identity, so a null status makes each of
 * them return false.
 */
package io.ralravex.sdk;

public class StatusManager {
  public static boolean isQueued(SubmissionStatus status) {
    return status == SubmissionStatus.QUEUED;
  }

  public static boolean isSubmitted(SubmissionStatus status) {
    return status == SubmissionStatus.SUBMITTED;
  }

  public static boolean isProcessing(SubmissionStatus status) {
    return status == SubmissionStatus.PROCESSING;
  }

  public static boolean isCompleted(SubmissionStatus status) {
    return status == SubmissionStatus.COMPLETED;
  }

  /**
   * Three states count as failure, so REJECTED satisfies both hasFailed and isRejected.
   */
  public static boolean hasFailed(SubmissionStatus status) {
    return status == SubmissionStatus.FAILED
        || status == SubmissionStatus.VALIDATION_ERROR
        || status == SubmissionStatus.REJECTED;
  }

  public static boolean isApproved(SubmissionStatus status) {
    return status == SubmissionStatus.APPROVED;
  }

  public static boolean isRejected(SubmissionStatus status) {
    return status == SubmissionStatus.REJECTED;
  }
}
