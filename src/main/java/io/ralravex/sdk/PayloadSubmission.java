/*
 * Holds one send request (payload text, source, country and document type) with no setters, so
 * QueueManager can resend the same values later.
 */
package io.ralravex.sdk;

public class PayloadSubmission {
	private String payload;
	private Source source;
	private Country country;
	private DocumentType documentType;

	public PayloadSubmission(String payload, Source source, Country country, DocumentType documentType) {
		this.payload = payload;
		this.source = source;
		this.country = country;
		this.documentType = documentType;
	}

	public String getPayload() {
		return payload;
	}

	public Source getSource() {
		return source;
	}

	public Country getCountry() {
		return country;
	}

	public DocumentType getDocumentType() {
		return documentType;
	}
}
