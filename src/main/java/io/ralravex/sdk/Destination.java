package io.ralravex.sdk;

/**
 * Represents a destination where an invoice should be delivered.
 * Supports TAX_AUTHORITY, EMAIL, ARCHIVE and PEPPOL destinations.
 */
public class Destination {
    
    /**
     * Both fields are mutable and may be null when the no-arg constructor is used.
     */
    private DestinationType type;
    private DestinationDetails details;
    
    /**
     * Creates an empty destination.
     */
    public Destination() {}
    
    /**
     * Creates a new destination with the specified type and details.
     * @param type the destination type
     * @param details the destination details
     */
    public Destination(DestinationType type, DestinationDetails details) {
        // The type and details are stored together without checking that the details fit the type.
        this.type = type;
        this.details = details;
    }
    
    /**
     * Gets the destination type.
     * @return the destination type
     */
    public DestinationType getType() {
        return type;
    }
    
    /**
     * Sets the destination type.
     * @param type the destination type
     */
    public void setType(DestinationType type) {
        this.type = type;
    }
    
    /**
     * Gets the destination details.
     * @return the destination details
     */
    public DestinationDetails getDetails() {
        return details;
    }
    
    /**
     * Sets the destination details.
     * @param details the destination details
     */
    public void setDetails(DestinationDetails details) {
        this.details = details;
    }
    
    /**
     * Creates a TAX_AUTHORITY destination.
     * @param country the target country
     * @param authority the tax authority name
     * @param documentType the document type
     * @return a new Destination instance
     */
    public static Destination taxAuthority(String country, String authority, String documentType) {
        // Only country, authority and documentType are set. The other detail fields stay unset.
        DestinationDetails details = new DestinationDetails();
        details.setCountry(country);
        details.setAuthority(authority);
        details.setDocumentType(documentType);
        return new Destination(DestinationType.TAX_AUTHORITY, details);
    }
    
    /**
     * Creates an EMAIL destination.
     * @param recipients the email recipients
     * @param subject the email subject
     * @param body the email body
     * @return a new Destination instance
     */
    public static Destination email(String[] recipients, String subject, String body) {
        DestinationDetails details = new DestinationDetails();
        // The recipients array is stored as passed, so later changes by the caller to that array
        // are visible here.
        details.setRecipients(recipients);
        details.setSubject(subject);
        details.setBody(body);
        return new Destination(DestinationType.EMAIL, details);
    }
    
    /**
     * Creates an ARCHIVE destination.
     * @return a new Destination instance
     */
    public static Destination archive() {
        // Archive gets an empty DestinationDetails instead of null, so every factory returns
        // non-null details.
        return new Destination(DestinationType.ARCHIVE, new DestinationDetails());
    }

    /**
     * Creates a PEPPOL destination.
     * @param participantId the PEPPOL participant ID
     * @param processId the PEPPOL process ID
     * @param documentType the document type
     * @return a new Destination instance
     */
    public static Destination peppol(String participantId, String processId, String documentType) {
        DestinationDetails details = new DestinationDetails();
        // Only the participant, process and document type are set for PEPPOL.
        details.setParticipantId(participantId);
        details.setProcessId(processId);
        details.setDocumentType(documentType);
        return new Destination(DestinationType.PEPPOL, details);
    }
    
    @Override
    public String toString() {
        // The details part of the output depends on DestinationDetails.toString().
        return "Destination{" +
                "type=" + type +
                ", details=" + details +
                '}';
    }
}
