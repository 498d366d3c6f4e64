package com.melvadex.java.network;

/**
 * SIDResponse is the answer to every SIDHttpNet call: whether the call succeeded, the http code
 * (-1 when no answer came) and the body the server sent.
 */
public class SIDResponse {
    private final boolean success;
    private final int code;
    private final String body;

    public SIDResponse(boolean success, int code, String body) {
        this.success = success;
        this.code = code;
        this.body = body;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }
}
