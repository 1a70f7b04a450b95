/*
 * A static, process-wide cache guarded by the class lock, so concurrent callers create each font
 * only once. Entries are never removed, and the key is the path alone, so whichever AssetManager
 * is passed first decides the font a path yields.
 */
package com.zentenia.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads each font asset once; every later call for the same path gets the same Typeface.
 */
public class TypefaceManager {
    private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

    public static synchronized Typeface createFromAsset(AssetManager assets, String path) {
        Typeface typeface = cache.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(assets, path);
            cache.put(path, typeface);
        }
        return typeface;
    }
}
