package io.ralravex.sdk;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One submission to the Unify API: the source, the document payload, the country and document type
 * (as {@link CountryPolicyRegistry#evaluate} resolves them), the destinations and the environment to
 * send to. Serialised as JSON by {@link APIClient}; each request gets a new random request ID unless
 * one is set.
 */
public class UnifyRequest {

    private Source source;
    /**
     * GETSUnifySDK also hands this key to the APIClient it builds.
     */
    private String apiKey;
    /**
     * A new UUID per instance. Sending the same instance again reuses its ID, while a new instance
     * with equal fields gets a different one.
     */
    private String requestId = UUID.randomUUID().toString();
    private String correlationId;
    /**
     * Stored as given, not copied, so a map built with Map.of stays immutable here.
     */
    private Map<String, Object> payload;
    /**
     * Set separately from documentType. Nothing in this class checks that the two name the same
     * type.
     */
    private String documentTypeString;
    private Country country;
    /**
     * Only resolved at send time. GETSUnifySDK matches it to an Environment ignoring case, so an
     * unknown name fails then, not when it is set.
     */
    private String env;
    private DocumentType documentType;
    /**
     * Stored as given, like the payload and the destinations.
     */
    private Map<String, Object> metaConfigFlags;
    private List<Destination> destinations;

    /**
     * Creates an empty request with a new random request ID.
     */
    public UnifyRequest() {}

    /**
     * @return the source system
     */
    public Source getSource() {
        return source;
    }

    /**
     * @param source the source system
     */
    public void setSource(Source source) {
        this.source = source;
    }

    /**
     * @return the API key sent as the bearer token
     */
    public String getApiKey() {
        return apiKey;
    }

    /**
     * @param apiKey the API key sent as the bearer token
     */
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * @return the request ID, sent as X-Request-ID
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * @param requestId the request ID, sent as X-Request-ID
     */
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * @return the correlation ID, sent as X-Correlation-ID when set
     */
    public String getCorrelationId() {
        return correlationId;
    }

    /**
     * @param correlationId the correlation ID, sent as X-Correlation-ID when set
     */
    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    /**
     * @return the document payload
     */
    public Map<String, Object> getPayload() {
        return payload;
    }

    /**
     * @param payload the document payload
     */
    public void setPayload(Map<String, Object> payload) {
        this.payload = payload;
    }

    /**
     * @return the document type name, e.g. "tax_invoice"
     */
    public String getDocumentTypeString() {
        return documentTypeString;
    }

    /**
     * @param documentTypeString the document type name, e.g. "tax_invoice"
     */
    public void setDocumentTypeString(String documentTypeString) {
        this.documentTypeString = documentTypeString;
    }

    /**
     * @return the country
     */
    public Country getCountry() {
        return country;
    }

    /**
     * @param country the country
     */
    public void setCountry(Country country) {
        this.country = country;
    }

    /**
     * @return the name of the Environment to send to, e.g. "local"
     */
    public String getEnv() {
        return env;
    }

    /**
     * @param env the name of the Environment to send to, e.g. "local"
     */
    public void setEnv(String env) {
        this.env = env;
    }

    /**
     * @return the platform document type
     */
    public DocumentType getDocumentType() {
        return documentType;
    }

    /**
     * @param documentType the platform document type
     */
    public void setDocumentType(DocumentType documentType) {
        this.documentType = documentType;
    }

    /**
     * @return the context flags of the document type
     */
    public Map<String, Object> getMetaConfigFlags() {
        return metaConfigFlags;
    }

    /**
     * @param metaConfigFlags the context flags of the document type
     */
    public void setMetaConfigFlags(Map<String, Object> metaConfigFlags) {
        this.metaConfigFlags = metaConfigFlags;
    }

    /**
     * @return where the document is to be delivered
     */
    public List<Destination> getDestinations() {
        return destinations;
    }

    /**
     * @param destinations where the document is to be delivered
     */
    public void setDestinations(List<Destination> destinations) {
        this.destinations = destinations;
    }
}
