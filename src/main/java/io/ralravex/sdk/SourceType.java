/*
 * Five fixed source kinds as plain enum constants, with no fields or behavior.
 */
package io.ralravex.sdk;

public enum SourceType {
    FIRST_PARTY,
    MARKETPLACE_APP,
    TURNKEY_INTEGRATION,
    PORTAL_UPLOAD,
    EMAIL_UPLOAD
}
