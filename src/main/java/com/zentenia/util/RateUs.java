/*
 * A static exit dialog whose three buttons lead to leaving, to the store page, or back to the
 * activity. AlertDialog closes the dialog after any of these buttons is pressed.
 */
package com.zentenia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.belrivio.face.aging.R;

public class RateUs {
    /** Asks whether to leave: yes runs onExit, rate opens the store page, no just closes. */
    public static void showExitDialog(final Activity activity, final Runnable onExit) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.rateus_exit)
                .setPositiveButton(R.string.rateus_btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // onExit must not be null. The dialog does not finish the activity itself,
                        // so leaving depends entirely on onExit.
                        onExit.run();
                    }
                })
                .setNeutralButton(R.string.rateus_rateus, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The store link is the rateUrlPrefix string resource followed by this
                        // app's package name.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(activity.getString(R.string.rateUrlPrefix) + activity.getPackageName())));
                    }
                })
                .setNegativeButton(R.string.rateus_btn_no, null)
                .show();
    }
}
