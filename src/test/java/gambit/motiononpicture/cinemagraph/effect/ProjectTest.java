/*
 * Tests how pictures become stored projects and how placed points are saved. Pictures arrive
 * either shared by another app or loaded directly. The tests place, select and delete points with
 * the editor's tools. They read the projects and points tables through ProjectStore. They reopen
 * or lose projects through the editor's activity result with request code 100 and an optional
 * idProjeto extra. Touch coordinates are in the editor's 800 px picture, and stored coordinates
 * are in the 1600 px picture.
 */
package gambit.motiononpicture.cinemagraph.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;

import gambit.motiononpicture.cinemagraph.effect.Gambit_Utils.Project;
import gambit.motiononpicture.cinemagraph.effect.Gambit_Utils.ProjectStore;
import gambit.motiononpicture.cinemagraph.effect.Gambit_activity.Gambit_EditActivity;
import gambit.motiononpicture.cinemagraph.effect.Gambit_activity.Gambit_SetResolutionActivity;
import gambit.motiononpicture.cinemagraph.effect.Gambit_draw.Anim;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Pictures become stored projects; points are placed, selected, deleted and reopened. */
public class ProjectTest extends AppTest {

    @Test
    public void sharedPictureBecomesStoredProject() throws Exception {
        Gambit_EditActivity editor = shareToEditor();
        // A share yields exactly one project row, whose image file exists on disk and whose
        // resolution column holds 1440.
        try (Cursor c = ProjectStore.getInstance(editor).getReadableDatabase().rawQuery("SELECT image, resolution FROM projects", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertTrue(new File(c.getString(0)).isFile());
            assertEquals(1440, c.getInt(1));
        }
        assertFalse(showsPicker(editor));
        assertEquals(800, shown(editor).getWidth());
        assertEquals(600, shown(editor).getHeight());

        // the shared picture can be previewed, saved and left like a picked one
        click(editor, R.id.btMovimento);
        drag(editor, 200, 300, 300, 300, 2);
        click(editor, R.id.ic_preview);
        int before = shown(editor).getPixel(230, 300);
        idle(1250);
        assertNotEquals(before, shown(editor).getPixel(230, 300));
        // Saving starts the resolution screen and passes it project 1 as a serialized Project.
        click(editor, R.id.ic_save);
        Intent save = shadowOf(editor).getNextStartedActivity();
        assertEquals(Gambit_SetResolutionActivity.class.getName(), save.getComponent().getClassName());
        assertEquals(1, ((Project) save.getSerializableExtra(Gambit_SetResolutionActivity.EXTRA_PROJECT)).getId());
        click(editor, R.id.edit_back);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void rotatedPictureLoadsUpright() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, serve("rotated.jpg", picture(1600, 1200, 400, true)));
        // The picture carries EXIF orientation 90, so the 1600x1200 JPEG shows as 600x800 instead
        // of 800x600.
        Gambit_EditActivity editor = Robolectric.buildActivity(Gambit_EditActivity.class, intent).setup().get();
        idle(0);
        assertEquals(600, shown(editor).getWidth());
        assertEquals(800, shown(editor).getHeight());
    }

    @Test
    public void toolsPlaceStoredPoints() throws Exception {
        Gambit_EditActivity editor = shareToEditor();
        click(editor, R.id.btMovimento);
        // An arrow from (100, 100) to (160, 120) is stored as (200, 200) to (320, 240) with static
        // 0. An anchor at (400, 300) is stored as (800, 600) pointing at itself with static 1.
        drag(editor, 100, 100, 160, 120, 3);
        click(editor, R.id.btEstabilizar);
        drag(editor, 400, 300, 400, 300, 0);
        click(editor, R.id.btMovSequence);
        drag(editor, 100, 500, 400, 500, 10);

        List<float[]> rows = rows(editor);
        // picture pixels are twice the editor's 800 px
        assertArrayEquals(new float[]{200, 200, 320, 240, 0}, rows.get(0));
        assertArrayEquals(new float[]{800, 600, 800, 600, 1}, rows.get(1));
        // A drag from x 100 to 400 in the sequence tool adds at least four chained arrows after
        // the first two rows. The last arrow ends at picture x 800.
        assertTrue("a 300 px sequence drag chains several arrows", rows.size() >= 2 + 4);
        float[] last = rows.get(rows.size() - 1);
        assertEquals(800, last[2], 1);
        // Starting at the fourth row skips the anchor row. Each sequence arrow's start x must
        // equal the previous arrow's end x within 1 px.
        for (int i = 3; i < rows.size(); i++) {
            assertEquals("each arrow starts where the one before ends", rows.get(i - 1)[2], rows.get(i)[0], 1);
        }
    }

    @Test
    public void selectedPointIsDeletedAndTheOthersStay() throws Exception {
        Gambit_EditActivity editor = shareToEditor();
        click(editor, R.id.btEstabilizar);
        // Three anchors are stored at picture x 400, 800 and 1200. The box from (350, 250) to
        // (450, 350) encloses only editor x 400, so deleting it leaves 400 and 1200 in both the
        // table and Anim's scene.
        for (int x : new int[]{200, 400, 600}) {
            drag(editor, x, 300, x, 300, 0);
        }
        click(editor, R.id.btSelect);
        drag(editor, 350, 250, 450, 350, 2);
        assertEquals(android.view.View.VISIBLE, visibility(editor, R.id.btDelete));
        click(editor, R.id.btDelete);

        List<float[]> rows = rows(editor);
        assertEquals(2, rows.size());
        assertEquals(400, rows.get(0)[0], 0.01);
        assertEquals(1200, rows.get(1)[0], 0.01);
        final int[] inScene = {0};
        Anim.getInstance().forEachItem(item -> inScene[0]++);
        assertEquals(2, inScene[0]);
    }

    @Test
    public void tapSelectsOnlyThePointsNearIt() throws Exception {
        Gambit_EditActivity editor = shareToEditor();
        click(editor, R.id.btEstabilizar);
        drag(editor, 200, 300, 200, 300, 0);
        drag(editor, 600, 300, 600, 300, 0);
        click(editor, R.id.btSelect);
        // A tap 2 px off the anchor at (200, 300) selects that anchor only, not the one at x 600.
        drag(editor, 202, 302, 202, 302, 0);
        assertEquals(1, Anim.getInstance().getSelectedItems().size());
        assertEquals(200, Anim.getInstance().getSelectedItems().get(0).getAnchorX(), 0.01);
    }

    @Test
    public void projectIsReopenedFromTheStore() throws Exception {
        Gambit_EditActivity editor = shareToEditor();
        click(editor, R.id.btMovimento);
        drag(editor, 300, 200, 350, 200, 2);
        click(editor, R.id.btMask);
        drag(editor, 600, 400, 600, 400, 0);
        long id = projectId(editor);
        Bitmap before = shown(editor).copy(Bitmap.Config.ARGB_8888, false);

        Gambit_EditActivity reopened = Robolectric.buildActivity(Gambit_EditActivity.class).setup().get();
        assertTrue(showsPicker(reopened));
        // Request code 100 with an idProjeto extra makes the fresh editor load that project. Its
        // arrow ends, mask point and an untouched point must match the frame from before pixel for
        // pixel.
        shadowOf(reopened).callOnActivityResult(100, Activity.RESULT_CANCELED, new Intent().putExtra("idProjeto", id));
        idle(0);
        assertFalse(showsPicker(reopened));
        Bitmap after = shown(reopened);
        for (int[] p : new int[][]{{300, 200}, {350, 200}, {600, 400}, {100, 500}}) {
            assertEquals("pixel " + p[0] + "," + p[1], before.getPixel(p[0], p[1]), after.getPixel(p[0], p[1]));
        }
    }

    @Test
    public void deletedProjectSendsTheEditorBackToThePicker() throws Exception {
        Gambit_EditActivity editor = shareToEditor();
        // With every project row removed, a result without data sends the editor back to the
        // picker.
        ProjectStore.getInstance(editor).getWritableDatabase().execSQL("DELETE FROM projects");
        shadowOf(editor).callOnActivityResult(100, Activity.RESULT_CANCELED, null);
        idle(0);
        assertTrue(showsPicker(editor));
    }

    @Test
    public void projectWhosePictureIsGoneIsDroppedOnReopen() throws Exception {
        Gambit_EditActivity editor = shareToEditor();
        long id = projectId(editor);
        try (Cursor c = ProjectStore.getInstance(editor).getReadableDatabase().rawQuery("SELECT image FROM projects", null)) {
            c.moveToFirst();
            // Deleting the image file means reopening shows the picker, and the project row is
            // gone from the store.
            assertTrue(new File(c.getString(0)).delete());
        }
        Gambit_EditActivity reopened = Robolectric.buildActivity(Gambit_EditActivity.class).setup().get();
        shadowOf(reopened).callOnActivityResult(100, Activity.RESULT_CANCELED, new Intent().putExtra("idProjeto", id));
        idle(0);
        assertTrue(showsPicker(reopened));
        assertEquals(null, ProjectStore.getInstance(reopened).getProject(id));
    }

    @Test
    public void unreadablePictureIsReported() throws Exception {
        Gambit_EditActivity editor = Robolectric.buildActivity(Gambit_EditActivity.class).setup().get();
        // Three bytes are not an image, so the editor shows the load failure toast, stays on the
        // picker and stores no project.
        editor.loadImage(serve("broken.jpg", new byte[]{1, 2, 3}));
        idle(0);
        assertEquals(editor.getString(R.string.load_image_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(showsPicker(editor));
        assertEquals(0, projectId(editor));
    }

    static long projectId(Gambit_EditActivity editor) {
        // Returns the highest project _id. With no rows MAX gives NULL, which the cursor reads as
        // 0.
        try (Cursor c = ProjectStore.getInstance(editor).getReadableDatabase().rawQuery("SELECT MAX(_id) FROM projects", null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    static void assertArrayEquals(float[] expected, float[] actual) {
        // Compares stored coordinates with a tolerance of 1 px.
        org.junit.Assert.assertArrayEquals(expected, actual, 1f);
    }
}
