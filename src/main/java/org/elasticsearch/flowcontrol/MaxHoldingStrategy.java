/*
 * Names the three strategies for the max-holding-time rule, each with its lowercase setting value.
 */
package org.elasticsearch.flowcontrol;

public enum MaxHoldingStrategy {
    HARD("hard"),
    SOFT("soft"),
    KEEP("keep");

    private String strategy;

    MaxHoldingStrategy(String strategy) {
        this.strategy = strategy;
    }

    public String getStrategy() {
        return strategy;
    }

}
