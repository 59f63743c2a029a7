/*
 * Checks CountryPolicyRegistry.evaluate in two cases. A simplified export credit note for
 * Country.SA resolves to the CREDIT_NOTE base type and "credit_note", flagged as export but
 * neither B2B nor self-billed. A null logical type fails with INVALID_ARGUMENT.
 */
package io.ralravex.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CountryPolicyRegistryTest {

    @Test
    void simplifiedExportCreditNoteResolvesToCreditNoteWithItsFlags() throws SDKException {
        PolicyResult result = CountryPolicyRegistry.evaluate(
                Country.SA, LogicalDocType.SIMPLIFIED_TAX_INVOICE_EXPORT_CREDIT_NOTE);

        assertEquals(DocumentType.CREDIT_NOTE, result.getBaseType());
        assertEquals("credit_note", result.getDocumentType());
        Map<String, Object> flags = result.getMetaConfigFlags();
        // The flags are compared as Boolean objects, so a missing key gives null and fails the
        // check instead of passing as false.
        assertEquals(true, flags.get("isExport"));
        assertEquals(false, flags.get("isB2B"));
        assertEquals(false, flags.get("isSelfBilled"));
    }

    @Test
    void nullDocumentTypeIsAnInvalidArgument() {
        SDKException e = assertThrows(SDKException.class, () -> CountryPolicyRegistry.evaluate(Country.MY, null));

        assertEquals(ErrorCode.INVALID_ARGUMENT, e.getErrorDetail().getCode());
    }
}
