/*
 * Holds one user's productivity figures, estimated and executed counts plus an execution percent
 * and level that have no setter here, and builds comparators that order users by name or by
 * execution percent according to a sort code whose values match those in ProductivityGroup.
 */
package com.alteren.osmobile.model;

import java.io.Serializable;
import java.util.Comparator;

public class ProductivityUser implements Serializable {

    private String name;
    private String userName;
    private int estimated;
    private int executed;
    private double executionPercent;
    private int productivityLevel;

    public static final int CODE_SORT_A_Z = 0;
    public static final int CODE_SORT_Z_A = 1;
    public static final int CODE_SORT_PRODUCTIVITY_ASC = 2;
    public static final int CODE_SORT_PRODUCTIVITY_DESC = 3;

    public ProductivityUser() {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String description) {
        this.userName = description;
    }

    public int getEstimated() {
        return estimated;
    }

    public void setEstimated(int estimated) {
        this.estimated = estimated;
    }

    public int getExecuted() {
        return executed;
    }

    public void setExecuted(int executed) {
        this.executed = executed;
    }

    public double getExecutionPercent() {
        return executionPercent;
    }

    public int getProductivityLevel() {
        return productivityLevel;
    }

    /**
     * Returns the percent as text for the productivity codes and the name for the alphabetical
     * ones; unknown codes give the empty string.
     */
    public String retrieveSortField(int sort) {
        String result = "";
        switch (sort) {
            case CODE_SORT_PRODUCTIVITY_ASC:
            case CODE_SORT_PRODUCTIVITY_DESC:
                result = String.valueOf(getExecutionPercent());
                break;
            case CODE_SORT_A_Z:
            case CODE_SORT_Z_A:
                result = getName();
        }

        return result;
    }

    public static Comparator<ProductivityUser> getComparator(final Integer sort) {
        return new Comparator<ProductivityUser>() {
            @Override
            public int compare(ProductivityUser one, ProductivityUser two) {
                // Productivity codes compare the doubles directly rather than their text, with
                // DESC swapping operands: 80.5 against 60.0 is positive under ASC, so 60.0 comes
                // first.
                if (sort == CODE_SORT_PRODUCTIVITY_ASC || sort == CODE_SORT_PRODUCTIVITY_DESC) {
                    return sort == CODE_SORT_PRODUCTIVITY_ASC ?
                            Double.compare(one.getExecutionPercent(), two.getExecutionPercent()) :
                            Double.compare(two.getExecutionPercent(), one.getExecutionPercent());
                }
                // Remaining codes compare names, reversed for Z_A; an unknown code makes every
                // pair equal, and a null name or null sort code throws.
                return sort != CODE_SORT_Z_A && sort != CODE_SORT_PRODUCTIVITY_DESC ?
                        one.retrieveSortField(sort).compareTo(two.retrieveSortField(sort)) :
                        two.retrieveSortField(sort).compareTo(one.retrieveSortField(sort));
            }
        };
    }

}
