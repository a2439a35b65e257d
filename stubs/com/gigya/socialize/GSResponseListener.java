// Stand-in for the Gigya SDK's GSResponseListener: receives the answer to a call.
package com.gigya.socialize;

public interface GSResponseListener {
    void onGSResponse(String methodName, GSResponse response, Object context);
}
