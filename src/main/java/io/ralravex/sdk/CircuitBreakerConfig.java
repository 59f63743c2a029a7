package io.ralravex.sdk;

import java.time.Duration;

/**
 * Configuration for circuit breaker functionality.
 */
public class CircuitBreakerConfig {
    /**
     * Both values are stored unchecked. Zero, negative or null values reach the circuit breaker as
     * given.
     */
    private final int failureThreshold;
    private final Duration timeout;
    
    /**
     * Creates a new circuit breaker configuration.
     * @param failureThreshold Number of consecutive failures before opening the circuit
     * @param timeout How long to keep the circuit open before trying again
     */
    public CircuitBreakerConfig(int failureThreshold, Duration timeout) {
        this.failureThreshold = failureThreshold;
        this.timeout = timeout;
    }
    
    /**
     * @return The failure threshold
     */
    public int getFailureThreshold() {
        return failureThreshold;
    }
    
    /**
     * @return The timeout duration
     */
    public Duration getTimeout() {
        return timeout;
    }
    
    /**
     * Creates a default circuit breaker configuration.
     * @return Default configuration with threshold of 5 and timeout of 1 minute
     */
    public static CircuitBreakerConfig defaultConfig() {
        // Threshold 5 and a 1-minute open period. The Builder starts from the same values, so
        // build() with no setters produces an equivalent config.
        return new CircuitBreakerConfig(
            5,  // failure threshold
            Duration.ofMinutes(1)  // timeout
        );
    }
    
    /**
     * Builder for circuit breaker configuration.
     */
    public static class Builder {
        private int failureThreshold = 5;
        private Duration timeout = Duration.ofMinutes(1);
        
        public Builder failureThreshold(int failureThreshold) {
            this.failureThreshold = failureThreshold;
            return this;
        }
        
        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }
        
        public CircuitBreakerConfig build() {
            return new CircuitBreakerConfig(failureThreshold, timeout);
        }
    }
}
