/*
 * Stand-in for the Renren SDK's RennResponse: the API's answer to a request.
 */
package com.renn.rennsdk;

import org.json.JSONObject;

public class RennResponse {

    private final JSONObject mResponse;

    public RennResponse(JSONObject response) {
        mResponse = response;
    }

    /** The answer's "response" value. */
    public JSONObject getResponseObject() {
        return mResponse;
    }
}
