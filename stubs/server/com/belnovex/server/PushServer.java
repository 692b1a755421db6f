/*
 * Stand-in for the BelnoVex push server, which can't be had here: a small in-memory replacement of just
 * the endpoints the SDK (com.belnovex.android) calls, served over HTTP on 127.0.0.1. It checks appid and
 * appkey, gives each new device token an idx, keeps each device's token, tags, push activity (A/D) and
 * identity, and the push messages it is given at start (stubs/server/pushes.json), marked opened per
 * device on checkPush. Tests and the start (Launcher) run it in-process; it prints each answer it gives.
 */
package com.belnovex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushServer {

    public static class Device {
        public String appId;
        public String token;
        public String activity = "A";
        public String identity;
        public final Set<String> tags = new LinkedHashSet<>();
        public final Set<String> opened = new LinkedHashSet<>();
        public int connections;
    }

    private final JSONObject data;
    public final Map<String, Device> devices = new LinkedHashMap<>();
    public int installs;
    private int nextIdx = 1;
    private HttpServer server;

    /** data: {"apps": {appid: appkey}, "pushes": [push, ...]} */
    public PushServer(String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
    }

    /** Starts on 127.0.0.1 and returns the base URL the SDK is pointed at. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rest/v3/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".jsp", "");
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JSONObject result;
        try {
            result = answer(name, params);
        } catch (JSONException e) {
            result = reply("500", e.toString());
        }
        System.out.println("[push server] " + name + " -> " + result);
        byte[] body = result.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject reply(String code, String msg) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code).put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    private synchronized JSONObject answer(String name, Map<String, String> params) throws JSONException {
        String appId = params.get("appid");
        JSONObject apps = data.getJSONObject("apps");
        if (appId == null || !apps.has(appId) || !apps.getString(appId).equals(params.get("appkey"))) {
            return reply("403", "wrong appid or appkey");
        }
        if (name.equals("setDevice")) {
            for (Map.Entry<String, Device> entry : devices.entrySet()) {
                if (entry.getValue().appId.equals(appId) && entry.getValue().token.equals(params.get("device"))) {
                    return reply("504", "already registered").put("idx", entry.getKey());
                }
            }
            Device device = new Device();
            device.appId = appId;
            device.token = params.get("device");
            String idx = String.valueOf(nextIdx++);
            devices.put(idx, device);
            return reply("200", "registered").put("idx", idx);
        }
        if (name.equals("setInstallApp")) {
            installs++;
            return reply("200", "install counted");
        }

        String idx = params.get("token_idx");
        Device device = devices.get(idx);
        if (device == null || !device.appId.equals(appId)) {
            return reply("404", "no device with idx " + idx);
        }
        switch (name) {
            case "chgDeviceToken":
                device.token = params.get("device");
                if (params.containsKey("active")) {
                    device.activity = params.get("active");
                }
                return reply("200", "token changed").put("idx", idx);
            case "beConnected":
                device.connections++;
                return reply("200", "connected");
            case "setBePush":
                device.activity = params.get("active");
                return reply("200", "push " + device.activity);
            case "getDeviceInfo":
                return reply("200", "device").put("device", device.token).put("activity", device.activity)
                        .put("identity", device.identity == null ? "" : device.identity).put("tagCount", device.tags.size());
            case "getTagList":
                JSONArray tags = new JSONArray();
                for (String tag : device.tags) {
                    tags.put(new JSONObject().put("tag", tag));
                }
                return reply("200", "tags").put("total", tags.length()).put("tagList", tags);
            case "setTag":
                device.tags.add(params.get("tag"));
                return reply("200", "tag set");
            case "removeTag":
                return device.tags.remove(params.get("tag")) ? reply("200", "tag removed") : reply("504", "no such tag");
            case "removeAllTag":
                device.tags.clear();
                return reply("200", "tags removed");
            case "setIdentity":
                device.identity = params.get("identity");
                return reply("200", "identity set");
            case "checkPush":
                JSONArray pushes = data.getJSONArray("pushes");
                for (int i = 0; i < pushes.length(); i++) {
                    if (pushes.getJSONObject(i).getString("msgTag").equals(params.get("msgTag"))) {
                        device.opened.add(params.get("msgTag"));
                        return reply("200", "opened");
                    }
                }
                return reply("404", "no such push");
            case "getPushList":
                JSONArray list = new JSONArray();
                JSONArray all = data.getJSONArray("pushes");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject push = new JSONObject(all.getJSONObject(i).toString());
                    list.put(push.put("opened", device.opened.contains(push.getString("msgTag")) ? "Y" : "N"));
                }
                return reply("200", "push list").put("total", list.length()).put("pushList", list);
            default:
                return reply("404", "no endpoint " + name);
        }
    }
}
