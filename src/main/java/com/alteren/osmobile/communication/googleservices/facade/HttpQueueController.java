/*
 * Lazily creates and holds the single Volley RequestQueue; both getters are synchronized, so
 * concurrent first calls share one queue.
 */
package com.alteren.osmobile.communication.googleservices.facade;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue of the application, created on first use.
 */
public class HttpQueueController {

    private static HttpQueueController instance;

    private RequestQueue queue;

    public static synchronized HttpQueueController getInstance() {
        if (instance == null) {
            instance = new HttpQueueController();
        }
        return instance;
    }

    public synchronized RequestQueue getQueue(Context context) {
        if (queue == null) {
            // Built from the application context, so the queue keeps no reference to the Activity
            // or Service that first asked for it.
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }
}
