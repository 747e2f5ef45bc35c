package com.alteren.osmobile;

/**
 * A touched point of DrawView.
 */
public class Point {

    public float x;
    public float y;
}
