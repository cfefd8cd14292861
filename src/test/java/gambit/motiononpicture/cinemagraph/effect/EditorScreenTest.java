/*
 * Drives the editor screen as a user would: the gallery and crop flow, painting and erasing the
 * mask, the brush slider, pinch zoom and the back button. It uses touches mapped through the zoom
 * view's image matrix, results handed back with Robolectric's activity shadow, and checks against
 * the shown bitmap and the project store. Picture coordinates in the store are twice the editor's
 * 800 px picture, so each check converts between the two.
 */
package gambit.motiononpicture.cinemagraph.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import gambit.motiononpicture.cinemagraph.effect.Gambit_Utils.ProjectStore;
import gambit.motiononpicture.cinemagraph.effect.Gambit_activity.Gambit_EditActivity;
import gambit.motiononpicture.cinemagraph.effect.Gambit_draw.Tools;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** Pick, crop and load a picture; mask, erase, brush size, zoom, magnifier and back. */
public class EditorScreenTest extends AppTest {

    @Test
    public void pickedPictureIsCroppedAndLoaded() throws Exception {
        Gambit_EditActivity editor = Robolectric.buildActivity(Gambit_EditActivity.class).setup().get();
        // The first button opens the gallery. A cancelled result starts nothing and leaves the
        // picker on screen.
        click(editor, R.id.chooseimg);
        Intent gallery = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());

        shadowOf(editor).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        idle(0);
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertTrue(showsPicker(editor));

        click(editor, R.id.imageee);
        gallery = shadowOf(editor).getNextStartedActivity();
        // A 1200x900 picture with its line at x 300 comes back as the gallery's choice, and the
        // editor then starts the uCrop screen.
        Uri picked = serve("gallery.jpg", picture(1200, 900, 300, false));
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        idle(0);
        Intent crop = shadowOf(editor).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());

        UCropActivity cropScreen = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        // Half a second lets the crop screen load the picture before its crop menu item is
        // pressed.
        idle(500);
        assertTrue(!cropScreen.isFinishing());
        shadowOf(cropScreen).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop);
        idle(0);
        assertEquals(Activity.RESULT_OK, shadowOf(cropScreen).getResultCode());
        Uri output = UCrop.getOutput(shadowOf(cropScreen).getResultIntent());
        Bitmap cropped = BitmapFactory.decodeFile(output.getPath());
        // The crop keeps a 4:3 shape within 3 px. For 1200x900, 4 × 900 = 3 × 1200 = 3600.
        assertEquals(4 * cropped.getHeight(), 3 * cropped.getWidth(), 3);

        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropScreen).getResultIntent());
        // Pending fragment transactions run first, so the loading dialog can be found by its empty
        // tag.
        editor.getFragmentManager().executePendingTransactions();
        assertNotNull("the loading dialog shows while the ad loads", editor.getFragmentManager().findFragmentByTag(""));
        idle(0);
        assertTrue(!showsPicker(editor));
        // The cropped picture is shown at the editor's 800 px width, so a 4:3 crop becomes
        // 800x600, and it is stored as project 1.
        assertEquals(800, shown(editor).getWidth());
        assertEquals(600, shown(editor).getHeight());
        assertEquals(1, ProjectTest.projectId(editor));
    }

    @Test
    public void maskIsPaintedErasedAndStored() throws Exception {
        Gambit_EditActivity editor = editorWithPicture();
        click(editor, R.id.btMask);
        // Paints a mask stroke from x 100 to 500 along y 300, then erases from x 300 to 520 with
        // the erase tool. The magnifier appears as soon as the finger goes down.
        drag(editor, 100, 300, 500, 300, 20);
        click(editor, R.id.btApagarMascara);
        ImageView lupa = editor.findViewById(R.id.imageZoom);
        touch(editor, MotionEvent.ACTION_DOWN, 300, 300);
        assertEquals("the magnifier follows the finger", android.view.View.VISIBLE, lupa.getVisibility());
        for (int x = 320; x <= 520; x += 20) {
            touch(editor, MotionEvent.ACTION_MOVE, x, 300);
        }
        touch(editor, MotionEvent.ACTION_UP, 520, 300);

        Bitmap shown = shown(editor);
        // Unmasked, the test picture has green 128 + 127 × 600 / 1200 = 191 at this row. Below 120
        // means the overlay covers it, and above 170 means the original colour shows.
        assertTrue("overlay where painted", Color.green(shown.getPixel(150, 300)) < 120);
        assertTrue("none where erased", Color.green(shown.getPixel(420, 300)) > 170);
        try (Cursor c = ProjectStore.getInstance(editor).getReadableDatabase().rawQuery("SELECT mask FROM projects", null)) {
            c.moveToFirst();
            Bitmap mask = BitmapFactory.decodeFile(c.getString(0));
            // The mask is stored at the picture's 1600 px size. Editor point (150, 300) becomes
            // (300, 600), which is painted, and (420, 300) becomes (840, 600), which is erased.
            assertEquals(1600, mask.getWidth());
            assertTrue(Color.alpha(mask.getPixel(300, 600)) > 200);
            assertEquals(0, Color.alpha(mask.getPixel(840, 600)));
            // Two cuts in a row each return the mask they cut.
            Tools tools = Tools.getInstance(editor);
            // The cache bitmap is set once, so the second extraction at (500, 600) must still find
            // painted mask there. That point is editor x 250, which was painted and never erased.
            tools.setCacheBitmap(mask);
            tools.extractAt(300, 600, 1);
            assertTrue(Color.alpha(tools.extractAt(500, 600, 1).getPixel(500, 600)) > 200);
        }
    }

    @Test
    public void brushSliderChangesTheBrushAndShowsIt() throws Exception {
        Gambit_EditActivity editor = editorWithPicture();
        click(editor, R.id.btMask);
        SeekBar brush = editor.findViewById(R.id.seekTamanhoPincel);
        // Sliding to four fifths of the track sets a brush wider than 60. A preview of the brush
        // shows, and after a second the preview's bitmap is cleared.
        AnimationTest.slide(brush, MotionEvent.ACTION_DOWN, 0.8f);
        AnimationTest.slide(brush, MotionEvent.ACTION_UP, 0.8f);
        assertTrue(Tools.getBrushSize() > 60);
        ImageView preview = editor.findViewById(R.id.imageDetalhesTools);
        assertNotNull(preview.getDrawable());
        idle(1000);
        assertNull(((android.graphics.drawable.BitmapDrawable) preview.getDrawable()).getBitmap());
    }

    @Test
    public void pinchZoomsAndTouchesStillLandOnThePicture() throws Exception {
        Gambit_EditActivity editor = editorWithPicture();
        // The zoom tool turns on pinch zoom. The gesture starts with one finger at the centre,
        // adds a second, and spreads them from 40 to 140 px each side.
        click(editor, R.id.btZoom);
        float cx = zoom(editor).getWidth() / 2f, cy = zoom(editor).getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        pinch(editor, t, MotionEvent.ACTION_DOWN, 1, cx, cy, 0);
        // The pointer index 1 is packed into the action, so the second finger goes down and up.
        pinch(editor, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 40);
        for (int spread = 50; spread <= 140; spread += 10) {
            pinch(editor, t, MotionEvent.ACTION_MOVE, 2, cx, cy, spread);
        }
        pinch(editor, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 140);
        pinch(editor, t, MotionEvent.ACTION_UP, 1, cx, cy, 140);
        assertTrue(zoom(editor).getZoomScale() > 1.3f);

        click(editor, R.id.btEstabilizar);
        // The touch is mapped through the zoomed image matrix, so editor point (420, 310) is still
        // stored as picture point (840, 620), twice the editor coordinates.
        drag(editor, 420, 310, 420, 310, 0);
        List<float[]> rows = rows(editor);
        assertEquals(840, rows.get(0)[0], 1);
        assertEquals(620, rows.get(0)[1], 1);

        click(editor, R.id.edit_back);
        assertTrue(editor.isFinishing());
    }

    /** Two fingers on the zoom view, spread apart on a horizontal line through (cx, cy). */
    static void pinch(Activity editor, long downTime, int action, int fingers, float cx, float cy, float spread) {
        // Finger 0 sits left of centre and finger 1 right, both on the line through cy. Every
        // event shares one downTime, so they form a single gesture.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -spread : spread);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        zoom(editor).dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // About one frame passes between pinch events.
        idle(16);
    }
}
