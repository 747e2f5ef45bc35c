/*
 * Describes a group of users for productivity listings: a code, a description, its member users
 * and a summary whose execution percent drives numeric ordering. Static factories return
 * comparators that sort groups either by description, with the direction chosen by a sort code, or
 * by execution percent in either direction.
 */
package com.alteren.osmobile.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ProductivityGroup implements Serializable {

    private String code;
    private String description;
    /**
     * Starts as an empty list, but setUsers stores whatever reference it is given, null included.
     */
    private List<ProductivityUser> users = new ArrayList<>();
    private ProductivityGroupSummary summary;

    public static final int PRODUCTIVITY_LEVEL_HIGH = 0;
    public static final int PRODUCTIVITY_LEVEL_NORMAL = 1;
    public static final int PRODUCTIVITY_LEVEL_LOW = 2;

    public static final int CODE_SORT_A_Z = 0;
    public static final int CODE_SORT_Z_A = 1;
    public static final int CODE_SORT_PRODUCTIVITY_ASC = 2;
    public static final int CODE_SORT_PRODUCTIVITY_DESC = 3;

    public ProductivityGroup() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<ProductivityUser> getUsers() {
        return users;
    }

    public void setUsers(List<ProductivityUser> users) {
        this.users = users;
    }

    public ProductivityGroupSummary getSummary() {
        return summary;
    }

    public void setSummary(ProductivityGroupSummary summary) {
        this.summary = summary;
    }

    /**
     * Only the two alphabetical codes yield a key, the description; any other code returns the
     * empty string, so every group compares equal under it.
     */
    public String retrieveSortField(int sort) {
        String result = "";
        switch (sort) {
            case CODE_SORT_A_Z:
            case CODE_SORT_Z_A:
                result = getDescription();
        }

        return result;
    }

    public static Comparator<ProductivityGroup> getAlphabeticalComparator(final Integer sort) {
        return new Comparator<ProductivityGroup>() {
            @Override
            public int compare(ProductivityGroup one, ProductivityGroup two) {
                // Z_A swaps the operands to reverse the order. String.compareTo is case-sensitive,
                // so "Zeta" sorts before "alpha" under A_Z. Descriptions and the sort code must be
                // non-null, because compareTo and unboxing throw on null.
                return sort == CODE_SORT_Z_A ?
                        two.retrieveSortField(sort).compareTo(one.retrieveSortField(sort)) :
                        one.retrieveSortField(sort).compareTo(two.retrieveSortField(sort));
            }
        };
    }

    /**
     * Compares two ProductivityGroups order ascendant based on the execution percent
     */
    public static Comparator<ProductivityGroup> getComparatorExecutionPercentAscendant() {
        return new Comparator<ProductivityGroup>() {
            @Override
            public int compare(ProductivityGroup one, ProductivityGroup two) {
                // Every group's summary must be non-null. Percents 40 and 75 give -1, so the group
                // at 40 comes first.
                if (one.getSummary().getExecutionPercent() > two.getSummary().getExecutionPercent()) {
                    return 1;
                } else if (one.getSummary().getExecutionPercent() < two.getSummary().getExecutionPercent()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        };
    }

    /**
     * Compares two ProductivityGroups order descendant based on the execution percent
     */
    public static Comparator<ProductivityGroup> getComparatorExecutionPercentDescendant() {
        return new Comparator<ProductivityGroup>() {
            @Override
            public int compare(ProductivityGroup one, ProductivityGroup two) {
                // Same test with the results swapped: 40 against 75 gives 1, so the group at 75
                // comes first.
                if (one.getSummary().getExecutionPercent() < two.getSummary().getExecutionPercent()) {
                    return 1;
                } else if (one.getSummary().getExecutionPercent() > two.getSummary().getExecutionPercent()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        };
    }
}
