/*
 * Adds the unlocking product ids to a PanelInfo. The list is stored as given, not copied, so later
 * changes the caller makes to it show through getProductIds.
 */
package com.zentenia.panels;

import java.util.List;

/**
 * A panel entry whose panel can be locked; any of its product ids unlocks it.
 */
public class SliderPanelInfo extends PanelInfo {

    private final List<String> productIds;

    public SliderPanelInfo(String name, String action, int priority, String actionGroup, List<String> productIds) {
        super(name, action, priority, actionGroup);
        this.productIds = productIds;
    }

    public List<String> getProductIds() {
        return productIds;
    }
}
