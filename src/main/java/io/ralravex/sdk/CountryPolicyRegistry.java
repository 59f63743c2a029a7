package io.ralravex.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Country-based policy registry with context-aware document type flags.
 */
public final class CountryPolicyRegistry {
    
    /**
     * Filled only in the static initializer and never written afterwards, so reads do not modify
     * the maps.
     */
    private static final Map<Country, Map<LogicalDocType, PolicyResult>> POLICIES = new HashMap<>();
    
    static {
        // Initialize policies for each country dynamically based on enum values
        for (Country country : Country.values()) {
            Map<LogicalDocType, PolicyResult> countryPolicies = new HashMap<>();
            
            // Add policies for all LogicalDocType enum values
            for (LogicalDocType logicalType : LogicalDocType.values()) {
                PolicyResult policy = createPolicyForLogicalType(logicalType);
                countryPolicies.put(logicalType, policy);
            }
            
            POLICIES.put(country, countryPolicies);
        }
    }
    
    /**
     * Helper method to create the config map of boolean context flags.
     */
    private static Map<String, Object> createConfigMap(
            boolean isExport,
            boolean isSelfBilled,
            boolean isThirdParty,
            boolean isNominalSupply,
            boolean isSummary,
            boolean isB2B,
            boolean isPrepayment,
            boolean isAdjusted,
            boolean isReceipt) {
        
        Map<String, Object> config = new HashMap<>();
        config.put("isExport", isExport);
        config.put("isSelfBilled", isSelfBilled);
        config.put("isThirdParty", isThirdParty);
        // The key is "isNominal", not "isNominalSupply". Readers of the config map must use this
        // name.
        config.put("isNominal", isNominalSupply);
        config.put("isSummary", isSummary);
        config.put("isB2B", isB2B);
        config.put("isPrepayment", isPrepayment);
        config.put("isAdjusted", isAdjusted);
        config.put("isReceipt", isReceipt);
        return config;
    }
    
    /**
     * Determines the document type string from the logical document type.
     */
    private static String getDocumentTypeString(LogicalDocType logicalType) {
        String typeName = logicalType.name();
        
        // CREDIT_NOTE is checked before DEBIT_NOTE, so a name containing both maps to credit_note.
        // Names containing RECEIPT fall through to tax_invoice.
        if (typeName.contains("CREDIT_NOTE")) {
            return "credit_note";
        } else if (typeName.contains("DEBIT_NOTE")) {
            return "debit_note";
        } else {
            // Tax invoices and receipts
            return "tax_invoice";
        }
    }
    
    /**
     * Determines the document type string for meta config based on logical document type.
     */
    private static String getMetaConfigDocumentType(LogicalDocType logicalType) {
        String typeName = logicalType.name();
        
        if (typeName.contains("CREDIT_NOTE")) {
            return "credit_note";
        } else if (typeName.contains("DEBIT_NOTE")) {
            return "debit_note";
        } else {
            // Tax invoices and receipts
            return "tax_invoice";
        }
    }
    
    /**
     * Helper method to create policy result from logical document type.
     */
    private static PolicyResult createPolicyForLogicalType(LogicalDocType logicalType) {
        String documentType = getDocumentTypeString(logicalType);
        String typeName = logicalType.name();
        
        // Determine flags based on the enum name patterns
        boolean isB2B;
        // If name starts with SIMPLIFIED, treat document as B2C; otherwise, B2B
        if (typeName.startsWith("SIMPLIFIED")) {
            isB2B = false;
        } else {
            isB2B = true;
        }
        // Flags come from substring matches on the constant name, so one name can set several. For
        // example, SIMPLIFIED_TAX_INVOICE_EXPORT_SELF_BILLED sets isExport and isSelfBilled with
        // isB2B false.
        boolean isExport = typeName.contains("EXPORT");
        boolean isSelfBilled = typeName.contains("SELF_BILLED");
        boolean isThirdParty = typeName.contains("THIRD_PARTY");
        boolean isNominalSupply = typeName.contains("NOMINAL_SUPPLY");
        boolean isSummary = typeName.contains("SUMMARY");
        boolean isPrepayment = typeName.contains("PREPAYMENT");
        boolean isAdjusted = typeName.contains("ADJUSTED");
        boolean isReceipt = typeName.contains("RECEIPT");
        
        Map<String, Object> config = createConfigMap(
            isExport, isSelfBilled, isThirdParty, isNominalSupply, 
            isSummary, isB2B, isPrepayment, isAdjusted, isReceipt
        );
        
        // Use basic DocumentType enum for the main documentType field
        DocumentType baseType;
        // Uses the same precedence as getDocumentTypeString, so baseType and the documentType
        // string always agree.
        if (typeName.contains("CREDIT_NOTE")) {
            baseType = DocumentType.CREDIT_NOTE;
        } else if (typeName.contains("DEBIT_NOTE")) {
            baseType = DocumentType.DEBIT_NOTE;
        } else {
            baseType = DocumentType.TAX_INVOICE; // Default for all tax_invoice variants and receipts
        }
        
        return new PolicyResult(baseType, config, documentType);
    }
    
    /**
     * Evaluates policy for a specific country and logical document type.
     * @param country The country to evaluate policy for
     * @param logical The logical document type to evaluate
     * @return PolicyResult with document type and configuration
     * @throws SDKException if the document type is not allowed for the country
     */
    public static PolicyResult evaluate(Country country, LogicalDocType logical) throws SDKException {
        // A null country finds no map and gets an empty default. A null logical type also finds
        // nothing. Both end in the INVALID_ARGUMENT below, e.g. "Allowed for null: []".
        Map<LogicalDocType, PolicyResult> byCountry = POLICIES.getOrDefault(country, new HashMap<>());
        PolicyResult result = byCountry.get(logical);
        
        if (result == null) {
            throw new SDKException(new ErrorDetail(
                ErrorCode.INVALID_ARGUMENT,
                "Document type not allowed for country",
                "Allowed for " + country + ": " + byCountry.keySet()
            ));
        }
        
        return result;
    }
}
