// Replacement for Facebook's Graph API server (a sign-in service's API), answering from graph.json in
// its data folder:
// {"tokens": {"TOKEN": "USER_ID"},
//  "objects": {"USER_ID": {"name": "..", "picture": "/ann.png", "friends": [ids], "likes": [ids],
//                          "uploaded": [video ids], "tagged": [video ids]},
//              "VIDEO_ID": {"title": "..", "description": "..", "picture": "/v.png", "source": "/v.mp4",
//                           "updated_time": "..", "length": 12.5}}}
// Values that start with "/" are files of the data folder, served by this server.
// Start alone: GraphApiServer DATA_FOLDER (it prints its URL).
package com.brimeno.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GraphApiServer extends StubServer {

    public GraphApiServer(File dataDir) throws Exception {
        super(dataDir, "graph.json");
    }

    public static void main(String[] args) throws Exception {
        File dir = args.length > 0 ? new File(args[0]) : new File(".");
        System.out.println("Graph API replacement on " + new GraphApiServer(dir).start().getUrl());
    }

    @Override
    protected boolean answer(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        String[] parts = path.split("/");
        boolean edge = parts.length == 3 && parts[2].matches("friends|likes|videos")
                || parts.length == 4 && "videos".equals(parts[2]) && "uploaded".equals(parts[3]);
        boolean ids = "/".equals(path) && query.containsKey("ids");
        if (!edge && !ids) {
            return false;
        }
        JSONObject objects = data.optJSONObject("objects");
        String userId = data.optJSONObject("tokens") != null ? data.optJSONObject("tokens").optString(String.valueOf(query.get("access_token")), null) : null;
        if (userId == null || objects == null) {
            sendJson(exchange, 400, error("Invalid OAuth access token.", 190));
            return true;
        }
        String[] fields = fields(query.get("fields"));
        if (ids) {
            JSONObject reply = new JSONObject();
            for (String id : query.get("ids").split(",")) {
                if (objects.has(id)) {
                    reply.put(id, select(id, objects.getJSONObject(id), fields));
                }
            }
            sendJson(exchange, 200, reply);
            return true;
        }
        String ownerId = "me".equals(parts[1]) ? userId : parts[1];
        JSONObject owner = objects.optJSONObject(ownerId);
        if (owner == null) {
            sendJson(exchange, 404, error("Object with ID '" + ownerId + "' does not exist", 100));
            return true;
        }
        String list = parts.length == 4 ? "uploaded" : "videos".equals(parts[2]) ? "tagged" : parts[2];
        JSONArray all = owner.optJSONArray(list);
        int count = all != null ? all.length() : 0;
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 25;
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(count, offset + limit); i++) {
            String id = all.getString(i);
            page.put(select(id, objects.optJSONObject(id) != null ? objects.getJSONObject(id) : new JSONObject(), fields));
        }
        JSONObject reply = new JSONObject().put("data", page);
        if (offset + limit < count) {
            StringBuilder next = new StringBuilder(getUrl() + path + "?offset=" + (offset + limit));
            for (Map.Entry<String, String> entry : query.entrySet()) {
                if (!"offset".equals(entry.getKey())) {
                    next.append('&').append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }
            reply.put("paging", new JSONObject().put("next", next.toString()));
        }
        sendJson(exchange, 200, reply);
        return true;
    }

    private static JSONObject error(String message, int code) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message).put("type", "OAuthException").put("code", code));
    }

    /**
     * Splits "id,name,picture{url}" at the commas outside braces.
     */
    private static String[] fields(String fields) {
        List<String> list = new ArrayList<>();
        if (fields != null) {
            int depth = 0;
            int start = 0;
            for (int i = 0; i <= fields.length(); i++) {
                char c = i < fields.length() ? fields.charAt(i) : ',';
                depth += c == '{' ? 1 : c == '}' ? -1 : 0;
                if (c == ',' && depth == 0) {
                    list.add(fields.substring(start, i));
                    start = i + 1;
                }
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * The object's asked fields, all but the lists without fields; "picture{url}" gives
     * picture.data.url. Paths of the data folder become this server's URLs.
     */
    private JSONObject select(String id, JSONObject object, String[] fields) throws JSONException {
        JSONObject selected = new JSONObject().put("id", id);
        List<String> names = new ArrayList<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            names.add(keys.next());
        }
        for (String field : fields.length > 0 ? fields : names.toArray(new String[0])) {
            String name = field.replaceAll("\\{.*", "");
            Object value = object.opt(name);
            if (value == null || value instanceof JSONArray || "id".equals(name)) {
                continue;
            }
            if (value instanceof String && ((String) value).startsWith("/")) {
                value = getUrl() + value;
            }
            selected.put(name, field.contains("{") ? new JSONObject().put("data", new JSONObject().put("url", value)) : value);
        }
        return selected;
    }
}
