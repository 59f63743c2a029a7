/*
 * Keeps submissions in a directory-based queue under the user's home so they survive restarts, and
 * sends them one at a time through a circuit breaker. enqueue parses the JSON payload, wraps it in
 * a PersistentSubmissionRecord and writes it to pending. A single scheduler thread runs
 * processPendingSubmissions every 500 ms; it moves each file to processing, rebuilds a
 * UnifyRequest, calls GETSUnifySDK.pushToUnify, and then deletes the file or moves it to failed.
 * Both constructors create the directories, start the scheduled pass and then move failed files
 * back to pending, so earlier failures are retried once per construction. isRunning and
 * processingLock are the state shared between caller threads and the scheduler thread; the other
 * public methods inspect or tidy the four directories.
 */
package io.ralravex.sdk;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages persistent queue for Unify submissions using file-based storage.
 * Provides reliable submission processing with automatic retry and persistence across SDK restarts.
 */
public class PersistentQueueManager {
    
    private static final Logger logger = LoggerFactory.getLogger(PersistentQueueManager.class);
    
    /**
     * Resolved under user.home, so every manager created for the same OS user, in this process or
     * another, reads and writes the same directory tree; processingLock does not reach across
     * managers.
     */
    private static final String QUEUE_DIR = "ralravex-queue";
    /**
     * pending holds files waiting for a pass, processing holds the file a pass has claimed, and
     * failed holds files whose parse or send failed. In this class success is only counted,
     * cleaned and cleared, because a successful send deletes its file.
     */
    private static final String PENDING_DIR = "pending";
    private static final String PROCESSING_DIR = "processing";
    private static final String FAILED_DIR = "failed";
    private static final String SUCCESS_DIR = "success";
    
    private final String apiKey;
    private final boolean local;
    /**
     * Root of the four subdirectories, fixed at construction; every path below resolves a
     * subdirectory name and then a file name against it.
     */
    private final Path queueBasePath;
    /**
     * Used for the record files: JavaTimeModule is needed to write and read the LocalDateTime
     * enqueuedAt field, and INDENT_OUTPUT pretty-prints the files. The plain mappers created
     * inside methods only handle the payload map and UnifyRequest.
     */
    private final ObjectMapper objectMapper;
    /**
     * One thread, so scheduled passes never overlap each other; manual passes from
     * processPendingSubmissionsNow run on the caller's thread and are serialized against them by
     * processingLock.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * Written by startProcessing and stopProcessing on caller threads and read at the start of
     * every pass on the scheduler thread, hence volatile; when false, passes, manual ones
     * included, do no work.
     */
    private volatile boolean isRunning = false;
    /**
     * Held for a whole pass, so a scheduled pass and a manual pass of this instance never list and
     * move the same pending files at once.
     */
    private final Object processingLock = new Object();
    /**
     * Wraps each pushToUnify call; passes also read isOpen and getLastFailureTime to skip all
     * sending for 60 seconds after the last failure.
     */
    private final CircuitBreaker circuitBreaker;
    
    /**
     * Builds its own breaker (3 failures, 1 minute). The directories must exist before
     * startProcessing, whose first pass runs immediately on the scheduler thread;
     * retryFailedSubmissions then runs on this thread while that pass may already be listing
     * pending.
     */
    public PersistentQueueManager(String apiKey, boolean local) {
        this.apiKey = apiKey;
        this.local = local;
        this.queueBasePath = Paths.get(System.getProperty("user.home"), QUEUE_DIR);
        this.objectMapper = new ObjectMapper();
        this.objectMapper.registerModule(new JavaTimeModule());
        this.objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        
        // The default thread factory of Executors makes a non-daemon thread, so the JVM keeps
        // running until stopProcessing shuts this scheduler down.
        this.scheduler = Executors.newScheduledThreadPool(1);
        
        // Initialize circuit breaker
        this.circuitBreaker = new CircuitBreaker(
            new CircuitBreakerConfig(3, Duration.ofMinutes(1)) // 3 failures, 1 minute timeout
        );
        
        // Initialize queue directories
        initializeQueueDirectories();
        
        logger.info("PersistentQueueManager initialized with queue directory: {}", queueBasePath);
        
        // Start processing
        startProcessing();
        
        // Retry any failed submissions from previous sessions
        retryFailedSubmissions();
    }
    
    /**
     * Constructor with shared circuit breaker
     */
    public PersistentQueueManager(String apiKey, boolean local, CircuitBreaker circuitBreaker) {
        // Same sequence as the other constructor, except that the caller supplies the breaker; the
        // queue then sees whatever state the other holders of that instance leave in it. The
        // 60-second checks in the passes stay fixed whatever timeout that breaker was configured
        // with.
        this.apiKey = apiKey;
        this.local = local;
        this.queueBasePath = Paths.get(System.getProperty("user.home"), QUEUE_DIR);
        this.objectMapper = new ObjectMapper();
        this.objectMapper.registerModule(new JavaTimeModule());
        this.objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        
        this.scheduler = Executors.newScheduledThreadPool(1);
        
        // Use shared circuit breaker
        this.circuitBreaker = circuitBreaker;
        
        // Initialize queue directories
        initializeQueueDirectories();
        
        logger.info("PersistentQueueManager initialized with queue directory: {} and shared circuit breaker", queueBasePath);
        
        // Start processing
        startProcessing();
        
        // Retry any failed submissions from previous sessions
        retryFailedSubmissions();
    }
    
    /**
     * Initialize queue directories
     */
    private void initializeQueueDirectories() {
        // createDirectories succeeds when a directory already exists, so repeated construction
        // does no harm; any IOException aborts the constructor before processing starts.
        try {
            Files.createDirectories(queueBasePath.resolve(PENDING_DIR));
            Files.createDirectories(queueBasePath.resolve(PROCESSING_DIR));
            Files.createDirectories(queueBasePath.resolve(FAILED_DIR));
            Files.createDirectories(queueBasePath.resolve(SUCCESS_DIR));
            logger.debug("Queue directories initialized");
        } catch (IOException e) {
            logger.error("Failed to create queue directories", e);
            throw new RuntimeException("Failed to initialize persistent queue", e);
        }
    }
    
    /**
     * Enqueue a payload for submission - Map-based approach
     */
    public void enqueue(PayloadSubmission submission) {
        try {
            // Generate file name
            String fileName = generateFileName(submission);
            Path filePath = queueBasePath.resolve(PENDING_DIR).resolve(fileName);
            
            // Check if file already exists in pending directory
            if (Files.exists(filePath)) {
                // Only pending is checked, so a file of the same name already in processing or
                // failed does not stop a new copy. A payload without invoice_number gets a
                // timestamp name and so never matches an earlier one.
                logger.info("Document already exists in queue: {}. Skipping duplicate submission.", fileName);
                return;
            }
            
            // Get the JSON payload directly from PayloadSubmission
            String jsonPayload = submission.getPayload();
            // A null payload throws NullPointerException here, which the IOException handler below
            // does not catch.
            logger.debug("Queue: Received payload with length: {} characters", jsonPayload.length());
            
            // Validate payload
            if (jsonPayload.trim().isEmpty() || jsonPayload.equals("{}")) {
                // Only a blank string and the exact text {} are rejected; any other text that is
                // not valid JSON fails in readValue below.
                logger.error("🔥 QUEUE: ERROR - Received empty or invalid payload: '{}'", jsonPayload);
                throw new RuntimeException("Cannot enqueue empty payload");
            }
            
            // Create a simple Map from the JSON payload for storage
            ObjectMapper payloadMapper = new ObjectMapper();
            // Jackson's parse exceptions extend IOException, so malformed JSON ends in the catch
            // below as a persistence failure. The map is stored as is, and processSubmissionFile
            // later turns it back into a UnifyRequest.
            @SuppressWarnings("unchecked")
            Map<String, Object> unifyRequestMap = payloadMapper.readValue(jsonPayload, Map.class);
            
            // Create persistent record
            PersistentSubmissionRecord record = new PersistentSubmissionRecord(
                unifyRequestMap,  // Store UnifyRequest Map directly
                submission.getSource().getName() + ":" + submission.getSource().getVersion(),
                submission.getCountry().toString(),
                submission.getDocumentType().toString(),
                LocalDateTime.now(),
                System.currentTimeMillis()
            );
            
            // Save to file: written under a name the scheduled pass does not list, then moved into
            // place, so a pass never reads a half-written file
            Path tempPath = filePath.resolveSibling(fileName + ".tmp");
            // The temp name ends in .json.tmp, so it fails the .json filter used by every listing
            // in this class, including status counts, clearing and duplicate cleanup.
            objectMapper.writeValue(tempPath.toFile(), record);
            // ATOMIC_MOVE throws if the file store cannot rename atomically, and that IOException
            // is reported like any other write failure.
            Files.move(tempPath, filePath, StandardCopyOption.ATOMIC_MOVE);
            
            logger.debug("Queue: Stored record to file: {} with payload length: {}", fileName, jsonPayload.length());
            logger.info("Enqueued submission: {} for source: {}, country: {}", fileName, 
                submission.getSource().getName() + ":" + submission.getSource().getVersion(), submission.getCountry());
            
            // Start processing immediately, unless stopProcessing has shut the scheduler down; the
            // file then waits in pending for the next manager
            if (!scheduler.isShutdown()) startProcessing();
            
        } catch (IOException e) {
            // Every IOException, including a JSON parse error or a failed rename, is rethrown
            // unchecked, so the caller knows the submission was not queued.
            logger.error("Failed to enqueue submission to persistent storage", e);
            throw new RuntimeException("Failed to persist submission", e);
        }
    }
    
    /**
     * Generate file name for submission
     */
    private String generateFileName(PayloadSubmission submission) {
        // Extract document ID from the PayloadSubmission object directly
        String documentId = extractDocumentId(submission.getPayload());
        // Path separators in the document ID must not escape the queue directory
        if (documentId != null) {
            // Example: invoice number INV/A\7 becomes INV_A_7. Only slashes and backslashes are
            // replaced; dots, spaces and other characters pass into the file name.
            documentId = documentId.replaceAll("[\\\\/]", "_");
        }
        
        // Each non-alphanumeric character becomes an underscore, so source my-erp version 2.1
        // gives my_erp_2_1; my.erp and my-erp therefore map to the same prefix.
        String sourceId = (submission.getSource().getName() + ":" + submission.getSource().getVersion())
                .replaceAll("[^a-zA-Z0-9]", "_");
        String country = submission.getCountry().toString();
        
        // Yields sourceId_documentId_country_documentType.json, for example
        // my_erp_2_1_INV_A_7_<country>_<type>.json, with country and document type in their
        // toString form. A null documentId is written as the text null. This name is the queue's
        // identity for duplicate checks and for every move between directories.
        return String.format("%s_%s_%s_%s.json", 
            sourceId, 
            documentId, 
            country, 
            submission.getDocumentType());
    }
    
    /**
     * Extract document ID from UnifyRequest payload
     */
    private String extractDocumentId(String payload) {
        // Parses the payload separately from enqueue and reads
        // payload.invoice_data.invoice_number. A missing level, a null map, a level that is not a
        // map, or a parse error gives doc_ followed by the current epoch milliseconds.
        try {
            ObjectMapper mapper = new ObjectMapper();
            @SuppressWarnings("unchecked")
            Map<String, Object> requestMap = mapper.readValue(payload, Map.class);
            
            // Navigate through UnifyRequest structure: payload -> invoice_data -> invoice_number
            if (requestMap.containsKey("payload")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> payloadMap = (Map<String, Object>) requestMap.get("payload");
                if (payloadMap != null && payloadMap.containsKey("invoice_data")) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> invoiceData = (Map<String, Object>) payloadMap.get("invoice_data");
                    if (invoiceData != null && invoiceData.containsKey("invoice_number")) {
                        // A present but null invoice_number returns null. A non-string value
                        // throws ClassCastException, which the catch turns into the timestamp
                        // fallback, so a numeric 1234 yields doc_<millis> rather than 1234.
                        return (String) invoiceData.get("invoice_number");
                    }
                }
            }
            
            // Fallback: generate timestamp-based ID
            return String.format("doc_%d", System.currentTimeMillis());
        } catch (Exception e) {
            logger.warn("Failed to extract document ID from UnifyRequest payload, using timestamp: {}", e.getMessage());
            // Two fallback IDs made in the same millisecond are equal, so the same source, country
            // and type then produce the same file name.
            return String.format("doc_%d", System.currentTimeMillis());
        }
    }
    
    /**
     * Start processing pending submissions
     */
    public void startProcessing() {
        // The flag makes repeated calls no-ops while a schedule exists. With fixed delay, each
        // pass starts 500 ms after the previous one returns, so a slow send delays later passes
        // instead of stacking them. After stopProcessing has shut the scheduler down, a call that
        // passes the flag is rejected by the executor with RejectedExecutionException.
        if (!isRunning) {
            isRunning = true;
            scheduler.scheduleWithFixedDelay(
                this::processPendingSubmissions,
                0,
                500, // Check every 500ms
                TimeUnit.MILLISECONDS
            );
            logger.info("Started persistent queue processing with 500ms interval");
        }
    }
    
    /**
     * Manually trigger processing of pending submissions
     */
    public void processPendingSubmissionsNow() {
        // Applies the same 60-second open-breaker rule as the scheduled pass, logging at info
        // level, and then runs the pass on the caller's thread.
        logger.info("Manually triggering processing of pending submissions");
        
        // Check circuit breaker state before processing
        if (circuitBreaker.isOpen()) {
            long currentTime = System.currentTimeMillis();
            long timeSinceLastFailure = currentTime - circuitBreaker.getLastFailureTime();
            
            // Example: a last failure 45,000 ms ago gives remainingTime 15,000 ms, logged as 15
            // seconds, and the call returns. At 60,000 ms or more the pass proceeds, even though
            // the breaker reported open.
            if (timeSinceLastFailure < 60000) { // Less than 1 minute since last failure
                long remainingTime = 60000 - timeSinceLastFailure;
                logger.info("🚫 Circuit breaker is OPEN - remaining time: {}ms ({} seconds). Manual processing skipped.", 
                    remainingTime, remainingTime / 1000);
                return;
            } else {
                logger.info("✅ Circuit breaker timeout expired ({}ms) - proceeding with manual processing", timeSinceLastFailure);
            }
        } else {
            logger.info("✅ Circuit breaker is CLOSED - proceeding with manual processing");
        }
        
        // Returns at once if stopProcessing has run; otherwise it waits for any scheduled pass
        // that holds processingLock to finish.
        processPendingSubmissions();
    }
    
    /**
     * Stop processing
     */
    public void stopProcessing() {
        // Passes that start after this return immediately. Shutdown cancels the periodic task, but
        // a pass already running finishes its files. A shut-down scheduler cannot be restarted, so
        // this manager stays stopped.
        isRunning = false;
        scheduler.shutdown();
        logger.info("Stopped persistent queue processing");
    }
    
    /**
     * Process pending submissions
     */
    private void processPendingSubmissions() {
        // Checked before the lock is taken, so a stopped manager does no file I/O even when
        // triggered manually.
        if (!isRunning) return;
        
        synchronized (processingLock) {
            try {
                Path pendingDir = queueBasePath.resolve(PENDING_DIR);
                List<Path> pendingFiles;
                // The list is a snapshot, and files enqueued after it are picked up by the next
                // pass; try-with-resources closes the directory stream.
                try (Stream<Path> listing = Files.list(pendingDir)) {
                    pendingFiles = listing
                        .filter(path -> path.toString().endsWith(".json"))
                        .collect(Collectors.toList());
                }
                
                // An empty queue returns before the breaker is consulted, so an idle pass costs
                // one directory listing.
                if (pendingFiles.isEmpty()) {
                    logger.debug("No pending submissions to process");
                    return;
                }
                
                logger.debug("Found {} pending submissions in queue", pendingFiles.size());
                
                // Check if circuit breaker is open before processing
                if (circuitBreaker.isOpen()) {
                    // Check if circuit breaker should reset based on timeout
                    long currentTime = System.currentTimeMillis();
                    long timeSinceLastFailure = currentTime - circuitBreaker.getLastFailureTime();
                    
                    // Within 60 seconds of the breaker's last failure the whole pass is skipped
                    // and the files stay in pending. After that, files are attempted even while
                    // isOpen still reports true.
                    if (timeSinceLastFailure < 60000) { // Less than 1 minute since last failure
                        long remainingTime = 60000 - timeSinceLastFailure;
                        logger.debug("Circuit breaker is OPEN - {} seconds remaining. Queue has {} items waiting.", 
                            remainingTime / 1000, pendingFiles.size());
                        return; // Skip processing if circuit breaker is still open
                    } else {
                        logger.debug("Circuit breaker timeout expired - attempting to process {} queued items", pendingFiles.size());
                    }
                }
                
                // Process each file
                for (Path filePath : pendingFiles) {
                    // A file in the snapshot may already be gone, for example moved by another
                    // manager that shares the directory.
                    if (Files.exists(filePath)) {
                        try {
                            // processSubmissionFile handles its own exceptions, so this catch only
                            // sees what escapes that handling; either way the loop goes on to the
                            // next file.
                            processSubmissionFile(filePath);
                        } catch (Exception e) {
                            logger.error("Failed to process queued submission {}: {}", filePath, e.getMessage());
                        }
                    }
                }
                
            } catch (IOException e) {
                // Catching here keeps the exception from escaping the scheduled task, because an
                // escaped exception would stop all later runs of it.
                logger.error("Error processing pending submissions", e);
            }
        }
    }
    
    /**
     * Process a single submission file
     */
    private void processSubmissionFile(Path filePath) {
        // File lifecycle: pending, then processing, then deleted on success or moved to failed on
        // any error. Failed files go back to pending only through retryFailedSubmissions.
        // Set once this pass has moved the file to processing; a processing file of the same name
        // that another manager moved there is never touched by this pass's error path.
        boolean claimed = false;
        // The record is read while the file is still in pending, so an unreadable or corrupt file
        // never reaches processing; with claimed still false, the outer catch moves it from
        // pending to failed.
        try {
            // Load the submission record
            PersistentSubmissionRecord record = objectMapper.readValue(filePath.toFile(), PersistentSubmissionRecord.class);
            
            // Extract the stored payload directly
            String payloadJson = objectMapper.writeValueAsString(record.getPayload());
            logger.debug("Queue: Read record from file: {} with payload length: {}", filePath.getFileName(), payloadJson.length());
            
            // Move to processing directory
            Path processingPath = queueBasePath.resolve(PROCESSING_DIR).resolve(filePath.getFileName());
            // Plain move without REPLACE_EXISTING: if processing already holds this name, the move
            // throws and claimed stays false. The outer catch then sends the pending copy to
            // failed and leaves the other processing file alone.
            Files.move(filePath, processingPath);
            claimed = true;
            
            logger.debug("Processing submission: {} for source: {}", filePath.getFileName(), record.getSourceId());
            
            logger.debug("Processing submission: {} for source: {}, country: {}", 
                filePath.getFileName(), record.getSourceId(), record.getCountry());
            
            // Use pushToUnify() since we have UnifyRequest Map data stored
            try {
                // Convert stored UnifyRequest back to UnifyRequest object
                UnifyRequest unifyRequest;
                try {
                    // A fresh mapper without JavaTimeModule; the stored map is re-serialized and
                    // read as UnifyRequest, so a map that does not fit UnifyRequest fails here and
                    // the file goes to failed.
                    ObjectMapper requestMapper = new ObjectMapper();
                    
                    // The stored payload contains the UnifyRequest fields at the top level
                    Map<String, Object> storedPayload = record.getPayload();
                    logger.debug("Queue: Using top-level UnifyRequest data directly");
                    
                    // Convert Map to JSON string first
                    String jsonString = requestMapper.writeValueAsString(storedPayload);
                    
                    // Convert JSON to UnifyRequest object using proper deserialization
                    unifyRequest = requestMapper.readValue(jsonString, UnifyRequest.class);
                    
                    logger.debug("Queue: Converted stored UnifyRequest - ID: {}, Type: {}, Country: {}", 
                        unifyRequest.getRequestId(), 
                        unifyRequest.getDocumentTypeString(),
                        unifyRequest.getCountry());
                        
                } catch (Exception jsonError) {
                    logger.error("🔥 QUEUE: Failed to convert stored UnifyRequest Map: {}", jsonError.getMessage());
                    logger.error("🔥 QUEUE: Stored payload structure: {}", record.getPayload().keySet());
                    throw new RuntimeException("Failed to convert stored UnifyRequest", jsonError);
                }
                
                // Keep the environment exactly as stored in the file - don't override it
                String currentEnv = unifyRequest.getEnv();
                logger.debug("Queue: Keeping environment as '{}'", currentEnv);
                
                // Send via SDK pushToUnify with circuit breaker
                logger.debug("Queue: Sending stored UnifyRequest via SDK pushToUnify");
                UnifyResponse response;
                try {
                    // Every exception from pushToUnify reaches execute as a RuntimeException. An
                    // SDKException is tagged with the SDK_EXCEPTION_WRAPPER message so that the
                    // catch below can tell it apart and rethrow the original.
                    response = circuitBreaker.execute(() -> {
                        try {
                            return GETSUnifySDK.pushToUnify(unifyRequest);
                        } catch (SDKException e) {
                            // Wrap SDKException in RuntimeException so it passes through the circuit breaker
                            throw new RuntimeException("SDK_EXCEPTION_WRAPPER", e);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                } catch (RuntimeException e) {
                    // Unwrap SDKException for proper handling
                    if ("SDK_EXCEPTION_WRAPPER".equals(e.getMessage()) && e.getCause() instanceof SDKException) {
                        // The unwrapped SDKException, like every other failure in this block,
                        // including one thrown by execute itself, ends in the catch further down
                        // that moves the file to failed.
                        throw (SDKException) e.getCause();
                    }
                    throw e;
                }
                
                logger.debug("Queue: API Response received - Status: {}", 
                    response != null ? response.getStatus() : "NULL");
                    
                // Debug UnifyResponse structure
                if (response != null && response.getData() != null && response.getData().getSubmission() != null) {
                    UnifyResponse.SubmissionResponse submissionResponse = response.getData().getSubmission();
                    logger.debug("Queue: Submission ID: {}, Status: {}, Country: {}", 
                        submissionResponse.getSubmissionId(), 
                        submissionResponse.getStatus(), 
                        submissionResponse.getCountry());
                }
                if (response != null && response.getError() != null) {
                    logger.error("🔥 QUEUE: API Error Details:");
                    logger.error("🔥 QUEUE: Error Code: {}", response.getError().getCode());
                    logger.error("🔥 QUEUE: Error Message: {}", response.getError().getMessage());
                    logger.error("🔥 QUEUE: Error Suggestion: {}", response.getError().getSuggestion());
                }
                
                // Check if successful - multiple criteria
                boolean isSuccess = false;
                String status = response != null ? response.getStatus() : "null";
                
                logger.debug("Queue: Analyzing success criteria...");
                
                // Success if any signal is true: the top-level flag, submission isAccepted, a
                // submission status of accepted, or a document status of success, the last two
                // ignoring case. Example: flag false but submission status ACCEPTED gives true. A
                // null response leaves false and the status text null.
                if (response != null) {
                    // Get success flag from response
                    isSuccess = response.isSuccess();
                    
                    // Check submission acceptance status
                    if (response.getData() != null && response.getData().getSubmission() != null) {
                        UnifyResponse.SubmissionResponse submissionResponse = response.getData().getSubmission();
                        boolean submissionAccepted = submissionResponse.isAccepted();
                        boolean statusAccepted = "accepted".equalsIgnoreCase(submissionResponse.getStatus());
                        
                        isSuccess = isSuccess || submissionAccepted || statusAccepted;
                    }
                    
                    // Check document processing status
                    if (response.getData() != null && response.getData().getDocument() != null) {
                        UnifyResponse.DocumentResponse document = response.getData().getDocument();
                        boolean documentSuccess = "success".equalsIgnoreCase(document.getStatus());
                        
                        isSuccess = isSuccess || documentSuccess;
                    }
                }
                
                logger.debug("Queue: Final success determination: {}", isSuccess);
                
                // Only remove on success
                if (!isSuccess) {
                    // Throwing here reuses the failure path below, so a non-success reply and an
                    // exception are handled alike.
                    logger.warn("Queue: NON-SUCCESS - Moving to failed directory. Status: '{}'", status);
                    throw new RuntimeException("API returned non-success status: " + status);
                }
                
                logger.info("Queue: SUCCESS - Removing file from queue: {}", processingPath.getFileName());
                // Successful files are deleted rather than moved to success; a false result only
                // means the file was already removed.
                boolean deleted = Files.deleteIfExists(processingPath);
                logger.debug("Queue: File deletion result: {}", deleted);
                
            } catch (Exception e) {
                logger.error("Failed to send queued submission via pushToUnify: {}", e.getMessage());
                
                // Move to failed directory (only if not already there)
                Path failedPath = queueBasePath.resolve(FAILED_DIR).resolve(processingPath.getFileName());
                // If failed already holds this name, the processing copy is discarded, so failed
                // keeps at most one file per name and the older failure wins.
                if (Files.exists(failedPath)) {
                    logger.warn("File already exists in failed directory, deleting processing file: {}", processingPath.getFileName());
                    Files.deleteIfExists(processingPath);
                } else {
                    Files.move(processingPath, failedPath);
                    logger.info("Moved failed submission to: {}", failedPath);
                }
                
                // When the move above worked, processing no longer holds the file, so the outer
                // catch goes to its pending branch. If the move or delete above throws, that
                // IOException reaches the outer catch instead, where the processing file still
                // exists and is moved again.
                throw e;
            }
            
        } catch (Exception e) {
            logger.warn("Failed to process submission: {} - Error: {}", filePath.getFileName(), e.getMessage());
            
            // Ensure the file is not left in processing directory
            try {
                Path processingPath = queueBasePath.resolve(PROCESSING_DIR).resolve(filePath.getFileName());
                Path failedPath = queueBasePath.resolve(FAILED_DIR).resolve(filePath.getFileName());
                
                // A file in processing is touched here only if this pass claimed it.
                if (claimed && Files.exists(processingPath)) {
                    // Only move if not already in failed directory
                    if (Files.exists(failedPath)) {
                        logger.warn("File already exists in failed directory, deleting processing file: {}", filePath.getFileName());
                        Files.deleteIfExists(processingPath);
                    } else {
                        Files.move(processingPath, failedPath);
                        logger.debug("Moved failed submission to failed directory: {}", filePath.getFileName());
                    }
                } else {
                    // File might still be in pending, try to move it from there
                    Path pendingPath = queueBasePath.resolve(PENDING_DIR).resolve(filePath.getFileName());
                    // Reached when the file was never claimed or the inner catch already cleared
                    // processing. Any file of this name in pending then goes to failed, or is
                    // deleted if failed already has one.
                    if (Files.exists(pendingPath)) {
                        // Check if file already exists in failed directory
                        if (Files.exists(failedPath)) {
                            logger.warn("File already exists in failed directory, deleting pending file: {}", filePath.getFileName());
                            Files.deleteIfExists(pendingPath);
                        } else {
                            Files.move(pendingPath, failedPath);
                            logger.debug("Moved failed submission from pending to failed directory: {}", filePath.getFileName());
                        }
                    }
                }
            } catch (IOException moveError) {
                // Errors here are only logged, so a file can stay in processing or pending.
                // Nothing in this class moves processing files back; pending ones are tried again
                // by the next pass.
                logger.error("Failed to move submission to failed directory: {}", filePath.getFileName(), moveError);
            }
        }
    }
    
    /**
     * Convert persistent record back to PayloadSubmission
     */
    private PayloadSubmission convertToPayloadSubmission(PersistentSubmissionRecord record) {
        // Create Source object
        String[] sourceParts = record.getSourceId().split(":");
        // split drops trailing empty strings, so erp:2 gives erp and 2, while erp and erp: give
        // erp with version 1.0. A sourceId made only of colons gives an empty array and the name
        // unknown. A name containing a colon is cut at the first one.
        String sourceName = sourceParts.length > 0 ? sourceParts[0] : "unknown";
        String sourceVersion = sourceParts.length > 1 ? sourceParts[1] : "1.0";
        // The record does not store a source type, so every rebuilt submission is FIRST_PARTY.
        Source source = new Source(sourceName, sourceVersion, SourceType.FIRST_PARTY);
        
        // Get country and document type
        Country country = Country.valueOf(record.getCountry());
        // The stored country and document type are the toString forms written by enqueue, so these
        // lookups must accept those forms.
        DocumentType documentType = DocumentType.fromString(record.getDocumentType());
        
        // Convert Map to JSON string for PayloadSubmission
        try {
            // Re-serializes the stored map instead of keeping the enqueued text, so the JSON is
            // equivalent but its formatting can differ.
            ObjectMapper mapper = new ObjectMapper();
            String jsonPayload = mapper.writeValueAsString(record.getPayload());
            
            return new PayloadSubmission(
                jsonPayload,
                source,
                country,
                documentType
            );
        } catch (Exception e) {
            logger.error("Failed to convert Map to JSON string: {}", e.getMessage());
            throw new RuntimeException("Failed to convert payload", e);
        }
    }
    
    /**
     * Parse Map.toString() format back to Map<String, Object>
     * Handles formats like: "{key1=value1, key2=value2, key3={nested=value}}"
     */
    private Map<String, Object> parseMapFromString(String mapString) {
        // Turns Map.toString text back into a map. Example: {a=1, b={c=2, d=3}, e=x} gives a as
        // 1L, b as a nested map with c 2L and d 3L, and e as the string x.
        Map<String, Object> result = new HashMap<>();
        
        try {
            // Remove outer quotes and braces
            String content = mapString.trim();
            // Surrounding double quotes, then one pair of braces, are stripped; text without
            // braces is parsed as a flat key=value list.
            if (content.startsWith("\"") && content.endsWith("\"")) {
                content = content.substring(1, content.length() - 1);
            }
            if (content.startsWith("{") && content.endsWith("}")) {
                content = content.substring(1, content.length() - 1);
            }
            
            // Split by comma, but respect nested structures
            String[] pairs = content.split(",(?![^{]*})");
            
            // The split above breaks only at commas outside a {...} group. In the example, the
            // comma after c=2 is followed by " d=3}", a brace-free run ending in }, so it is kept.
            // Square brackets are not considered, so a list value with several items is split at
            // its commas.
            for (String pair : pairs) {
                // Limit 2 splits at the first = only, so values may contain =; a piece without =
                // is skipped without error.
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) {
                    String key = keyValue[0].trim();
                    String value = keyValue[1].trim();
                    
                    // Try to parse value
                    Object parsedValue = parseValue(value);
                    result.put(key, parsedValue);
                }
            }
            
        } catch (Exception e) {
            logger.warn("Failed to parse Map.toString() format: {}", mapString);
            throw new RuntimeException("Failed to parse payload format", e);
        }
        
        return result;
    }
    
    /**
     * Parse a value string into appropriate Java type
     */
    private Object parseValue(String value) {
        // The order of the checks decides the type: literal null, booleans, [..] lists, {..} maps,
        // then numbers. Example: 42 becomes Long 42, 1.5 becomes Double 1.5, and 1.2.3 and 007x
        // stay strings. Quoted text keeps its quotes.
        if ("null".equals(value)) {
            return null;
        } else if ("true".equals(value) || "false".equals(value)) {
            return Boolean.valueOf(value);
        } else if (value.startsWith("[") && value.endsWith("]")) {
            // Handle arrays/lists - convert List.toString() back to List
            return parseListFromString(value);
        } else if (value.startsWith("{") && value.endsWith("}")) {
            // Handle nested objects - will be parsed recursively by parseMapFromString
            return parseMapFromString(value);
        } else {
            // Try to parse as number
            try {
                // Any dot selects Double, so 3. and .5 parse as doubles; a whole number outside
                // the long range throws NumberFormatException and stays a string.
                if (value.contains(".")) {
                    return Double.valueOf(value);
                } else {
                    return Long.valueOf(value);
                }
            } catch (NumberFormatException e) {
                // It's a string
                return value;
            }
        }
    }
    
    /**
     * Parse List.toString() format back to List<Object>
     * Handles formats like: "[item1, item2, {nested=value}]"
     */
    private List<Object> parseListFromString(String listString) {
        // Inverse of List.toString, using the same brace-aware split as parseMapFromString; for
        // example [1, x, {k=v}] gives 1L, x and a one-entry map.
        List<Object> result = new ArrayList<>();
        
        try {
            // Remove outer brackets
            String content = listString.trim();
            if (content.startsWith("[") && content.endsWith("]")) {
                content = content.substring(1, content.length() - 1);
            }
            
            // Split by comma, but respect nested structures
            String[] items = content.split(",(?![^{]*})");
            
            for (String item : items) {
                String trimmedItem = item.trim();
                // Skipping empty pieces makes [] yield an empty list instead of a list holding one
                // empty string.
                if (!trimmedItem.isEmpty()) {
                    Object parsedItem = parseValue(trimmedItem);
                    result.add(parsedItem);
                }
            }
            
        } catch (Exception e) {
            logger.warn("Failed to parse List.toString() format: {}", listString);
            throw new RuntimeException("Failed to parse list format", e);
        }
        
        return result;
    }
    
    /**
     * Get queue statistics
     */
    public QueueStatus getQueueStatus() {
        // All four listings are opened and closed together. Only .json files count, so in-flight
        // .tmp files are excluded. Directories are counted one after another, so a file moving
        // between them during the call can be counted twice or not at all.
        try (Stream<Path> pending = Files.list(queueBasePath.resolve(PENDING_DIR));
             Stream<Path> processing = Files.list(queueBasePath.resolve(PROCESSING_DIR));
             Stream<Path> failed = Files.list(queueBasePath.resolve(FAILED_DIR));
             Stream<Path> success = Files.list(queueBasePath.resolve(SUCCESS_DIR))) {
            long pendingCount = pending
                .filter(path -> path.toString().endsWith(".json"))
                .count();
            
            long processingCount = processing
                .filter(path -> path.toString().endsWith(".json"))
                .count();
            
            long failedCount = failed
                .filter(path -> path.toString().endsWith(".json"))
                .count();
            
            long successCount = success
                .filter(path -> path.toString().endsWith(".json"))
                .count();
            
            return new QueueStatus(pendingCount, processingCount, failedCount, successCount, isRunning);
            
        } catch (IOException e) {
            // Any listing error, such as a missing directory, reports all zeros and running false,
            // which looks the same as an empty stopped queue.
            logger.error("Failed to get queue status", e);
            return new QueueStatus(0, 0, 0, 0, false);
        }
    }
    
    /**
     * Retry failed submissions
     */
    public void retryFailedSubmissions() {
        // Called at the end of each constructor and open to callers. Files are moved back one by
        // one, and the scheduled pass picks them up from pending.
        try {
            Path failedDir = queueBasePath.resolve(FAILED_DIR);
            List<Path> failedFiles;
            try (Stream<Path> listing = Files.list(failedDir)) {
                failedFiles = listing
                    .filter(path -> path.toString().endsWith(".json"))
                    .collect(Collectors.toList());
            }
            
            if (failedFiles.isEmpty()) {
                logger.info("No failed submissions to retry");
                return;
            }
            
            logger.info("Retrying {} failed submissions", failedFiles.size());
            
            // Move failed files back to pending directory for retry
            for (Path filePath : failedFiles) {
                Path pendingPath = queueBasePath.resolve(PENDING_DIR).resolve(filePath.getFileName());
                // No REPLACE_EXISTING: if pending already has this name, the move throws and the
                // catch logs it; this file and all remaining failed files stay in failed until the
                // next call.
                Files.move(filePath, pendingPath);
                logger.debug("Moved failed submission back to pending: {}", filePath.getFileName());
            }
            
        } catch (IOException e) {
            logger.error("Failed to retry failed submissions", e);
        }
    }
    
    /**
     * Clean up old success files
     */
    public void cleanupOldSuccessFiles(int daysToKeep) {
        // Unlike the other methods, this deletes any file in success, not only .json ones, if its
        // modification time is older than the cutoff.
        try {
            Path successDir = queueBasePath.resolve(SUCCESS_DIR);
            // Example: daysToKeep 7 gives 7 × 86,400,000 = 604,800,000 ms before now. Zero removes
            // every file modified before this moment, and a negative value moves the cutoff into
            // the future, so every file goes.
            long cutoffTime = System.currentTimeMillis() - (daysToKeep * 24 * 60 * 60 * 1000L);
            
            List<Path> oldFiles;
            try (Stream<Path> listing = Files.list(successDir)) {
                oldFiles = listing
                    .filter(path -> {
                        try {
                            // A file whose modification time cannot be read is kept.
                            return Files.getLastModifiedTime(path).toMillis() < cutoffTime;
                        } catch (IOException e) {
                            return false;
                        }
                    })
                    .collect(Collectors.toList());
            }
            
            for (Path file : oldFiles) {
                // Files.delete throws if a file vanished after the listing; that ends the loop,
                // and the remaining old files wait for the next call.
                Files.delete(file);
                logger.debug("Cleaned up old success file: {}", file.getFileName());
            }
            
            if (!oldFiles.isEmpty()) {
                logger.info("Cleaned up {} old success files", oldFiles.size());
            }
            
        } catch (IOException e) {
            logger.error("Failed to cleanup old success files", e);
        }
    }
    
    /**
     * Clear all queue directories (pending, processing, failed, success)
     * Use this method to clean up the queue completely.
     */
    public void clearAllQueues() {
        // Deletes the .json files in pending, processing, failed and success, in that order,
        // without stopping processing, so a running pass may still move or send files it had
        // already listed. The first IOException stops the clearing and is rethrown unchecked.
        try {
            logger.info("Clearing all queue directories...");
            
            // Clear pending directory
            clearDirectory(PENDING_DIR);
            
            // Clear processing directory  
            clearDirectory(PROCESSING_DIR);
            
            // Clear failed directory
            clearDirectory(FAILED_DIR);
            
            // Clear success directory
            clearDirectory(SUCCESS_DIR);
            
            logger.info("All queue directories cleared successfully");
            
        } catch (IOException e) {
            logger.error("Error clearing queue directories", e);
            throw new RuntimeException("Failed to clear queues", e);
        }
    }
    
    /**
     * Clear files from a specific directory
     */
    private void clearDirectory(String dirName) throws IOException {
        // A missing directory is skipped silently; .tmp files from enqueue are not matched and
        // remain.
        Path dir = queueBasePath.resolve(dirName);
        if (Files.exists(dir)) {
            List<Path> files;
            try (Stream<Path> listing = Files.list(dir)) {
                files = listing
                    .filter(path -> path.toString().endsWith(".json"))
                    .collect(Collectors.toList());
            }
            
            for (Path file : files) {
                Files.deleteIfExists(file);
                logger.debug("Deleted file: {}", file.getFileName());
            }
            
            logger.info("Cleared {} files from {}", files.size(), dirName);
        }
    }
    
    /**
     * Clean up duplicate files across queue directories.
     * Keeps only the most recently modified copy of each file name across PENDING, PROCESSING, FAILED, and SUCCESS directories.
     */
    public void cleanupDuplicateFiles() {
        // Walks pending, processing, failed and success in that order and keeps one file per name,
        // the one modified last. Example: a pending copy modified at 1,000 ms and a failed copy at
        // 2,000 ms leave only the failed copy. On equal times the copy seen first, from the
        // earlier directory, is kept.
        try {
            logger.info("Cleaning up duplicate files across queue directories...");
            
            // Maps each file name to the copy currently kept. Entries carry over between
            // directories, which is what exposes duplicates across them.
            Map<String, Path> fileMap = new HashMap<>();
            
            // Check all directories for duplicate filenames
            for (String dirName : Arrays.asList(PENDING_DIR, PROCESSING_DIR, FAILED_DIR, SUCCESS_DIR)) {
                Path dir = queueBasePath.resolve(dirName);
                if (Files.exists(dir)) {
                    List<Path> files;
                    try (Stream<Path> listing = Files.list(dir)) {
                        files = listing
                            .filter(path -> path.toString().endsWith(".json"))
                            .collect(Collectors.toList());
                    }
                    
                    for (Path file : files) {
                        String fileName = file.getFileName().toString();
                        Path existingFile = fileMap.get(fileName);
                        
                        if (existingFile != null) {
                            // Found duplicate - keep the one with the most recent modification time
                            try {
                                long existingTime = Files.getLastModifiedTime(existingFile).toMillis();
                                long currentTime = Files.getLastModifiedTime(file).toMillis();
                                
                                if (currentTime > existingTime) {
                                    // Current file is newer, delete the old one
                                    Files.deleteIfExists(existingFile);
                                    fileMap.put(fileName, file);
                                    logger.debug("Removed duplicate file (older): {}", existingFile);
                                } else {
                                    // Existing file is newer, delete current file
                                    Files.deleteIfExists(file);
                                    logger.debug("Removed duplicate file (older): {}", file);
                                }
                            } catch (IOException e) {
                                // When a modification time cannot be read, the copy seen later is
                                // deleted and the earlier one stays in the map; a delete failure
                                // here ends the whole cleanup through the outer catch.
                                logger.warn("Could not compare modification times for duplicate file: {}", fileName);
                                // If we can't compare times, just delete the current file
                                Files.deleteIfExists(file);
                            }
                        } else {
                            fileMap.put(fileName, file);
                        }
                    }
                }
            }
            
            logger.info("Duplicate file cleanup completed");
            
        } catch (IOException e) {
            logger.error("Error during duplicate file cleanup", e);
        }
    }
    
    /**
     * Persistent submission record
     */
    public static class PersistentSubmissionRecord {
        /**
         * Jackson bean stored as one file per submission; the no-argument constructor and setters
         * let objectMapper rebuild it in processSubmissionFile. payload holds the parsed request
         * map that becomes the UnifyRequest, sourceId is name:version, and country and
         * documentType are toString forms.
         */
        private Map<String, Object> payload;  // Store the entire original UnifyRequest as Map
        private String sourceId;
        private String country;
        private String documentType;
        /**
         * Local wall-clock time of enqueue; reading and writing it needs JavaTimeModule, which
         * among the mappers in this class only objectMapper registers.
         */
        private LocalDateTime enqueuedAt;
        /**
         * Epoch milliseconds taken just after enqueuedAt; neither value is read by the processing
         * code in this class.
         */
        private long timestamp;
        
        // Default constructor for Jackson
        public PersistentSubmissionRecord() {}
        
        public PersistentSubmissionRecord(Map<String, Object> payload, String sourceId, String country, 
                                        String documentType, LocalDateTime enqueuedAt, long timestamp) {
            this.payload = payload;
            this.sourceId = sourceId;
            this.country = country;
            this.documentType = documentType;
            this.enqueuedAt = enqueuedAt;
            this.timestamp = timestamp;
        }
        
        public Map<String, Object> getPayload() { return payload; }
        public void setPayload(Map<String, Object> payload) { this.payload = payload; }
        public String getSourceId() { return sourceId; }
        public void setSourceId(String sourceId) { this.sourceId = sourceId; }
        public String getCountry() { return country; }
        public void setCountry(String country) { this.country = country; }
        public String getDocumentType() { return documentType; }
        public void setDocumentType(String documentType) { this.documentType = documentType; }
        public LocalDateTime getEnqueuedAt() { return enqueuedAt; }
        public void setEnqueuedAt(LocalDateTime enqueuedAt) { this.enqueuedAt = enqueuedAt; }
        public long getTimestamp() { return timestamp; }
        public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    }
    
    /**
     * Queue status information
     */
    public static class QueueStatus {
        /**
         * Immutable snapshot built by getQueueStatus. Each count is the number of .json files seen
         * in that directory when it was listed, and isRunning is the flag's value at that time.
         */
        private final long pendingCount;
        private final long processingCount;
        private final long failedCount;
        private final long successCount;
        private final boolean isRunning;
        
        public QueueStatus(long pendingCount, long processingCount, long failedCount, long successCount, boolean isRunning) {
            this.pendingCount = pendingCount;
            this.processingCount = processingCount;
            this.failedCount = failedCount;
            this.successCount = successCount;
            this.isRunning = isRunning;
        }
        
        public long getPendingCount() { return pendingCount; }
        public long getProcessingCount() { return processingCount; }
        public long getFailedCount() { return failedCount; }
        public long getSuccessCount() { return successCount; }
        public boolean isRunning() { return isRunning; }
        
        @Override
        public String toString() {
            // Single-line form for logs, for example QueueStatus{pending=2, processing=0,
            // failed=1, success=0, running=true}.
            return String.format("QueueStatus{pending=%d, processing=%d, failed=%d, success=%d, running=%s}",
                pendingCount, processingCount, failedCount, successCount, isRunning);
        }
    }
}
