package com.alteren.osmobile.model;

import java.io.Serializable;

/**
 * Totals of one productivity group as sent by the server: estimated and executed tasks, team size,
 * average executed per user, execution percent and level (ProductivityGroup.PRODUCTIVITY_LEVEL_*).
 */
public class ProductivityGroupSummary implements Serializable {

    private int estimated;
    private int executed;
    private int teamMembers;
    private double executedAveragePerUser;
    private double executionPercent;
    private int productivityLevel;

    public ProductivityGroupSummary() {

    }

    public int getEstimated() {
        return estimated;
    }

    public int getExecuted() {
        return executed;
    }

    public int getTeamMembers() {
        return teamMembers;
    }

    public double getExecutedAveragePerUser() {
        return executedAveragePerUser;
    }

    public double getExecutionPercent() {
        return executionPercent;
    }

    public int getProductivityLevel() {
        return productivityLevel;
    }
}
