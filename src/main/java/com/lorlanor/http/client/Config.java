/*
 * Mutable per-request settings that HttpCallTemplate reads when it builds outgoing headers: an
 * authorization token, a content type, an impersonator name and id, a switch to use a custom
 * backend token instead, an optional customer id and a map of extra headers. The overloaded
 * constructors each set a different subset of fields. Fields a constructor leaves out keep their
 * defaults: JSON media type, an empty header map, a false flag and null for the rest. Setters can
 * change any field after construction.
 */
package com.lorlanor.http.client;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.MediaType;

public class Config {
    private String authorizationToken;
    /**
     * The template sends this as Content-Type only when useCustomBackendToken is false, so this
     * value is ignored in custom-token mode.
     */
    private MediaType mediaType = MediaType.APPLICATION_JSON;
    /**
     * This id is sent only when impersonatorName is non-null, so setting the id alone adds no
     * header.
     */
    private String impersonatorId;
    private String impersonatorName;
    /**
     * When true, the template skips the token, content type and impersonation headers and lets
     * HttpBackendUtils fill in the headers instead.
     */
    private boolean useCustomBackendToken;
    /**
     * This is an Integer so that null can mean the customer header is omitted; a non-null value is
     * sent as its decimal string, for example 42 becomes "42".
     */
    private Integer customerId;
    /**
     * Constructors and the setter replace this reference with the caller's map, so later changes
     * to that map show up in every request built from this Config. A null map is tolerated,
     * because the template skips it.
     */
    private Map<String, String> extraHeader = new HashMap<>();

    public Config() {
    }

    /**
     * The token stays null, so no authorization header is sent unless one is set later.
     */
    public Config(Map<String, String> extraHeader) {
        this.extraHeader = extraHeader;
    }

    public Config(MediaType mediaType, Map<String, String> extraHeader) {
        this.mediaType = mediaType;
        this.extraHeader = extraHeader;
    }

    /**
     * Only the flag is set; with the flag true, a token set later would still be ignored by the
     * template.
     */
    public Config(boolean useCustomBackendToken) {
        this.useCustomBackendToken = useCustomBackendToken;
    }

    public Config(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    /**
     * The media type stays at the JSON default. The id is sent only if the name given here is
     * non-null.
     */
    public Config(String authorizationToken, String impersonatorId, String impersonatorName) {
        this.authorizationToken = authorizationToken;
        this.impersonatorId = impersonatorId;
        this.impersonatorName = impersonatorName;
    }

    public Config(String authorizationToken, MediaType mediaType) {
        this.authorizationToken = authorizationToken;
        this.mediaType = mediaType;
    }

    public Config(String authorizationToken, MediaType mediaType, String impersonatorId, String impersonatorName) {
        this.authorizationToken = authorizationToken;
        this.mediaType = mediaType;
        this.impersonatorId = impersonatorId;
        this.impersonatorName = impersonatorName;
    }

    /**
     * Passing null for mediaType here replaces the JSON default.
     */
    public Config(String authorizationToken, MediaType mediaType, String impersonatorId, String impersonatorName, Map<String, String> extraHeader) {
        this.authorizationToken = authorizationToken;
        this.mediaType = mediaType;
        this.impersonatorId = impersonatorId;
        this.impersonatorName = impersonatorName;
        this.extraHeader = extraHeader;
    }

    public Config(String authorizationToken, MediaType mediaType, Map<String, String> extraHeader) {
        this.authorizationToken = authorizationToken;
        this.mediaType = mediaType;
        this.extraHeader = extraHeader;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public String getImpersonatorId() {
        return impersonatorId;
    }

    public void setImpersonatorId(String impersonatorId) {
        this.impersonatorId = impersonatorId;
    }

    public String getImpersonatorName() {
        return impersonatorName;
    }

    public void setImpersonatorName(String impersonatorName) {
        this.impersonatorName = impersonatorName;
    }

    public Map<String, String> getExtraHeader() {
        return extraHeader;
    }

    public void setExtraHeader(Map<String, String> extraHeader) {
        this.extraHeader = extraHeader;
    }

    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    public boolean isUseCustomBackendToken() {
        return useCustomBackendToken;
    }

    public void setUseCustomBackendToken(boolean useCustomBackendToken) {
        this.useCustomBackendToken = useCustomBackendToken;
    }

    @Override
    public String toString() {
        return "Config{" +
            "authorizationToken='" + authorizationToken + '\'' +
            ", mediaType=" + mediaType +
            ", impersonatorId='" + impersonatorId + '\'' +
            ", impersonatorName='" + impersonatorName + '\'' +
            ", useCustomBackendToken=" + useCustomBackendToken +
            ", customerId=" + customerId +
            ", extraHeader=" + extraHeader +
            '}';
    }
}
