/*
 * Tests RetryStrategy.execute with operations that fail in set ways, counting calls in a field.
 * noDelay sets zero base delay and zero jitter so retries run at once. Network errors and API
 * errors with status 503 are retried until success, a validation failure is thrown after one call,
 * and the strategy's own circuit breaker can cut retries short.
 */
package io.ralravex.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RetryStrategyTest {

    /**
     * JUnit makes a new instance for each test method by default, so this counter starts at 0 in
     * every test.
     */
    private final AtomicInteger calls = new AtomicInteger();

    private static RetryConfig.Builder noDelay() {
        return new RetryConfig.Builder().baseDelay(Duration.ZERO).jitterFactor(0);
    }

    /** An operation that fails with the given error on its first call and then returns "ok". */
    private String failOnce(ErrorDetail error) throws SDKException {
        if (calls.incrementAndGet() == 1) {
            throw new SDKException(error);
        }
        return "ok";
    }

    @Test
    void retryableErrorCodeIsRetriedUntilSuccess() throws SDKException {
        RetryStrategy strategy = new RetryStrategy(noDelay().maxAttempts(3).build());

        String result = strategy.execute(() -> failOnce(new ErrorDetail(ErrorCode.NETWORK_ERROR, "down")), "op");

        assertEquals("ok", result);
        assertEquals(2, calls.get());
    }

    @Test
    void apiErrorWithRetryableHttpStatusIsRetried() throws SDKException {
        RetryStrategy strategy = new RetryStrategy(noDelay().maxAttempts(3).build());

        assertEquals("ok", strategy.execute(() -> failOnce(ErrorDetail.apiError(503, "busy")), "op"));
        assertEquals(2, calls.get());
    }

    @Test
    void nonRetryableErrorIsThrownAtTheFirstAttempt() {
        RetryStrategy strategy = new RetryStrategy(noDelay().maxAttempts(3).build());

        SDKException e = assertThrows(SDKException.class, () -> strategy.execute(
                () -> failOnce(new ErrorDetail(ErrorCode.VALIDATION_FAILED, "bad")), "op"));

        assertEquals(ErrorCode.VALIDATION_FAILED, e.getErrorDetail().getCode());
        assertEquals(1, calls.get());
    }

    @Test
    void breakerOpensAfterItsThresholdAndRefusesTheNextAttempt() {
        // Three attempts are allowed, but with a threshold of 2 the second failure opens the
        // breaker. The third attempt is refused without running, so the operation runs twice and
        // the caller gets CIRCUIT_BREAKER_OPEN instead of the network error.
        RetryStrategy strategy = new RetryStrategy(noDelay().maxAttempts(3).failureThreshold(2).build());

        SDKException e = assertThrows(SDKException.class, () -> strategy.execute(() -> {
            calls.incrementAndGet();
            throw new SDKException(new ErrorDetail(ErrorCode.NETWORK_ERROR, "down"));
        }, "op"));

        assertEquals(ErrorCode.CIRCUIT_BREAKER_OPEN, e.getErrorDetail().getCode());
        assertEquals(2, calls.get());
        assertEquals(CircuitBreaker.CircuitState.OPEN, strategy.getCircuitBreakerState());
    }
}
