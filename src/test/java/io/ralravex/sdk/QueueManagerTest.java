/*
 * Checks that QueueManager sends queued submissions in the background and resends after a server
 * error. The server answers its first request with 503 and all later ones as accepted, so two
 * invoices take three requests.
 */
package io.ralravex.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class QueueManagerTest {

    @Test
    void queuedSubmissionsAreSentUntilTheServerAcceptsThem() throws Exception {
        try (LoopbackServer server = new LoopbackServer(4000, (r, i) -> i == 0
                ? new LoopbackServer.Reply(503, "{}") : new LoopbackServer.Reply(200, LoopbackServer.ACCEPTED))) {
            QueueManager queue = new QueueManager("queue-key", true);

            queue.enqueue(LoopbackServer.submission("INV-1"));
            queue.enqueue(LoopbackServer.submission("INV-2"));
            LoopbackServer.await(() -> server.received.size() >= 3);
            // The extra 300 ms lets any further sends arrive, so a resend of an accepted invoice
            // would show up in the list below.
            Thread.sleep(300);

            ObjectMapper mapper = new ObjectMapper();
            // After the first, refused request, the rest must name each invoice exactly once;
            // sorting removes any dependence on send order.
            List<String> accepted = server.received.stream().skip(1).map(r -> {
                try {
                    return mapper.readTree(r.body).at("/payload/invoice_data/invoice_number").asText();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).sorted().collect(Collectors.toList());
            assertEquals(List.of("INV-1", "INV-2"), accepted);
        }
    }
}
