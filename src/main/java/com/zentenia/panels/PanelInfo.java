/*
 * An immutable record of one panel's name, action, priority and action group, as read by
 * Structure. Panels read these values from their PanelInfo rather than keeping copies of their
 * own.
 */
package com.zentenia.panels;

/**
 * One panel's entry in the structure.
 */
public class PanelInfo {

    private final String name;
    private final String action;
    private final int priority;
    private final String actionGroup;

    public PanelInfo(String name, String action, int priority, String actionGroup) {
        this.name = name;
        this.action = action;
        this.priority = priority;
        this.actionGroup = actionGroup;
    }

    public String getName() {
        return name;
    }

    public String getAction() {
        return action;
    }

    public int getPriority() {
        return priority;
    }

    public String getActionGroup() {
        return actionGroup;
    }
}
