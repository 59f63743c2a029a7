package io.ralravex.sdk;

/**
 * Kinds of destination an invoice can be delivered to.
 */
public enum DestinationType {
    TAX_AUTHORITY,
    EMAIL,
    /**
     * No field in DestinationDetails is specific to this type.
     */
    ARCHIVE,
    PEPPOL
}
