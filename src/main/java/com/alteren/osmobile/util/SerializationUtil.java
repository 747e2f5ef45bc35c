package com.alteren.osmobile.util;

import com.alteren.osmobile.communication.OSSerializable;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Arrays and maps of the binary protocol. Each one starts with an int count, so values can be read
 * back to back: ints, UTF strings, element bytes, UTF key/value pairs, longs or raw bytes follow.
 */
public class SerializationUtil {

    public static byte[] serializeArray(int[] array) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);
        try {
            stream.writeInt(array.length);
            for (int value : array) {
                stream.writeInt(value);
            }
            return buffer.toByteArray();
        } finally {
            stream.close();
        }
    }

    public static byte[] serializeArray(String[] array) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);
        try {
            stream.writeInt(array.length);
            for (String value : array) {
                stream.writeUTF(value);
            }
            return buffer.toByteArray();
        } finally {
            stream.close();
        }
    }

    public static byte[] serializeArray(List<? extends OSSerializable> list) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);
        try {
            stream.writeInt(list.size());
            for (OSSerializable element : list) {
                stream.write(element.serialize());
            }
            return buffer.toByteArray();
        } finally {
            stream.close();
        }
    }

    public static byte[] serializeHashMap(Map<String, String> map) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);
        try {
            stream.writeInt(map.size());
            for (Map.Entry<String, String> entry : map.entrySet()) {
                stream.writeUTF(entry.getKey());
                stream.writeUTF(entry.getValue());
            }
            return buffer.toByteArray();
        } finally {
            stream.close();
        }
    }

    public static HashMap<String, String> deserializeHashMap(DataInputStream stream) throws IOException {
        int size = stream.readInt();
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < size; i++) {
            String key = stream.readUTF();
            map.put(key, stream.readUTF());
        }
        return map;
    }

    public static long[] deserializeLongArray(DataInputStream stream) throws IOException {
        long[] array = new long[stream.readInt()];
        for (int i = 0; i < array.length; i++) {
            array[i] = stream.readLong();
        }
        return array;
    }

    public static byte[] deserializeByteArray(DataInputStream stream) throws IOException {
        byte[] array = new byte[stream.readInt()];
        stream.readFully(array);
        return array;
    }
}
