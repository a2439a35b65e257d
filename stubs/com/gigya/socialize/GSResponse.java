// Stand-in for the Gigya SDK's GSResponse: the answer to a call, an error code (0: success), an error
// message and its data.
package com.gigya.socialize;

public class GSResponse {
    private final GSObject data;

    public GSResponse(String methodName, int errorCode, String errorMessage, GSObject data) {
        this.data = data != null ? data : new GSObject();
        this.data.put("errorCode", errorCode);
        if (errorMessage != null) {
            this.data.put("errorMessage", errorMessage);
        }
    }

    public String getErrorMessage() {
        return data.getString("errorMessage", null);
    }

    public int getInt(String key, int defaultValue) {
        return data.getInt(key, defaultValue);
    }

    public GSObject getData() {
        return data;
    }
}
