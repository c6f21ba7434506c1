// Stand-in for the Facebook SDK's GraphResponse: the reply's JSON or its error, and the request for
// the next page that paging.next names.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    public enum PagingDirection {
        NEXT, PREVIOUS
    }

    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        JSONObject paging = jsonObject != null ? jsonObject.optJSONObject("paging") : null;
        String link = paging != null ? paging.optString(direction == PagingDirection.NEXT ? "next" : "previous", null) : null;
        // Carries no token or callback, unlike the SDK, which copies the original request's token
        // and callback.
        return link != null ? new GraphRequest(link) : null;
    }
}
