package com.alteren.osmobile.util.taskcontrol;

import android.os.Bundle;

/**
 * Result of a PrimeSimpleTask: the Bundle that processAfterTask reads. Callers give no value.
 */
public class PrimeTaskResult {

    private Bundle bundle;

    public PrimeTaskResult() {
    }

    public PrimeTaskResult(Object result, Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }
}
