/*
 * Keeps a process-wide, in-memory map from image URL to downloaded bytes, reached through a lazily
 * created singleton. Nothing in the class removes entries, and a second put for the same URL
 * replaces the earlier bytes.
 */
package com.alteren.osmobile.communication;

import java.util.HashMap;

public class URLImageCache {

    private static URLImageCache instance;
    private HashMap<String, byte[]> cache;


    private URLImageCache() {
        this.cache = new HashMap<>();
    }


    public static URLImageCache getInstance() {
        if (instance == null) {
            instance = new URLImageCache();
        }

        return instance;
    }

    public byte[] getImage(String url) {
        // Returns null for an unknown URL, which loadImage treats as a cache miss.
        return cache.get(url);
    }


    public void putImage(String url, byte[] byteArray) {
        cache.put(url, byteArray);
    }
}
