package io.ralravex.sdk;

/**
 * Supported countries for tax processing.
 * Each country has its own tax regulations and requirements.
 */
public enum Country {
    
    /**
     * Saudi Arabia.
     */
    SA,
    
    /**
     * Malaysia.
     */
    MY,
    
    /**
     * United Arab Emirates.
     */
    AE,
    
    /**
     * Singapore.
     */
    SG
}
