/*
 * Stands in for the app's back-end server (not available here): the JSON calls of a
 * synchronisation - device log, task and resource info, parameters, picking a shared task, the
 * chat (Firebase) settings, the token and metadata API, the upload of metadata changes, the
 * metadata sync and the version check.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

final class SyncApi {

    private static final long TOKEN_SECONDS = 3600;

    private final Store store;

    SyncApi(Store store) {
        this.store = store;
    }

    void register(Map<String, StubServer.Handler> routes) {
        routes.put("devicelog/logerror", this::deviceLog);
        routes.put("servicerequest/getinfo", this::taskInfo);
        routes.put("resource/getinfo", this::resourceInfo);
        routes.put("parameter/get", this::parameters);
        routes.put("servicerequest/pick", this::pick);
        routes.put("firebase/configuration/", this::firebase);
        routes.put("auth", this::token);
        routes.put("v1/metadatas/schemas", this::schemas);
        routes.put("v1/metadatas/", this::schemaRows);
        routes.put("metadata/savedata", this::metadataSave);
        routes.put("metadata/sync", this::metadataSync);
        routes.put("security/checklastversion", this::lastVersion);
    }

    static JsonObject obj(JsonElement e) {
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static JsonArray ints(Iterable<Integer> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    private StubServer.Reply deviceLog(StubServer.Request r) {
        JsonElement logs = r.json();
        if (logs != null && logs.isJsonArray()) logs.getAsJsonArray().forEach(store.deviceLogs::add);
        return StubServer.Reply.text("True");
    }

    /** What changed for this device since it last synchronised, from the lists it sends. */
    private StubServer.Reply taskInfo(StubServer.Request r) {
        JsonObject in = obj(r.json());
        Wire.Auth a = Wire.fromJson(obj(in.get("requestAuthentication")));
        int status = store.check(a);
        JsonObject out = new JsonObject();
        out.addProperty("authenticationStatus", status);
        Set<Integer> device = numbers(in.get("serviceRequestIds")), shared = numbers(in.get("sharedServiceRequestIds"));
        JsonObject models = obj(in.get("serviceRequestTypeIdAndVersionCollection"));
        JsonObject metadata = obj(in.get("metadataVersion"));
        JsonArray schemas = new JsonArray(), fresh = new JsonArray(), locked = new JsonArray(), removed = new JsonArray(),
                canceled = new JsonArray(), menu = new JsonArray(), update = new JsonArray(), newModels = new JsonArray(),
                removeModels = new JsonArray(), newShared = new JsonArray(), removedShared = new JsonArray();
        if (status == Store.SUCCESS) {
            for (JsonObject s : store.schemas.values()) {
                JsonElement version = metadata.get(s.get("id").getAsString());
                if (version == null || !version.getAsString().equals(s.get("version").getAsString())) schemas.add(s.get("name"));
            }
            for (Store.Task t : store.tasks.values()) {
                boolean mine = store.mine(t, a);
                if (device.contains(t.id)) {
                    if (!mine || t.finishedAt != 0) removed.add(t.id);
                    else if (t.canceled) canceled.add(t.id);
                    else if (t.locked) locked.add(t.id);
                } else if (shared.contains(t.id)) {
                    if (t.user != null || !store.open(t)) removedShared.add(t.id);
                } else if (store.visible(t, a) && store.open(t)) {
                    (mine ? fresh : newShared).add(t.id);
                }
            }
            for (int n : shared)
                if (!store.tasks.containsKey(n)) removedShared.add(n);
            for (Map.Entry<Integer, JsonObject> w : store.workflows.entrySet()) {
                JsonElement version = models.get(String.valueOf(w.getKey()));
                if (version == null) (Store.bool(w.getValue(), "navigation") ? menu : newModels).add(w.getKey());
                else if (version.getAsInt() != w.getValue().get("version").getAsInt()) update.add(w.getKey());
            }
            for (String n : models.keySet()) if (!store.workflows.containsKey(Integer.parseInt(n))) removeModels.add(Integer.parseInt(n));
        }
        out.add("metadata", schemas);
        out.add("newServiceRequests", fresh);
        out.add("lockedServiceRequests", locked);
        out.add("removedServiceRequests", removed);
        out.add("canceledServiceRequests", canceled);
        out.add("newMenuServiceRequestTypes", menu);
        out.add("serviceRequestTypesToUpdate", update);
        out.add("newServiceRequestTypes", newModels);
        out.add("serviceRequestTypesToRemove", removeModels);
        int version = in.has("configVersion") ? in.get("configVersion").getAsInt() : 0;
        out.addProperty("hasNewParametersVersion", status == Store.SUCCESS && version != parameters().get("Version").getAsInt());
        out.add("newSharedServiceRequests", newShared);
        out.add("removedSharedServiceRequests", removedShared);
        return StubServer.Reply.json(out);
    }

    private static Set<Integer> numbers(JsonElement e) {
        Set<Integer> set = new HashSet<>();
        if (e != null && e.isJsonArray()) e.getAsJsonArray().forEach(n -> set.add(n.getAsInt()));
        return set;
    }

    private JsonObject parameters() {
        return store.settings.getAsJsonObject("parameters");
    }

    /** New, changed and removed resources, plain and JSON apart, against the versions sent. */
    private StubServer.Reply resourceInfo(StubServer.Request r) {
        JsonObject in = obj(r.json());
        int status = store.check(Wire.fromJson(obj(in.get("requestAuthentication"))));
        JsonObject out = new JsonObject();
        out.addProperty("authenticationStatus", status);
        for (String kind : new String[]{"", "Json"}) {
            JsonObject device = obj(in.get("MobileResourceCodeAndVersionCollection" + kind));
            JsonArray fresh = new JsonArray(), changed = new JsonArray(), removed = new JsonArray();
            if (status == Store.SUCCESS) {
                for (JsonObject res : store.resources.values()) {
                    if (Store.bool(res, "json") != kind.equals("Json")) continue;
                    JsonElement version = device.get(res.get("code").getAsString());
                    if (version == null) fresh.add(res.get("code"));
                    else if (version.getAsInt() != res.get("version").getAsInt()) changed.add(res.get("code"));
                }
                for (String code : device.keySet()) {
                    JsonObject res = store.resources.get(code);
                    if (res == null || Store.bool(res, "json") != kind.equals("Json")) removed.add(code);
                }
            }
            out.add("newMobileResources" + kind, fresh);
            out.add("removedMobileResources" + kind, removed);
            out.add("changedMobiledResources" + kind, changed);
        }
        return StubServer.Reply.json(out);
    }

    private StubServer.Reply parameters(StubServer.Request r) {
        JsonObject in = obj(r.json());
        if (store.check(Wire.fromJson(obj(in.get("RequestAuthentication")))) != Store.SUCCESS)
            return new StubServer.Reply(401, "text/plain", new byte[0]);
        return StubServer.Reply.json(parameters());
    }

    /** 0 picked, 1 other user, 2 inactive, 3 locked, 4 excluded (unknown), 6 authentication. */
    private StubServer.Reply pick(StubServer.Request r) {
        JsonObject in = obj(r.json());
        Wire.Auth a = Wire.fromJson(obj(in.get("RequestAuthentication")));
        Store.Task t = store.tasks.get(in.get("ServiceRequestId").getAsInt());
        int status;
        if (store.check(a) != Store.SUCCESS) status = 6;
        else if (t == null) status = 4;
        else if (t.user != null && !store.mine(t, a) || t.company != a.company) status = 1;
        else if (!store.open(t)) status = 2;
        else if (t.locked) status = 3;
        else {
            status = 0;
            t.user = a.login;
            t.shared = false;
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", status);
        return StubServer.Reply.json(out);
    }

    /** The chat settings of the company named in the path. */
    private StubServer.Reply firebase(StubServer.Request r) {
        JsonElement settings = obj(store.settings.get("firebase")).get(r.path);
        return settings == null ? new StubServer.Reply(404, "text/plain", new byte[0]) : StubServer.Reply.json(settings);
    }

    /** Password grant: username, password, workspace (company) -> a bearer token. */
    private StubServer.Reply token(StubServer.Request r) {
        Map<String, String> form = new HashMap<>();
        for (String pair : r.text().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        Wire.Auth a = new Wire.Auth();
        a.login = form.get("username");
        a.password = form.get("password");
        a.company = Integer.parseInt(form.getOrDefault("workspace", "0"));
        if (!"password".equals(form.get("grant_type")) || store.check(a) != Store.SUCCESS)
            return new StubServer.Reply(401, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
        String token = UUID.randomUUID().toString().replace("-", "");
        store.tokens.put(token, a.company + "@" + a.login);
        store.tokenExpiry.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        JsonObject out = new JsonObject();
        out.addProperty("access_token", token);
        out.addProperty("token_type", "Bearer");
        out.addProperty("expires_in", TOKEN_SECONDS);
        return StubServer.Reply.json(out);
    }

    private boolean authorized(StubServer.Request r) {
        String header = r.header("Authorization");
        String token = header == null ? "" : header.substring(header.indexOf(' ') + 1).trim();
        Long expiry = store.tokenExpiry.get(token);
        return expiry != null && expiry > System.currentTimeMillis()
                && store.tokens.get(token).startsWith(r.header("X-Company") + "@");
    }

    private static final StubServer.Reply UNAUTHORIZED = new StubServer.Reply(401, "text/plain", new byte[0]);

    private StubServer.Reply schemas(StubServer.Request r) {
        if (!authorized(r)) return UNAUTHORIZED;
        JsonArray out = new JsonArray();
        List<String> names = r.query.getOrDefault("_name", List.of());
        for (JsonObject s : store.schemas.values()) if (names.contains(s.get("name").getAsString())) out.add(s);
        return StubServer.Reply.json(out);
    }

    /** The rows of one schema as gzip-compressed text, "þ"-separated, header line first. */
    private StubServer.Reply schemaRows(StubServer.Request r) throws IOException {
        if (!authorized(r)) return UNAUTHORIZED;
        if (r.path.endsWith("/excluded")) return metadataExcluded(r);
        JsonObject schema = null;
        for (JsonObject s : store.schemas.values()) if (s.get("id").getAsString().equals(r.path)) schema = s;
        if (schema == null) return new StubServer.Reply(404, "text/plain", new byte[0]);
        List<Map<String, String>> rows = store.schemaRows.get(schema.get("name").getAsString());
        List<String> columns = columns(schema);
        StringBuilder text = new StringBuilder();
        if (!"false".equals(r.param("_header"))) text.append(String.join("\u00fe", columns)).append('\n');
        for (Map<String, String> row : rows) {
            List<String> cells = new ArrayList<>();
            for (String c : columns) cells.add(row.getOrDefault(c, ""));
            text.append(String.join("\u00fe", cells)).append('\n');
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new StubServer.Reply(200, "text/csv; charset=utf-8", bytes.toByteArray());
    }

    private static List<String> columns(JsonObject schema) {
        List<String> names = new ArrayList<>();
        schema.getAsJsonArray("fields").forEach(f -> names.add(f.getAsJsonObject().get("name").getAsString()));
        return names;
    }

    /**
     * Rows changed by scripts on the device: [{"resourceName":name,"data":[row,...]}]. A row replaces the row
     * with the same value in the schema's first column, or is added; the schema version goes up.
     */
    private StubServer.Reply metadataSave(StubServer.Request r) {
        for (JsonElement change : r.json().getAsJsonArray()) {
            store.metadataChanges.add(change);
            String name = Store.str(change.getAsJsonObject(), "resourceName", "");
            JsonObject schema = store.schemas.get(name);
            if (schema == null) continue;
            String key = columns(schema).get(0);
            List<Map<String, String>> rows = store.schemaRows.get(name);
            for (JsonElement e : change.getAsJsonObject().getAsJsonArray("data")) {
                Map<String, String> row = new LinkedHashMap<>();
                e.getAsJsonObject().entrySet().forEach(c -> row.put(c.getKey(), c.getValue().isJsonNull() ? "" : c.getValue().getAsString()));
                rows.removeIf(old -> old.get(key).equals(row.get(key)));
                rows.add(row);
            }
            bump(schema);
        }
        return StubServer.Reply.text("True");
    }

    /** Rows used up on the device (PUT <id>/excluded): [{"idMetadata":id,"data":[row,...]}], removed by first column. */
    private StubServer.Reply metadataExcluded(StubServer.Request r) {
        String id = r.path.substring(0, r.path.indexOf('/'));
        for (JsonObject schema : store.schemas.values()) {
            if (!schema.get("id").getAsString().equals(id)) continue;
            String key = columns(schema).get(0);
            List<Map<String, String>> rows = store.schemaRows.get(schema.get("name").getAsString());
            for (JsonElement change : r.json().getAsJsonArray()) {
                store.metadataChanges.add(change);
                for (JsonElement e : change.getAsJsonObject().getAsJsonArray("data"))
                    rows.removeIf(row -> row.get(key).equals(Store.str(e.getAsJsonObject(), key, null)));
            }
            bump(schema);
            return StubServer.Reply.text("");
        }
        return new StubServer.Reply(404, "text/plain", new byte[0]);
    }

    private void bump(JsonObject schema) {
        schema.addProperty("version", String.valueOf(Integer.parseInt(schema.get("version").getAsString()) + 1));
        store.schemaChanged.put(schema.get("name").getAsString(), System.currentTimeMillis());
    }

    /** The schemas changed after LastUpdate ("yyyy-MM-dd HH:mm:ss"; all of them when it is empty), for a good login. */
    private StubServer.Reply metadataSync(StubServer.Request r) throws IOException {
        JsonObject in = obj(r.json());
        int status = store.check(Wire.fromJson(obj(in.get("RequestAuthentication"))));
        String last = Store.str(in, "LastUpdate", "");
        long since;
        try {
            since = last.isEmpty() ? Long.MIN_VALUE : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(last).getTime();
        } catch (ParseException e) {
            throw new IOException(e);
        }
        JsonArray resources = new JsonArray();
        if (status == Store.SUCCESS)
            for (JsonObject s : store.schemas.values())
                if (store.schemaChanged.get(s.get("name").getAsString()) > since) resources.add(s);
        JsonObject out = new JsonObject();
        out.addProperty("authenticationStatus", status);
        out.add("resources", resources);
        return StubServer.Reply.json(out);
    }

    /** The app version that the server offers, for a good login. */
    private StubServer.Reply lastVersion(StubServer.Request r) {
        int status = store.check(Wire.fromJson(obj(obj(r.json()).get("Authentication"))));
        JsonObject out = new JsonObject();
        out.addProperty("authenticationStatus", status);
        if (status == Store.SUCCESS) out.add("version", store.settings.get("lastVersion"));
        return StubServer.Reply.json(out);
    }
}
