/*
 * Makes a fresh photo path, gives the camera app a FileProvider content uri for it, and waits for
 * the single result. The photoPath field is the only link between the capture request and its
 * result. A non-empty file at that path goes to FacialFeatureActivity under "uris", and anything
 * else opens the home screen chosen by SplashActivity. The activity finishes in both cases.
 */
package com.zentenia.appphotoeditor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.belrivio.face.aging.R;
import com.zentenia.core.Utils;

import java.io.File;

/**
 * Takes one photo through the device's camera app, then opens the face editor on it. A cancelled
 * capture goes back to the home screen.
 */
public class CameraPreviewActivity extends Activity {
    private static final int REQUEST_CAPTURE = 1;
    private String photoPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each call gives a new time-stamped name, so two captures in one run never share a file.
        photoPath = Utils.getFullFileName(this, getString(R.string.photoFolder), "jpg");
        // The camera app writes the full-size photo itself; it gets a content uri with write access.
        Uri output = FileProvider.getUriForFile(this, getPackageName() + ".genericfileprovider", new File(photoPath));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the capture request is handled; any other code returns without finishing.
        if (requestCode != REQUEST_CAPTURE)
            return;
        // The editor reads the plain path of the uri, as with a photo from the gallery.
        if (resultCode == RESULT_OK && new File(photoPath).length() > 0) {
            Intent intent = new Intent(this, FacialFeatureActivity.class);
            intent.putExtra("uris", new Uri[] { Uri.parse(photoPath) });
            startActivity(intent);
        } else {
            startActivity(new Intent(this, SplashActivity.getHomeScreenClass(this)));
        }
        // The activity finishes on both branches, so back from the next screen never lands here.
        finish();
    }
}
