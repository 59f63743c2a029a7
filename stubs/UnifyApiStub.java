// A stand-in for the Unify API server, for local use only: it is not the real service. It takes
// what APIClient posts on 127.0.0.1 (port 4000, where Environment.LOCAL points, unless a port is
// given as the first argument), checks it, remembers what it accepted while it runs, and answers
// in the shapes APIClient reads.
// Run: java -cp "target/classes:$(cat target/classpath.txt)" stubs/UnifyApiStub.java [port]

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.ralravex.sdk.Country;
import io.ralravex.sdk.RetryStrategy;
import io.ralravex.sdk.UnifyRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UnifyApiStub {

    private static final ObjectMapper mapper = new ObjectMapper();
    /** Country and document number of every accepted submission, as "SA:INV-1". */
    private static final Set<String> accepted = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4000;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/unify", UnifyApiStub::handle);
        server.start();
        System.out.println("Unify API stand-in listening on http://127.0.0.1:" + port + "/unify");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String seen = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        int status;
        ObjectNode answer;
        JsonNode request = null;
        try {
            request = mapper.readTree(body);
        } catch (IOException e) {
            // left null: answered as malformed below
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            answer = error("INVALID_ARGUMENT", "Only POST is supported", "Send the request with POST", null, null);
        } else if (request == null || !request.isObject()) {
            status = 400;
            answer = error("MALFORMED_JSON", "The request body is not a JSON object", "Send the request as JSON", null, null);
        } else {
            seen += " request=" + request.path("requestId").asText("-");
            String country = request.path("country").asText("");
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String key = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            if (key.isEmpty() || key.equals("null")) {
                key = request.path("apiKey").asText("");
            }
            List<String[]> failures = validate(request, country);
            String number = documentNumber(request.path("payload"));
            seen += " country=" + country + " document=" + number;
            if (key.isEmpty()) {
                status = 401;
                answer = error("AUTHENTICATION_FAILED", "No API key was given", "Send your API key", null, null);
            } else if (!failures.isEmpty()) {
                status = 422;
                answer = error("VALIDATION_FAILED", "The request failed validation",
                        "Correct the listed fields and send again", failures.get(0)[0], failures);
            } else if (number != null && !accepted.add(country + ":" + number)) {
                status = 409;
                answer = error("DUPLICATE_DOCUMENT_NUMBER",
                        "Document " + number + " was already accepted for " + country,
                        "Use a new document number", "documentNumber", null);
            } else {
                status = 200;
                answer = mapper.createObjectNode().put("success", true).put("status", "accepted");
                ObjectNode data = answer.putObject("data");
                data.putObject("submission").put("submissionId", UUID.randomUUID().toString())
                        .put("status", "accepted").put("country", country).put("accepted", true);
                data.putObject("document").put("status", "success").put("documentNumber", number);
            }
        }
        byte[] bytes = mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(seen + " -> " + status + " " + (status == 200
                ? "accepted " + answer.path("data").path("submission").path("submissionId").asText()
                : answer.path("error").path("code").asText()));
    }

    private static List<String[]> validate(JsonNode request, String country) {
        List<String[]> failures = new ArrayList<>();
        for (String field : new String[] {"name", "version"}) {
            if (request.path("source").path(field).asText("").isEmpty()) {
                failures.add(new String[] {"source." + field, "is required", "MISSING_REQUIRED_FIELD"});
            }
        }
        if (country.isEmpty()) {
            failures.add(new String[] {"country", "is required", "MISSING_REQUIRED_FIELD"});
        } else {
            try {
                Country.valueOf(country);
            } catch (IllegalArgumentException e) {
                failures.add(new String[] {"country", "is not a supported country", "INVALID_FIELD_VALUE"});
            }
        }
        if (request.path("documentTypeString").asText("").isEmpty()
                && request.path("documentType").asText("").isEmpty()) {
            failures.add(new String[] {"documentType", "is required", "MISSING_REQUIRED_FIELD"});
        }
        if (!request.path("payload").isObject() || request.path("payload").isEmpty()) {
            failures.add(new String[] {"payload", "is required", "MISSING_REQUIRED_FIELD"});
        }
        return failures;
    }

    /** Finds the document number where the SDK looks for it. */
    @SuppressWarnings("unchecked")
    private static String documentNumber(JsonNode payload) {
        if (!payload.isObject()) {
            return null;
        }
        UnifyRequest request = new UnifyRequest();
        request.setPayload(mapper.convertValue(payload, Map.class));
        return RetryStrategy.extractDocumentNumber(request);
    }

    private static ObjectNode error(String code, String message, String suggestion, String field,
            List<String[]> failures) {
        ObjectNode answer = mapper.createObjectNode().put("success", false).put("status", "rejected");
        ObjectNode error = answer.putObject("error").put("code", code).put("message", message)
                .put("suggestion", suggestion);
        if (field != null) {
            error.put("field", field);
        }
        if (failures != null) {
            for (String[] failure : failures) {
                error.withArray("validationErrors").addObject()
                        .put("field", failure[0]).put("message", failure[1]).put("code", failure[2]);
            }
        }
        return answer;
    }
}
