/*
 * Drives the face editor screen under Robolectric from start to end. Each test copies a photo from
 * the test resources into the app's photo folder, starts FacialFeatureActivity with it and waits
 * until the landmark dialog closes. It then clicks menu buttons and thumbnails and compares
 * FaceView renderings taken before and after. The pixel helpers (shot, changed, box, assertLands)
 * check that an edit lands on the landmark region it belongs to. Static state outlives a single
 * test, so setUp resets it. Navigation tests run the ad gate activity by hand and hand its result
 * back to the editor.
 */
package com.zentenia.appphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.core.content.FileProvider;

import com.belrivio.face.aging.R;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.zentenia.core.Utils;
import com.zentenia.views.FaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** The face editor from its start with the astronaut (a face) and the cat (no face). */
@RunWith(RobolectricTestRunner.class)
public class FacialFeatureActivityTest {

    /**
     * The application context supplies the package name, the photo folder, the provider authority
     * and the package manager used by the tests and helpers.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test because both fields are static and would otherwise keep the previous
     * test's value in the same JVM.
     */
    @Before
    public void setUp() {
        // As in a fresh process; tests that tap thumbnails on the bare face turn it off.
        FacialFeatureActivity.isRandomPatternNeeded = true;
        // FileProvider caches its roots in a static, and each test has its own files folder.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    // Face finding -----------------------------------------------------------------------------

    @Test
    public void findsTheFaceAndShowsTheChooserAndTheBanner() throws Exception {
        // start returns only after the landmark dialog is hidden, so facePoints are already filled
        // for the checks below.
        FacialFeatureActivity a = start("astronaut.png");
        // A found face shows no toast and starts no other screen, unlike the no-face path tested
        // next.
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertOnTheFace(a.faceView);
        // No hair is chosen yet: the empty hair mask is placed, not a file that does not exist.
        assertNotNull(((BitmapDrawable) a.faceView.getHair().getDrawable()).getBitmap());
        // The chooser stays visible until a gender is picked; the makeup tests click it first.
        assertEquals(View.VISIBLE, a.findViewById(R.id.manWomanSelectMenu).getVisibility());
        // The banner must be the container's first child.
        assertTrue(((ViewGroup) a.findViewById(R.id.ad_banner_container)).getChildAt(0) instanceof BannerAdView);
    }

    @Test
    public void noFaceOrAnUnreadableFileOpensTheProcessingScreenOnThePhoto() throws Exception {
        // Text bytes cannot be decoded as an image, so this file is expected to take the same path
        // as a photo without a face.
        File broken = new File(photoFolder(), "broken.jpg");
        Files.write(broken.toPath(), "not an image".getBytes());
        // The same checks run once for the cat photo and once for the broken file, each with a
        // freshly started screen.
        for (File photo : new File[]{copy("chelsea.png"), broken}) {
            FacialFeatureActivity a = start(intentFor(photo));
            assertEquals("Face not found", ShadowToast.getTextOfLatestToast());
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(ChooseProcessingActivity.class.getName(), next.getComponent().getClassName());
            // The first entry of the "uris" array keeps the photo's own path.
            assertEquals(photo.getPath(), ((Uri) next.getParcelableArrayExtra("uris")[0]).getPath());
            // The editor finishes itself once it has handed the photo on.
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void opensFromAViewIntent() throws Exception {
        // Resolving first checks that the manifest filter routes an image ACTION_VIEW to this
        // activity before the intent is made explicit.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(copy("astronaut.png")), "image/*");
        assertEquals(FacialFeatureActivity.class.getName(),
                ctx.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // setClass makes the intent explicit so Robolectric builds this activity; the data is a
        // file URI.
        FacialFeatureActivity a = start(view.setClass(ctx, FacialFeatureActivity.class));
        assertOnTheFace(a.faceView);

        // A provider without a file-path column: no crash, the URI's own path is kept.
        Uri content = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".genericfileprovider", copy("astronaut.png"));
        a = start(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "image/*").setClass(ctx, FacialFeatureActivity.class));
        // The path of a content URI is the provider's path segment, not a file on disk, and it is
        // kept as is.
        assertEquals(content.getPath(), a.originalFileNames.get(0));
    }

    // Makeup -----------------------------------------------------------------------------------

    @Test
    public void womanAndManEachGetARandomBeautyPattern() throws Exception {
        // The random pattern flag is on from setUp, so picking a gender applies a pattern here.
        FacialFeatureActivity a = start("astronaut.png");
        // Baseline rendering of the bare face, compared with each gender's pattern.
        Bitmap bare = shot(a.faceView);
        for (int select : new int[]{R.id.ivWomanSelect, R.id.ivManSelect}) {
            a.findViewById(select).performClick();
            assertEquals(View.INVISIBLE, a.findViewById(R.id.manWomanSelectMenu).getVisibility());
            // Every pattern brings a hair mask; the face changes where it lands.
            FaceView.Img hair = a.faceView.getHair();
            // The hair image's bounds in view pixels, truncated to int; intersect clips them to
            // the rendering and returns false when they do not overlap, which fails the test.
            Rect r = new Rect((int) hair.getMinX(), (int) hair.getMinY(), (int) hair.getMaxX(), (int) hair.getMaxY());
            assertTrue(r.intersect(0, 0, bare.getWidth(), bare.getHeight()));
            // More than a tenth of the clipped box must change: a 100x80 box needs over 800
            // changed pixels.
            assertTrue(changed(bare, shot(a.faceView), r) > r.width() * r.height() / 10);
            // Back to the bare face and the chooser, as in a new process.
            a.findViewById(R.id.imgRevert).performClick();
            back(a);
            FacialFeatureActivity.isRandomPatternNeeded = true;
        }
    }

    @Test
    public void everyMenuButtonOpensItsStripOfThumbnails() throws Exception {
        FacialFeatureActivity.isRandomPatternNeeded = false;
        FacialFeatureActivity a = start("astronaut.png");
        // The woman's beard strip stays empty (there are no woman beard masks) and the man's
        // "blonde long" button has no handler, so neither is listed.
        int[][] woman = {
                {R.id.ivWomanBeaty, R.id.womanScrollBeatyContainer, R.id.womanBeatyContainer},
                {R.id.ivWomanEye, R.id.womanScrollEyesContainer, R.id.womanEyesContainer},
                {R.id.ivWomanEyeBrows, R.id.womanScrollEyeBrowsContainer, R.id.womanEyeBrowsContainer},
                {R.id.ivWomanEyeShadows, R.id.womanScrollEyeShadowsContainer, R.id.womanEyeShadowsContainer},
                {R.id.ivWomanEyeLashes, R.id.womanScrollEyeLashesContainer, R.id.womanEyeLashesContainerShapes},
                {R.id.ivWomanLips, R.id.womanScrollLipsContainer, R.id.womanLipsContainer},
                {R.id.ivWomanHair, R.id.womanScrollMasksContainer, R.id.womanMasksHair},
                {R.id.ivWomanBlush, R.id.womanScrollBlushesContainer, R.id.womanBlushesContainer}};
        int[][] man = {
                {R.id.ivManBeaty, R.id.manScrollBeatyContainer, R.id.manBeatyContainer},
                {R.id.ivManEye, R.id.manScrollEyesContainer, R.id.manEyesContainer},
                {R.id.ivManEyeBrows, R.id.manScrollEyeBrowsContainer, R.id.manEyeBrowsContainer},
                {R.id.ivManEyeShadows, R.id.manScrollEyeShadowsContainer, R.id.manEyeShadowsContainer},
                {R.id.ivManEyeLashes, R.id.manScrollEyeLashesContainer, R.id.manEyeLashesContainerShapes},
                {R.id.ivManLips, R.id.manScrollLipsContainer, R.id.manLipsContainer},
                {R.id.ivManHair, R.id.manScrollMasksContainer, R.id.manMasksHair},
                {R.id.ivManBlush, R.id.manScrollBlushesContainer, R.id.manBlushesContainer},
                {R.id.ivManBeard, R.id.manScrollBeardContainer, R.id.manBeardContainer},
                {R.id.ivManMustache, R.id.manScrollMustacheContainer, R.id.manMustacheContainer}};
        // Each row holds the menu button, the scroll view it shows and the strip of thumbnails
        // inside that view; comparing menu with woman by reference tells the two arrays apart.
        for (int[][] menu : new int[][][]{woman, man}) {
            a.findViewById(menu == woman ? R.id.ivWomanSelect : R.id.ivManSelect).performClick();
            for (int[] m : menu) {
                a.findViewById(m[0]).performClick();
                assertEquals(View.VISIBLE, a.findViewById(m[1]).getVisibility());
                // The strip must hold more than one child to pass.
                assertTrue(((ViewGroup) a.findViewById(m[2])).getChildCount() > 1);
                // One back closes only the strip, keeping the gender's menu so the next button can
                // be clicked.
                back(a);
                assertEquals(View.INVISIBLE, a.findViewById(m[1]).getVisibility());
            }
            back(a); // to the chooser
        }
    }

    @Test
    public void maskThumbnailsPutTheirMaskInItsPlace() throws Exception {
        FacialFeatureActivity.isRandomPatternNeeded = false;
        FacialFeatureActivity a = start("astronaut.png");
        FaceView v = a.faceView;
        a.findViewById(R.id.ivManSelect).performClick();
        // The boxes are in view pixels, mapped through the face image's scale and offset, so they
        // can be compared directly with renderings of the view.
        Rect brows = box(v, 17, 27), eyes = box(v, 30, 47), nose = box(v, 48, 58), mouth = box(v, 59, 76), jaw = box(v, 0, 15);
        // The hair region spans the jaw's width from the top of the view down to the brows' lower
        // edge.
        assertLands(a, R.id.ivManHair, R.id.manMasksHair, new Rect(jaw.left, 0, jaw.right, brows.bottom));
        // The blush region spans the jaw's width from the eyes' top down to the mouth's bottom.
        assertLands(a, R.id.ivManBlush, R.id.manBlushesContainer, new Rect(jaw.left, eyes.top, jaw.right, mouth.bottom));
        // The beard region runs from under the nose down to the jaw, across the jaw's width.
        assertLands(a, R.id.ivManBeard, R.id.manBeardContainer, new Rect(jaw.left, nose.bottom, jaw.right, jaw.bottom));
        // The mustache region is the mouth's width, from the nose's vertical centre to the mouth's
        // bottom.
        assertLands(a, R.id.ivManMustache, R.id.manMustacheContainer, new Rect(mouth.left, nose.centerY(), mouth.right, mouth.bottom));
    }

    @Test
    public void anOverlayIsSizedByItsOwnMaskBox() throws Exception {
        FacialFeatureActivity.isRandomPatternNeeded = false;
        FaceView v = start("astronaut.png").faceView;
        String blush = ctx.getExternalFilesDir(null) + "/assets/sd/man/blushes/1.png";
        v.changeBlush(blush, new RectF(347, 300, 500, 520));
        // The first box is 153 pixels wide (500 - 347).
        double width = v.getBlush().getScaledWidth();
        // Half as wide a box in the mask: the blush is drawn twice as wide, whatever the hair's box.
        v.changeBlush(blush, new RectF(347, 300, 423.5f, 520));
        // 423.5 - 347 is 76.5, half of 153, so the scaled width must be exactly double within
        // 0.01.
        assertEquals(2 * width, v.getBlush().getScaledWidth(), 0.01);
    }

    @Test
    public void blurWithABorderBlursTheGivenBitmapUpToItsEdges() {
        // A 3x3 fully opaque white bitmap, so every blurred pixel is one of the corner and edge
        // cases.
        Bitmap b = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        // Radius 1 averages a 3x3 window; the corner's window has 4 white pixels out of 9, and 4 *
        // 255 / 9 is 113 after integer division.
        new FaceView(ctx).blur(b, 1, true);
        // The first corner averages 4 white pixels with 5 of the transparent border; the last
        // one fades too.
        assertEquals(4 * 255 / 9, Color.alpha(b.getPixel(0, 0)));
        // The far corner only has to lose some alpha, which shows the border is applied on the far
        // edges too.
        assertTrue(Color.alpha(b.getPixel(2, 2)) < 255);
    }

    @Test
    public void featureThumbnailsAndSlidersChangeTheFace() throws Exception {
        FacialFeatureActivity.isRandomPatternNeeded = false;
        FacialFeatureActivity a = start("astronaut.png");
        FaceView v = a.faceView;
        a.findViewById(R.id.ivWomanSelect).performClick();
        // The eyes box is reused for the lash shape and the lash colour checks.
        Rect eyes = box(v, 30, 47);
        assertLands(a, R.id.ivWomanEye, R.id.womanEyesContainer, eyes);
        assertLands(a, R.id.ivWomanEyeShadows, R.id.womanEyeShadowsContainer, box(v, 17, 47));
        assertLands(a, R.id.ivWomanEyeLashes, R.id.womanEyeLashesContainerShapes, eyes);

        // A lash shape shows the colour strip; the lashes take the tapped colour (dc6ac3: red
        // and blue over green).
        assertEquals(View.VISIBLE, a.findViewById(R.id.womanScrollEyeLashesContainerColors).getVisibility());
        // Thumbnail 18 of the colour strip; the result holds the mean red, green and blue change
        // over the changed pixels.
        int[] lashes = assertLands(a, R.id.ivWomanEyeLashes, R.id.womanEyeLashesContainerColors, 18, eyes);
        // Red and blue must rise more than green for the tapped colour.
        assertTrue(lashes[0] > lashes[1] && lashes[2] > lashes[1]);

        // The lips take the tapped colour (1be016: green over red and blue).
        int[] lips = assertLands(a, R.id.ivWomanLips, R.id.womanLipsContainer, 51, box(v, 59, 76));
        // Green must rise more than red and blue for the tapped lip colour.
        assertTrue(lips[1] > lips[0] && lips[1] > lips[2]);

        // The eyebrow strip opens with the erase at half; at 0 only the brows change.
        SeekBar erase = a.findViewById(R.id.sbEyeBrowsEraseWoman);
        // Erase goes to 0 first, so the next brow tap changes only the brows.
        slide(erase, 0);
        assertLands(a, R.id.ivWomanEyeBrows, R.id.womanEyeBrowsContainer, box(v, 17, 27));
        // The woman's erase bar paints blurred skin over the brows' surroundings.
        Bitmap before = shot(v);
        // Raising the erase bar to 255 must repaint the surroundings without any tap.
        slide(erase, 255);
        Rect around = box(v, 17, 27);
        // A negative inset grows the box by 15 pixels on each side: 60x20 becomes 90x50.
        around.inset(-15, -15);
        // More than a fifth of the grown box must change, e.g. over 900 of 4500 pixels.
        assertTrue(changed(before, shot(v), around) > around.width() * around.height() / 5);
    }

    @Test
    public void theTappedColourShowsAsChosenInTheGendersOwnStrip() throws Exception {
        FacialFeatureActivity.isRandomPatternNeeded = false;
        FacialFeatureActivity a = start("astronaut.png");
        a.findViewById(R.id.ivManSelect).performClick();
        // Lip colour 5, then lash shape 1, which opens the lash colour strip, then lash colour 3.
        tap(a, R.id.ivManLips, R.id.manLipsContainer, 5);
        tap(a, R.id.ivManEyeLashes, R.id.manEyeLashesContainerShapes, 1);
        tap(a, R.id.ivManEyeLashes, R.id.manEyeLashesContainerColors, 3);
        // Lip thumbnails are named from 00, so index 5 shows the 05 drawable in its chosen state.
        assertShows(a, R.id.manLipsContainer, 5, "man_color_lips_05_on");
        assertShows(a, R.id.manLipsContainer, 0, "man_color_lips_00_off");
        // The woman's strip shows the same index unchosen, so choices are kept per gender.
        assertShows(a, R.id.womanLipsContainer, 5, "woman_color_lips_05_off");
        // Lash colour thumbnails are named from 01, so index 3 shows the 04 drawable.
        assertShows(a, R.id.manEyeLashesContainerColors, 3, "man_color_eyelashes_04_on");
        assertShows(a, R.id.manEyeLashesContainerColors, 0, "man_color_eyelashes_01_off");
        // The woman's lash strip still marks its first colour as chosen.
        assertShows(a, R.id.womanEyeLashesContainerColors, 0, "woman_color_eyelashes_01_on");
        assertShows(a, R.id.womanEyeLashesContainerColors, 3, "woman_color_eyelashes_04_off");
    }

    @Test
    public void aMaskMovesUnderOneFingerAndGrowsUnderTwoInItsMode() throws Exception {
        FacialFeatureActivity.isRandomPatternNeeded = false;
        FacialFeatureActivity a = start("astronaut.png");
        FaceView v = a.faceView;
        a.findViewById(R.id.ivWomanSelect).performClick();
        // Tapping hair mask 1 leaves the hair strip open, which is the mode the touches below
        // need.
        tap(a, R.id.ivWomanHair, R.id.womanMasksHair, 1);
        FaceView.Img hair = v.getHair();
        // The centre and width are read from the same Img object the view keeps, so later reads
        // see the gesture's effect.
        double x = hair.getCenterX(), y = hair.getCenterY(), w = hair.getScaledWidth();
        Bitmap before = shot(v);

        // A one-finger drag of (+20, +10) must move the centre by exactly that amount.
        touch(v, MotionEvent.ACTION_DOWN, 150, 30);
        touch(v, MotionEvent.ACTION_MOVE, 170, 40);
        touch(v, MotionEvent.ACTION_UP, 170, 40);
        assertEquals(x + 20, hair.getCenterX(), 0.01);
        assertEquals(y + 10, hair.getCenterY(), 0.01);
        assertFalse(before.sameAs(shot(v)));

        touch(v, MotionEvent.ACTION_DOWN, 150, 30);
        // pointer() sets index 1 in the action, so the second finger goes down 20 pixels right of
        // the first.
        touch(v, pointer(MotionEvent.ACTION_POINTER_DOWN), 150, 30, 170, 30);
        // The fingers move apart from 20 to 40 pixels, which must double the mask's scaled width.
        touch(v, MotionEvent.ACTION_MOVE, 140, 30, 180, 30);
        touch(v, pointer(MotionEvent.ACTION_POINTER_UP), 140, 30, 180, 30);
        touch(v, MotionEvent.ACTION_UP, 140, 30);
        assertEquals(2 * w, hair.getScaledWidth(), 0.01);

        // Out of hair mode the same drag leaves the mask where it is.
        back(a);
        // This drag of (+40, +30) would move the mask in hair mode; the centre must stay at x +
        // 20.
        touch(v, MotionEvent.ACTION_DOWN, 150, 30);
        touch(v, MotionEvent.ACTION_MOVE, 190, 60);
        touch(v, MotionEvent.ACTION_UP, 190, 60);
        assertEquals(x + 20, hair.getCenterX(), 0.01);
    }

    @Test
    public void theMansHairStaysHisWhenTheScreenResumes() throws Exception {
        FacialFeatureActivity.isRandomPatternNeeded = false;
        // The controller is kept so the same activity instance can be paused and resumed.
        ActivityController<FacialFeatureActivity> c = Robolectric.buildActivity(FacialFeatureActivity.class,
                intentFor(copy("astronaut.png"))).setup();
        // Waits for the first landmark search before any tap.
        waitForLandmarks();
        FacialFeatureActivity a = c.get();
        a.findViewById(R.id.ivManSelect).performClick();
        tap(a, R.id.ivManHair, R.id.manMasksHair, 6);
        // A copy of the hair pixels, so the comparison does not depend on the view keeping the
        // same bitmap object.
        Bitmap hair = ((BitmapDrawable) a.faceView.getHair().getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        // As after the ad screen or the share sheet: the landmark search runs again.
        c.pause().resume();
        // The resume starts the landmark search again, so the test waits for its dialog to close.
        waitForLandmarks();
        // sameAs compares size, configuration and every pixel.
        assertTrue(((BitmapDrawable) a.faceView.getHair().getDrawable()).getBitmap().sameAs(hair));
    }

    // History ----------------------------------------------------------------------------------

    @Test
    public void undoRedoAndRevertStepThroughTheHistory() throws Exception {
        // The random pattern flag stays on, so picking a gender adds the pattern as the first
        // history entry.
        FacialFeatureActivity a = start("astronaut.png");
        FaceView v = a.faceView;
        View undo = a.findViewById(R.id.btnUndo), redo = a.findViewById(R.id.btnRedo);
        // The bare face is kept to check that revert returns to it.
        Bitmap bare = shot(v);
        // The random pattern is the first entry: undo steps back to it, revert to the bare face.
        a.findViewById(R.id.ivWomanSelect).performClick();
        Bitmap pattern = shot(v);
        tap(a, R.id.ivWomanLips, R.id.womanLipsContainer, 51);
        Bitmap lips = shot(v);
        tap(a, R.id.ivWomanEyeShadows, R.id.womanEyeShadowsContainer, 2);
        Bitmap shadows = shot(v);
        assertFalse(lips.sameAs(shadows));
        // Redo is hidden while nothing has been undone.
        assertEquals(View.INVISIBLE, redo.getVisibility());

        undo.performClick();
        assertTrue(shot(v).sameAs(lips));
        undo.performClick();
        assertTrue(shot(v).sameAs(pattern));
        // Undo hides at the first entry, the pattern.
        assertEquals(View.INVISIBLE, undo.getVisibility());
        assertEquals(View.VISIBLE, redo.getVisibility());
        redo.performClick();
        assertTrue(shot(v).sameAs(lips));
        redo.performClick();
        assertTrue(shot(v).sameAs(shadows));
        assertEquals(View.INVISIBLE, redo.getVisibility());

        // Revert goes past the pattern to the bare face and clears both buttons.
        a.findViewById(R.id.imgRevert).performClick();
        assertTrue(shot(v).sameAs(bare));
        assertEquals(View.INVISIBLE, undo.getVisibility());
        assertEquals(View.INVISIBLE, redo.getVisibility());
    }

    @Test
    public void undoAndRedoKeepTheMansBeardAndMustache() throws Exception {
        FacialFeatureActivity.isRandomPatternNeeded = false;
        FacialFeatureActivity a = start("astronaut.png");
        FaceView v = a.faceView;
        a.findViewById(R.id.ivManSelect).performClick();
        // The beard is tapped before the lips, so the lips snapshot already contains it and must
        // match after undo.
        tap(a, R.id.ivManBeard, R.id.manBeardContainer, 4);
        tap(a, R.id.ivManLips, R.id.manLipsContainer, 44);
        Bitmap lips = shot(v);
        tap(a, R.id.ivManMustache, R.id.manMustacheContainer, 3);
        Bitmap mustache = shot(v);
        // Undo removes only the mustache; the beard must survive the replay.
        a.findViewById(R.id.btnUndo).performClick();
        assertTrue(shot(v).sameAs(lips));
        a.findViewById(R.id.btnRedo).performClick();
        assertTrue(shot(v).sameAs(mustache));
    }

    // Output -----------------------------------------------------------------------------------

    @Test
    public void saveWritesAJpegOfTheFaceScreenAfterTheAdGate() throws Exception {
        FacialFeatureActivity a = start("astronaut.png");
        a.findViewById(R.id.ivWomanSelect).performClick();
        // Rendering of the screen with the pattern, which the saved JPEG must match.
        Bitmap screen = shot(a.faceView);
        a.findViewById(R.id.btnSavePhoto).performClick();
        // Save first starts LoadingAdsActivity; passAdGate runs it and returns its result.
        passAdGate(a);
        // The toast is polled because the save completes only after further main-looper turns.
        waitUntil(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        // Only the saved file ends in .jpg, as the copied photo is a PNG.
        File[] jpegs = photoFolder().listFiles((d, n) -> n.endsWith(".jpg"));
        assertEquals(1, jpegs.length);
        BitmapFactory.Options format = new BitmapFactory.Options();
        Bitmap saved = BitmapFactory.decodeFile(jpegs[0].getPath(), format);
        // decodeFile fills outMimeType from the file's header, so this checks the real format, not
        // the name.
        assertEquals("image/jpeg", format.outMimeType);
        assertEquals(screen.getWidth(), saved.getWidth());
        assertEquals(screen.getHeight(), saved.getHeight());
        long error = 0; // JPEG is lossy: a small mean difference
        for (int y = 0; y < saved.getHeight(); y++)
            for (int x = 0; x < saved.getWidth(); x++)
                error += Math.abs(Color.green(saved.getPixel(x, y)) - Color.green(screen.getPixel(x, y)));
        // The green sum is a long so adding up to 255 per pixel cannot overflow; the mean
        // difference must stay below 4 levels.
        assertTrue(error / (saved.getWidth() * saved.getHeight()) < 4);
    }

    @Test
    public void shareSendsTheJpegThroughTheFileProvider() throws Exception {
        FacialFeatureActivity a = start("astronaut.png");
        a.findViewById(R.id.processing_share).performClick();
        passAdGate(a);
        // The share intent is polled for, as it is started only after further main-looper turns.
        Intent send = waitForStart(a);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The URI comes from the app's own provider authority instead of a file path.
        assertEquals(ctx.getPackageName() + ".genericfileprovider", stream.getAuthority());
        try (InputStream in = ctx.getContentResolver().openInputStream(stream)) {
            // Reading the stream through the resolver checks the provider serves the file; its
            // width equals the view's.
            assertEquals(a.faceView.getWidth(), BitmapFactory.decodeStream(in).getWidth());
        }
    }

    @Test
    public void editOpensTheProcessingScreenOnTheSavedFile() throws Exception {
        FacialFeatureActivity a = start("astronaut.png");
        // Kept to match the inputfile extra passed on to the next screen.
        String original = a.originalFileNames.get(0);
        a.findViewById(R.id.btnEdit).performClick();
        Intent edit = waitForStart(a);
        assertEquals(ChooseProcessingActivity.class.getName(), edit.getComponent().getClassName());
        // The first "uris" entry is a path to the newly saved file.
        File saved = new File(((Uri) edit.getParcelableArrayExtra("uris")[0]).getPath());
        // The saved file lands in the same photo folder as the copied original.
        assertEquals(photoFolder(), saved.getParentFile());
        assertNotNull(BitmapFactory.decodeFile(saved.getPath()));
        // inputfile carries the path of the photo the editor was opened with.
        assertEquals(original, edit.getStringExtra("inputfile"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void backAsksThroughTheExitDialogThenPassesTheAdGateToTheCamera() throws Exception {
        // The back flag is set once an interstitial is loaded.
        FacialFeatureActivity a = start("astronaut.png");
        // The back button opens the exit dialog first.
        a.findViewById(R.id.processing_back).performClick();
        // The negative answer keeps the editor open and starts nothing.
        answerExitDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.processing_back).performClick();
        // The positive answer leads through the ad gate before the camera.
        answerExitDialog(DialogInterface.BUTTON_POSITIVE);
        passAdGate(a);
        assertCamera(a);
    }

    @Test
    public void systemBackOnTheChooserAsksThenGoesStraightToTheCamera() throws Exception {
        FacialFeatureActivity a = start("astronaut.png");
        // System back while the chooser shows asks too, but the camera starts without the ad gate.
        a.onBackPressed();
        answerExitDialog(DialogInterface.BUTTON_POSITIVE);
        assertCamera(a);
    }

    // Helpers ----------------------------------------------------------------------------------

    private File photoFolder() {
        // The folder name comes from the photoFolder string resource and is resolved by Utils;
        // each test gets its own files folder.
        return new File(Utils.getFolderPath(ctx, ctx.getString(R.string.photoFolder)));
    }

    /** A copy of the test photo in the app's photo folder, where the app's photos live. */
    private File copy(String name) throws Exception {
        File to = new File(photoFolder(), name);
        // The source path is relative to the working directory; REPLACE_EXISTING lets one test
        // copy the same photo twice.
        Files.copy(new File("src/test/resources", name).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return to;
    }

    private Intent intentFor(File photo) {
        // The URI is parsed from a bare absolute path, so it carries no scheme and its path is the
        // file path.
        return new Intent(ctx, FacialFeatureActivity.class)
                .putExtra(FacialFeatureActivity.INTENT_PARAM_URIS, new Uri[]{Uri.parse(photo.getAbsolutePath())});
    }

    private FacialFeatureActivity start(String photo) throws Exception {
        return start(intentFor(copy(photo)));
    }

    /** Starts the screen and waits for the landmark search (executor, then a main looper post). */
    private static FacialFeatureActivity start(Intent intent) throws Exception {
        // setup runs create, start, resume and makes the activity visible.
        FacialFeatureActivity a = Robolectric.buildActivity(FacialFeatureActivity.class, intent).setup().get();
        waitForLandmarks();
        return a;
    }

    private static void waitForLandmarks() throws InterruptedException {
        // The search is done when the latest dialog is hidden; each round's idle runs the
        // main-looper post that hides it.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds with 100 ms sleeps, about ten seconds, before the test fails.
        for (int i = 0; i < 100; i++) {
            // Idling before each check runs tasks posted to the main looper, including those
            // posted from background threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(100);
        }
        fail("timed out");
    }

    private static Intent waitForStart(Activity from) throws InterruptedException {
        // A one-element array lets the lambda store the intent; getNextStartedActivity removes it
        // from the queue, so the first non-null value must be kept.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs LoadingAdsActivity as the system would and hands its result back. */
    private static void passAdGate(Activity from) {
        // Taking the next started intent also removes it, so the later start checks see what comes
        // after the gate.
        Intent ads = shadowOf(from).getNextStartedActivity();
        assertEquals(LoadingAdsActivity.class.getName(), ads.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(LoadingAdsActivity.class, ads).setup().get();
        // Advances the main looper's clock four seconds so the ad screen's delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(102, shadowOf(screen).getResultCode());
        // The gate's own result code goes back with no data, as the system would deliver it.
        shadowOf(from).receiveResult(ads, shadowOf(screen).getResultCode(), null);
        // Lets the next interstitial load now; a load left pending would block later ones.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answerExitDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The exit dialog is told apart by its message text.
        assertEquals(dialog.getContext().getString(R.string.rateus_exit), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Runs what the button click posted before the caller checks for started screens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertCamera(Activity from) {
        // Consumes the next started intent, which must be the camera.
        assertEquals(CameraPreviewActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        assertTrue(from.isFinishing());
    }

    /** All 77 points inside the astronaut's face (256x256 photo), the pupils above the mouth. */
    private static void assertOnTheFace(FaceView v) {
        // Points are checked in photo pixels; every one of the 77 must fall within x 85..145 and y
        // 25..95.
        for (int i = 0; i < 77; i++)
            assertTrue("point " + i, new Rect(85, 25, 145, 95).contains((int) v.facePoints[i].x, (int) v.facePoints[i].y));
        // Point 38 left of 39 and 39 above 62 rule out a mirrored or upside-down set.
        assertTrue(v.facePoints[38].x < v.facePoints[39].x);
        assertTrue(v.facePoints[39].y < v.facePoints[62].y);
    }

    /** The view rectangle around landmarks from..to, as FaceView maps them, with a small margin. */
    private static Rect box(FaceView v, int from, int to) {
        FaceView.Img face = v.getFace();
        // Starts inverted so the first union sets the box to that point.
        Rect r = new Rect(9999, 9999, -1, -1);
        for (int i = from; i <= to; i++) {
            // Photo coordinates times the face image's scale plus its left and top edge give view
            // coordinates.
            int x = (int) (v.facePoints[i].x * face.getRealScaleX() + face.getMinX());
            int y = (int) (v.facePoints[i].y * face.getRealScaleY() + face.getMinY());
            r.union(x, y);
        }
        // A negative inset adds 4 pixels on every side.
        r.inset(-4, -4);
        return r;
    }

    private static void back(Activity a) {
        // Only the key-down event is sent; the activity handles back in onKeyDown.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static void tap(Activity a, int menuButton, int strip, int thumbnail) {
        a.findViewById(menuButton).performClick();
        ((ViewGroup) a.findViewById(strip)).getChildAt(thumbnail).performClick();
        // Runs what the thumbnail click posted before the caller takes a rendering.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertLands(Activity a, int menuButton, int strip, Rect where) {
        // Uses thumbnail 1 of the strip.
        assertLands(a, menuButton, strip, 1, where);
    }

    /**
     * Taps a thumbnail and checks that most of what changes on the face lies in where; returns
     * the mean change of red, green and blue there.
     */
    private static int[] assertLands(Activity a, int menuButton, int strip, int thumbnail, Rect where) {
        FaceView v = ((FacialFeatureActivity) a).faceView;
        Bitmap before = shot(v);
        tap(a, menuButton, strip, thumbnail);
        Bitmap after = shot(v);
        int inside = changed(before, after, where);
        // Over 10 pixels must change inside the region and more than half of all changes: with 300
        // changed pixels overall, over 150 must be inside.
        assertTrue(inside > 10 && 2 * inside > changed(before, after, new Rect(0, 0, after.getWidth(), after.getHeight())));
        int[] sum = new int[3];
        // Sums per-channel differences only over pixels that changed, to average them by the same
        // count.
        for (int y = where.top; y < where.bottom; y++)
            for (int x = where.left; x < where.right; x++)
                if (before.getPixel(x, y) != after.getPixel(x, y)) {
                    sum[0] += Color.red(after.getPixel(x, y)) - Color.red(before.getPixel(x, y));
                    sum[1] += Color.green(after.getPixel(x, y)) - Color.green(before.getPixel(x, y));
                    sum[2] += Color.blue(after.getPixel(x, y)) - Color.blue(before.getPixel(x, y));
                }
        // Closes the strip before returning, so the caller can open the next menu.
        back(a);
        // Integer means: a red sum of 4000 over 200 changed pixels gives 20.
        return new int[]{sum[0] / inside, sum[1] / inside, sum[2] / inside};
    }

    private static void assertShows(Activity a, int strip, int thumbnail, String drawable) {
        ImageView view = (ImageView) ((ViewGroup) a.findViewById(strip)).getChildAt(thumbnail);
        int id = a.getResources().getIdentifier(drawable, "drawable", a.getPackageName());
        Bitmap expected = ((BitmapDrawable) a.getDrawable(id)).getBitmap();
        // The drawable name is the failure message, and sameAs compares the pixels.
        assertTrue(drawable, ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(expected));
    }

    /** The slider as a finger leaves it: the app reads the value when the touch ends. */
    private static void slide(SeekBar bar, int value) {
        bar.setProgress(value);
        // The listener is called directly because setProgress alone does not end a touch.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static Bitmap shot(FaceView v) {
        // The view's size comes from the layout done in setup.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static int changed(Bitmap a, Bitmap b, Rect r) {
        int n = 0;
        // Both loops are clipped to the bitmap, so boxes that reach past the edges, such as grown
        // ones, are safe to pass.
        for (int y = Math.max(r.top, 0); y < Math.min(r.bottom, a.getHeight()); y++)
            for (int x = Math.max(r.left, 0); x < Math.min(r.right, a.getWidth()); x++)
                if (a.getPixel(x, y) != b.getPixel(x, y)) n++;
        return n;
    }

    private static int pointer(int action) {
        // Puts pointer index 1 into the action, marking the second finger as the one going down or
        // up.
        return action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    /** Dispatches one touch event with a finger at each x, y pair. */
    private static void touch(View v, int action, float... xy) {
        // Coordinates come in x, y pairs; an odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Ids run 0..n-1, so each pointer's id equals its index.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times, meta state, buttons, device, edge flags, source and flags are 0 and precision is
        // 1; dispatchTouchEvent sends the event through the view's normal touch handling.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
