/*
 * Starts the app as a launcher would and checks its video list screen. The first test resolves the
 * launch intent through the package manager and builds that activity. It renders the decor view
 * into a bitmap, saved as a PNG under `target`, and asserts the class name. The second writes two
 * small files into the folder `getVideoFolder` returns and drives a card's play, share and delete
 * views. The third checks that the create button opens the editor with no videos and clears
 * `Gambit_EditActivity.ishome`.
 */
package gambit.motiononpicture.cinemagraph.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import gambit.motiononpicture.cinemagraph.effect.Gambit_activity.Gambit_EditActivity;
import gambit.motiononpicture.cinemagraph.effect.Gambit_activity.Gambit_MyVideoActivity;
import gambit.motiononpicture.cinemagraph.effect.Gambit_activity.Gambit_VideoViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The start: the activity that the manifest's MAIN/LAUNCHER filter names, found through the
 * package manager, opens and its first screen is written to target/start.png.
 */
public class StartTest extends AppTest {

    @Test
    public void launcherOpensAndShowsItsScreen() throws Exception {
        // `getLaunchIntentForPackage` returns null when no activity in the package has the
        // MAIN/LAUNCHER filter; the assertion that follows catches that.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        // The activity class is loaded by the name in the resolved intent. `asSubclass` throws if
        // it is not an `Activity`.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Drains the main looper so posted layout and drawing work runs before the screen is
        // captured.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; `createBitmap` throws if either side is
        // zero.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the test's working directory.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("Gambit_MyVideoActivity", activity.getClass().getSimpleName());
    }

    @Test
    public void savedVideosAreListedPlayedSharedAndDeleted() throws Exception {
        File folder = Gambit_MyVideoActivity.getVideoFolder(RuntimeEnvironment.getApplication());
        File first = new File(folder, "first.mp4"), second = new File(folder, "second.mp4");
        // Each file holds only four bytes; the list is expected to show it as an entry regardless.
        Files.write(first.toPath(), new byte[]{0, 0, 0, 8});
        Files.write(second.toPath(), new byte[]{0, 0, 0, 8});
        // The second file is made 1000 ms newer. The first card must be "second", so the list puts
        // the newest first and shows the name without ".mp4".
        second.setLastModified(first.lastModified() + 1000);
        Gambit_MyVideoActivity list = Robolectric.buildActivity(Gambit_MyVideoActivity.class).setup().get();
        GridView grid = list.findViewById(R.id.gridview);
        // The grid's child views exist only after its items are populated, so `getChildAt` would
        // otherwise find nothing.
        shadowOf(grid).populateItems();
        assertEquals(2, grid.getCount());
        View card = grid.getChildAt(0);
        assertEquals("second", ((TextView) card.findViewById(R.id.textViewName)).getText().toString());

        card.findViewById(R.id.l1).performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(Gambit_VideoViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(second.getPath(), play.getStringExtra("videourl"));

        card.findViewById(R.id.shareIcon).performClick();
        // Share starts a chooser. The send intent inside it carries the stream as a content URI
        // under the app's provider authority.
        Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("gambit.motiononpicture.cinemagraph.effect.provider", stream.getAuthority());

        card.findViewById(R.id.deleteIcon).performClick();
        // After delete, the grid is populated again so the count and first child reflect the
        // removed file.
        shadowOf(grid).populateItems();
        assertFalse(second.exists());
        assertEquals(1, grid.getCount());
        assertEquals("first", ((TextView) grid.getChildAt(0).findViewById(R.id.textViewName)).getText().toString());
    }

    @Test
    public void createOpensTheEditorAlsoWithNoVideos() {
        // The flag starts true so the test shows that opening the editor clears it.
        Gambit_EditActivity.ishome = true;
        Gambit_MyVideoActivity list = Robolectric.buildActivity(Gambit_MyVideoActivity.class).setup().get();
        assertEquals(0, ((GridView) list.findViewById(R.id.gridview)).getCount());
        click(list, R.id.btnCreate);
        assertEquals(Gambit_EditActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Gambit_EditActivity.ishome);
    }
}
