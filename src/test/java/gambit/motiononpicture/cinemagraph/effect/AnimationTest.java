/*
 * Tests the motion preview and the speed slider on a scene with one arrow, one anchor and one mask
 * stroke. The tests read frames of the shown bitmap, press the preview button to start and stop
 * the loop, and advance the main looper's clock with idle. They also check that the slider's loop
 * length reaches the shared Anim instance and the projects table.
 */
package gambit.motiononpicture.cinemagraph.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import gambit.motiononpicture.cinemagraph.effect.Gambit_Utils.ProjectStore;
import gambit.motiononpicture.cinemagraph.effect.Gambit_activity.Gambit_EditActivity;
import gambit.motiononpicture.cinemagraph.effect.Gambit_draw.Anim;

import org.junit.Test;

/** The preview loops the motion picture; the speed slider sets the loop length. */
public class AnimationTest extends AppTest {

    /** An arrow from the line (x 200) 100 px to the right, an anchor at x 500, a mask stroke at (100, 100). */
    static Gambit_EditActivity editorWithScene() throws Exception {
        Gambit_EditActivity editor = editorWithPicture();
        click(editor, R.id.btMovimento);
        drag(editor, 200, 300, 300, 300, 2);
        click(editor, R.id.btEstabilizar);
        drag(editor, 500, 300, 500, 300, 0);
        click(editor, R.id.btMask);
        drag(editor, 100, 100, 100, 100, 0);
        return editor;
    }

    @Test
    public void previewMovesThePictureAlongTheArrowOnly() throws Exception {
        Gambit_EditActivity editor = editorWithScene();
        // A copy freezes this frame, so later comparisons still see this moment if the shown
        // bitmap is drawn into again.
        Bitmap still = shown(editor).copy(Bitmap.Config.ARGB_8888, false);

        click(editor, R.id.ic_preview);
        Bitmap start = shown(editor).copy(Bitmap.Config.ARGB_8888, false);
        idle(1250);
        Bitmap later = shown(editor).copy(Bitmap.Config.ARGB_8888, false);

        // x 230 lies between the line and the arrow's end, so it changes once the loop runs.
        assertNotEquals(start.getPixel(230, 300), later.getPixel(230, 300));
        // the line, at the arrow's start, is carried a quarter of the arrow along it by t = T/8
        assertEquals(200, darkestX(start), 4);
        assertEquals(225, darkestX(later), 6);
        // The anchor at x 500 holds everything past it still.
        assertEquals("beyond the anchor", start.getPixel(700, 300), later.getPixel(700, 300));
        assertEquals("inside the mask", start.getPixel(100, 100), later.getPixel(100, 100));

        click(editor, R.id.ic_preview);
        // After the second click the preview has stopped, and the row through the arrow must match
        // the picture from before the preview.
        Bitmap stopped = shown(editor);
        for (int x = 150; x < 320; x += 10) {
            assertEquals(still.getPixel(x, 300), stopped.getPixel(x, 300));
        }
        // Half a second later the frame has still not moved, so no loop is left running.
        idle(500);
        assertEquals(still.getPixel(230, 300), shown(editor).getPixel(230, 300));
    }

    @Test
    public void speedSliderSetsTheLoopLength() throws Exception {
        Gambit_EditActivity editor = editorWithScene();
        click(editor, R.id.ic_preview);
        SeekBar speed = editor.findViewById(R.id.seekTempoVelocidade);
        ImageView badge = editor.findViewById(R.id.detalhesTopo);
        assertEquals(View.VISIBLE, visibility(editor, R.id.subToolVelocidadePreview));

        // A press at a quarter of the track and a move to half of it form a drag. The badge shows
        // during the drag, and the Anim duration falls between 4 and 8 seconds.
        slide(speed, MotionEvent.ACTION_DOWN, 0.25f);
        slide(speed, MotionEvent.ACTION_MOVE, 0.5f);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertNotNull(badge.getDrawable());
        int length = Anim.getInstance().duration;
        assertTrue(length > 4000 && length < 8000);
        // Releasing the slider hides the badge and stores the same length in the project's
        // duration column.
        slide(speed, MotionEvent.ACTION_UP, 0.5f);
        assertEquals(View.INVISIBLE, badge.getVisibility());
        try (Cursor c = ProjectStore.getInstance(editor).getReadableDatabase().rawQuery("SELECT duration FROM projects", null)) {
            c.moveToFirst();
            assertEquals(length, c.getInt(0));
        }

        click(editor, R.id.ic_preview);
        // A duration set directly on Anim while the preview is off is replaced by the stored
        // length once the preview starts again.
        Anim.getInstance().setDuration(10000);
        click(editor, R.id.ic_preview);
        assertEquals(length, Anim.getInstance().duration);
    }

    static void slide(SeekBar bar, int action, float fraction) {
        // Maps a fraction to a point on the track between the paddings. For example, a width of
        // 500 with 20 px padding on each side gives 20 + 0.5 × 460 = 250 at 0.5.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
        idle(0);
    }

    /** Where the row through the arrow is darkest near the arrow. */
    static int darkestX(Bitmap frame) {
        // Scans x 150 to 279 on row 300 and keeps the x with the lowest r + g + b. Because the
        // comparison is strict, the first of several equally dark pixels wins.
        int darkest = 0, best = Integer.MAX_VALUE;
        for (int x = 150; x < 280; x++) {
            int c = frame.getPixel(x, 300);
            int sum = Color.red(c) + Color.green(c) + Color.blue(c);
            if (sum < best) {
                best = sum;
                darkest = x;
            }
        }
        return darkest;
    }
}
