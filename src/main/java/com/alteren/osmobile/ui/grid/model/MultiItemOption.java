package com.alteren.osmobile.ui.grid.model;

/**
 * Option of a spinner, radio group or multi-option cell. Options sort by order; the label is what
 * lists show.
 */
public class MultiItemOption implements Comparable<MultiItemOption> {

    private String label;
    private String value;
    private int order;

    public MultiItemOption() {
    }

    public MultiItemOption(String label, String value, int order) {
        this.label = label;
        this.value = value;
        this.order = order;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public int compareTo(MultiItemOption other) {
        return Integer.compare(order, other.order);
    }

    @Override
    public String toString() {
        return label;
    }
}
