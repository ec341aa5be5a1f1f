package com.zalnomex.facecall.i2conSyncAdapter;

/**
 * This a utility class used by the Basic Authentication HTTP POST utility.
 * It provides the String response and also the HTTP return code.
 */
public class StringHttpResponse {
    private int statusCode;
    private String response;

    /**
     * Null becomes "" and other input is trimmed, so getResponse never returns null.
     */
    public StringHttpResponse(int status, String input) {
        statusCode = status;
        response = input == null ? "" : input.trim();

    }
    public StringHttpResponse(int status) { this(status, ""); }

    public int getStatusCode() { return statusCode; }
    public String getResponse() { return response; }
}
