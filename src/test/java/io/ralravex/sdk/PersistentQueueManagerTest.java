/*
 * Tests PersistentQueueManager, which keeps submissions as JSON files in pending, processing,
 * failed and success folders under ralravex-queue in the user's home. Each test points user.home
 * at a fresh temporary directory, then stops every manager and server it started and restores the
 * property. Sending tests answer from a LoopbackServer on port 4000, where env "local" posts.
 * Tests that only inspect the folders use idleManager, whose shared breaker is already open, so it
 * sends nothing.
 */
package io.ralravex.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistentQueueManagerTest {

    @TempDir
    Path home;
    private String realHome;
    private PersistentQueueManager manager;
    private PersistentQueueManager second;
    private LoopbackServer server;

    @BeforeEach
    void pointHomeAtTempDir() {
        realHome = System.getProperty("user.home");
        // The queue folders sit under this directory, as queueDir shows, so the property has to
        // change before any manager is created.
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void stopEverything() {
        if (manager != null) {
            manager.stopProcessing();
        }
        if (second != null) {
            second.stopProcessing();
        }
        if (server != null) {
            server.close();
        }
        System.setProperty("user.home", realHome);
    }

    private Path queueDir(String name) {
        return home.resolve("ralravex-queue").resolve(name);
    }

    /** A manager whose shared breaker is open, so its pending files wait. */
    private PersistentQueueManager idleManager() {
        // A threshold of 1 means the single failure forced below opens the breaker, and the
        // five-minute timeout keeps it open for longer than any of these tests run.
        CircuitBreaker breaker = new CircuitBreaker(new CircuitBreakerConfig(1, Duration.ofMinutes(5)));
        assertThrows(IllegalStateException.class, () -> breaker.execute(() -> {
            throw new IllegalStateException("down");
        }));
        return new PersistentQueueManager("queue-key", true, breaker);
    }

    private static Path file(Path dir, String name, Instant modified) throws Exception {
        Path file = Files.writeString(dir.resolve(name), "{}");
        Files.setLastModifiedTime(file, FileTime.from(modified));
        return file;
    }

    @Test
    void enqueuedSubmissionIsSentAndLeavesTheQueue() throws Exception {
        server = new LoopbackServer(4000, (r, i) -> new LoopbackServer.Reply(200, LoopbackServer.ACCEPTED));
        manager = new PersistentQueueManager("queue-key", true);

        manager.enqueue(LoopbackServer.submission("INV-1"));

        // Done means the one request arrived and the file has left both pending and processing; a
        // failed count of 0 shows it was not refused.
        LoopbackServer.await(() -> server.received.size() == 1
                && manager.getQueueStatus().getPendingCount() + manager.getQueueStatus().getProcessingCount() == 0);
        assertEquals(0, manager.getQueueStatus().getFailedCount());
        assertTrue(server.received.get(0).body.contains("INV-1"));
    }

    @Test
    void refusedSubmissionEndsInFailedAndIsRetriedFromThere() throws Exception {
        // Every request gets 422, so the file ends in failed after exactly one send.
        server = new LoopbackServer(4000, (r, i) -> new LoopbackServer.Reply(422, "{}"));
        manager = new PersistentQueueManager("queue-key", true);

        manager.enqueue(LoopbackServer.submission("INV-1"));
        LoopbackServer.await(() -> manager.getQueueStatus().getFailedCount() == 1);
        assertEquals(1, server.received.size());

        // The second received request shows that retryFailedSubmissions sent the failed file
        // again.
        manager.retryFailedSubmissions();

        LoopbackServer.await(() -> server.received.size() == 2);
    }

    @Test
    void aSecondManagerLeavesTheFileTheFirstIsSendingAlone() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The first request is held in the server for up to 10 seconds, so the first manager's
        // file stays in processing while the second manager enqueues the same document.
        server = new LoopbackServer(4000, (r, i) -> {
            try {
                if (i == 0) {
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return new LoopbackServer.Reply(200, LoopbackServer.ACCEPTED);
        });
        manager = new PersistentQueueManager("queue-key", true);
        manager.enqueue(LoopbackServer.submission("INV-1"));
        LoopbackServer.await(() -> server.received.size() == 1);
        // The stored name comes from source name, version, number, country and type, here
        // erp_2_1_INV-1_SA_TAX_INVOICE.json, so this copy gets the same name and only its
        // correlation id tells it apart.
        UnifyRequest again = LoopbackServer.invoice("INV-1", "local");
        again.setCorrelationId("second");

        second = new PersistentQueueManager("queue-key", true);
        second.enqueue(LoopbackServer.submission(again));
        // Both managers share the same home and folders, so the count can be read through the
        // first one; the copy in flight must be left alone.
        LoopbackServer.await(() -> manager.getQueueStatus().getFailedCount() == 1);
        release.countDown();

        // The failed file contains "second", so the copy set aside is the second manager's, and
        // the single received request shows it was never posted.
        assertTrue(Files.readString(queueDir("failed").resolve("erp_2_1_INV-1_SA_TAX_INVOICE.json")).contains("second"));
        LoopbackServer.await(() -> manager.getQueueStatus().getProcessingCount() == 0);
        assertEquals(1, server.received.size());
    }

    @Test
    void pendingFilesWaitWhileTheSharedBreakerIsOpenAndAreNotQueuedTwice() throws Exception {
        server = new LoopbackServer(4000, (r, i) -> new LoopbackServer.Reply(200, LoopbackServer.ACCEPTED));
        manager = idleManager();
        PayloadSubmission first = LoopbackServer.submission("INV-1");
        UnifyRequest again = LoopbackServer.invoice("INV-1", "local");
        again.setCorrelationId("second");

        manager.enqueue(first);
        manager.enqueue(LoopbackServer.submission(again));
        // The wait gives background workers time to pick up pending files if the open breaker did
        // not hold them back.
        Thread.sleep(1200);

        // The shared file name leaves one pending file, and its content lacks "second", so the
        // later enqueue did not replace the first copy.
        assertEquals(1, manager.getQueueStatus().getPendingCount());
        assertTrue(server.received.isEmpty());
        String stored = Files.readString(queueDir("pending").resolve("erp_2_1_INV-1_SA_TAX_INVOICE.json"));
        assertFalse(stored.contains("second"));
    }

    @Test
    void emptyPayloadIsRefused() {
        manager = idleManager();
        PayloadSubmission empty = new PayloadSubmission("{}", new Source("erp", "2.1", SourceType.FIRST_PARTY),
                Country.SA, DocumentType.TAX_INVOICE);

        // A payload of "{}" carries no document, so enqueue must throw and nothing may reach
        // pending.
        assertThrows(RuntimeException.class, () -> manager.enqueue(empty));
        assertEquals(0, manager.getQueueStatus().getPendingCount());
    }

    @Test
    void queueStatusCountsEachFolderAndClearAllQueuesEmptiesThem() throws Exception {
        manager = idleManager();
        Instant now = Instant.now();
        // The files go straight into the folders, which already exist once the manager is built.
        // The status should therefore be a plain count per folder: 1, 2, 1 and 3.
        file(queueDir("pending"), "a.json", now);
        file(queueDir("processing"), "b.json", now);
        file(queueDir("processing"), "c.json", now);
        file(queueDir("failed"), "d.json", now);
        file(queueDir("success"), "e.json", now);
        file(queueDir("success"), "f.json", now);
        file(queueDir("success"), "g.json", now);

        PersistentQueueManager.QueueStatus status = manager.getQueueStatus();
        assertEquals(1, status.getPendingCount());
        assertEquals(2, status.getProcessingCount());
        assertEquals(1, status.getFailedCount());
        assertEquals(3, status.getSuccessCount());
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long openFiles = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 50; i++) {
            manager.getQueueStatus();
        }
        // Fifty calls must add fewer than 50 descriptors, so a listing left open on every call,
        // one or more each time, fails here.
        assertTrue(os.getOpenFileDescriptorCount() - openFiles < 50, "getQueueStatus leaves listings open");

        manager.clearAllQueues();

        status = manager.getQueueStatus();
        assertEquals(0, status.getPendingCount() + status.getProcessingCount()
                + status.getFailedCount() + status.getSuccessCount());
    }

    @Test
    void cleanupsKeepTheNewestCopyAndTheRecentSuccessFiles() throws Exception {
        manager = idleManager();
        Instant now = Instant.now();
        // dup.json is in pending 60 seconds old and in failed with the current time, and the
        // duplicate cleanup must keep the newer, failed copy.
        Path olderCopy = file(queueDir("pending"), "dup.json", now.minusSeconds(60));
        Path newerCopy = file(queueDir("failed"), "dup.json", now);
        Path oldSuccess = file(queueDir("success"), "old.json", now.minus(Duration.ofDays(10)));
        Path recentSuccess = file(queueDir("success"), "recent.json", now.minus(Duration.ofDays(2)));

        manager.cleanupDuplicateFiles();
        // With a 7-day limit, the 10-day-old success file is deleted and the 2-day-old one stays.
        manager.cleanupOldSuccessFiles(7);

        assertFalse(Files.exists(olderCopy));
        assertTrue(Files.exists(newerCopy));
        assertFalse(Files.exists(oldSuccess));
        assertTrue(Files.exists(recentSuccess));
    }
}
