/*
 * Runs a Callable with bounded retries, exponential backoff with random jitter and an optional
 * circuit breaker, and reports every failure as an SDKException. execute loops up to the
 * configured maximum number of attempts. Each failure goes to shouldRetry, which looks at the
 * error's code, its retryable flag, any HTTP status in its context, and the wait time of an open
 * breaker; calculateDelay then picks the sleep before the next attempt. When a UnifyRequest is
 * given, every attempt after the first first calls checkForDuplicateDocument, which reads a
 * document number from the payload through extractDocumentNumber. The breaker is built once per
 * instance and shared by all calls made through it.
 */
package io.ralravex.sdk;

import java.time.Duration;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryStrategy {
  private static final Logger logger = LoggerFactory.getLogger(RetryStrategy.class);
  /**
   * Shared by every instance for jitter; java.util.Random is thread-safe, so concurrent execute
   * calls can use it.
   */
  private static final Random random = new Random();

  private final RetryConfig config;
  /**
   * Null when the config disables the breaker; every use below checks for null first.
   */
  private final CircuitBreaker circuitBreaker;

  public RetryStrategy(RetryConfig config) {
    this.config = config;
    this.circuitBreaker =
        config.isCircuitBreakerEnabled() ? new CircuitBreaker(config.getCircuitBreakerConfig()) : null;
  }

  public CircuitBreaker getCircuitBreaker() {
    return circuitBreaker;
  }

  public <T> T execute(Callable<T> operation, String operationName) throws SDKException {
    // With no request, no duplicate check runs before retries.
    return execute(operation, operationName, null);
  }

  public <T> T execute(Callable<T> operation, String operationName, UnifyRequest request) throws SDKException {
    SDKException lastException = null;

    // A maxAttempts below 1 skips the loop and goes straight to the final throw.
    for (int attempt = 1; attempt <= config.getMaxAttempts(); attempt++) {
      // On retry attempts, check the documentNumber for duplication
      if (request != null && attempt > 1) {
        // This check sits outside the try, so a duplicate error propagates at once and is neither
        // caught nor retried.
        SDKException duplicateCheck = checkForDuplicateDocument(request);
        if (duplicateCheck != null) {
          logger.warn("Duplicate document detected during retry attempt {}, stopping retry process", attempt);
          throw duplicateCheck;
        }
      }
      try {
        logger.debug(
            "Attempting operation '{}' (attempt {}/{})",
            operationName,
            attempt,
            config.getMaxAttempts());

        T result;
        if (circuitBreaker != null) {
          // Inside the breaker, failures leave as RuntimeException. An SDKException is tagged with
          // the SDK_EXCEPTION_WRAPPER message so that the generic catch below can restore it and
          // apply the retry rules; any other exception ends there as an unexpected error.
          result = circuitBreaker.execute(() -> {
            try {
              return operation.call();
            } catch (Exception e) {
              if (e instanceof SDKException) {
                // Wrap SDKException with a marker message so it can be unwrapped below
                throw new RuntimeException("SDK_EXCEPTION_WRAPPER", e);
              }
              throw new RuntimeException(e);
            }
          });
        } else {
          result = operation.call();
        }

        if (attempt > 1) {
          logger.info("Operation '{}' succeeded on attempt {}", operationName, attempt);
        }

        return result;
      } catch (SDKException e) {
        lastException = e;

        // On the final attempt shouldRetry returns false, so the last failure is rethrown from
        // here.
        if (!shouldRetry(e, attempt)) {
          logger.debug("Operation '{}' failed with non-retryable error: {}", operationName, e.getMessage());
          throw e;
        }

        if (attempt >= config.getMaxAttempts()) {
          break;
        }

        // The delay grows with the attempt just failed, so the first retry waits baseDelay, give
        // or take jitter.
        Duration delay = calculateDelay(attempt);
        logger.warn(
            "Operation '{}' failed on attempt {} ({}), retrying in {}ms",
            operationName,
            attempt,
            e.getMessage(),
            delay.toMillis());

        try {
          Thread.sleep(delay.toMillis());
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          throw new SDKException(ErrorDetail.operationCancelled("Operation was interrupted"));
        }
      } catch (Exception e) {
        // Handle the special wrapper exception
        if (e instanceof RuntimeException
            && "SDK_EXCEPTION_WRAPPER".equals(e.getMessage())
            && e.getCause() instanceof SDKException) {
          // This is a wrapped SDKException, unwrap it and handle as SDKException
          SDKException sdkException = (SDKException) e.getCause();
          logger.debug("Unwrapping SDKException from special wrapper: {}", sdkException.getMessage());
          lastException = sdkException;

          // Mirrors the SDKException branch step for step, so retry decisions are the same with or
          // without the breaker.
          if (!shouldRetry(sdkException, attempt)) {
            logger.debug("Operation '{}' failed with non-retryable error: {}", operationName, sdkException.getMessage());
            throw sdkException;
          }

          if (attempt >= config.getMaxAttempts()) {
            break;
          }

          Duration delay = calculateDelay(attempt);
          logger.warn(
              "Operation '{}' failed on attempt {} ({}), retrying in {}ms",
              operationName,
              attempt,
              sdkException.getMessage(),
              delay.toMillis());

          try {
            Thread.sleep(delay.toMillis());
          } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new SDKException(ErrorDetail.operationCancelled("Operation was interrupted"));
          }
        } else {
          // Anything else ends up here and becomes a PROCESSING_ERROR that is never retried and
          // names the original exception class. Without the breaker, this covers checked
          // exceptions from the operation; with it, wrapped failures that are not SDK errors.
          logger.error("Unexpected error in operation '{}': {}", operationName, e.getMessage(), e);
          ErrorDetail error = new ErrorDetail(
              ErrorCode.PROCESSING_ERROR, "Unexpected error: " + e.getMessage());
          error.setSuggestion(
              "This appears to be an unexpected error. Please contact support if it persists");
          error.addContextValue("originalException", e.getClass().getSimpleName());
          throw new SDKException(error);
        }
      }
    }

    logger.error("Operation '{}' failed after {} attempts", operationName, config.getMaxAttempts());
    // lastException is null only when no attempt ran, for example when maxAttempts is 0, which
    // yields a maxRetriesExceeded error.
    throw lastException != null
        ? lastException
        : new SDKException(ErrorDetail.maxRetriesExceeded(config.getMaxAttempts()));
  }

  /**
   * Checks run in a fixed order: attempt limit, missing detail, open breaker, the detail's
   * retryable flag, retryable codes in the config, and finally an httpStatus context value. The
   * first check that decides returns.
   */
  private boolean shouldRetry(SDKException e, int attempt) {
    if (attempt >= config.getMaxAttempts()) {
      return false;
    }

    ErrorDetail detail = e.getErrorDetail();
    if (detail == null) {
      return false;
    }

    // Handle circuit breaker open exception - wait and retry
    if (detail.getCode() == ErrorCode.CIRCUIT_BREAKER_OPEN) {
      // Extract the seconds remaining from the message if possible
      String msg = e.getMessage();
      // For a message ending in "- 30 seconds remaining", the text between "- " and the phrase
      // trims to "30". The thread sleeps 30000 ms here, and the caller then adds its own backoff
      // delay before retrying. A message that does not match means no retry.
      int idx = msg.indexOf("seconds remaining");
      if (idx > 0) {
        String numStr = msg.substring(msg.indexOf("- ") + 2, idx).trim();
        try {
          int remainingSeconds = Integer.parseInt(numStr);
          long delay = remainingSeconds * 1000L;
          logger.info("Circuit breaker is open - waiting for {} seconds before retrying", remainingSeconds);
          try {
            Thread.sleep(delay);
            return true;
          } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return false;
          }
        } catch (NumberFormatException nfe) {
          // If we can't parse the seconds, don't retry
          return false;
        }
      }
      // If we can't parse the message, don't retry
      return false;
    }

    if (detail.isRetryable()) {
      return true;
    }

    // The config can list codes to retry even when the detail is not itself flagged retryable.
    if (config.shouldRetry(detail.getCode())) {
      return true;
    }

    // Check for HTTP status codes in the context
    Object httpStatusObj = detail.getContextValue("httpStatus");
    // The status may be stored as an Integer or as text such as "503"; a value that fails to parse
    // means no retry.
    if (httpStatusObj != null) {
      try {
        int statusCode = httpStatusObj instanceof Integer
            ? (Integer) httpStatusObj
            : Integer.parseInt(httpStatusObj.toString());
        return config.shouldRetry(statusCode);
      } catch (NumberFormatException nfe) {
        // Invalid status code in context, don't retry
        return false;
      }
    }

    return false;
  }

  private Duration calculateDelay(int attempt) {
    // With a 200 ms base delay and a multiplier of 2, attempt 3 gives 200 × 2² = 800 ms.
    double delayMs = config.getBaseDelay().toMillis() * Math.pow(config.getBackoffMultiplier(), attempt - 1);

    if (config.getJitterFactor() > 0) {
      // jitter is uniform in [-factor, +factor); with a factor of 0.25, the 800 ms becomes
      // anywhere from 600 to 1000 ms.
      double jitter = (random.nextDouble() * 2 - 1) * config.getJitterFactor();
      delayMs *= (1 + jitter);
    }

    // The cap applies after jitter; the floor at 0 covers a jitter factor above 1 making the value
    // negative.
    delayMs = Math.min(delayMs, config.getMaxDelay().toMillis());
    delayMs = Math.max(delayMs, 0);

    return Duration.ofMillis((long) delayMs);
  }

  public CircuitBreaker.CircuitState getCircuitBreakerState() {
    // Null means the breaker is disabled.
    return circuitBreaker != null ? circuitBreaker.getState() : null;
  }

  public String getCircuitBreakerStats() {
    if (circuitBreaker != null) {
      // lastFailure is printed as the raw long the breaker reports.
      return String.format(
          "CircuitBreaker{state=%s, failures=%d, lastFailure=%d}",
          circuitBreaker.getState(),
          circuitBreaker.getFailureCount(),
          circuitBreaker.getLastFailureTime());
    }
    return "Circuit breaker disabled";
  }

  public void resetCircuitBreaker() {
    logger.warn("Circuit breaker reset not supported in new implementation");
  }

  /**
   * Extracts the document number from a UnifyRequest payload.
   * Handles several payload structures.
   *
   * @param request The UnifyRequest to extract document number from
   * @return The document number, or null if not found
   */
  @SuppressWarnings("unchecked")
  public static String extractDocumentNumber(UnifyRequest request) {
    if (request == null || request.getPayload() == null) {
      return null;
    }

    try {
      // Looks in four places in fixed order and returns the first hit: header.documentNumber, root
      // documentNumber, invoice_data.invoice_number, document.documentNumber. A container without
      // the key falls through to the next place, but a key that is present with a null value
      // returns null at once.
      Map<String, Object> payload = request.getPayload();
      
      // payload.header.documentNumber
      if (payload.containsKey("header")) {
        // A value of the wrong type throws ClassCastException, which is caught below so the method
        // returns null.
        Map<String, Object> header = (Map<String, Object>) payload.get("header");
        if (header != null && header.containsKey("documentNumber")) {
          return (String) header.get("documentNumber");
        }
      }
      
      // payload.documentNumber (root level)
      if (payload.containsKey("documentNumber")) {
        return (String) payload.get("documentNumber");
      }
      
      // payload.invoice_data.invoice_number
      if (payload.containsKey("invoice_data")) {
        Map<String, Object> invoiceData = (Map<String, Object>) payload.get("invoice_data");
        if (invoiceData != null && invoiceData.containsKey("invoice_number")) {
          return (String) invoiceData.get("invoice_number");
        }
      }
      
      // payload.document.documentNumber
      if (payload.containsKey("document")) {
        Map<String, Object> document = (Map<String, Object>) payload.get("document");
        if (document != null && document.containsKey("documentNumber")) {
          return (String) document.get("documentNumber");
        }
      }
      
      return null;
    } catch (Exception e) {
      logger.warn("Failed to extract documentNumber from UnifyRequest: {}", e.getMessage());
      return null;
    }
  }

  /**
   * Checks if a document number is already being processed.
   * No actual check is performed; this always returns false.
   *
   * @param documentNumber The document number to check
   * @return always false
   */
  public static boolean isDuplicateDocument(String documentNumber) {
    if (documentNumber == null || documentNumber.trim().isEmpty()) {
      return false;
    }

    logger.debug("Checking for duplicate document: {}", documentNumber);
    
    return false;
  }

  /**
   * Checks if the current request contains a duplicate document number.
   * Returns an SDKException if a duplicate is found.
   *
   * @param request The request to check
   * @return SDKException if duplicate found, null otherwise
   */
  public static SDKException checkForDuplicateDocument(UnifyRequest request) {
    // A missing request, payload or key gives a null number and therefore a null result.
    String documentNumber = extractDocumentNumber(request);
    if (documentNumber != null && isDuplicateDocument(documentNumber)) {
      logger.warn("Duplicate document detected: {}", documentNumber);
      
      ErrorDetail error = new ErrorDetail(
          ErrorCode.DUPLICATE_DOCUMENT_NUMBER,
          "Document with number '" + documentNumber + "' has already been submitted",
          "This document number has already been processed. Please use a different document number.");
      error.addContextValue("documentNumber", documentNumber);
      error.setRetryable(false);
      
      return new SDKException(error);
    }
    
    return null;
  }
}
