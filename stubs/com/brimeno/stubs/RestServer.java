// Replacement for the maker's REST server, answering from rest.json in its data folder:
// {"apps": {"APP_ID": {"versions": [{"versionCode": 11, "versionName": "1.1.0", "promptMsg": "..",
//                                    "canDownload": true, "file": "zzfv-1.1.0.apk"}],
//                      "ad": {"adProvider": 5, "adAmazonKey": "", "adBudizzKey": "..", "adMobKey": ".."}}}}
// GET /apk/check?appId=&version= compares with the newest version, /FILE serves that file of the
// data folder, GET /ad/conf?appId= answers the app's ad configuration. The app names
// http://rest.example and http://rest.service.example: point http.proxyHost and http.proxyPort here.
// Start alone: RestServer DATA_FOLDER (it prints its URL).
package com.brimeno.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.Map;

public class RestServer extends StubServer {

    public RestServer(File dataDir) throws Exception {
        super(dataDir, "rest.json");
    }

    public static void main(String[] args) throws Exception {
        File dir = args.length > 0 ? new File(args[0]) : new File(".");
        System.out.println("REST replacement on " + new RestServer(dir).start().getUrl());
    }

    @Override
    protected boolean answer(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        if (!"/apk/check".equals(path) && !"/ad/conf".equals(path)) {
            return false;
        }
        JSONObject apps = data.optJSONObject("apps");
        JSONObject app = apps != null ? apps.optJSONObject(String.valueOf(query.get("appId"))) : null;
        JSONObject reply = new JSONObject().put("success", app != null);
        if (app != null && "/ad/conf".equals(path)) {
            reply.put("response", app.getJSONObject("ad"));
        } else if (app != null) {
            JSONArray versions = app.optJSONArray("versions");
            JSONObject newest = null;
            for (int i = 0; versions != null && i < versions.length(); i++) {
                JSONObject version = versions.getJSONObject(i);
                if (newest == null || version.getInt("versionCode") > newest.getInt("versionCode")) {
                    newest = version;
                }
            }
            int current = Integer.parseInt(query.get("version"));
            JSONObject response = new JSONObject().put("needUpgrade", newest != null && newest.getInt("versionCode") > current);
            if (newest != null && newest.getInt("versionCode") > current) {
                response.put("canDownload", newest.optBoolean("canDownload", true))
                        .put("promptMsg", newest.optString("promptMsg"))
                        .put("versionCode", newest.getInt("versionCode"))
                        .put("versionName", newest.getString("versionName"))
                        .put("downloadUrl", "/" + newest.getString("file"));
            }
            reply.put("response", response);
        }
        sendJson(exchange, 200, reply);
        return true;
    }
}
