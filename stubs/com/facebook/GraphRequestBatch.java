// Stand-in for the Facebook SDK's GraphRequestBatch: runs its requests in order, and fills a
// parameter "{result=NAME:$.data.*.id}" with the ids of the reply of the request named NAME.
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GraphRequestBatch {

    private static final Pattern RESULT_REFERENCE = Pattern.compile("\\{result=([^:]+):\\$\\.data\\.\\*\\.id\\}");

    private final GraphRequest[] requests;

    public GraphRequestBatch(GraphRequest... requests) {
        this.requests = requests;
    }

    public List<GraphResponse> executeAndWait() {
        List<GraphResponse> responses = new ArrayList<>();
        Map<String, GraphResponse> named = new HashMap<>();
        for (GraphRequest request : requests) {
            Bundle parameters = request.getParameters();
            for (String key : parameters.keySet()) {
                // Only a whole value of this one form is filled, and only here; the SDK sends the
                // batch as one request and Graph resolves any reference.
                Matcher matcher = RESULT_REFERENCE.matcher(String.valueOf(parameters.get(key)));
                if (matcher.matches()) {
                    parameters.putString(key, ids(named.get(matcher.group(1))));
                }
            }
            GraphResponse response = request.executeAndWait();
            if (request.getBatchEntryName() != null) {
                named.put(request.getBatchEntryName(), response);
            }
            responses.add(response);
        }
        return responses;
    }

    private static String ids(GraphResponse response) {
        StringBuilder ids = new StringBuilder();
        JSONObject json = response != null ? response.getJSONObject() : null;
        JSONArray data = json != null ? json.optJSONArray("data") : null;
        for (int i = 0; data != null && i < data.length(); i++) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(data.optJSONObject(i).optString("id"));
        }
        return ids.toString();
    }
}
