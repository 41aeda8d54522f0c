/*
 * Stand-in for the cloud (replaces the HTTP server behind Urls.url_server, the chat-completions service and the MQTT
 * broker the panel and the edge use). One process: a JDK HttpServer on a free port of 127.0.0.1 serving every endpoint
 * the Biz classes and the edge call, state in memory seeded from cloud-data.json beside this file, Debian's mosquitto
 * started as a child process on a free port, and a paho client that relays control requests to the edge's command
 * topics and keeps the state from the edge's reports. The chat endpoint has no model: it builds its answer from the
 * question. Run on its own: main([data file]).
 */
package com.app.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class StandInCloud {
    public static final String DEFAULT_DATA = "stubs/server/com/app/cloud/cloud-data.json";

    private final Gson gson = new Gson();
    private final JsonObject data = new JsonObject();
    private final String dataFile;
    private final AtomicLong messageId = new AtomicLong();
    /** Paths (e.g. "system/launch/appConfig") answered with HTTP 500, for failure tests. */
    public final Set<String> failing = Collections.synchronizedSet(new HashSet<>());
    /** Every MQTT message relayed to the edge, as "topic payload". */
    public final List<String> published = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private Process broker;
    private MqttAsyncClient mqtt;
    private int port, mqttPort;
    private JsonObject user;

    public StandInCloud(String dataFile) throws Exception {
        this.dataFile = dataFile;
        reset();
    }

    /** Back to the data file's state, no failing paths, nothing published, nobody logged in. */
    public synchronized void reset() throws Exception {
        new HashSet<>(data.keySet()).forEach(data::remove);
        JsonParser.parseString(new String(Files.readAllBytes(new File(dataFile).toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject().entrySet().forEach(e -> data.add(e.getKey(), e.getValue()));
        failing.clear();
        published.clear();
        user = null;
    }

    public static void main(String[] args) throws Exception {
        StandInCloud cloud = new StandInCloud(args.length > 0 ? args[0] : DEFAULT_DATA).start();
        System.out.println("stand-in cloud: " + cloud.baseUrl() + "  broker: " + System.getProperty("ral.mqtt.broker"));
        Thread.currentThread().join();
    }

    /** Starts the broker, the HTTP server and the relay, and sets ral.server.url, ral.mqtt.broker and ral.chat.url. */
    public StandInCloud start() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            mqttPort = s.getLocalPort();
        }
        File conf = File.createTempFile("mosquitto", ".conf");
        conf.deleteOnExit();
        Files.write(conf.toPath(), ("listener " + mqttPort + " 127.0.0.1\nallow_anonymous true\n").getBytes());
        // a shell beside the broker ends it when this JVM ends, also when no shutdown hook runs
        broker = new ProcessBuilder("sh", "-c", "/usr/sbin/mosquitto -c \"$0\" & m=$!; trap 'kill $m; wait $m; exit' TERM; "
                + "while kill -0 $1 2>/dev/null && kill -0 $m 2>/dev/null; do sleep 1; done; kill $m 2>/dev/null; wait $m",
                conf.getPath(), String.valueOf(ProcessHandle.current().pid()))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", mqttPort)) {
                break;
            } catch (Exception e) {
                if (i > 100 || !broker.isAlive()) throw new IllegalStateException("mosquitto did not start", e);
                Thread.sleep(50);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-cloud");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        port = server.getAddress().getPort();
        mqtt = new MqttAsyncClient("tcp://127.0.0.1:" + mqttPort, "stand-in-cloud", new MemoryPersistence());
        mqtt.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) {
            }

            public void messageArrived(String topic, MqttMessage message) {
                onEdgeMessage(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        options.setMaxInflight(1000);
        mqtt.connect(options).waitForCompletion(5000);
        mqtt.subscribe(new String[]{"edge/+/systemstate/sync", "edge/+/properties/report"}, new int[]{1, 1}).waitForCompletion(5000);
        System.setProperty("ral.server.url", baseUrl());
        System.setProperty("ral.mqtt.broker", "tcp://127.0.0.1:" + mqttPort);
        System.setProperty("ral.chat.url", baseUrl() + "chat/completions");
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    public int mqttPort() {
        return mqttPort;
    }

    /** The live state (the data file's shape); change it inside synchronized (cloud). */
    public JsonObject state() {
        return data;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            JsonObject p = new JsonObject();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String kv : query.split("&")) {
                    String[] a = kv.split("=", 2);
                    p.addProperty(URLDecoder.decode(a[0], "UTF-8"), a.length > 1 ? URLDecoder.decode(a[1], "UTF-8") : "");
                }
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (body.trim().startsWith("{")) JsonParser.parseString(body).getAsJsonObject().entrySet().forEach(e -> p.add(e.getKey(), e.getValue()));
            if (failing.contains(path)) {
                send(ex, 500, "text/plain", "stand-in failure");
            } else if (path.startsWith("pages/")) {
                String name = path.substring(6).replace(".html", "");
                String html = "<html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body>"
                        + (data.getAsJsonObject("pages").has(name) ? data.getAsJsonObject("pages").get(name).getAsString() : "") + "</body></html>";
                send(ex, 200, "text/html; charset=utf-8", html);
            } else if (path.startsWith("download/")) {
                send(ex, 200, "application/octet-stream", "stand-in apk");
            } else if (path.equals("chat/completions")) {
                send(ex, 200, "application/json", gson.toJson(chat(p)));
            } else {
                JsonObject answer;
                synchronized (this) {
                    answer = route(path, p);
                }
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e));
            } catch (Exception ignored) {
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject ok(JsonElement d) {
        JsonObject o = fail(0, "ok");
        o.add("data", d);
        return o;
    }

    private static JsonObject fail(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    private static String s(JsonObject p, String key) {
        return p.has(key) && !p.get(key).isJsonNull() ? p.get(key).getAsString() : null;
    }

    private JsonObject route(String path, JsonObject p) {
        String edgeNo = s(p, "edgeNo"), deviceNo = s(p, "deviceNo");
        switch (path) {
            case "system/passport/login":
                return login(s(p, "username"), s(p, "password"));
            case "system/passport/loginOut":
            case "system/app/feedback":
                if (p.has("content")) data.getAsJsonArray("feedbacks").add(p);
                return ok(null);
            case "system/user/profile":
                JsonObject profile = currentUser().deepCopy();
                profile.remove("password");
                return ok(profile);
            case "system/user/edit":
                currentUser().addProperty("userNickname", s(p, "userNickname"));
                return ok(null);
            case "system/user/updatePwd":
                if (!currentUser().get("password").getAsString().equals(s(p, "oldPwd"))) return fail(1, "原密码错误");
                currentUser().addProperty("password", s(p, "newPwd"));
                return ok(null);
            case "system/home/listEdge":
                return ok(data.get("boxes"));
            case "system/home/systemState":
                JsonObject st = systemState(edgeNo);
                return st == null ? fail(1, "面板不存在") : ok(st);
            case "system/home/cityWeather":
                return ok(data.get("weather"));
            case "system/home/listNotice":
                JsonArray all = data.getAsJsonArray("notices"), page = new JsonArray();
                int from = (Integer.parseInt(p.has("page") ? s(p, "page") : "1") - 1) * 10;
                for (int i = from; i < Math.min(all.size(), from + 10); i++) page.add(all.get(i));
                return ok(page);
            case "system/home/getLastTheme":
                return ok(data.get("theme"));
            case "system/home/getElecRecord":
                return ok(data.getAsJsonObject("elecRecord").get(s(p, "type")));
            case "system/home/todayElecLogs":
                return ok(data.get("todayElec"));
            case "system/launch/appConfig":
                JsonObject conf = data.getAsJsonObject("appConfig").deepCopy();
                for (String key : conf.getAsJsonObject("appConf").keySet()) absolute(conf.getAsJsonObject("appConf"), key);
                return ok(conf);
            case "system/launch/appVersion":
                JsonObject version = data.getAsJsonObject("appVersion").deepCopy();
                absolute(version, "downloadUrl");
                return ok(version);
            case "system/smartHome/deviceGroups":
                JsonObject groups = data.getAsJsonObject("groups");
                return ok(edgeNo != null && groups.has(edgeNo) ? groups.get(edgeNo) : new JsonArray());
            case "system/smartHome/getInfo":
                JsonObject d = detail(s(p, "deviceId"));
                return d == null ? fail(1, "设备不存在") : ok(d);
            case "system/smartHome/tempTrend":
                return ok(data.getAsJsonObject("tempTrend").get(s(p, "type")));
            case "system/smartHome/getStatus":
                JsonObject status = data.getAsJsonObject("deviceStatus");
                return ok(status.has(deviceNo) ? status.get(deviceNo) : new JsonObject());
            case "system/smartHome/commands":
                JsonArray commands = data.getAsJsonObject("deviceCommands").has(deviceNo)
                        ? data.getAsJsonObject("deviceCommands").getAsJsonArray(deviceNo) : new JsonArray();
                if (!p.has("code")) return ok(commands);
                for (JsonElement c : commands) {
                    if (c.getAsJsonObject().get("code").getAsString().equals(s(p, "code"))) {
                        writeProperties(deviceNo, c.getAsJsonObject().getAsJsonObject("properties"));
                        return ok(null);
                    }
                }
                return fail(1, "不支持的指令");
            case "system/business/changeSwitch":
                return setSystem(edgeNo, "systemSwitch", p.get("systemSwitch"));
            case "system/business/changeMode":
                if (systemState(edgeNo) != null) systemState(edgeNo).addProperty("systemSwitch", true);
                return setSystem(edgeNo, "mode", p.get("mode"));
            case "system/business/changeScene":
                return setSystem(edgeNo, "scene", p.get("scene"));
            case "system/business/changeWindSpeed":
                return setSystem(edgeNo, "fanSpeed", p.get("fanSpeed"));
            case "system/config/runtime":
                return runtime(s(p, "no"), p.get("enable").getAsBoolean(), s(p, "start"), s(p, "end"));
            case "system/writeProperties/powerSet":
                boolean on = "1".equals(s(p, "value")) || "true".equals(s(p, "value"));
                JsonObject power = new JsonObject();
                power.addProperty("switch", on);
                writeProperties(deviceNo, power);
                return ok(new JsonPrimitive(on));
            case "system/writeProperties/tempSet":
                return writeNumber(deviceNo, "tempSet", s(p, "value"));
            case "system/writeProperties/modeSet":
                return writeNumber(deviceNo, "mode", s(p, "value"));
            case "system/writeProperties/windSpeedSet":
                return writeNumber(deviceNo, "windSpeedSet", s(p, "value"));
            case "platform/auth/getMqttConfig":
                JsonObject mq = new JsonObject();
                mq.add("secret", data.get("mqttSecret"));
                mq.addProperty("ts", String.valueOf(System.currentTimeMillis()));
                mq.addProperty("serverUrl", "127.0.0.1");
                mq.addProperty("port", mqttPort);
                return ok(mq);
            case "platform/weather":
                JsonObject w = new JsonObject();
                for (String key : new String[]{"temp", "humidity", "condition"}) w.add(key, data.getAsJsonObject("weather").get(key));
                return ok(w);
            case "platform/edge/systemState":
                JsonObject sys = systemState(edgeNo);
                if (sys == null) return fail(1, "面板不存在");
                JsonObject e = new JsonObject();
                for (String key : new String[]{"systemSwitch", "mode", "scene", "fanSpeed"}) e.add(key, sys.get(key));
                return ok(e);
            default:
                return fail(404, "no such endpoint: " + path);
        }
    }

    private void absolute(JsonObject o, String key) {
        if (o.has(key) && !o.get(key).getAsString().startsWith("http")) o.addProperty(key, baseUrl() + o.get(key).getAsString());
    }

    private JsonObject currentUser() {
        return user != null ? user : data.getAsJsonArray("users").get(0).getAsJsonObject();
    }

    private JsonObject login(String username, String password) {
        for (JsonElement u : data.getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("userName").getAsString().equals(username)) {
                if (!u.getAsJsonObject().get("password").getAsString().equals(password)) return fail(1, "用户名或密码错误");
                user = u.getAsJsonObject();
                JsonObject token = new JsonObject();
                token.addProperty("token", UUID.randomUUID().toString());
                token.addProperty("expire", System.currentTimeMillis() + data.get("tokenHours").getAsLong() * 3600_000L);
                return ok(token);
            }
        }
        return fail(1, "用户不存在");
    }

    // ---------------------------------------------------------------- state

    private JsonObject systemState(String edgeNo) {
        JsonObject all = data.getAsJsonObject("systemStates");
        return edgeNo != null && all.has(edgeNo) ? all.getAsJsonObject(edgeNo) : null;
    }

    private JsonObject detail(String deviceId) {
        JsonObject details = data.getAsJsonObject("details");
        if (deviceId == null || !details.has(deviceId)) return null;
        JsonObject d = details.getAsJsonObject(deviceId);
        if (!d.has("modeEleList")) d.add("modeEleList", data.get("modeEleList"));
        if (!d.getAsJsonObject("windSpeedSet").has("dataType")) {
            JsonObject type = new JsonObject();
            type.add("elements", data.get("windElements"));
            d.getAsJsonObject("windSpeedSet").add("dataType", type);
        }
        return d;
    }

    private JsonObject detailOf(String deviceNo) {
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("details").entrySet()) {
            if (e.getValue().getAsJsonObject().get("deviceNo").getAsString().equals(deviceNo)) return detail(e.getKey());
        }
        return null;
    }

    /** deviceNo -> [row, edgeNo] for every device row in the groups. */
    private Map<String, Object[]> rows() {
        Map<String, Object[]> rows = new HashMap<>();
        for (Map.Entry<String, JsonElement> box : data.getAsJsonObject("groups").entrySet()) {
            for (JsonElement group : box.getValue().getAsJsonArray()) {
                for (Map.Entry<String, JsonElement> cate : group.getAsJsonObject().getAsJsonObject("areaMap").entrySet()) {
                    for (JsonElement row : cate.getValue().getAsJsonArray()) {
                        rows.put(row.getAsJsonObject().get("deviceNo").getAsString(), new Object[]{row, box.getKey()});
                    }
                }
            }
        }
        return rows;
    }

    private JsonObject setSystem(String edgeNo, String key, JsonElement value) {
        JsonObject st = systemState(edgeNo);
        if (st == null || value == null) return fail(1, "面板不存在");
        st.add(key, value);
        JsonObject content = new JsonObject();
        content.add(key, value);
        if (key.equals("mode")) content.addProperty("systemSwitch", true);
        JsonObject msg = new JsonObject();
        msg.add("content", content);
        relay(edgeNo, "systemstate/set", msg);
        return ok(null);
    }

    private JsonObject runtime(String no, boolean enable, String start, String end) {
        JsonObject content = new JsonObject(), period = new JsonObject(), saved = new JsonObject();
        content.addProperty("enable", enable);
        period.addProperty("start", start);
        period.addProperty("end", end);
        content.add("list", new JsonArray());
        content.getAsJsonArray("list").add(period);
        saved.addProperty("startTime", start);
        saved.addProperty("endTime", end);
        JsonObject target = systemState(no), msg = new JsonObject();
        String edgeNo = no;
        if (target != null) {
            msg.addProperty("type", "sysRuntimeSet");
        } else {
            Object[] row = rows().get(no);
            target = detailOf(no);
            if (row == null || target == null) return fail(1, "设备不存在");
            edgeNo = (String) row[1];
            content.addProperty("deviceId", no);
            msg.addProperty("type", "deviceRuntimeSet");
        }
        JsonObject runtime = target.getAsJsonObject("runtime");
        runtime.addProperty("enable", enable);
        runtime.add("list", new JsonArray());
        runtime.getAsJsonArray("list").add(saved);
        msg.add("content", content);
        relay(edgeNo, "others/set", msg);
        return ok(null);
    }

    private JsonObject writeNumber(String deviceNo, String property, String value) {
        double v = Double.parseDouble(value);
        JsonObject props = new JsonObject();
        props.addProperty(property, v == Math.rint(v) ? (Number) (long) v : (Number) v);
        return writeProperties(deviceNo, props) ? ok(null) : fail(1, "设备不存在");
    }

    /** Applies the properties to the state and relays them to the device's edge. */
    private boolean writeProperties(String deviceNo, JsonObject props) {
        Object[] row = rows().get(deviceNo);
        if (row == null) return false;
        applyProperties(deviceNo, props);
        JsonObject msg = new JsonObject();
        msg.addProperty("deviceId", deviceNo);
        msg.add("properties", props);
        relay((String) row[1], "properties/write", msg);
        return true;
    }

    private static String text(JsonElement v) {
        if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
            double d = v.getAsDouble();
            if (d == Math.rint(d) && !v.getAsString().contains(".")) return String.valueOf((long) d);
        }
        return v.getAsString();
    }

    private void applyProperties(String deviceNo, JsonObject props) {
        Object[] r = rows().get(deviceNo);
        JsonObject row = r == null ? null : (JsonObject) r[0], d = detailOf(deviceNo);
        JsonObject status = data.getAsJsonObject("deviceStatus");
        for (Map.Entry<String, JsonElement> e : props.entrySet()) {
            String key = e.getKey(), value = text(e.getValue());
            if (status.has(deviceNo)) status.getAsJsonObject(deviceNo).add(key, e.getValue());
            boolean on = "true".equals(value) || "1".equals(value);
            if (row != null && key.equals("switch")) row.addProperty("power", on);
            if (row != null && (key.equals("temperature") || key.equals("humidity"))) row.addProperty(key, value);
            if (d != null) {
                switch (key) {
                    case "switch":
                        d.add("switchValue", d.get(on ? "switchTrueValue" : "switchFalseValue"));
                        break;
                    case "temperature":
                    case "humidity":
                        d.addProperty(key, value);
                        break;
                    case "tempSet":
                        d.getAsJsonObject("tempSet").addProperty("value", value);
                        break;
                    case "windSpeedSet":
                        d.getAsJsonObject("windSpeedSet").addProperty("value", value);
                        break;
                    case "mode":
                        for (JsonElement m : d.getAsJsonArray("modeEleList")) {
                            if (m.getAsJsonObject().get("value").getAsString().equals(value)) d.add("mode", m);
                        }
                        break;
                }
            }
            for (Map.Entry<String, JsonElement> st : data.getAsJsonObject("systemStates").entrySet()) {
                if (!deviceNo.equals(st.getValue().getAsJsonObject().get("deviceNo").getAsString())) continue;
                for (JsonElement aq : st.getValue().getAsJsonObject().getAsJsonArray("airQualitys")) {
                    if (aq.getAsJsonObject().get("key").getAsString().equals(key)) aq.getAsJsonObject().addProperty("value", value);
                }
            }
        }
    }

    // ---------------------------------------------------------------- MQTT

    private void relay(String edgeNo, String suffix, JsonObject msg) {
        JsonObject payload = new JsonObject();
        payload.addProperty("messageId", "cloud-" + messageId.incrementAndGet());
        payload.addProperty("timestamp", System.currentTimeMillis());
        msg.entrySet().forEach(e -> payload.add(e.getKey(), e.getValue()));
        String topic = "edge/" + edgeNo + "/" + suffix, json = gson.toJson(payload);
        published.add(topic + " " + json);
        try {
            mqtt.publish(topic, json.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (Exception e) {
            System.err.println("stand-in cloud: relay failed " + topic + ": " + e);
        }
    }

    private synchronized void onEdgeMessage(String topic, String payload) {
        try {
            String edgeNo = topic.split("/")[1];
            JsonObject msg = JsonParser.parseString(payload).getAsJsonObject();
            if (topic.endsWith("/systemstate/sync")) {
                JsonObject st = systemState(edgeNo), content = msg.getAsJsonObject("content");
                if (st == null || content == null) return;
                for (String key : new String[]{"systemSwitch", "mode", "scene", "fanSpeed"}) {
                    if (content.has(key) && !content.get(key).isJsonNull()) st.add(key, content.get(key));
                }
            } else if (msg.has("deviceId") && msg.has("properties")) {
                applyProperties(msg.get("deviceId").getAsString(), msg.getAsJsonObject("properties"));
            }
        } catch (Exception e) {
            System.err.println("stand-in cloud: bad message on " + topic + ": " + e);
        }
    }

    // ---------------------------------------------------------------- chat

    private JsonObject chat(JsonObject request) {
        // Unlike a chat-completions service, the reply reads only the last message, echoes the
        // request's model and leaves out fields such as created and usage.
        String question = "";
        if (request.has("messages")) {
            JsonArray messages = request.getAsJsonArray("messages");
            question = messages.get(messages.size() - 1).getAsJsonObject().get("content").getAsString();
        }
        String answer = "关于“" + question + "”：这是本地演示服务的回答，它没有接入大模型，只根据问题的文字作答。"
                + "您的问题共 " + question.length() + " 个字，可以换个说法再问一次，或说“关闭深度搜索”返回。";
        JsonObject message = new JsonObject(), choice = new JsonObject(), o = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", answer);
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", "stop");
        o.addProperty("id", "chatcmpl-" + messageId.incrementAndGet());
        o.addProperty("object", "chat.completion");
        o.add("model", request.get("model"));
        o.add("choices", new JsonArray());
        o.getAsJsonArray("choices").add(choice);
        return o;
    }
}
