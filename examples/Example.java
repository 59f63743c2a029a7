// Sends two invoices to the Unify API named by env "local", then the first one again.
// Run: java -cp "target/classes:$(cat target/classpath.txt)" examples/Example.java

import io.ralravex.sdk.Country;
import io.ralravex.sdk.CountryPolicyRegistry;
import io.ralravex.sdk.Destination;
import io.ralravex.sdk.GETSUnifySDK;
import io.ralravex.sdk.LogicalDocType;
import io.ralravex.sdk.PolicyResult;
import io.ralravex.sdk.SDKException;
import io.ralravex.sdk.Source;
import io.ralravex.sdk.SourceType;
import io.ralravex.sdk.UnifyRequest;
import io.ralravex.sdk.UnifyResponse;

import java.util.List;
import java.util.Map;

public class Example {

    public static void main(String[] args) throws SDKException {
        // The policy supplies the base document type, the document type name and the context
        // flags; both requests and the tax-authority destination reuse this one result, so they
        // all describe the same Saudi tax invoice.
        PolicyResult policy = CountryPolicyRegistry.evaluate(Country.SA, LogicalDocType.TAX_INVOICE);
        Source source = new Source("example-erp", "1.0", SourceType.FIRST_PARTY);
        Destination destination = Destination.taxAuthority("SA", "ZATCA", policy.getDocumentType());
        // The start time in milliseconds goes into every invoice number, so a later run sends
        // numbers unlike those of an earlier run.
        String run = Long.toString(System.currentTimeMillis());

        UnifyRequest first = request(policy, source, destination, "INV-" + run + "-1");
        // `first` is kept apart from the list so that the very same request object can be sent
        // again after the loop.
        for (UnifyRequest request : List.of(first, request(policy, source, destination, "INV-" + run + "-2"))) {
            UnifyResponse response = GETSUnifySDK.pushToUnify(request);
            UnifyResponse.SubmissionResponse submission = response.getData().getSubmission();
            System.out.println("Submitted " + submission.getSubmissionId() + ": " + submission.getStatus());
        }
        // Resending `first` repeats its request ID and invoice number. An SDKException from this
        // call is printed with its code, while one thrown inside the loop ends `main`.
        try {
            GETSUnifySDK.pushToUnify(first);
        } catch (SDKException e) {
            System.out.println("Sent again: " + e.getErrorDetail().getCode() + " - " + e.getMessage());
        }
    }

    /**
     * Each call builds a new UnifyRequest, so each invoice gets its own random request ID.
     * `GETSUnifySDK` matches env "local" to an Environment ignoring case.
     */
    private static UnifyRequest request(PolicyResult policy, Source source, Destination destination, String number) {
        UnifyRequest request = new UnifyRequest();
        request.setSource(source);
        request.setApiKey("example-key");
        request.setEnv("local");
        request.setCountry(Country.SA);
        request.setDocumentType(policy.getBaseType());
        request.setDocumentTypeString(policy.getDocumentType());
        request.setMetaConfigFlags(policy.getMetaConfigFlags());
        request.setDestinations(List.of(destination));
        request.setPayload(Map.of("invoice_data", Map.of("invoice_number", number, "total", "115.00")));
        return request;
    }
}
