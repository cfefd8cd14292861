package gambit.motiononpicture.cinemagraph.effect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;

import gambit.motiononpicture.cinemagraph.effect.Gambit_Utils.ProjectStore;
import gambit.motiononpicture.cinemagraph.effect.Gambit_activity.Gambit_EditActivity;
import gambit.motiononpicture.cinemagraph.effect.Gambit_zoomview.ZoomView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Helpers shared by the tests: pictures, the editor started on a shared picture, touches. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshHost() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Gambit_EditActivity.ishome = false;
        // FileProvider keeps the roots it found in a static cache; each test has a new data folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** A JPEG whose colour tells where a pixel lies (red grows with x, green with y), with a black
     *  vertical line at lineX; rotated says EXIF orientation 90. */
    static byte[] picture(int w, int h, int lineX, boolean rotated) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                bitmap.setPixel(x, y, Math.abs(x - lineX) < 4 ? Color.BLACK : Color.rgb(128 + 127 * x / w, 128 + 127 * y / h, 200));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        if (!rotated) {
            return out.toByteArray();
        }
        File file = File.createTempFile("pic", ".jpg");
        Files.write(file.toPath(), out.toByteArray());
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    static Uri serve(String name, byte[] bytes) {
        Uri uri = Uri.parse("content://pictures/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** The editor started by another app sharing a 1600x1200 picture with a line at x 400. */
    static Gambit_EditActivity shareToEditor() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, serve("shared.jpg", picture(1600, 1200, 400, false)));
        Gambit_EditActivity editor = Robolectric.buildActivity(Gambit_EditActivity.class, intent).setup().get();
        idle(0);
        return editor;
    }

    /** The editor opened from the start, with a 1600x1200 picture (line at x 400) loaded as the picker does. */
    static Gambit_EditActivity editorWithPicture() throws Exception {
        Gambit_EditActivity editor = Robolectric.buildActivity(Gambit_EditActivity.class).setup().get();
        editor.loadImage(serve("picked.jpg", picture(1600, 1200, 400, false)));
        idle(0);
        return editor;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    static ZoomView zoom(Activity editor) {
        return editor.findViewById(R.id.imageView);
    }

    static Bitmap shown(Activity editor) {
        return ((BitmapDrawable) zoom(editor).getDrawable()).getBitmap();
    }

    /** A touch at a point of the editor's 800 px picture, mapped to the screen as the user sees it. */
    static void touch(Activity editor, int action, float x, float y) {
        float[] p = {x, y};
        zoom(editor).getImageMatrix().mapPoints(p);
        long now = SystemClock.uptimeMillis();
        zoom(editor).dispatchTouchEvent(MotionEvent.obtain(now, now, action, p[0], p[1], 0));
        idle(0);
    }

    static void drag(Activity editor, float x1, float y1, float x2, float y2, int steps) {
        touch(editor, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= steps; i++) {
            touch(editor, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
        }
        touch(editor, MotionEvent.ACTION_UP, x2, y2);
    }

    /** The stored points, each as {anchor x, anchor y, target x, target y, static}. */
    static List<float[]> rows(Activity activity) {
        List<float[]> rows = new ArrayList<>();
        try (Cursor c = ProjectStore.getInstance(activity).getReadableDatabase().rawQuery("SELECT ax, ay, tx, ty, static FROM points ORDER BY _id", null)) {
            while (c.moveToNext()) {
                rows.add(new float[]{c.getFloat(0), c.getFloat(1), c.getFloat(2), c.getFloat(3), c.getFloat(4)});
            }
        }
        return rows;
    }

    static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    static boolean showsPicker(Activity editor) {
        return visibility(editor, R.id.sp_ext) == View.VISIBLE && visibility(editor, R.id.main_layout) == View.GONE;
    }
}
