/*
 * Runs APIClient against a LoopbackServer on port 0 whose handler picks each reply, its second
 * argument indexing the requests as the replies array shows. `received` keeps what arrived, in
 * order. The tests check the headers and JSON body of a posted unify request, the mapping of error
 * statuses and unreadable answers to error codes, raw JSON posting, sendPayload, and which circuit
 * breaker the client reports.
 */
package io.ralravex.sdk;

import static io.ralravex.sdk.LoopbackServer.ACCEPTED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class APIClientTest {

    /**
     * One attempt with no circuit breaker makes each call send exactly one request and throw the
     * mapped error directly. Without it, retries would change request counts and which reply each
     * call meets.
     */
    private static final RetryConfig ONE_ATTEMPT =
            new RetryConfig.Builder().maxAttempts(1).enableCircuitBreaker(false).build();

    @Test
    void sendUnifyRequestPostsTheRequestAndParsesTheAnswer() throws Exception {
        try (LoopbackServer server = new LoopbackServer(0, (r, i) -> new LoopbackServer.Reply(200, ACCEPTED))) {
            UnifyRequest request = LoopbackServer.invoice("INV-1", "dev");
            // Set so the X-Correlation-ID header can be checked, since per UnifyRequest that
            // header goes out only when the ID is set.
            request.setCorrelationId("corr-1");

            UnifyResponse response = server.client(ONE_ATTEMPT).sendUnifyRequest(request);

            assertTrue(response.isSuccess());
            assertEquals("sub-1", response.getData().getSubmission().getSubmissionId());
            assertEquals("success", response.getData().getDocument().getStatus());
            LoopbackServer.Received received = server.received.get(0);
            assertEquals("POST", received.method);
            // The bearer token comes from the request's own API key, not from the client.
            assertEquals("Bearer request-key", received.headers.getFirst("Authorization"));
            assertEquals(request.getRequestId(), received.headers.getFirst("X-Request-ID"));
            assertEquals("corr-1", received.headers.getFirst("X-Correlation-ID"));
            JsonNode body = new ObjectMapper().readTree(received.body);
            assertEquals("INV-1", body.at("/payload/invoice_data/invoice_number").asText());
            assertEquals("erp", body.at("/source/name").asText());
            assertEquals("SA", body.get("country").asText());
        }
    }

    @Test
    void errorStatusesAndUnreadableAnswersAreMappedToTheirCodes() throws Exception {
        String invalid = "{\"error\":{\"code\":\"MISSING_REQUIRED_FIELD\",\"message\":\"invalid\",\"validationErrors\":"
                + "[{\"field\":\"country\",\"message\":\"is required\",\"code\":\"MISSING_REQUIRED_FIELD\"}]}}";
        // Statuses 401, 422, 429 with Retry-After "7", 503 and an unparsable 200 each map to their
        // own error code.
        LoopbackServer.Reply[] replies = {
            new LoopbackServer.Reply(401, "{}"),
            new LoopbackServer.Reply(422, invalid),
            new LoopbackServer.Reply(429, "{}", "7"),
            new LoopbackServer.Reply(503, "down"),
            new LoopbackServer.Reply(200, "not json"),
        };
        try (LoopbackServer server = new LoopbackServer(0, (r, i) -> replies[i])) {
            APIClient client = server.client(ONE_ATTEMPT);
            ErrorDetail[] errors = new ErrorDetail[replies.length];
            for (int i = 0; i < replies.length; i++) {
                // With ONE_ATTEMPT, call i meets exactly `replies[i]`, so `errors[i]` lines up
                // with the reply at the same index.
                errors[i] = assertThrows(SDKException.class,
                        () -> client.sendUnifyRequest(LoopbackServer.invoice("INV-1", "dev"))).getErrorDetail();
            }

            assertEquals(ErrorCode.AUTHENTICATION_FAILED, errors[0].getCode());
            // A 422 maps to VALIDATION_FAILED even though the body names MISSING_REQUIRED_FIELD;
            // the message and listed field still come from the body.
            assertEquals(ErrorCode.VALIDATION_FAILED, errors[1].getCode());
            assertEquals("invalid", errors[1].getMessage());
            assertEquals("country", errors[1].getValidationErrors().get(0).getField());
            assertEquals(ErrorCode.RATE_LIMIT_EXCEEDED, errors[2].getCode());
            assertEquals(7, errors[2].getRetryAfterSeconds());
            assertEquals(ErrorCode.SERVICE_UNAVAILABLE, errors[3].getCode());
            assertTrue(errors[3].isRetryable());
            assertEquals(ErrorCode.API_ERROR, errors[4].getCode());
            // An answer that is not JSON becomes API_ERROR, with the raw text kept as context
            // value "responseBody".
            assertEquals("not json", errors[4].getContextValue("responseBody"));
        }
    }

    @Test
    void rawJsonIsPostedAsGivenAndItsErrorsKeepTheServersCode() throws Exception {
        String refused = "{\"error\":{\"code\":\"MISSING_REQUIRED_FIELD\",\"message\":\"no country\"}}";
        try (LoopbackServer server = new LoopbackServer(0, (r, i) -> i == 0
                ? new LoopbackServer.Reply(200, ACCEPTED) : new LoopbackServer.Reply(422, refused))) {
            APIClient client = server.client(ONE_ATTEMPT);

            // The raw body must arrive byte for byte, and no Authorization header is expected, so
            // any key travels only inside the JSON.
            UnifyResponse response = client.sendRawJsonRequest("{\"apiKey\":\"k\",\"country\":\"SA\"}");
            SDKException e = assertThrows(SDKException.class, () -> client.sendRawJsonRequest("{}"));

            assertEquals("accepted", response.getStatus());
            assertEquals("{\"apiKey\":\"k\",\"country\":\"SA\"}", server.received.get(0).body);
            assertNull(server.received.get(0).headers.getFirst("Authorization"));
            // Unlike sendUnifyRequest, a raw request's error keeps the server's own code and
            // message.
            assertEquals(ErrorCode.MISSING_REQUIRED_FIELD, e.getErrorDetail().getCode());
            assertEquals("no country", e.getMessage());
        }
    }

    @Test
    void sendPayloadSendsTheQueuedRequestAndRefusesAPayloadThatIsNotJson() throws Exception {
        try (LoopbackServer server = new LoopbackServer(0, (r, i) -> new LoopbackServer.Reply(200, ACCEPTED))) {
            APIClient client = server.client(ONE_ATTEMPT);
            PayloadSubmission submission = LoopbackServer.submission("INV-1");

            SubmissionResponse response = client.sendPayload(submission.getPayload(), submission.getSource(),
                    Country.SA, DocumentType.TAX_INVOICE);
            SDKException e = assertThrows(SDKException.class, () -> client.sendPayload("not json",
                    submission.getSource(), Country.SA, DocumentType.TAX_INVOICE));

            assertEquals("sub-1", response.getSubmissionId());
            assertEquals(SubmissionStatus.SUBMITTED, response.getStatus());
            assertEquals("Bearer request-key", server.received.get(0).headers.getFirst("Authorization"));
            assertEquals(ErrorCode.INVALID_PAYLOAD_FORMAT, e.getErrorDetail().getCode());
            // Only one request reached the server, so the payload that is not JSON was refused
            // before anything was sent.
            assertEquals(1, server.received.size());
        }
    }

    @Test
    void circuitBreakerItReportsIsTheOneItsRequestsGoThrough() throws Exception {
        try (LoopbackServer server = new LoopbackServer(0, (r, i) -> new LoopbackServer.Reply(503, "down"))) {
            // Two attempts against a failure threshold of two open the breaker within a single
            // call. Zero delay and no jitter keep the retry instant.
            APIClient client = server.client(new RetryConfig.Builder().maxAttempts(2).failureThreshold(2)
                    .baseDelay(Duration.ZERO).jitterFactor(0).build());

            assertThrows(SDKException.class, () -> client.sendUnifyRequest(LoopbackServer.invoice("INV-1", "dev")));

            // Both attempts reached the server, so the breaker opened on real failures.
            // `getCircuitBreaker` must return that same instance.
            assertEquals(2, server.received.size());
            assertEquals(CircuitBreaker.CircuitState.OPEN, client.getCircuitBreaker().getState());
        }
    }
}
