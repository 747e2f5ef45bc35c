/*
 * Immutable holder for one settings menu row. The three values are set once in the constructor and
 * only read afterwards, so changing a row means building a new one.
 */
package com.alteren.osmobile;

/**
 * Row of the settings menu.
 */
public class MenuItem {

    private final int id;
    private final int imageRes;
    private final String description;

    public MenuItem(int id, int imageRes, String description) {
        this.id = id;
        this.imageRes = imageRes;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public int getImageRes() {
        return imageRes;
    }

    public String getDescription() {
        return description;
    }
}
