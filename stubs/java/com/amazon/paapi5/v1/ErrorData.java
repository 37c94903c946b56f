// Stand-in for Amazon's PA-API 5 SDK: an error reported in an answer's Errors, read from PA-API's JSON.
package com.amazon.paapi5.v1;

import org.json.JSONObject;

public class ErrorData {

    private String code;
    private String message;

    static ErrorData from(JSONObject o) {
        if (o == null) {
            return null;
        }
        ErrorData r = new ErrorData();
        r.code = Json.str(o, "Code");
        r.message = Json.str(o, "Message");
        return r;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
