package io.ralravex.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Environment configuration for the SDK.
 * Built using the Builder pattern for easy configuration.
 */
public final class EnvironmentConfig {
    
    private final Map<Environment, String> baseUrlOverrides;
    private final Environment defaultEnvironment;
    
    private EnvironmentConfig(Builder builder) {
        // Copies the builder's map, so later builder calls do not change an already built config.
        this.baseUrlOverrides = new HashMap<>(builder.baseUrlOverrides);
        this.defaultEnvironment = builder.defaultEnvironment;
    }
    
    /**
     * Gets the base URL for the specified environment.
     * @param environment the environment
     * @return the base URL
     */
    public String getBaseUrl(Environment environment) {
        // Falls back to the enum URL only when no override key exists. An override registered with
        // a null URL returns null.
        return baseUrlOverrides.getOrDefault(environment, environment.getDefaultBaseUrl());
    }
    
    /**
     * Gets the default environment.
     * @return the default environment
     */
    public Environment getDefaultEnvironment() {
        return defaultEnvironment;
    }
    
    /**
     * Builder for creating EnvironmentConfig instances.
     */
    public static class Builder {
        private Map<Environment, String> baseUrlOverrides = new HashMap<>();
        /**
         * Without a call to defaultEnvironment, the default is DEV.
         */
        private Environment defaultEnvironment = Environment.DEV;
        
        /**
         * Overrides the base URL for a specific environment.
         * @param env the environment to override
         * @param url the custom base URL
         * @return the builder instance
         */
        public Builder overrideBaseUrl(Environment env, String url) {
            // A second override for the same environment replaces the first.
            baseUrlOverrides.put(env, url);
            return this;
        }
        
        /**
         * Sets the default environment.
         * @param env the default environment
         * @return the builder instance
         */
        public Builder defaultEnvironment(Environment env) {
            this.defaultEnvironment = env;
            return this;
        }
        
        /**
         * Builds the EnvironmentConfig instance.
         * @return the built EnvironmentConfig
         */
        public EnvironmentConfig build() {
            return new EnvironmentConfig(this);
        }
    }
}
