/*
 * A ResultReceiver that forwards each result to a Receiver that can be swapped. Android delivers
 * results on the Handler given to the constructor, or on the sending thread when that Handler is
 * null.
 */
package com.alteren.osmobile.location;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands location results on to the Receiver that is set. After dispose, results are dropped.
 */
public class LocationResultReceiver extends ResultReceiver {

    private Receiver receiver;

    public LocationResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    public void dispose() {
        // Clearing the receiver stops forwarding and releases the listener. setReceiver can attach
        // a new one later.
        this.receiver = null;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // While no receiver is set, a result arriving here is lost, not queued.
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }
}
