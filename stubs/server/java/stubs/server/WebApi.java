/*
 * Stands in for the app's back-end server (not available here): the JSON calls of the app's
 * screens - customers, task search and history, photos, availability, productivity, team map
 * markers - and the address geocoding the map search uses.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class WebApi {

    private static final String[] CUSTOMER_KEYS = {"id", "Code", "Name", "Document", "Email", "ContactName", "Phone",
            "Address", "Group", "Category", "Users", "AdditionalFields"};
    private static final List<String> ADDRESS_KEYS = List.of("street", "number", "neighborhood", "city", "country", "state",
            "complement", "postalCode", "latitude", "longitude");
    private static final String[] COLORS = {"#1565C0", "#2E7D32", "#EF6C00", "#6A1B9A", "#C62828"};

    private final Store store;

    WebApi(Store store) {
        this.store = store;
    }

    void register(Map<String, StubServer.Handler> routes) {
        routes.put("customer/post", this::customerPost);
        routes.put("customer/get", this::customerGet);
        routes.put("v2/servicerequest/getservicerequest", this::search);
        routes.put("v2/transition/getimage", this::image);
        routes.put("v2/transition/get", this::history);
        routes.put("availability/isavailable", this::isAvailable);
        routes.put("availability/getreasons", this::reasons);
        routes.put("availability/setavailability", this::setAvailability);
        routes.put("dashboard/getproductivity", this::productivity);
        routes.put("movement/getlocationsbyteam", this::markers);
        routes.put("geocode/json", this::geocode);
    }

    private static JsonObject in(StubServer.Request r) {
        return SyncApi.obj(r.json());
    }

    private int check(JsonObject in, String key) {
        return store.check(Wire.fromJson(SyncApi.obj(in.get(key))));
    }

    private static String date(long millis) {
        return "/Date(" + millis + ")/";
    }

    /** A new customer (id 0) gets the next id; a known id is replaced. */
    private StubServer.Reply customerPost(StubServer.Request r) {
        JsonObject in = in(r);
        int status = check(in, "Authentication");
        JsonObject posted = SyncApi.obj(in.get("Customer"));
        JsonObject out = new JsonObject();
        int id = 0;
        String problem = status != Store.SUCCESS ? "Unauthorized" : Store.str(posted, "Name", "").trim().isEmpty() ? "Name required" : null;
        if (problem == null) {
            JsonObject c = new JsonObject();
            for (String key : CUSTOMER_KEYS) if (posted.has(key)) c.add(key, posted.get(key));
            if (c.has("Address") && c.get("Address").isJsonObject())
                c.getAsJsonObject("Address").keySet().removeIf(key -> !ADDRESS_KEYS.contains(key));
            id = c.has("id") ? c.get("id").getAsInt() : 0;
            if (id == 0) {
                for (JsonObject old : store.customers) id = Math.max(id, old.get("id").getAsInt());
                c.addProperty("id", ++id);
            } else {
                int known = id;
                store.customers.removeIf(old -> old.get("id").getAsInt() == known);
            }
            if (Store.str(c, "Code", "").isEmpty()) c.addProperty("Code", String.valueOf(id));
            store.customers.add(c);
            JsonObject resource = store.resources.get("CustomerResource");
            if (resource != null) resource.addProperty("version", resource.get("version").getAsInt() + 1);
        }
        out.addProperty("Status", problem == null ? "ok" : "error");
        out.addProperty("Message", problem == null ? "" : problem);
        out.addProperty("IdCustomer", id);
        out.addProperty("AuthenticationStatus", status);
        return StubServer.Reply.json(out);
    }

    /** Customers matching every field given (name, code, document, group, category, city). */
    private StubServer.Reply customerGet(StubServer.Request r) {
        JsonObject in = in(r);
        JsonArray out = new JsonArray();
        if (check(in, "Authentication") != Store.SUCCESS) return StubServer.Reply.json(out);
        JsonObject q = SyncApi.obj(in.get("Customer"));
        String city = Store.str(SyncApi.obj(q.get("Address")), "city", "");
        for (JsonObject c : store.customers) {
            boolean match = matches(Store.str(c, "Name", ""), Store.str(q, "Name", ""))
                    && matches(Store.str(c, "Code", ""), Store.str(q, "Code", ""))
                    && matches(Store.str(c, "Document", ""), Store.str(q, "Document", ""))
                    && matches(Store.str(c, "Group", ""), Store.str(q, "Group", ""))
                    && matches(Store.str(c, "Category", ""), Store.str(q, "Category", ""))
                    && matches(Store.str(SyncApi.obj(c.get("Address")), "city", ""), city);
            if (match) out.add(c);
        }
        return StubServer.Reply.json(out);
    }

    private static boolean matches(String value, String wanted) {
        return plain(value).contains(plain(wanted));
    }

    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase().trim();
    }

    /** Status bit of a task: 2 finished, 4 canceled, 32 expired, 64 locked, 8 read, 16 synchronized, 1 active. */
    private static int status(Store.Task t) {
        if (t.finishedAt != 0) return 2;
        if (t.canceled) return 4;
        if (t.deadline > 0 && t.deadline < System.currentTimeMillis()) return 32;
        if (t.locked) return 64;
        if (t.seen) return 8;
        return t.downloaded ? 16 : 1;
    }

    /** The user's tasks by status, schedule dates and customer, newest first, one page from Skip. */
    private StubServer.Reply search(StubServer.Request r) {
        JsonObject in = in(r);
        Wire.Auth a = Wire.fromJson(SyncApi.obj(in.get("Authentication")));
        JsonArray out = new JsonArray();
        if (store.check(a) != Store.SUCCESS) return StubServer.Reply.json(out);
        List<Integer> statuses = new ArrayList<>();
        if (in.has("Status")) in.getAsJsonArray("Status").forEach(s -> statuses.add(s.getAsInt()));
        long start = day(Store.str(in, "ScheduleDateStart", ""), 0), end = day(Store.str(in, "ScheduleDateEnd", ""), 1);
        int customer = in.has("CustomerId") ? in.get("CustomerId").getAsInt() : 0;
        List<Store.Task> found = new ArrayList<>();
        for (Store.Task t : store.tasks.values()) {
            JsonObject c = t.customer == null ? null : store.customer(t.customer);
            if (store.mine(t, a) && (statuses.isEmpty() || statuses.contains(status(t)))
                    && (start == 0 || t.scheduled >= start) && (end == 0 || t.scheduled < end)
                    && (customer == 0 || c != null && c.get("id").getAsInt() == customer)) found.add(t);
        }
        found.sort(Comparator.comparingLong((Store.Task t) -> t.scheduled).reversed());
        int skip = in.has("Skip") ? in.get("Skip").getAsInt() : 0, count = in.has("PageCount") ? in.get("PageCount").getAsInt() : 30;
        for (Store.Task t : found.subList(Math.min(skip, found.size()), Math.min(skip + count, found.size()))) {
            JsonObject o = new JsonObject();
            o.addProperty("Id", t.id);
            o.addProperty("Code", t.code);
            o.addProperty("Observation", t.observation);
            o.addProperty("ParentId", t.parent);
            o.addProperty("Scope", t.scope);
            o.addProperty("ScheduledDate", date(t.scheduled));
            if (t.finishedAt != 0) o.addProperty("FinishedAt", date(t.finishedAt));
            JsonObject w = new JsonObject();
            w.addProperty("Description", store.workflowName(t.workflow));
            o.add("Workflow", w);
            JsonObject c = new JsonObject();
            JsonObject known = t.customer == null ? null : store.customer(t.customer);
            c.addProperty("Name", known == null ? "" : Store.str(known, "Name", ""));
            o.add("Customer", c);
            out.add(o);
        }
        return StubServer.Reply.json(out);
    }

    private static long day(String text, int plusDays) {
        if (text.isEmpty()) return 0;
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text).getTime() + plusDays * 86400000L;
        } catch (ParseException e) {
            return 0;
        }
    }

    /** What was recorded for a task: read, each step, and the end, with photos named as attached. */
    private StubServer.Reply history(StubServer.Request r) {
        JsonObject in = in(r);
        JsonArray out = new JsonArray();
        if (check(in, "Authentication") != Store.SUCCESS) return StubServer.Reply.json(out);
        int id = in.get("ServiceRequestId").getAsInt();
        Store.Task task = store.tasks.get(id);
        for (Store.Transition tr : store.transitionsOf(id)) {
            if (tr.type == 2) out.add(row(tr, task, tr.serverId, "LIDA", false));
            if (tr.type != 1) continue;
            out.add(row(tr, task, tr.serverId, tr.description, true));
            if (tr.next == -1) out.add(row(tr, task, -tr.serverId, "FIM", false));
        }
        return StubServer.Reply.json(out);
    }

    /** One history row; control rows (LIDA, FIM) carry no variables. */
    private JsonObject row(Store.Transition tr, Store.Task task, long id, String stageName, boolean withVariables) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", id);
        o.addProperty("TaskId", tr.task);
        o.addProperty("Status", tr.type);
        o.addProperty("EnableAt", date(tr.enable));
        o.addProperty("ExecutedAt", date(tr.finish));
        o.addProperty("TaskStatus", task == null ? 2 : status(task));
        JsonObject stage = new JsonObject();
        stage.addProperty("ColorAssociated", COLORS[Math.floorMod(tr.step, COLORS.length)]);
        stage.addProperty("Description", stageName);
        o.add("Stage", stage);
        JsonObject user = new JsonObject();
        JsonObject u = store.user(tr.company, tr.user);
        user.addProperty("Id", u == null ? 0 : u.get("id").getAsInt());
        user.addProperty("Name", u == null ? tr.user : u.get("name").getAsString());
        o.add("User", user);
        JsonObject sync = new JsonObject();
        sync.addProperty("DeviceSyncDateTime", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(tr.finish));
        sync.addProperty("ServerSyncDateTime", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(tr.received));
        o.add("SynchronizationInfo", sync);
        JsonObject vars = new JsonObject();
        if (withVariables)
            for (Map.Entry<String, String> v : tr.vars.entrySet())
                if (!v.getKey().isEmpty()) vars.addProperty(v.getKey(), tr.photo != null ? "Imagem anexada ao repositório." : v.getValue());
        o.add("Variables", vars);
        return o;
    }

    /** The photo sent with a transition, as Base64 text. */
    private StubServer.Reply image(StubServer.Request r) {
        JsonObject in = in(r);
        int id = in.get("TransitionId").getAsInt();
        if (check(in, "Authentication") != Store.SUCCESS || id < 1 || id > store.transitions.size()
                || store.transitions.get(id - 1).photo == null) return new StubServer.Reply(404, "text/plain", new byte[0]);
        return StubServer.Reply.text(Base64.getEncoder().encodeToString(store.transitions.get(id - 1).photo));
    }

    private Wire.Auth basic(StubServer.Request r) {
        Wire.Auth a = Wire.fromBasic(r.header("Authorization"), r.header("X-Company"));
        return store.check(a) == Store.SUCCESS && a.login.equalsIgnoreCase(r.param("userName")) ? a : null;
    }

    private static final StubServer.Reply UNAUTHORIZED = new StubServer.Reply(401, "text/plain", new byte[0]);

    private StubServer.Reply isAvailable(StubServer.Request r) {
        Wire.Auth a = basic(r);
        if (a == null) return UNAUTHORIZED;
        JsonObject state = store.availability.get(Store.key(a));
        boolean available = state == null ? !store.user(a.company, a.login).has("available")
                || Store.bool(store.user(a.company, a.login), "available") : state.get("available").getAsBoolean();
        return StubServer.Reply.text(String.valueOf(available));
    }

    private StubServer.Reply reasons(StubServer.Request r) {
        Wire.Auth a = Wire.fromBasic(r.header("Authorization"), r.header("X-Company"));
        if (store.check(a) != Store.SUCCESS) return UNAUTHORIZED;
        return StubServer.Reply.json(store.settings.get("availabilityReasons"));
    }

    private StubServer.Reply setAvailability(StubServer.Request r) {
        Wire.Auth a = basic(r);
        if (a == null) return UNAUTHORIZED;
        JsonObject state = new JsonObject();
        state.addProperty("available", Boolean.parseBoolean(r.param("available")));
        state.addProperty("reasonDescription", r.param("reasonDescription"));
        state.addProperty("justification", r.param("justification"));
        state.addProperty("at", System.currentTimeMillis());
        store.availability.put(Store.key(a), state);
        return StubServer.Reply.text("");
    }

    /**
     * Per workflow and user of the company: tasks scheduled in the period (estimated) and tasks
     * whose last step was received with a finish date in the period (executed).
     */
    private StubServer.Reply productivity(StubServer.Request r) {
        JsonObject in = in(r);
        Wire.Auth a = Wire.fromJson(SyncApi.obj(in.get("RequestAuthentication")));
        int status = store.check(a);
        JsonObject out = new JsonObject();
        out.addProperty("authenticationStatus", status);
        JsonArray groups = new JsonArray();
        long[] range = period(in.has("Period") ? in.get("Period").getAsInt() : 0);
        for (Map.Entry<Integer, JsonObject> w : status == Store.SUCCESS ? store.workflows.entrySet() : Map.<Integer, JsonObject>of().entrySet()) {
            JsonArray users = new JsonArray();
            int estimated = 0, executed = 0;
            for (JsonObject u : store.users) {
                if (u.get("company").getAsInt() != a.company) continue;
                String login = u.get("login").getAsString();
                int est = 0, exe = 0;
                for (Store.Task t : store.tasks.values())
                    if (t.workflow == w.getKey() && login.equalsIgnoreCase(t.user) && t.company == a.company && t.scheduled >= range[0] && t.scheduled < range[1]) est++;
                for (Store.Transition tr : store.transitions) {
                    Store.Task t = store.tasks.get(tr.task);
                    if (tr.type == 1 && tr.next == -1 && login.equalsIgnoreCase(tr.user) && tr.company == a.company && t != null && t.workflow == w.getKey()
                            && tr.finish >= range[0] && tr.finish < range[1]) exe++;
                }
                if (est == 0 && exe == 0) continue;
                JsonObject user = new JsonObject();
                user.addProperty("name", u.get("name").getAsString());
                user.addProperty("userName", login);
                fill(user, est, exe);
                users.add(user);
                estimated += est;
                executed += exe;
            }
            if (users.isEmpty()) continue;
            JsonObject group = new JsonObject();
            group.addProperty("code", String.valueOf(w.getKey()));
            group.addProperty("description", w.getValue().get("name").getAsString());
            group.add("users", users);
            JsonObject summary = new JsonObject();
            fill(summary, estimated, executed);
            summary.addProperty("teamMembers", users.size());
            summary.addProperty("executedAveragePerUser", (double) executed / users.size());
            group.add("summary", summary);
            groups.add(group);
        }
        out.add("productivities", groups);
        return StubServer.Reply.json(out);
    }

    private static void fill(JsonObject o, int estimated, int executed) {
        double percent = estimated == 0 ? (executed > 0 ? 100 : 0) : executed * 100.0 / estimated;
        o.addProperty("estimated", estimated);
        o.addProperty("executed", executed);
        o.addProperty("executionPercent", percent);
        o.addProperty("productivityLevel", percent >= 80 ? 0 : percent >= 50 ? 1 : 2);
    }

    /** 0 current month, 1/2/3/7/8 last 7/15/30/60/90 days, 4 today, 5 yesterday, 6 current week. */
    private static long[] period(int period) {
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long today = c.getTimeInMillis(), day = 86400000L;
        switch (period) {
            case 0: c.set(Calendar.DAY_OF_MONTH, 1); return new long[]{c.getTimeInMillis(), today + day};
            case 4: return new long[]{today, today + day};
            case 5: return new long[]{today - day, today};
            case 6: c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek()); return new long[]{c.getTimeInMillis(), today + day};
            default:
                int days = period == 1 ? 7 : period == 2 ? 15 : period == 3 ? 30 : period == 7 ? 60 : 90;
                return new long[]{now - days * day, today + day};
        }
    }

    /** Last position received from each other user of the company, and the located customers. */
    private StubServer.Reply markers(StubServer.Request r) {
        JsonObject in = in(r);
        Wire.Auth a = Wire.fromJson(SyncApi.obj(in.get("RequestAuthentication")));
        int status = store.check(a);
        JsonObject out = new JsonObject();
        out.addProperty("authenticationStatus", status);
        JsonArray markers = new JsonArray();
        if (status == Store.SUCCESS) {
            for (JsonObject u : store.users) {
                String login = u.get("login").getAsString();
                if (u.get("company").getAsInt() != a.company || login.equalsIgnoreCase(a.login)) continue;
                JsonObject last = null;
                for (JsonObject c : store.coordinates)
                    if (login.equalsIgnoreCase(c.get("login").getAsString()) && c.get("company").getAsInt() == a.company
                            && (last == null || c.get("gpsTime").getAsLong() >= last.get("gpsTime").getAsLong())) last = c;
                if (last != null)
                    markers.add(marker(u.get("id").getAsInt(), u.get("name").getAsString(), last.get("latitude").getAsString(),
                            last.get("longitude").getAsString(), last.get("horizontalPrecision").getAsString(), 0));
            }
            for (JsonObject c : store.customers) {
                JsonObject address = SyncApi.obj(c.get("Address"));
                if (address.has("latitude"))
                    markers.add(marker(c.get("id").getAsInt(), Store.str(c, "Name", ""), Store.str(address, "latitude", "0"),
                            Store.str(address, "longitude", "0"), "0", 1));
            }
        }
        out.add("markers", markers);
        return StubServer.Reply.json(out);
    }

    private static JsonObject marker(int id, String description, String latitude, String longitude, String precision, int type) {
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("description", description);
        m.addProperty("latitude", Double.parseDouble(latitude.replace(',', '.')));
        m.addProperty("longitude", Double.parseDouble(longitude.replace(',', '.')));
        m.addProperty("precision", precision.isEmpty() ? 0 : Double.parseDouble(precision.replace(',', '.')));
        m.addProperty("type", type);
        m.addProperty("color", COLORS[Math.floorMod(id + type, COLORS.length)]);
        return m;
    }

    /** Geocoding in the shape of the public geocoding API, from the address table. */
    private StubServer.Reply geocode(StubServer.Request r) {
        // Punctuation and spacing don't count: "Rua X , 45" is "Rua X, 45".
        String wanted = plain(String.valueOf(r.param("address"))).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        JsonArray results = new JsonArray();
        for (JsonObject a : store.addresses) {
            String address = plain(a.get("address").getAsString()).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
            // Matches come only from the store's address table, by containment either way between
            // the normalized texts, unlike the public geocoding service, which resolves addresses
            // that are in no such table.
            if (wanted.isEmpty() || !(address.contains(wanted) || wanted.contains(address))) continue;
            JsonObject location = new JsonObject();
            location.add("lat", a.get("lat"));
            location.add("lng", a.get("lng"));
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            JsonObject result = new JsonObject();
            result.add("formatted_address", a.get("address"));
            result.add("geometry", geometry);
            results.add(result);
        }
        JsonObject out = new JsonObject();
        out.add("results", results);
        // Only OK and ZERO_RESULTS come back here, and an empty or missing address gives
        // ZERO_RESULTS, where the public geocoding service answers INVALID_REQUEST.
        out.addProperty("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        return StubServer.Reply.json(out);
    }
}
