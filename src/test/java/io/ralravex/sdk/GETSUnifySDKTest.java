/*
 * Checks GETSUnifySDK.pushToUnify against a LoopbackServer on port 4000. A request with env
 * "local" reaches that server and sends the request's own API key as a Bearer header. An env the
 * SDK does not know fails with UNSUPPORTED_ENVIRONMENT before anything is sent.
 */
package io.ralravex.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GETSUnifySDKTest {

    @Test
    void localEnvIsSentToTheServerOnPort4000() throws Exception {
        // The port is fixed at 4000 instead of 0 because the "local" env posts there, so these
        // tests fail if another process holds that port.
        try (LoopbackServer server = new LoopbackServer(4000,
                (r, i) -> new LoopbackServer.Reply(200, LoopbackServer.ACCEPTED))) {
            UnifyResponse response = GETSUnifySDK.pushToUnify(LoopbackServer.invoice("INV-1", "local"));

            assertEquals("sub-1", response.getData().getSubmission().getSubmissionId());
            assertEquals("Bearer request-key", server.received.get(0).headers.getFirst("Authorization"));
        }
    }

    @Test
    void unknownEnvIsRefusedBeforeAnyRequest() throws Exception {
        try (LoopbackServer server = new LoopbackServer(4000,
                (r, i) -> new LoopbackServer.Reply(200, LoopbackServer.ACCEPTED))) {
            SDKException e = assertThrows(SDKException.class,
                    () -> GETSUnifySDK.pushToUnify(LoopbackServer.invoice("INV-1", "moon")));

            assertEquals(ErrorCode.UNSUPPORTED_ENVIRONMENT, e.getErrorDetail().getCode());
            assertTrue(server.received.isEmpty());
        }
    }
}
