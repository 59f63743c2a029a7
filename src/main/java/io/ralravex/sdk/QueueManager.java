/*
 * Retries failed submissions. enqueue adds each one to a shared FIFO queue and starts a worker
 * thread if none is running; the worker drains the queue, sending each item through a new
 * APIClient. The queue and the processing flag are guarded by this object's monitor, so at most
 * one worker runs at a time. A failed send goes back to the tail and the worker sleeps, doubling
 * its delay up to 60 s, and any success resets the delay to 2 s.
 */
package io.ralravex.sdk;

import java.util.LinkedList;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueManager {
	private static final Logger logger = LoggerFactory.getLogger(QueueManager.class);

	private Queue<PayloadSubmission> queue = new LinkedList<>();
	private boolean processing = false;
	private final String apiKey;
	private final boolean local;

	public QueueManager(String apiKey, boolean local) {
		this.apiKey = apiKey;
		this.local = local;
	}

	public synchronized void enqueue(PayloadSubmission submission) {
		logger.info("Enqueueing failed submission for source: {}, country: {}",
				submission.getSource().getId(), submission.getCountry());
		queue.add(submission);
		logger.debug("Queue size after enqueue: {}", queue.size());
		// The flag is checked and set under the same lock the worker holds when it clears it, so
		// an item added while the worker is exiting still starts a new thread.
		if (!processing) {
			processing = true;
			logger.info("Starting queue processing thread");
			new Thread(this::processQueue).start();
		}
	}

	private void processQueue() {
		int retryDelay = 2000;
		logger.info("Queue processing started with initial delay: {}ms", retryDelay);

		while (true) {
			PayloadSubmission submission;
			synchronized (this) {
				submission = queue.poll();
				if (submission == null) {
					logger.info("Queue processing completed - no more items");
					processing = false;
					break;
				}
			}

			logger.debug("Processing queued submission for source: {}", submission.getSource().getId());

			try {
				APIClient api = new APIClient(apiKey, local);
				api.sendPayload(submission.getPayload(),
						submission.getSource(),
						submission.getCountry(),
						submission.getDocumentType());
				logger.info("Successfully processed queued submission for source: {}", submission.getSource().getId());
				retryDelay = 2000; // Reset delay on success
			} catch (SDKException e) {
				logger.warn("Failed to process queued submission for source: {} - will retry in {}ms. Error: {}",
						submission.getSource().getId(), retryDelay, e.getMessage());
				synchronized (this) {
					queue.add(submission);
				}
				try {
					Thread.sleep(retryDelay);
				} catch (InterruptedException ie) {
					logger.warn("Queue processing thread interrupted during retry delay");
					Thread.currentThread().interrupt();
					break;
				}
				// The sleeps run 2000, 4000, 8000, 16000, 32000 ms, then stay at 60000 ms, because
				// 64000 is capped.
				retryDelay = Math.min(retryDelay * 2, 60000); // Exponential backoff up to 1 minute
				logger.debug("Increased retry delay to: {}ms", retryDelay);
			}
		}

		logger.info("Queue processing thread terminated");
	}

	public void handleFailedSubmission(PayloadSubmission submission) {
		logger.warn("Handling failed submission for source: {}, will enqueue for retry", submission.getSource().getId());
		enqueue(submission);
	}
}
