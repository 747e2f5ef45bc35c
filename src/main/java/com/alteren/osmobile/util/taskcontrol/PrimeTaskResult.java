package com.alteren.osmobile.util.taskcontrol;

import android.os.Bundle;

/**
 * Result of a PrimeSimpleTask: an optional value and a Bundle.
 */
public class PrimeTaskResult {

    private Object result;
    private Bundle bundle;

    public PrimeTaskResult() {
    }

    public PrimeTaskResult(Object result, Bundle bundle) {
        this.result = result;
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }
}
