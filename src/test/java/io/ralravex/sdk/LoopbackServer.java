package io.ralravex.sdk;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A JDK HttpServer on 127.0.0.1 for tests: records each request on /unify and answers it with
 * what the responder returns for the request and its index (0 for the first).
 */
final class LoopbackServer implements AutoCloseable {

    /** One request as the server received it. */
    static final class Received {
        final String method;
        final Headers headers;
        final String body;

        Received(String method, Headers headers, String body) {
            this.method = method;
            this.headers = headers;
            this.body = body;
        }
    }

    /** One answer: status, body and an optional Retry-After header. */
    static final class Reply {
        final int status;
        final String body;
        final String retryAfter;

        Reply(int status, String body, String retryAfter) {
            this.status = status;
            this.body = body;
            this.retryAfter = retryAfter;
        }

        Reply(int status, String body) {
            this(status, body, null);
        }
    }

    static final String ACCEPTED = "{\"success\":true,\"status\":\"accepted\",\"data\":{\"submission\":"
            + "{\"submissionId\":\"sub-1\",\"status\":\"accepted\",\"country\":\"SA\",\"accepted\":true},"
            + "\"document\":{\"status\":\"success\"}}}";

    /**
     * The handler adds to this list on the server's thread while the test reads it on its own.
     */
    final List<Received> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Starts a server on the port given, 0 for a free one. */
    LoopbackServer(int port, BiFunction<Received, Integer, Reply> responder) throws IOException {
        // Bound to loopback only. A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/unify", exchange -> {
            // The whole body is read before the request is recorded, so the responder sees it
            // complete.
            Received request = new Received(exchange.getRequestMethod(), exchange.getRequestHeaders(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            received.add(request);
            // The index is taken after adding, so the first request gets 0.
            Reply reply = responder.apply(request, received.size() - 1);
            // Headers must be set before sendResponseHeaders, which sends them.
            if (reply.retryAfter != null) {
                exchange.getResponseHeaders().set("Retry-After", reply.retryAfter);
            }
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            // A length of 0 makes HttpServer send the body chunked, so an empty reply body still
            // works.
            exchange.sendResponseHeaders(reply.status, bytes.length);
            // Closing the stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** An APIClient posting to this server. */
    APIClient client(RetryConfig retryConfig) {
        // The port is read from the bound address, so port 0 gives a working URL.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/unify";
        // Only the DEV base URL points here, and its key differs from the request's "request-key",
        // so the test can tell which key was sent.
        return new APIClient("client-key",
                new EnvironmentConfig.Builder().overrideBaseUrl(Environment.DEV, url).build(), retryConfig);
    }

    /** An invoice with the given number for the given env, with API key "request-key". */
    static UnifyRequest invoice(String number, String env) {
        UnifyRequest request = new UnifyRequest();
        request.setSource(new Source("erp", "2.1", SourceType.FIRST_PARTY));
        request.setApiKey("request-key");
        request.setEnv(env);
        request.setCountry(Country.SA);
        request.setDocumentType(DocumentType.TAX_INVOICE);
        request.setDocumentTypeString("tax_invoice");
        // QueueManagerTest reads the number back at /payload/invoice_data/invoice_number.
        request.setPayload(Map.of("invoice_data", Map.of("invoice_number", number)));
        return request;
    }

    /** A queue submission carrying the JSON of {@link #invoice} for env "local". */
    static PayloadSubmission submission(String number) throws JsonProcessingException {
        return submission(invoice(number, "local"));
    }

    /** The request as the queues take it. */
    static PayloadSubmission submission(UnifyRequest request) throws JsonProcessingException {
        // Country and type are always SA and TAX_INVOICE, whatever the request holds.
        return new PayloadSubmission(new ObjectMapper().writeValueAsString(request), request.getSource(),
                Country.SA, DocumentType.TAX_INVOICE);
    }

    /** Waits up to 15 seconds for the condition. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked once more after the loop, so one that holds just at the
        // deadline still passes.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "condition not met in time");
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges in progress.
        server.stop(0);
    }
}
