package com.alteren.osmobile.ui.vo;

/**
 * One "title: [value]" pair of a task observation.
 */
public class ObservationLabel {

    private final String title;
    private final String value;

    public ObservationLabel(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }
}
