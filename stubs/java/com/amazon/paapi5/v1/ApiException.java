// Stand-in for Amazon's PA-API 5 SDK: a failed call, with the HTTP status (0 when no answer came) and the answer's body.
package com.amazon.paapi5.v1;

public class ApiException extends Exception {

    private final int code;
    private final String responseBody;

    public ApiException(int code, String message, String responseBody) {
        super(message);
        this.code = code;
        this.responseBody = responseBody;
    }

    public ApiException(Throwable cause) {
        super(cause.toString(), cause);
        this.code = 0;
        this.responseBody = null;
    }

    public int getCode() {
        return code;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
