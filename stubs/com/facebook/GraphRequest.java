// Stand-in for the Facebook SDK's GraphRequest: a real HTTP GET of the path and parameters, with the
// access token, against FacebookSdk.getGraphBaseUrl(); a paged request follows a whole URL.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GraphRequest {

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final String url;
    private String batchEntryName;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        // httpMethod is ignored, so every request is sent as a GET, unlike the SDK, which sends
        // the method given.
        this.parameters = parameters != null ? parameters : new Bundle();
        this.url = null;
    }

    GraphRequest(String url) {
        this.accessToken = null;
        this.graphPath = null;
        this.parameters = new Bundle();
        this.url = url;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public String getBatchEntryName() {
        return batchEntryName;
    }

    public void setBatchEntryName(String batchEntryName) {
        this.batchEntryName = batchEntryName;
    }

    public void setBatchEntryDependsOn(String batchEntryDependsOn) {
        // a batch runs its requests in order, so the one depended on has run before
    }

    public void setBatchEntryOmitResultOnSuccess(boolean omit) {
        // a batch keeps every response
    }

    String buildUrl() {
        if (url != null) {
            return url;
        }
        // No API version goes into the path and no format or sdk parameters are added, as the SDK
        // adds them to its requests.
        Uri.Builder builder = Uri.parse(FacebookSdk.getGraphBaseUrl() + graphPath).buildUpon();
        for (String key : parameters.keySet()) {
            builder.appendQueryParameter(key, String.valueOf(parameters.get(key)));
        }
        if (accessToken != null) {
            builder.appendQueryParameter("access_token", accessToken.getToken());
        }
        return builder.build().toString();
    }

    public GraphResponse executeAndWait() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(buildUrl()).openConnection();
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            JSONObject json = new JSONObject(read(in));
            JSONObject error = json.optJSONObject("error");
            if (error != null) {
                return new GraphResponse(null, new FacebookRequestError(error.optString("message")));
            }
            return new GraphResponse(json, null);
        } catch (IOException | JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("no response body");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
