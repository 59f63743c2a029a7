package io.ralravex.sdk;

import java.util.Arrays;

/**
 * The details of a {@link Destination}; each destination type sets only the fields it needs.
 */
public class DestinationDetails {

    /**
     * Unset fields stay null. The getters group them: country, authority and document type for a
     * tax authority; recipients, subject and body for email; participant and process IDs for
     * PEPPOL.
     */
    private String country;
    private String authority;
    private String documentType;
    private String[] recipients;
    private String subject;
    private String body;
    private String participantId;
    private String processId;

    /**
     * @return the target country
     */
    public String getCountry() {
        return country;
    }

    /**
     * @param country the target country
     */
    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * @return the tax authority name
     */
    public String getAuthority() {
        return authority;
    }

    /**
     * @param authority the tax authority name
     */
    public void setAuthority(String authority) {
        this.authority = authority;
    }

    /**
     * @return the document type
     */
    public String getDocumentType() {
        return documentType;
    }

    /**
     * @param documentType the document type
     */
    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    /**
     * @return the email recipients
     */
    public String[] getRecipients() {
        // Returns the stored array itself, so writing to it changes these details.
        return recipients;
    }

    /**
     * @param recipients the email recipients
     */
    public void setRecipients(String[] recipients) {
        // Keeps the caller's array itself, so later changes to its elements show up here and in
        // toString.
        this.recipients = recipients;
    }

    /**
     * @return the email subject
     */
    public String getSubject() {
        return subject;
    }

    /**
     * @param subject the email subject
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * @return the email body
     */
    public String getBody() {
        return body;
    }

    /**
     * @param body the email body
     */
    public void setBody(String body) {
        this.body = body;
    }

    /**
     * @return the PEPPOL participant ID
     */
    public String getParticipantId() {
        return participantId;
    }

    /**
     * @param participantId the PEPPOL participant ID
     */
    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    /**
     * @return the PEPPOL process ID
     */
    public String getProcessId() {
        return processId;
    }

    /**
     * @param processId the PEPPOL process ID
     */
    public void setProcessId(String processId) {
        this.processId = processId;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the recipients' contents, not the array identity, and prints
        // "null" when unset. Subject and body are printed in full.
        return "DestinationDetails{" +
                "country=" + country +
                ", authority=" + authority +
                ", documentType=" + documentType +
                ", recipients=" + Arrays.toString(recipients) +
                ", subject=" + subject +
                ", body=" + body +
                ", participantId=" + participantId +
                ", processId=" + processId +
                '}';
    }
}
