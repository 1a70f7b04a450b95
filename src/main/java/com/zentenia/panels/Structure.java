/*
 * Parses the bundled panel list once, in the constructor, into SliderPanelInfo entries kept in
 * file order. getPanelsInfo returns that live list, typed as PanelInfo, so a caller that needs
 * product ids must cast.
 */
package com.zentenia.panels;

import android.content.Context;

import com.belrivio.face.aging.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The panels' info, read from res/raw/structure_json. Every entry lists the product ids that
 * unlock its panel, so each one is a SliderPanelInfo.
 */
public class Structure {

    private final List<PanelInfo> panelsInfo = new ArrayList<PanelInfo>();

    public Structure(Context context) {
        // The \A delimiter matches only at the start of input, so the single next() returns the
        // whole resource as one string. An empty resource makes next() throw
        // NoSuchElementException.
        Scanner scanner = new Scanner(context.getResources().openRawResource(R.raw.structure_json), "UTF-8");
        String json = scanner.useDelimiter("\\A").next();
        scanner.close();
        try {
            JSONArray panels = new JSONObject(json).getJSONArray("panels");
            for (int i = 0; i < panels.length(); i++) {
                JSONObject panel = panels.getJSONObject(i);
                // Every entry needs productIds, name, action, priority and group. A missing key or
                // a wrong type throws JSONException, which is rethrown below as an unchecked
                // exception.
                JSONArray ids = panel.getJSONArray("productIds");
                List<String> productIds = new ArrayList<String>();
                for (int j = 0; j < ids.length(); j++)
                    productIds.add(ids.getString(j));
                panelsInfo.add(new SliderPanelInfo(panel.getString("name"), panel.getString("action"),
                        panel.getInt("priority"), panel.getString("group"), productIds));
            }
        } catch (JSONException e) {
            // The file ships with the app, so a bad one is a build mistake.
            throw new RuntimeException(e);
        }
    }

    public List<PanelInfo> getPanelsInfo() {
        return panelsInfo;
    }
}
