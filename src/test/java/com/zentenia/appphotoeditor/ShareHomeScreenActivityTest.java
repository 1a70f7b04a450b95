/*
 * Checks ShareHomeScreenActivity's layout and links: six promo tiles each open their own link from
 * homescreen_app_links, every listed control is fully on screen without overlapping another, and
 * no Privacy button exists. The remove-ads flag switches IsAdsHidden here just as it does on the
 * home screen.
 */
package com.zentenia.appphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import com.belrivio.face.aging.R;
import com.quadalor.lib.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ShareHomeScreenActivityTest {
    private final ShareHomeScreenActivity share = Robolectric.buildActivity(ShareHomeScreenActivity.class).setup().get();

    @Test
    public void eachPromoTileOpensItsOwnLink() {
        String[] links = share.getResources().getStringArray(R.array.homescreen_app_links);
        // The six links must all differ, so that a tile wired to the wrong index cannot pass by
        // chance.
        assertEquals(6, new HashSet<>(Arrays.asList(links)).size());
        int[] tiles = { R.id.ivAppIcon1, R.id.ivAppIcon2, R.id.ivAppIcon3, R.id.ivAppIcon4, R.id.ivAppIcon5, R.id.ivAppIcon6 };
        for (int i = 0; i < tiles.length; i++) {
            // Tile i must open links[i], which ties the order of the ids to the order of the
            // array.
            share.findViewById(tiles[i]).performClick();
            Intent link = shadowOf(share).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(links[i], link.getDataString());
        }
    }

    @Test
    public void everyControlShowsWholeAndApartAndThereIsNoDeadPrivacyButton() {
        int[] ids = { R.id.btnSettings, R.id.BtnTakePhoto, R.id.btnLoadFromGallery, R.id.tvAppTitle,
                R.id.ivAppIcon1, R.id.ivAppIcon2, R.id.ivAppIcon3, R.id.ivAppIcon4, R.id.ivAppIcon5, R.id.ivAppIcon6,
                R.id.tvAppTitle1, R.id.tvAppTitle2, R.id.tvAppTitle3, R.id.tvAppTitle4, R.id.tvAppTitle5, R.id.tvAppTitle6,
                share.getResources().getIdentifier("btnDownload", "id", share.getPackageName()) };
        // A control passes only if all of it is visible and its rectangle meets none of the
        // controls checked before it.
        Rect[] shown = new Rect[ids.length];
        for (int i = 0; i < ids.length; i++) {
            View v = share.findViewById(ids[i]);
            shown[i] = new Rect();
            assertTrue(v.getGlobalVisibleRect(shown[i]));
            // The visible area must equal the full area, so any clipping by a parent or by the
            // screen edge fails.
            assertEquals(v.getWidth() * v.getHeight(), shown[i].width() * shown[i].height());
            // Comparing only with earlier controls tests each pair once.
            for (int j = 0; j < i; j++)
                assertFalse(Rect.intersects(shown[i], shown[j]));
        }
        // ShareHomeScreenActivity wires no Privacy button, so the screen shows none.
        assertNull(share.findViewById(R.id.btnPrivacyPolicy));
    }

    @Test
    public void adsShowUntilTheRemoveAdsPurchaseIsRecorded() {
        // The flag is stored under the same "remove_ads" key that the home screen test uses.
        assertFalse(share.IsAdsHidden());
        SettingsHelper.setBoolean(share, "remove_ads", true);
        assertTrue(share.IsAdsHidden());
    }
}
