package io.ralravex.sdk;

/**
 * Represents the environment configuration for the SDK.
 * Each environment has its own base URL.
 */
public enum Environment {
    
    /**
     * Development environment for testing and development.
     */
    DEV("https://dev.einvoice.example/unify"),
    
    /**
     * Test environment for testing before production.
     */
    TEST("https://test.einvoice.example/unify"),
    
    /**
     * Stage environment for staging deployments.
     */
    STAGE("https://stage.einvoice.example/unify"),
    
    /**
     * Local development environment.
     */
    LOCAL("http://127.0.0.1:4000/unify"),
    
    /**
     * Sandbox environment; uses the development URL.
     */
    SANDBOX("https://dev.einvoice.example/unify"),
    
    /**
     * Simulation environment; uses the production URL.
     */
    SIMULATION("https://einvoice.example/unify"),
    
    /**
     * Production environment for live operations.
     */
    PRODUCTION("https://einvoice.example/unify");
    
    /**
     * Each URL already includes the /unify path. APIClient POSTs to it unchanged. SANDBOX shares
     * DEV's URL and SIMULATION shares PRODUCTION's.
     */
    private final String baseUrl;
    
    Environment(String baseUrl) {
        this.baseUrl = baseUrl;
    }
    
    /**
     * Gets the base URL for this environment.
     * @return the base URL
     */
    public String getBaseUrl() {
        return baseUrl;
    }
    
    /**
     * Gets the default base URL for this environment.
     * @return the default base URL
     * @deprecated Use {@link #getBaseUrl()} instead
     */
    @Deprecated
    public String getDefaultBaseUrl() {
        // Delegates, so it always returns the same value as getBaseUrl().
        return getBaseUrl();
    }
}
