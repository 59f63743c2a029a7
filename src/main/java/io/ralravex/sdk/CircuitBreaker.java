package io.ralravex.sdk;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stops calling an operation after repeated failures. Closed, it counts consecutive failures and
 * opens at the configured threshold; open, it refuses every call until the timeout has passed;
 * then it lets a trial through (half-open), which closes it on success or opens it again.
 * Safe to share between threads.
 */
public class CircuitBreaker {

    private static final Logger logger = LoggerFactory.getLogger(CircuitBreaker.class);

    /**
     * The states of a circuit breaker.
     */
    public enum CircuitState {
        CLOSED,
        OPEN,
        HALF_OPEN
    }

    private final CircuitBreakerConfig config;
    private CircuitState state = CircuitState.CLOSED;
    private int failureCount;
    private long lastFailureTime;

    /**
     * Creates a closed circuit breaker.
     * @param config the failure threshold and open timeout
     */
    public CircuitBreaker(CircuitBreakerConfig config) {
        this.config = config;
    }

    /**
     * Runs the operation through the breaker. Any RuntimeException it throws counts as a failure
     * and is rethrown.
     * @param operation the operation to run
     * @param <T> the result type
     * @return the operation's result
     * @throws SDKException with CIRCUIT_BREAKER_OPEN if the circuit is open
     */
    public <T> T execute(Supplier<T> operation) throws SDKException {
        // Only the state check and the move to HALF_OPEN hold the lock. The operation runs outside
        // it, so a slow call does not hold up the getters or other callers.
        synchronized (this) {
            if (state == CircuitState.OPEN) {
                // Open time counts from the last failure. With a 30 s timeout and a call 10 s
                // after that failure, 20000 ms remain.
                long remainingMillis = lastFailureTime + config.getTimeout().toMillis() - System.currentTimeMillis();
                if (remainingMillis > 0) {
                    // Rounds up, so 1500 ms shows as 2 seconds and 1 ms as 1. It never shows 0
                    // while still open.
                    long remainingSeconds = (remainingMillis + 999) / 1000;
                    throw new SDKException(new ErrorDetail(ErrorCode.CIRCUIT_BREAKER_OPEN,
                            "Circuit breaker is OPEN - " + remainingSeconds + " seconds remaining",
                            "The service has failed repeatedly. Wait before retrying"));
                }
                logger.info("Circuit breaker timeout passed - moving to HALF_OPEN for a trial call");
                state = CircuitState.HALF_OPEN;
            }
        }
        T result;
        try {
            result = operation.get();
        } catch (RuntimeException e) {
            recordFailure();
            throw e;
        }
        recordSuccess();
        return result;
    }

    private synchronized void recordSuccess() {
        if (state != CircuitState.CLOSED) {
            logger.info("Circuit breaker trial succeeded - closing circuit");
        }
        state = CircuitState.CLOSED;
        failureCount = 0;
    }

    private synchronized void recordFailure() {
        failureCount++;
        lastFailureTime = System.currentTimeMillis();
        // After a failed half-open trial the count is still at or above the threshold, since
        // nothing reset it. So the circuit reopens at once and the timeout restarts.
        if (failureCount >= config.getFailureThreshold()) {
            logger.warn("Circuit breaker OPEN after {} consecutive failures", failureCount);
            state = CircuitState.OPEN;
        }
    }

    /**
     * @return true while the circuit is open
     */
    public synchronized boolean isOpen() {
        return state == CircuitState.OPEN;
    }

    /**
     * @return the current state
     */
    public synchronized CircuitState getState() {
        return state;
    }

    /**
     * @return the number of consecutive failures
     */
    public synchronized int getFailureCount() {
        return failureCount;
    }

    /**
     * @return the time of the last failure in epoch milliseconds, or 0 if none
     */
    public synchronized long getLastFailureTime() {
        return lastFailureTime;
    }
}
