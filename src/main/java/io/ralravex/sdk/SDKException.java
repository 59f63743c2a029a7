/*
 * Checked exception that carries an ErrorDetail, whose message becomes the exception message; a
 * null detail gives a null message.
 */
package io.ralravex.sdk;

public class SDKException extends Exception {
  private ErrorDetail errorDetail;

  public SDKException(ErrorDetail errorDetail) {
    super(errorDetail != null ? errorDetail.getMessage() : null);
    this.errorDetail = errorDetail;
  }

  public ErrorDetail getErrorDetail() {
    return errorDetail;
  }
}
