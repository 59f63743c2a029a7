package io.ralravex.sdk;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Configuration for retry behavior.
 * 
 * This class encapsulates all retry-related configuration options including
 * retry attempts, backoff strategies, circuit breaker settings, and retry
 * conditions.
 */
public class RetryConfig {
	// Default retry configuration constants
	public static final Duration DEFAULT_BASE_DELAY = Duration.ofMillis(500); // 0.5 seconds
	/**
	 * Retry settings; the backoff itself is applied elsewhere. All sets held are unmodifiable
	 * copies.
	 */
	public static final Duration DEFAULT_MAX_DELAY = Duration.ofSeconds(30); // 30 seconds
	public static final int DEFAULT_MAX_ATTEMPTS = 5;
	public static final double DEFAULT_JITTER_FACTOR = 0.1; // 10% jitter
	public static final double DEFAULT_BACKOFF_MULTIPLIER = 2.0; // Exponential backoff

	// Default retryable error codes (error codes that should trigger retry)
	public static final Set<ErrorCode> DEFAULT_RETRYABLE_ERRORS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			ErrorCode.NETWORK_ERROR,
			ErrorCode.TIMEOUT_ERROR,
			ErrorCode.RATE_LIMIT_EXCEEDED,
			ErrorCode.INTERNAL_SERVER_ERROR,
			ErrorCode.SERVICE_UNAVAILABLE)));

	// Default retryable HTTP status codes
	public static final Set<Integer> DEFAULT_RETRYABLE_HTTP_CODES = Collections
			.unmodifiableSet(new HashSet<>(Arrays.asList(
					500, 502, 503, 504 // Server errors
			)));

	private final int maxAttempts;
	private final Duration baseDelay;
	private final Duration maxDelay;
	private final double backoffMultiplier;
	private final double jitterFactor;
	private final Set<ErrorCode> retryableErrors;
	private final Set<Integer> retryableHttpCodes;
	private final boolean circuitBreakerEnabled;
	private final int failureThreshold;
	private final Duration circuitBreakerTimeout;

	private RetryConfig(Builder builder) {
		this.maxAttempts = builder.maxAttempts;
		this.baseDelay = builder.baseDelay;
		this.maxDelay = builder.maxDelay;
		this.backoffMultiplier = builder.backoffMultiplier;
		this.jitterFactor = builder.jitterFactor;
		// Copied from the builder so later builder changes do not affect configs already built.
		this.retryableErrors = Collections.unmodifiableSet(new HashSet<>(builder.retryableErrors));
		this.retryableHttpCodes = Collections.unmodifiableSet(new HashSet<>(builder.retryableHttpCodes));
		this.circuitBreakerEnabled = builder.circuitBreakerEnabled;
		this.failureThreshold = builder.failureThreshold;
		this.circuitBreakerTimeout = builder.circuitBreakerTimeout;
	}

    /**
     * Creates a default retry configuration.
     * 
     * @return A retry configuration with sensible defaults
	 */
	public static RetryConfig defaultConfig() {
		return new Builder().build();
	}

    /**
     * Creates an aggressive retry configuration.
     * 
     * @return A retry configuration with more attempts and shorter delays
     */
	public static RetryConfig aggressiveRetry() {
		// Base 200 ms with multiplier 1.5 gives 200, 300, 450 ms before the 1 minute cap, over 7
		// attempts.
		return new Builder()
				.maxAttempts(7)
				.baseDelay(Duration.ofMillis(200))
				.maxDelay(Duration.ofMinutes(1))
				.backoffMultiplier(1.5)
				.build();
	}

    /**
     * Creates a conservative retry configuration.
     * 
     * @return A retry configuration with fewer attempts and longer delays
     */
	public static RetryConfig conservativeRetry() {
		// Base 1 s with multiplier 2.5 gives 1, 2.5 and 6.25 s, capped at 10 s, over 3 attempts.
		return new Builder()
				.maxAttempts(3)
				.baseDelay(Duration.ofSeconds(1))
				.maxDelay(Duration.ofSeconds(10))
				.backoffMultiplier(2.5)
				.build();
	}

    /**
     * Creates a retry configuration that disables retries.
     * 
     * @return A retry configuration with retries disabled
     */
	public static RetryConfig noRetry() {
		// One attempt means the first try only, with no retries; other settings keep their
		// defaults.
		return new Builder()
				.maxAttempts(1)
				.build();
	}

    /**
     * Builder for retry configuration.
     */
	public static class Builder {
		/**
		 * A builder can be reused; each build() copies its sets.
		 */
		private int maxAttempts = DEFAULT_MAX_ATTEMPTS;
		private Duration baseDelay = DEFAULT_BASE_DELAY;
		private Duration maxDelay = DEFAULT_MAX_DELAY;
		private double backoffMultiplier = DEFAULT_BACKOFF_MULTIPLIER;
		private double jitterFactor = DEFAULT_JITTER_FACTOR;
		/**
		 * Mutable copies of the defaults, so the add methods only ever grow the set and cannot
		 * remove defaults.
		 */
		private Set<ErrorCode> retryableErrors = new HashSet<>(DEFAULT_RETRYABLE_ERRORS);
		private Set<Integer> retryableHttpCodes = new HashSet<>(DEFAULT_RETRYABLE_HTTP_CODES);
		private boolean circuitBreakerEnabled = true;
		private int failureThreshold = 3;
		private Duration circuitBreakerTimeout = Duration.ofMinutes(1);

		public Builder maxAttempts(int maxAttempts) {
			// At least 1 because the value counts the first attempt too.
			if (maxAttempts < 1) {
				throw new IllegalArgumentException("maxAttempts must be at least 1");
			}
			this.maxAttempts = maxAttempts;
			return this;
		}

		public Builder baseDelay(Duration baseDelay) {
			// A zero delay is allowed. A null Duration throws a NullPointerException here, and the
			// same applies to maxDelay and circuitBreakerTimeout.
			if (baseDelay.isNegative()) {
				throw new IllegalArgumentException("baseDelay cannot be negative");
			}
			this.baseDelay = baseDelay;
			return this;
		}

		/**
		 * Not checked against baseDelay, so maxDelay can be set below baseDelay.
		 */
		public Builder maxDelay(Duration maxDelay) {
			if (maxDelay.isNegative()) {
				throw new IllegalArgumentException("maxDelay cannot be negative");
			}
			this.maxDelay = maxDelay;
			return this;
		}

		public Builder backoffMultiplier(double multiplier) {
			// A multiplier of 1.0 gives a constant delay; values below 1.0 would shrink the delay.
			if (multiplier < 1.0) {
				throw new IllegalArgumentException("backoffMultiplier must be >= 1.0");
			}
			this.backoffMultiplier = multiplier;
			return this;
		}

		public Builder jitterFactor(double jitter) {
			// A fraction of the delay; for example, 0.1 on 500 ms allows a 50 ms variation.
			if (jitter < 0.0 || jitter > 1.0) {
				throw new IllegalArgumentException("jitterFactor must be between 0 and 1");
			}
			this.jitterFactor = jitter;
			return this;
		}

		public Builder addRetryableError(ErrorCode error) {
			this.retryableErrors.add(error);
			return this;
		}

		public Builder addRetryableHttpCode(int httpCode) {
			this.retryableHttpCodes.add(httpCode);
			return this;
		}

		public Builder enableCircuitBreaker(boolean enable) {
			this.circuitBreakerEnabled = enable;
			return this;
		}

		public Builder failureThreshold(int threshold) {
			if (threshold < 1) {
				throw new IllegalArgumentException("failureThreshold must be at least 1");
			}
			this.failureThreshold = threshold;
			return this;
		}

		public Builder circuitBreakerTimeout(Duration timeout) {
			if (timeout.isNegative()) {
				throw new IllegalArgumentException("circuitBreakerTimeout cannot be negative");
			}
			this.circuitBreakerTimeout = timeout;
			return this;
		}

        /**
         * Builds the retry configuration.
         * 
         * @return A new RetryConfig instance
         */
		public RetryConfig build() {
			return new RetryConfig(this);
		}
	}

	// Getters
	public int getMaxAttempts() {
		return maxAttempts;
	}

	public Duration getBaseDelay() {
		return baseDelay;
	}

	public Duration getMaxDelay() {
		return maxDelay;
	}

	public double getBackoffMultiplier() {
		return backoffMultiplier;
	}

	public double getJitterFactor() {
		return jitterFactor;
	}

	public Set<ErrorCode> getRetryableErrors() {
		return retryableErrors;
	}

	public Set<Integer> getRetryableHttpCodes() {
		return retryableHttpCodes;
	}

	public boolean isCircuitBreakerEnabled() {
		return circuitBreakerEnabled;
	}

	public int getFailureThreshold() {
		return failureThreshold;
	}

	public Duration getCircuitBreakerTimeout() {
		return circuitBreakerTimeout;
	}

    /**
     * Gets the circuit breaker configuration derived from this retry configuration.
     * 
     * @return Circuit breaker configuration
     */
	public CircuitBreakerConfig getCircuitBreakerConfig() {
		// A new object is returned each call and is built only from failureThreshold and
		// circuitBreakerTimeout; circuitBreakerEnabled is not passed in.
		return new CircuitBreakerConfig(failureThreshold, circuitBreakerTimeout);
	}

	@Override
	public String toString() {
		return String.format(
				"RetryConfig{maxAttempts=%d, baseDelay=%s, maxDelay=%s, " +
						"backoffMultiplier=%.2f, jitterFactor=%.2f, " +
						"circuitBreakerEnabled=%s, failureThreshold=%d, circuitBreakerTimeout=%s}",
				maxAttempts, baseDelay, maxDelay, backoffMultiplier, jitterFactor,
				circuitBreakerEnabled, failureThreshold, circuitBreakerTimeout);
	}

	/**
	 * Checks if an error code is retryable according to this configuration.
	 * 
	 * @param errorCode The error code to check
	 * @return true if the error should be retried
	 */
	public boolean shouldRetry(ErrorCode errorCode) {
		// Matches only the configured set; a null code returns false because HashSet accepts null
		// lookups.
		return retryableErrors.contains(errorCode);
	}

	/**
	 * Checks if an HTTP status code is retryable according to this configuration.
	 * 
	 * @param httpCode The HTTP status code to check
	 * @return true if the response should be retried
	 */
	public boolean shouldRetry(int httpCode) {
		// By default only 500, 502, 503 and 504 are listed, so 429 is not retried by status code
		// unless it is added.
		return retryableHttpCodes.contains(httpCode);
	}
}
