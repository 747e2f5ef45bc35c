/*
 * Stands in for the app's back-end server (not available here): reading and writing the binary
 * (DataOutputStream) wire format and the credentials that come with every call.
 */
package stubs.server;

import com.google.gson.JsonObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

final class Wire {

    /** The credentials: company, login, password and device id. */
    static final class Auth {
        String login, password, imei;
        int company;
    }

    private Wire() {
    }

    /** The auth block first in every binary request: login, password, company, subscriber, imei. */
    static Auth readAuth(DataInputStream in) throws IOException {
        Auth a = new Auth();
        a.login = in.readUTF();
        a.password = in.readUTF();
        a.company = in.readInt();
        in.readLong(); // subscriber id
        a.imei = in.readUTF();
        return a;
    }

    /** The Authentication object inside JSON bodies. */
    static Auth fromJson(JsonObject o) {
        if (o == null) return null;
        Auth a = new Auth();
        a.login = Store.str(o, "UserName", "");
        a.password = Store.str(o, "Password", "");
        a.company = o.has("CompanyId") && !o.get("CompanyId").isJsonNull() ? o.get("CompanyId").getAsInt() : 0;
        a.imei = Store.str(o, "Imei", null);
        return a;
    }

    /** "Basic base64(login:password)" with the company from X-Company. */
    static Auth fromBasic(String authorization, String company) {
        if (authorization == null || !authorization.startsWith("Basic ") || company == null) return null;
        String pair = new String(Base64.getMimeDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        if (colon < 0) return null;
        Auth a = new Auth();
        a.login = pair.substring(0, colon);
        a.password = pair.substring(colon + 1);
        a.company = Integer.parseInt(company.trim());
        return a;
    }

    static int[] readIntArray(DataInputStream in) throws IOException {
        int[] values = new int[in.readInt()];
        for (int i = 0; i < values.length; i++) values[i] = in.readInt();
        return values;
    }

    static String[] readStringArray(DataInputStream in) throws IOException {
        String[] values = new String[in.readInt()];
        for (int i = 0; i < values.length; i++) values[i] = in.readUTF();
        return values;
    }

    static Map<String, String> readMap(DataInputStream in) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = in.readInt(); i > 0; i--) map.put(in.readUTF(), in.readUTF());
        return map;
    }

    static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    static void writeMap(DataOutputStream out, Map<String, String> map) throws IOException {
        out.writeInt(map.size());
        for (Map.Entry<String, String> e : map.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeUTF(e.getValue() == null ? "" : e.getValue());
        }
    }

    static void writeLongs(DataOutputStream out, Iterable<Long> values, int count) throws IOException {
        out.writeInt(count);
        for (long v : values) out.writeLong(v);
    }

    static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }
}
