/*
 * Stands in for the app's back-end server (not available here): the binary (DataOutputStream)
 * calls - login, uploads of offline tasks, device status, transitions, locations and cell ids,
 * downloads of workflows, tasks and resources, unlocking a task and the service call.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BinaryApi {

    private final Store store;

    BinaryApi(Store store) {
        this.store = store;
    }

    void register(Map<String, StubServer.Handler> routes) {
        routes.put("security/login", this::login);
        routes.put("movement/servicerequestoffline", this::offlineTasks);
        routes.put("movement/userdevicestatus", this::deviceStatus);
        routes.put("movement/savedata", this::envelope);
        routes.put("servicerequesttype/get", this::workflow);
        routes.put("servicerequest/get", this::tasks);
        routes.put("servicerequest/unlock", this::unlock);
        routes.put("resource/get", this::resources);
        routes.put("service/call", this::serviceCall);
    }

    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    private static StubServer.Reply reply(Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        body.write(out);
        out.flush();
        return StubServer.Reply.binary(bytes.toByteArray());
    }

    /** auth, version, device time, platform, registration id -> status byte, subscriber id. */
    private StubServer.Reply login(StubServer.Request r) throws IOException {
        DataInputStream in = r.data();
        Wire.Auth a = Wire.readAuth(in);
        int status = store.check(a);
        JsonObject login = new JsonObject();
        login.addProperty("version", in.readUTF());
        login.addProperty("deviceTime", in.readLong());
        login.addProperty("platform", in.readShort());
        login.addProperty("registrationId", in.readUTF());
        login.addProperty("imei", a.imei);
        login.addProperty("at", System.currentTimeMillis());
        if (status == Store.SUCCESS) store.logins.put(Store.key(a), login);
        long subscriber = status == Store.SUCCESS ? store.user(a.company, a.login).get("subscriberId").getAsLong() : 0;
        return reply(out -> {
            out.writeByte(status);
            out.writeLong(subscriber);
        });
    }

    /** Tasks created on the device become server tasks under the device's task number. */
    private StubServer.Reply offlineTasks(StubServer.Request r) throws IOException {
        DataInputStream in = r.data();
        Wire.Auth a = Wire.readAuth(in);
        boolean ok = store.check(a) == Store.SUCCESS;
        List<Long> accepted = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) {
            long id = in.readLong();
            Store.Task t = new Store.Task();
            t.id = in.readInt();
            t.workflow = in.readInt();
            t.scheduled = in.readLong();
            t.observation = in.readUTF();
            t.code = in.readUTF();
            int client = in.readInt();
            String address = in.readUTF();
            double latitude = in.readDouble(), longitude = in.readDouble();
            if (!ok) continue;
            if (t.code.isEmpty()) t.code = String.valueOf(t.id);
            t.title = t.code;
            t.user = a.login;
            t.company = a.company;
            t.downloaded = true;
            // The device sends the customer's id; the task names its customer by code.
            for (JsonObject c : store.customers) {
                if (String.valueOf(client).equals(Store.str(c, "id", null))) t.customer = Store.str(c, "Code", null);
            }
            if (!address.isEmpty()) t.vars.put("os_address_var", address);
            if (latitude != 0 || longitude != 0) {
                t.vars.put("os_location_var_latitude", String.valueOf(latitude));
                t.vars.put("os_location_var_longitude", String.valueOf(longitude));
            }
            store.tasks.putIfAbsent(t.id, t);
            accepted.add(id);
        }
        return reply(out -> Wire.writeLongs(out, accepted, accepted.size()));
    }

    private StubServer.Reply deviceStatus(StubServer.Request r) throws IOException {
        DataInputStream in = r.data();
        Wire.Auth a = Wire.readAuth(in);
        JsonObject status = new JsonObject();
        status.addProperty("battery", in.readShort());
        status.addProperty("signalStrength", in.readShort());
        status.addProperty("gps", in.readBoolean());
        status.addProperty("mobileData", in.readBoolean());
        status.addProperty("networkType", in.readUTF());
        status.addProperty("at", System.currentTimeMillis());
        if (store.check(a) == Store.SUCCESS) store.deviceStatus.put(Store.key(a), status);
        return StubServer.Reply.binary(new byte[0]);
    }

    /** Transitions, cell ids and locations; every record taken is acknowledged by its id. */
    private StubServer.Reply envelope(StubServer.Request r) throws IOException {
        DataInputStream in = r.data();
        Wire.Auth a = Wire.readAuth(in);
        int status = store.check(a);
        long sent = in.readLong();
        List<Long> transitionIds = new ArrayList<>(), lbsIds = new ArrayList<>(), coordinateIds = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) {
            Store.Transition t = new Store.Transition();
            t.task = in.readInt();
            t.step = in.readInt();
            t.description = in.readUTF();
            t.enable = in.readLong();
            t.finish = in.readLong();
            t.vars = Wire.readMap(in);
            t.next = in.readInt();
            t.deviceId = in.readLong();
            t.type = in.readInt();
            in.readLong(); // authentication code
            byte[] photo = Wire.readBytes(in);
            t.photo = photo.length > 0 ? photo : null;
            t.user = a.login;
            t.company = a.company;
            t.received = System.currentTimeMillis();
            if (status != Store.SUCCESS) continue;
            store.record(t);
            transitionIds.add(t.deviceId);
        }
        for (int i = in.readInt(); i > 0; i--) {
            JsonObject cell = readLbs(in);
            if (status != Store.SUCCESS) continue;
            cell.addProperty("user", a.login);
            store.lbs.add(cell);
            lbsIds.add(cell.get("id").getAsLong());
        }
        for (int i = in.readInt(); i > 0; i--) {
            JsonObject c = new JsonObject();
            for (String key : new String[]{"latitude", "longitude", "altitude", "verticalPrecision",
                    "horizontalPrecision", "type", "user", "message"}) c.addProperty(key, in.readUTF());
            for (String key : new String[]{"id", "gpsTime", "systemDate", "locationId", "authenticationCode"})
                c.addProperty(key, in.readLong());
            c.addProperty("valid", in.readBoolean());
            boolean hasLbs = in.readBoolean();
            c.addProperty("bearing", in.readDouble());
            c.addProperty("speed", in.readDouble());
            if (hasLbs) c.add("lbs", readLbs(in));
            if (status != Store.SUCCESS) continue;
            c.addProperty("login", a.login);
            c.addProperty("company", a.company);
            c.addProperty("envelope", sent);
            store.coordinates.add(c);
            coordinateIds.add(c.get("id").getAsLong());
        }
        return reply(out -> {
            out.writeByte(status);
            Wire.writeLongs(out, transitionIds, transitionIds.size());
            Wire.writeLongs(out, lbsIds, lbsIds.size());
            Wire.writeLongs(out, coordinateIds, coordinateIds.size());
        });
    }

    private static JsonObject readLbs(DataInputStream in) throws IOException {
        JsonObject cell = new JsonObject();
        for (String key : new String[]{"cellId", "mcc", "mnc", "lac"}) cell.addProperty(key, in.readUTF());
        for (String key : new String[]{"captureTime", "authenticationCode", "id"}) cell.addProperty(key, in.readLong());
        return cell;
    }

    /** number, name, gps, navigation, version, model bytes, options. Unknown number: empty body. */
    private StubServer.Reply workflow(StubServer.Request r) throws IOException {
        DataInputStream in = r.data();
        Wire.Auth a = Wire.readAuth(in);
        int number = in.readInt();
        JsonObject w = store.workflows.get(number);
        if (store.check(a) != Store.SUCCESS || w == null) return StubServer.Reply.binary(new byte[0]);
        return reply(out -> {
            out.writeInt(number);
            out.writeUTF(w.get("name").getAsString());
            out.writeBoolean(Store.bool(w, "useGps"));
            out.writeBoolean(Store.bool(w, "navigation"));
            out.writeInt(w.get("version").getAsInt());
            Wire.writeBytes(out, store.workflowBodies.get(number).getBytes(StandardCharsets.UTF_8));
            Map<String, String> options = new LinkedHashMap<>();
            if (w.has("options")) w.getAsJsonObject("options").entrySet().forEach(e -> options.put(e.getKey(), e.getValue().getAsString()));
            Wire.writeMap(out, options);
        });
    }

    /** The asked tasks the user may have: number, workflow, step (-20 = start), variables, locked. */
    private StubServer.Reply tasks(StubServer.Request r) throws IOException {
        DataInputStream in = r.data();
        Wire.Auth a = Wire.readAuth(in);
        int[] numbers = Wire.readIntArray(in);
        List<Store.Task> found = new ArrayList<>();
        if (store.check(a) == Store.SUCCESS)
            for (int n : numbers) {
                Store.Task t = store.tasks.get(n);
                if (t != null && store.visible(t, a) && store.open(t)) found.add(t);
            }
        return reply(out -> {
            out.writeInt(found.size());
            for (Store.Task t : found) {
                t.downloaded = true;
                out.writeInt(t.id);
                out.writeInt(t.workflow);
                out.writeInt(t.step > 0 ? t.step : -20);
                Wire.writeMap(out, store.variables(t));
                out.writeBoolean(t.locked);
            }
        });
    }

    /** unlock status (0 ok, 1 canceled, 2 finished, 3 not found, 5 auth), task, step, variables, auth status. */
    private StubServer.Reply unlock(StubServer.Request r) throws IOException {
        DataInputStream in = r.data();
        Wire.Auth a = Wire.readAuth(in);
        int number = in.readInt();
        int auth = store.check(a);
        Store.Task t = store.tasks.get(number);
        int result;
        if (auth != Store.SUCCESS) result = 5;
        else if (t == null || !store.visible(t, a)) result = 3;
        else if (t.canceled) result = 1;
        else if (t.finishedAt != 0) result = 2;
        else {
            result = 0;
            t.locked = false;
        }
        return reply(out -> {
            out.writeInt(result);
            out.writeInt(number);
            out.writeInt(result == 0 && t.step > 0 ? t.step : -20);
            Wire.writeMap(out, result == 0 ? store.variables(t) : new HashMap<>());
            out.writeByte(auth);
        });
    }

    /** Plain and JSON resources alike: header then length-prefixed content. */
    private StubServer.Reply resources(StubServer.Request r) throws IOException {
        DataInputStream in = r.data();
        Wire.Auth a = Wire.readAuth(in);
        String[] codes = Wire.readStringArray(in);
        List<String> found = new ArrayList<>();
        if (store.check(a) == Store.SUCCESS)
            for (String code : codes) if (store.resources.containsKey(code)) found.add(code);
        return reply(out -> {
            out.writeInt(found.size());
            for (String code : found) {
                JsonObject res = store.resources.get(code);
                out.writeUTF(code);
                out.writeInt(res.get("version").getAsInt());
                out.writeByte(res.get("type").getAsInt());
                out.writeBoolean(Store.bool(res, "editable"));
                out.writeBoolean(Store.bool(res, "depletable"));
                Wire.writeBytes(out, "CustomerResource".equals(code) ? customerLines(a) : store.resourceContent.get(code));
            }
        });
    }

    /** The customers of the user (or of nobody in particular), one Customer JSON per line. */
    private byte[] customerLines(Wire.Auth a) {
        int userId = store.user(a.company, a.login).get("id").getAsInt();
        List<String> lines = new ArrayList<>();
        for (JsonObject c : store.customers) {
            boolean mine = !c.has("Users") || c.getAsJsonArray("Users").isEmpty();
            if (c.has("Users")) for (JsonElement u : c.getAsJsonArray("Users")) mine |= u.getAsInt() == userId;
            if (mine) lines.add(c.toString());
        }
        return Store.text(lines.toArray(new String[0]));
    }

    /**
     * The service named in the call looks the value up in the list resource of the same code:
     * found -> valid with the default route, else invalid with route "invalid".
     */
    private StubServer.Reply serviceCall(StubServer.Request r) throws IOException {
        DataInputStream in = r.data();
        Wire.Auth a = Wire.readAuth(in);
        in.readInt(); // task number
        String service = in.readUTF(), value = in.readUTF();
        Wire.readMap(in); // task variables
        byte[] list = store.resourceContent.get(service);
        String message;
        boolean valid = false;
        if (store.check(a) != Store.SUCCESS) message = "Unauthorized";
        else if (list == null) message = "Unknown service " + service;
        else {
            valid = Arrays.asList(new String(list, StandardCharsets.UTF_8).split("\r\n")).contains(value.trim());
            message = valid ? value + " OK" : value + " not found in " + service;
        }
        boolean ok = valid;
        return reply(out -> {
            out.writeUTF(message);
            out.writeUTF(ok ? "" : "invalid");
            out.writeBoolean(ok);
        });
    }
}
