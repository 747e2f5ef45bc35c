/*
 * Stands in for the app's back-end server (not available here): the data it serves, read from the
 * data folder, and the state it records from what the devices send.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

    /** A date relative to the day the server starts: "today-1 08:00", "today+2 14:30". */
    private static final Pattern RELATIVE = Pattern.compile("today([+-]\\d+)? (\\d\\d):(\\d\\d)");

    static final int SUCCESS = 0, UNAUTHORIZED = 1, OUT_OF_RANGE = 2, ERROR = 3, CHANGE_USER = 4;

    /** A task (service request) as the server keeps it. */
    static final class Task {
        int id, company, workflow, step = -20;
        String user, code = "", title, observation = "", customer, parent = "", scope;
        long scheduled, deadline, finishedAt;
        boolean locked, canceled, shared, seen, downloaded;
        final Map<String, String> vars = new LinkedHashMap<>();
    }

    /** A transition received in Movement/SaveData. */
    static final class Transition {
        long serverId, deviceId, enable, finish, received;
        int task, step, next, type, company;
        String description, user;
        Map<String, String> vars;
        byte[] photo;
    }

    final Path dir;
    final JsonObject settings;
    final List<JsonObject> users = new ArrayList<>();
    final Map<Integer, JsonObject> workflows = new TreeMap<>();
    final Map<Integer, String> workflowBodies = new HashMap<>();
    final Map<Integer, Task> tasks = new TreeMap<>();
    final Map<String, JsonObject> resources = new LinkedHashMap<>();
    final Map<String, byte[]> resourceContent = new HashMap<>();
    final List<JsonObject> customers = new ArrayList<>();
    final Map<String, JsonObject> schemas = new LinkedHashMap<>();
    final Map<String, List<Map<String, String>>> schemaRows = new HashMap<>();
    final Map<String, Long> schemaChanged = new HashMap<>();
    final List<JsonObject> addresses = new ArrayList<>();

    // recorded state
    final List<Transition> transitions = new ArrayList<>();
    final List<JsonObject> coordinates = new ArrayList<>();
    final List<JsonObject> lbs = new ArrayList<>();
    final Map<String, JsonObject> deviceStatus = new HashMap<>();
    final Map<String, JsonObject> logins = new HashMap<>();
    final List<JsonElement> deviceLogs = new ArrayList<>();
    final Map<String, JsonObject> availability = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Long> tokenExpiry = new HashMap<>();
    final List<JsonElement> metadataChanges = new ArrayList<>();

    Store(Path dir) throws IOException {
        this.dir = dir;
        settings = json("settings.json").getAsJsonObject();
        for (JsonElement e : json("users.json").getAsJsonArray()) users.add(e.getAsJsonObject());
        for (JsonElement e : json("workflows.json").getAsJsonArray()) {
            JsonObject w = e.getAsJsonObject();
            workflows.put(w.get("number").getAsInt(), w);
            workflowBodies.put(w.get("number").getAsInt(), encodeWorkflow(json(w.get("file").getAsString()).getAsJsonObject()));
        }
        for (JsonElement e : json("tasks.json").getAsJsonArray()) addTask(e.getAsJsonObject());
        for (JsonElement e : json("resources.json").getAsJsonArray()) {
            JsonObject r = e.getAsJsonObject();
            String code = r.get("code").getAsString();
            resources.put(code, r);
            if (r.has("file")) {
                byte[] bytes = Files.readAllBytes(dir.resolve(r.get("file").getAsString()));
                // list resources are sent with the app's "\r\n" separator, whatever the file uses
                if (!r.has("json")) bytes = text(new String(bytes, StandardCharsets.UTF_8).trim().split("\r?\n"));
                resourceContent.put(code, bytes);
            }
        }
        for (JsonElement e : json("customers.json").getAsJsonArray()) customers.add(e.getAsJsonObject());
        for (JsonElement e : json("metadata/schemas.json").getAsJsonArray()) {
            JsonObject s = e.getAsJsonObject();
            String name = s.get("name").getAsString();
            List<String> lines = Files.readAllLines(dir.resolve("metadata/" + name + ".tsv"), StandardCharsets.UTF_8);
            String[] head = lines.get(0).split("\t");
            List<Map<String, String>> rows = new ArrayList<>();
            for (String line : lines.subList(1, lines.size())) {
                if (line.isEmpty()) continue;
                String[] cells = line.split("\t", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < head.length; i++) row.put(head[i], i < cells.length ? cells[i] : "");
                rows.add(row);
            }
            schemas.put(name, s);
            schemaRows.put(name, rows);
            schemaChanged.put(name, System.currentTimeMillis());
        }
        for (JsonElement e : json("addresses.json").getAsJsonArray()) addresses.add(e.getAsJsonObject());
    }

    private JsonElement json(String file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dir.resolve(file)), StandardCharsets.UTF_8));
    }

    static byte[] text(String[] lines) {
        return String.join("\r\n", lines).getBytes(StandardCharsets.UTF_8);
    }

    /** The data files hold step settings as objects; the app reads them as JSON strings. */
    static String encodeWorkflow(JsonObject model) {
        JsonObject copy = model.deepCopy();
        for (JsonElement step : copy.getAsJsonArray("flowSteps")) {
            JsonObject s = step.getAsJsonObject();
            s.addProperty("settings", s.get("settings").toString());
        }
        return copy.toString();
    }

    private void addTask(JsonObject o) {
        Task t = new Task();
        t.id = o.get("id").getAsInt();
        t.workflow = o.get("workflow").getAsInt();
        t.user = str(o, "user", null);
        t.company = o.has("company") ? o.get("company").getAsInt() : user(t.user).get("company").getAsInt();
        t.code = str(o, "code", String.valueOf(t.id));
        t.title = str(o, "title", t.code);
        t.observation = str(o, "observation", "");
        t.customer = str(o, "customer", null);
        t.parent = str(o, "parent", "");
        t.scope = str(o, "scope", null);
        t.scheduled = date(str(o, "scheduled", null));
        t.deadline = date(str(o, "deadline", null));
        t.locked = bool(o, "locked");
        t.canceled = bool(o, "canceled");
        t.shared = bool(o, "shared");
        if (o.has("variables"))
            for (Map.Entry<String, JsonElement> v : o.getAsJsonObject("variables").entrySet())
                t.vars.put(v.getKey(), v.getValue().getAsString());
        tasks.put(t.id, t);
    }

    static String str(JsonObject o, String key, String def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }

    static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    static long date(String text) {
        if (text == null) return 0;
        Matcher m = RELATIVE.matcher(text);
        if (m.matches()) {
            LocalDateTime at = LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1)))
                    .atTime(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            return at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date in data: " + text);
        }
    }

    JsonObject user(String login) {
        for (JsonObject u : users) if (u.get("login").getAsString().equalsIgnoreCase(String.valueOf(login))) return u;
        return null;
    }

    JsonObject user(int company, String login) {
        for (JsonObject u : users)
            if (u.get("company").getAsInt() == company && u.get("login").getAsString().equalsIgnoreCase(login)) return u;
        return null;
    }

    /** Checks company, login and password against users.json and gives the app's status code. */
    int check(Wire.Auth a) {
        if (a == null) return ERROR;
        JsonObject u = user(a.company, a.login);
        if (u == null || !u.get("password").getAsString().equals(a.password)) return UNAUTHORIZED;
        if (u.has("enabled") && !u.get("enabled").getAsBoolean()) return OUT_OF_RANGE;
        String imei = str(u, "imei", null);
        if (imei != null && a.imei != null && !imei.equals(a.imei)) return CHANGE_USER;
        return SUCCESS;
    }

    JsonObject customer(String code) {
        for (JsonObject c : customers) if (String.valueOf(code).equals(str(c, "Code", null))) return c;
        return null;
    }

    String workflowName(int number) {
        JsonObject w = workflows.get(number);
        return w == null ? "" : w.get("name").getAsString();
    }

    static String key(Wire.Auth a) {
        return a.company + "@" + a.login.toLowerCase();
    }

    boolean mine(Task t, Wire.Auth a) {
        return t.user != null && t.user.equalsIgnoreCase(a.login) && t.company == a.company;
    }

    /** A task is handed to a user when assigned to them or shared, not yet picked, in their company. */
    boolean visible(Task t, Wire.Auth a) {
        return mine(t, a) || t.user == null && t.shared && t.company == a.company;
    }

    boolean open(Task t) {
        return t.finishedAt == 0 && !t.canceled;
    }

    /** Variables of a task as the app reads them: derived ones, the data's, then what the device sent. */
    Map<String, String> variables(Task t) {
        Map<String, String> v = new LinkedHashMap<>();
        v.put("os_number_var", t.code);
        v.put("os_title_var", t.title);
        if (!t.observation.isEmpty()) v.put("os_observation_var", t.observation);
        if (t.scheduled > 0) v.put("os_scheduled_date_var", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(t.scheduled));
        if (t.deadline > 0) v.put("os_finish_date", String.valueOf(t.deadline - System.currentTimeMillis()));
        v.put("os_type_name_var", workflowName(t.workflow));
        v.put("os_type_code_var", String.valueOf(t.workflow));
        if (t.user != null) v.put("os_user_name_var", user(t.company, t.user).get("name").getAsString());
        JsonObject c = t.customer == null ? null : customer(t.customer);
        if (c != null) {
            v.put("os_customer_code_var", t.customer);
            v.put("os_customer_group_var", str(c, "Group", ""));
            v.put("os_customer_category_var", str(c, "Category", ""));
            v.put("os_customer_contact_email_var", str(c, "Email", ""));
            if (c.has("AdditionalFields"))
                for (JsonElement f : c.getAsJsonArray("AdditionalFields"))
                    v.put(f.getAsJsonObject().get("name").getAsString(), str(f.getAsJsonObject(), "value", ""));
            JsonObject a = c.has("Address") ? c.getAsJsonObject("Address") : new JsonObject();
            v.put("os_address_var", str(a, "street", ""));
            v.put("os_address_number_var", str(a, "number", ""));
            v.put("os_address_compl_var", str(a, "complement", ""));
            v.put("os_address_district_var", str(a, "neighborhood", ""));
            v.put("os_address_city_var", str(a, "city", ""));
            v.put("os_address_uf_var", str(a, "state", ""));
            if (a.has("latitude")) {
                v.put("os_location_var_latitude", str(a, "latitude", ""));
                v.put("os_location_var_longitude", str(a, "longitude", ""));
                v.put("os_customer_lat_long_var", str(a, "latitude", "") + "," + str(a, "longitude", ""));
            }
        }
        v.putAll(t.vars);
        return v;
    }

    /** Records a transition and applies it to its task: step reached, variables, read, finished. */
    void record(Transition tr) {
        tr.serverId = transitions.size() + 1;
        transitions.add(tr);
        Task t = tasks.get(tr.task);
        if (t == null) return;
        if (tr.type == 2) t.seen = true;
        if (tr.type == 1 || tr.type == 7) {
            for (Map.Entry<String, String> e : tr.vars.entrySet())
                if (!e.getKey().isEmpty()) t.vars.put(e.getKey(), e.getValue());
        }
        if (tr.type == 1) {
            t.step = tr.next;
            if (tr.next == -1) t.finishedAt = tr.finish;
        }
    }

    List<Transition> transitionsOf(int task) {
        List<Transition> list = new ArrayList<>();
        for (Transition tr : transitions) if (tr.task == task) list.add(tr);
        return list;
    }
}
