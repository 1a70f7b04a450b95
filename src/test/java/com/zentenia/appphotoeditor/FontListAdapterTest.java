/*
 * Checks that FontListAdapter turns two parallel arrays into a list: each row is a TextView that
 * shows one title in the typeface loaded from the matching file under textfonts/ in the assets.
 * The activity is built first, then the list is set as its content, and the main looper is idled
 * so the rows exist before they are read.
 */
package com.zentenia.appphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FontListAdapterTest {

    @Test
    public void rowsShowTitlesInTheirFonts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The README example, as it stands.
        String[] titles = {"Serif", "Mono", "Condensed Bold"};
        String[] files = {"DejaVuSerif.ttf", "DejaVuSansMono.ttf", "DejaVuSansCondensed-Bold.ttf"};
        ListView list = new ListView(activity);
        list.setAdapter(new FontListAdapter(activity, android.R.layout.simple_list_item_1, titles, files));
        activity.setContentView(list);

        // Until the looper runs, the list has not laid out any rows, so getChildCount would still
        // be 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(titles.length, list.getChildCount());
        Set<Typeface> typefaces = new HashSet<>();
        Set<Float> widths = new HashSet<>();
        for (int i = 0; i < titles.length; i++) {
            TextView row = (TextView) list.getChildAt(i);
            assertEquals(titles[i], row.getText().toString());
            // The expected typeface is built the same way, from "textfonts/" plus the file at the
            // same index, so a wrong folder or a shifted index makes the two differ.
            assertEquals(Typeface.createFromAsset(activity.getAssets(), "textfonts/" + files[i]), row.getTypeface());
            typefaces.add(row.getTypeface());
            widths.add(row.getPaint().measureText("Aa Bb Cc"));
        }
        // Each file gives its own typeface, and the same text takes a different width in each.
        assertEquals(titles.length, typefaces.size());
        // Three titles must give three widths for one sample string, so the rows differ in their
        // glyph metrics and not only as separate Typeface objects.
        assertEquals(titles.length, widths.size());
    }
}
