package io.ralravex.sdk;

import java.util.Locale;

/**
 * Platform-level document types that logical document types map to.
 */
public enum DocumentType {
    TAX_INVOICE,
    CREDIT_NOTE,
    DEBIT_NOTE;

    /**
     * Parses a document type by name, regardless of case ("TAX_INVOICE" or "tax_invoice").
     * @param value the name
     * @return the document type
     * @throws IllegalArgumentException if no document type has that name
     */
    public static DocumentType fromString(String value) {
        // Locale.ROOT keeps case folding independent of the default locale. A null value throws
        // NullPointerException.
        return valueOf(value.toUpperCase(Locale.ROOT));
    }
}
