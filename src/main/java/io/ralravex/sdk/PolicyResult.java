/*
 * Holds a base DocumentType, a flag map and a document type string; the map is copied on the way
 * in and out, so no caller can change the stored flags.
 */
package io.ralravex.sdk;

import java.util.HashMap;
import java.util.Map;

public final class PolicyResult {
	private final DocumentType baseType;

	private final Map<String, Object> metaConfigFlags;
	private final String documentType; // logical doc type

	public PolicyResult(DocumentType baseType,
			Map<String, Object> metaConfigFlags,
			String documentType) {
		this.baseType = baseType;

		this.metaConfigFlags = new HashMap<>(metaConfigFlags);
		this.documentType = documentType;
	}

	public DocumentType getBaseType() {
		return baseType;
	}

	public Map<String, Object> getMetaConfigFlags() {
		// Each call returns a new copy.
		return new HashMap<>(metaConfigFlags);
	}

	public String getDocumentType() {
		return documentType;
	}

}
