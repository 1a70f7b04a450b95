/*
 * Holds one mutable reference, which is null until a panel is first set; OKCancelPanel.showPanel
 * sets it to itself.
 */
package com.zentenia.panels;

/**
 * Knows which panel is shown, so the next one can hide it.
 */
public class PanelManager {

    private IPanel currPanel;

    public void setCurrPanel(IPanel panel) {
        this.currPanel = panel;
    }

    public IPanel getCurrPanel() {
        return currPanel;
    }
}
