/*
 * A manager can rank a panel by priority and action group, swap it in with showPanel, and switch
 * its views on or off, all without knowing the panel's concrete type.
 */
package com.zentenia.panels;

/**
 * A panel that a PanelManager shows one at a time over the screen.
 */
public interface IPanel {

    void setPanelInfo(PanelInfo panelInfo);

    String getAction();

    int getPriority();

    String getActionGroup();

    void restoreOriginal();

    void restoreOriginal(boolean forRotate);

    /**
     * Shows this panel and hides currPanel, the one shown before (null when none was).
     */
    void showPanel(IPanel currPanel);

    void hidePanel();

    String getPanelType();

    void enableViews();

    void disableViews();

    boolean isViewsEnabled();

    void setTargetItem(int item);

    void setOnStateListener(ButtonPanel.OnStateListener listener);
}
