/*
 * Checks CircuitBreaker's state changes by driving execute with operations that throw or return.
 * The fail helper expects the operation's own IllegalStateException back, so each call records one
 * failure. With a threshold of 2, one failure leaves the breaker closed and a second one opens it.
 */
package io.ralravex.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class CircuitBreakerTest {

    private static void fail(CircuitBreaker breaker) {
        assertThrows(IllegalStateException.class, () -> breaker.execute(() -> {
            throw new IllegalStateException("down");
        }));
    }

    @Test
    void refusesWhileOpenWithTheSecondsRemaining() {
        CircuitBreaker breaker = new CircuitBreaker(new CircuitBreakerConfig(2, Duration.ofMinutes(1)));
        fail(breaker);
        assertEquals(CircuitBreaker.CircuitState.CLOSED, breaker.getState());
        fail(breaker);

        AtomicBoolean ran = new AtomicBoolean();
        SDKException e = assertThrows(SDKException.class, () -> breaker.execute(() -> ran.getAndSet(true)));

        assertTrue(breaker.isOpen());
        assertEquals(ErrorCode.CIRCUIT_BREAKER_OPEN, e.getErrorDetail().getCode());
        // The pattern takes 59 or 60, so the check does not depend on how the part of the
        // one-minute timeout that has already passed is rounded.
        assertTrue(e.getMessage().matches("Circuit breaker is OPEN - (59|60) seconds remaining"), e.getMessage());
        assertFalse(ran.get());
    }

    @Test
    void successfulTrialAfterTheTimeoutClosesIt() throws Exception {
        CircuitBreaker breaker = new CircuitBreaker(new CircuitBreakerConfig(1, Duration.ofMillis(50)));
        fail(breaker);
        assertTrue(breaker.isOpen());
        // Sleeping for twice the 50 ms timeout lets the next execute run the operation instead of
        // being refused.
        Thread.sleep(100);

        assertEquals("ok", breaker.execute(() -> "ok"));

        assertEquals(CircuitBreaker.CircuitState.CLOSED, breaker.getState());
        assertEquals(0, breaker.getFailureCount());
    }
}
