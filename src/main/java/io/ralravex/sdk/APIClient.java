package io.ralravex.sdk;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP client for communicating with the Unify API.
 * Handles all HTTP operations with the Unify API.
 */
public class APIClient {
    
    /**
     * Shared by every instance. Jackson's ObjectMapper can be used from many threads once
     * configured, and it is never reconfigured here.
     */
    private static final Logger logger = LoggerFactory.getLogger(APIClient.class);
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Applied separately as the connect timeout and the read timeout, so one attempt can wait
     * about 30 s to connect plus 30 s for each read.
     */
    private static final int DEFAULT_TIMEOUT = 30000; // milliseconds
    
    private final String apiKey;
    private final String baseUrl;
    private final RetryStrategy retryStrategy;
    private final CircuitBreaker circuitBreaker;
    
    /**
     * Creates a new APIClient.
     * @param apiKey the API key for authentication
     * @param environment the environment to use
     * @param retryConfig the retry configuration
     */
    public APIClient(String apiKey, Environment environment, RetryConfig retryConfig) {
        this.apiKey = apiKey;
        // Resolved once at construction. Every request is POSTed to exactly this URL, with no path
        // appended.
        this.baseUrl = environment.getBaseUrl();
        // Each client owns its own retry strategy and circuit breaker, so failures seen by one
        // client never trip another client's breaker.
        this.retryStrategy = new RetryStrategy(retryConfig);
        this.circuitBreaker = retryStrategy.getCircuitBreaker();
    }

    /**
     * Creates a new APIClient that posts to the configured base URL of the config's default
     * environment.
     * @param apiKey the API key for authentication
     * @param environmentConfig the environment configuration
     * @param retryConfig the retry configuration
     */
    public APIClient(String apiKey, EnvironmentConfig environmentConfig, RetryConfig retryConfig) {
        this.apiKey = apiKey;
        this.baseUrl = environmentConfig.getBaseUrl(environmentConfig.getDefaultEnvironment());
        this.retryStrategy = new RetryStrategy(retryConfig);
        this.circuitBreaker = retryStrategy.getCircuitBreaker();
    }

    /**
     * Gets the circuit breaker instance for monitoring.
     * @return The circuit breaker instance
     */
    public CircuitBreaker getCircuitBreaker() {
        return circuitBreaker;
    }
    
    /**
     * Creates a new APIClient for the local or development environment.
     * @param apiKey the API key
     * @param local whether to use local environment
     * @deprecated Use {@link #APIClient(String, Environment, RetryConfig)} instead
     */
    @Deprecated
    public APIClient(String apiKey, boolean local) {
        this.apiKey = apiKey;
        
        // Local environment if requested, development otherwise
        Environment env = local ? Environment.LOCAL : Environment.DEV;
        
        // Retries and the breaker both follow RetryConfig.defaultConfig().
        this.baseUrl = env.getBaseUrl();
        this.retryStrategy = new RetryStrategy(RetryConfig.defaultConfig());
        this.circuitBreaker = retryStrategy.getCircuitBreaker();
    }
    
    /**
     * Creates a new APIClient with the development environment.
     * @param apiKey the API key
     * @deprecated Use {@link #APIClient(String, Environment, RetryConfig)} instead
     */
    @Deprecated
    public APIClient(String apiKey) {
        // Passes local=false, so this constructor always targets Environment.DEV.
        this(apiKey, false);
    }

    /**
     * Sends a payload from the queue.
     * @param payload the JSON of the unify request to send
     * @param source the source system
     * @param country the country code
     * @param documentType the type of document
     * @return the submission response
     * @throws SDKException if the payload is not a unify request's JSON or the request fails
     */
    public SubmissionResponse sendPayload(String payload, Source source, Country country, DocumentType documentType)
            throws SDKException {
        logger.debug("Sending payload from queue - Source: {}, Country: {}, Type: {}", 
                   source.getName() + ":" + source.getVersion(), country, documentType);
        
        UnifyRequest request;
        try {
            request = mapper.readValue(payload, UnifyRequest.class);
        } catch (IOException e) {
            throw new SDKException(new ErrorDetail(ErrorCode.INVALID_PAYLOAD_FORMAT,
                "Payload is not a unify request: " + e.getMessage(), "Queue the JSON of a UnifyRequest"));
        }
        UnifyResponse answer = sendUnifyRequest(request);
        String submissionId = answer.getData() != null && answer.getData().getSubmission() != null
            ? answer.getData().getSubmission().getSubmissionId() : null;
        SubmissionResponse response = new SubmissionResponse(submissionId, SubmissionStatus.SUBMITTED, answer.getError());
        logger.info("Payload submitted successfully with ID: {}", response.getSubmissionId());
        return response;
    }
    
    /**
     * Sends a unify request to the API with retry functionality.
     * @param request the unify request
     * @return the unify response
     * @throws SDKException if the request fails after all retry attempts
     */
    public UnifyResponse sendUnifyRequest(UnifyRequest request) throws SDKException {
        // Check for duplicate document before any retry logic
        SDKException duplicateCheck = RetryStrategy.checkForDuplicateDocument(request);
        // The duplicate check runs once, before retryStrategy.execute. A duplicate is thrown
        // before any HTTP call is made and never enters the retry loop.
        if (duplicateCheck != null) {
            logger.warn("Duplicate document detected, stopping retry process");
            throw duplicateCheck;
        }
        
        // The operation name combines the source name and version, e.g. source "erp" version "2.1"
        // gives "unify-request-erp:2.1".
        return retryStrategy.execute(
            () -> sendUnifyRequestInternal(request),
            "unify-request-" + request.getSource().getName() + ":" + request.getSource().getVersion(),
            request
        );
    }
    
    /**
     * Internal method to send unify request (without retry logic).
     * @param request the unify request
     * @return the unify response
     * @throws SDKException if the request fails
     */
    private UnifyResponse sendUnifyRequestInternal(UnifyRequest request) throws SDKException {
        // Declared outside the try so the finally block can disconnect even when a later step
        // throws.
        HttpURLConnection conn = null;
        
        try {
            // Convert request to JSON
            String json = mapper.writeValueAsString(request);
            
            // Debug output
            logger.debug("API Request URL: {}", baseUrl);
            // Logs the full serialized request at debug level, including whatever the payload
            // holds.
            logger.debug("API Request Payload: {}", json);
            
            // Create connection
            URL url = new URL(baseUrl);
            logger.debug("Sending POST request to: {}", url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            // The bearer token is taken from the request object, not from the apiKey given to the
            // constructor.
            conn.setRequestProperty("Authorization", "Bearer " + request.getApiKey());
            conn.setRequestProperty("X-Request-ID", request.getRequestId());
            // The correlation header is optional and is sent only when the request carries one.
            if (request.getCorrelationId() != null) {
                conn.setRequestProperty("X-Correlation-ID", request.getCorrelationId());
            }
            conn.setRequestProperty("Origin", "SDK");
            conn.setConnectTimeout(DEFAULT_TIMEOUT);
            conn.setReadTimeout(DEFAULT_TIMEOUT);
            // Must be set before getOutputStream(). Without it HttpURLConnection refuses to open
            // an output stream.
            conn.setDoOutput(true);
            
            // Send request
            try (OutputStream os = conn.getOutputStream()) {
                // Encoded as UTF-8 so the bytes on the wire match the JSON content type.
                byte[] input = json.getBytes("utf-8");
                os.write(input, 0, input.length);
                os.flush();
            }
            
            // Get response code
            int responseCode = conn.getResponseCode();
            
            // The status is read first because readResponseBody uses it to choose between the
            // input stream and the error stream.
            logger.debug("API Response Code: {}", responseCode);
            logger.debug("API Response Message: {}", conn.getResponseMessage());
            
            // Read response body
            String responseBody = readResponseBody(conn, responseCode);
            logger.debug("API Response Body: {}", responseBody);
            
            // Handle different response codes
            return handleResponse(responseCode, responseBody, conn);
            
        } catch (SDKException e) {
            // Already categorized; pass through unchanged
            throw e;
            
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of IOException, so this catch must stay above
            // the IOException one. Timeouts become 408 TIMEOUT_ERROR, and this block does not call
            // setRetryable itself.
            logger.error("Request timeout: {}", e.getMessage());
            ErrorDetail error = ErrorDetail.apiError(408, "Request timeout: " + e.getMessage());
            error.setCode(ErrorCode.TIMEOUT_ERROR);
            throw new SDKException(error);
            
        } catch (IOException e) {
            // Other I/O failures, such as refused connections or DNS errors, are marked retryable
            // so the retry strategy may try again.
            logger.error("Network error during API request: {}", e.getMessage(), e);
            ErrorDetail error = new ErrorDetail(ErrorCode.NETWORK_ERROR, "Network error: " + e.getMessage());
            error.setSuggestion("Check your network connection and try again");
            error.setRetryable(true);
            throw new SDKException(error);
            
        } catch (Exception e) {
            // Anything else, including a failure to serialize the request, becomes API_ERROR
            // without setting retryable here.
            logger.error("Unexpected error during API request: {}", e.getMessage(), e);
            ErrorDetail error = new ErrorDetail(ErrorCode.API_ERROR, "Unexpected error: " + e.getMessage());
            error.setSuggestion("This appears to be an unexpected error. Please contact support if it persists");
            throw new SDKException(error);
        } finally {
            // Runs on success and on every failure path, releasing the connection.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
    
    /**
     * Reads the response body from the HTTP connection.
     * @param conn the HTTP connection
     * @param responseCode the HTTP response code
     * @return the response body as a string
     * @throws IOException if reading fails
     */
    private String readResponseBody(HttpURLConnection conn, int responseCode) throws IOException {
        Scanner scanner = null;
        try {
            // Only 2xx is read from getInputStream. For error statuses HttpURLConnection throws
            // from getInputStream, so the body has to come from getErrorStream.
            if (responseCode >= 200 && responseCode < 300) {
                scanner = new Scanner(conn.getInputStream(), "UTF-8");
            } else {
                // The error stream is null when the server sent no body. The placeholder text then
                // becomes the raw message and the input to JSON parsing.
                if (conn.getErrorStream() == null) {
                    return "No response body available";
                }
                scanner = new Scanner(conn.getErrorStream(), "UTF-8");
            }
            
            // The "\A" delimiter makes the whole stream a single token. An empty body yields ""
            // instead of throwing NoSuchElementException.
            return scanner.useDelimiter("\\A").hasNext() ? scanner.useDelimiter("\\A").next() : "";
        } finally {
            // Closing the Scanner also closes the underlying response stream.
            if (scanner != null) {
                scanner.close();
            }
        }
    }
    
    /**
     * Handles the HTTP response from the API.
     * @param responseCode the HTTP response code
     * @param responseBody the response body
     * @param conn the HTTP connection (for header access)
     * @return the unify response
     * @throws SDKException if the response indicates an error
     */
    private UnifyResponse handleResponse(int responseCode, String responseBody, HttpURLConnection conn) throws SDKException {
        // Anything outside 200–299, including 3xx, is handled as an error.
        if (responseCode >= 200 && responseCode < 300) {
            // Success response
            return handleSuccessResponse(responseBody);
        } else {
            // Error response
            return handleErrorResponse(responseCode, responseBody, conn);
        }
    }
    
    /**
     * Handles successful API responses.
     * @param responseBody the response body as a string
     * @return the parsed unify response
     * @throws SDKException if parsing the response fails
     */
    private UnifyResponse handleSuccessResponse(String responseBody) throws SDKException {
        try {
            System.out.println("RAW API RESPONSE: " + responseBody);
            // A 2xx body that is not valid UnifyResponse JSON is turned into API_ERROR, with the
            // parse message and raw body attached as context.
            UnifyResponse response = mapper.readValue(responseBody, UnifyResponse.class);
            logger.debug("API request completed successfully with status: {}", response.getStatus());
            
            // Validate response structure
            if (response.getData() == null) {
                logger.warn("Response data is null, this might indicate an issue");
            }
            
            return response;
        } catch (Exception parseException) {
            logger.error("Failed to parse successful API response: {}", parseException.getMessage());
            logger.debug("Raw response body: {}", responseBody);
            
            ErrorDetail error = new ErrorDetail(ErrorCode.API_ERROR, "Failed to parse API response");
            error.setSuggestion("The server returned an invalid response format");
            error.addContextValue("parseError", parseException.getMessage());
            error.addContextValue("responseBody", responseBody);
            throw new SDKException(error);
        }
    }
    
    /**
     * Handles error API responses with proper error categorization.
     * @param responseCode the HTTP response code
     * @param responseBody the response body
     * @param conn the HTTP connection (for header access)
     * @return never returns (always throws exception)
     * @throws SDKException the categorized SDK exception
     */
    private UnifyResponse handleErrorResponse(int responseCode, String responseBody, HttpURLConnection conn) throws SDKException {
        // Always throws. The UnifyResponse return type only lets handleResponse return its result
        // directly.
        logger.error("API request failed with HTTP {}: {}", responseCode, responseBody);
        
        // The server's error body is parsed first, then the switch overrides it. For the listed
        // statuses the server-supplied code and suggestion are replaced, and for 429 and 5xx
        // retryable is forced to true even if the server sent false.
        ErrorDetail errorDetail = parseErrorResponse(responseCode, responseBody);
        
        // Add specific suggestions based on response code
        switch (responseCode) {
            case 400:
                errorDetail.setCode(ErrorCode.INVALID_ARGUMENT);
                errorDetail.setSuggestion("Check your request parameters and payload format");
                break;
            case 401:
                errorDetail.setCode(ErrorCode.AUTHENTICATION_FAILED);
                errorDetail.setSuggestion("Check your API key and ensure it's valid");
                break;
            case 403:
                errorDetail.setCode(ErrorCode.AUTHORIZATION_DENIED);
                errorDetail.setSuggestion("Your API key doesn't have permission for this operation");
                break;
            case 404:
                errorDetail.setCode(ErrorCode.API_ERROR);
                errorDetail.setSuggestion("The requested endpoint was not found. Check your SDK version");
                break;
            case 422:
                errorDetail.setCode(ErrorCode.VALIDATION_FAILED);
                errorDetail.setSuggestion("Your request data failed validation. Check the error details");
                break;
            case 429:
                errorDetail.setCode(ErrorCode.RATE_LIMIT_EXCEEDED);
                errorDetail.setSuggestion("Too many requests. Please wait before retrying");
                errorDetail.setRetryable(true);
                
                // Parse Retry-After header
                String retryAfter = conn.getHeaderField("Retry-After");
                if (retryAfter != null) {
                    try {
                        errorDetail.setRetryAfterSeconds(Integer.parseInt(retryAfter));
                    } catch (NumberFormatException e) {
                        // Ignore invalid retry-after value
                    }
                }
                break;
            case 500:
                errorDetail.setCode(ErrorCode.INTERNAL_SERVER_ERROR);
                errorDetail.setSuggestion("Server error occurred. This request can be retried");
                errorDetail.setRetryable(true);
                break;
            case 502:
            case 503:
            case 504:
                errorDetail.setCode(ErrorCode.SERVICE_UNAVAILABLE);
                errorDetail.setSuggestion("Service is temporarily unavailable. Please retry after some time");
                errorDetail.setRetryable(true);
                break;
            default:
                // Unlisted 5xx codes such as 501 become retryable but keep the parsed code.
                // Unlisted 4xx codes keep everything from parseErrorResponse.
                if (responseCode >= 500) {
                    errorDetail.setRetryable(true);
                    errorDetail.setSuggestion("Server error occurred. This request can be retried");
                }
                break;
        }
        
        throw new SDKException(errorDetail);
    }
    
    /**
     * Parses error response from the API to extract detailed error information.
     * @param responseCode the HTTP response code
     * @param responseBody the response body
     * @return the parsed error detail
     */
    private ErrorDetail parseErrorResponse(int responseCode, String responseBody) {
        // Starts from a generic error built from the status and raw body, so non-JSON or partial
        // JSON still yields a usable ErrorDetail.
        ErrorDetail errorDetail = ErrorDetail.apiError(responseCode, responseBody);
        
        try {
            // Try to parse the response as JSON for structured error information
            JsonNode jsonResponse = mapper.readTree(responseBody);
            
            // Parse error from JSON response format
            if (jsonResponse.has("error")) {
                JsonNode errorNode = jsonResponse.get("error");
                
                if (errorNode.has("code")) {
                    String errorCodeStr = errorNode.get("code").asText();
                    try {
                        // valueOf needs the exact, case-sensitive constant name. Any other string
                        // leaves the current code in place.
                        ErrorCode code = ErrorCode.valueOf(errorCodeStr);
                        errorDetail.setCode(code);
                    } catch (IllegalArgumentException e) {
                        // Keep the default code if the server's code is not recognized
                        logger.debug("Unknown error code from server: {}", errorCodeStr);
                    }
                }
                
                if (errorNode.has("message")) {
                    errorDetail.setMessage(errorNode.get("message").asText());
                }
                
                if (errorNode.has("suggestion")) {
                    errorDetail.setSuggestion(errorNode.get("suggestion").asText());
                }
                
                if (errorNode.has("field")) {
                    errorDetail.setField(errorNode.get("field").asText());
                }
                
                if (errorNode.has("retryable")) {
                    errorDetail.setRetryable(errorNode.get("retryable").asBoolean());
                }
                
                // Parse validation errors if present
                if (errorNode.has("validationErrors")) {
                    JsonNode validationErrors = errorNode.get("validationErrors");
                    // A validationErrors value that is not an array is ignored.
                    if (validationErrors.isArray()) {
                        for (JsonNode validationError : validationErrors) {
                            // Missing field, message or code entries are passed on as empty
                            // strings, never null.
                            String field = validationError.has("field") ? validationError.get("field").asText() : "";
                            String message = validationError.has("message") ? validationError.get("message").asText() : "";
                            String code = validationError.has("code") ? validationError.get("code").asText() : "";
                            
                            errorDetail.addValidationError(field, message, code);
                        }
                    }
                }
            }
            
        } catch (Exception parseException) {
            // If we can't parse the JSON, keep the default error information
            logger.debug("Could not parse error response as JSON: {}", parseException.getMessage());
        }
        
        return errorDetail;
    }
    
    /**
     * Sends a raw JSON request to the API with retry functionality.
     * This bypasses the model classes and sends JSON directly.
     * 
     * @param jsonPayload The raw JSON payload as a string
     * @return The unify response
     * @throws SDKException if the request fails after all retry attempts
     */
    public UnifyResponse sendRawJsonRequest(String jsonPayload) throws SDKException {
        // jsonPayload must be non-null. length() is called before any retry, so null fails
        // immediately with a NullPointerException.
        logger.debug("Sending raw JSON request - Length: {}", jsonPayload.length());
        
        // Unlike sendUnifyRequest, there is no duplicate check, no request object and a fixed
        // operation name.
        return retryStrategy.execute(
            () -> sendRawJsonRequestInternal(jsonPayload),
            "raw-json-request"
        );
    }
    
    /**
     * Internal method to send raw JSON request (without retry logic).
     * @param jsonPayload the raw JSON payload as a string
     * @return the unify response
     * @throws SDKException if the request fails
     */
    private UnifyResponse sendRawJsonRequestInternal(String jsonPayload) throws SDKException {
        // No Authorization, X-Request-ID or Origin header is set on this path. The payload is
        // posted exactly as given.
        HttpURLConnection conn = null;
        
        try {
            // Create connection
            URL url = new URL(baseUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setConnectTimeout(DEFAULT_TIMEOUT);
            conn.setReadTimeout(DEFAULT_TIMEOUT);
            
            // Send request body
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = jsonPayload.getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            
            // Get response
            int responseCode = conn.getResponseCode();
            String responseBody = readResponseBody(conn, responseCode);
            
            logger.debug("Raw JSON API Response Code: {}", responseCode);
            logger.debug("Raw JSON API Response Body: {}", responseBody);
            
            // Handle response using existing methods
            if (responseCode >= 200 && responseCode < 300) {
                return handleSuccessResponse(responseBody);
            } else {
                // This path skips handleErrorResponse, so code, suggestion and retryable come only
                // from the parsed body and the apiError fallback, with no status-based mapping.
                ErrorDetail errorDetail = parseErrorResponse(responseCode, responseBody);
                throw new SDKException(errorDetail);
            }
            
        } catch (SDKException e) {
            // Already categorized; pass through unchanged
            throw e;
            
        } catch (SocketTimeoutException e) {
            logger.error("Request timeout during raw JSON API request: {}", e.getMessage());
            ErrorDetail error = ErrorDetail.apiError(408, "Request timeout: " + e.getMessage());
            error.setCode(ErrorCode.TIMEOUT_ERROR);
            throw new SDKException(error);
            
        } catch (IOException e) {
            // Logged without the stack trace, unlike the typed request path.
            logger.error("Network error during raw JSON API request: {}", e.getMessage());
            ErrorDetail error = new ErrorDetail(ErrorCode.NETWORK_ERROR, "Network error: " + e.getMessage());
            error.setSuggestion("Check your network connection and try again");
            error.setRetryable(true);
            throw new SDKException(error);
            
        } catch (Exception e) {
            logger.error("Unexpected error during raw JSON API request: {}", e.getMessage());
            ErrorDetail error = new ErrorDetail(ErrorCode.API_ERROR, "Unexpected error: " + e.getMessage());
            error.setSuggestion("This appears to be an unexpected error. Please contact support if it persists");
            throw new SDKException(error);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
