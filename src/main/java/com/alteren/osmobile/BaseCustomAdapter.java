package com.alteren.osmobile;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * List adapter base: subclasses build their rows from data with the activity's inflater.
 */
public abstract class BaseCustomAdapter<T> extends ArrayAdapter<T> {

    protected final Activity activity;
    protected final List<T> data;

    public BaseCustomAdapter(Activity activity, List<T> data) {
        super(activity, 0, data);
        this.activity = activity;
        this.data = data;
    }
}
