/*
 * Checks the export path from the editor to a saved MP4 and back. `editorReadyToSave` builds a
 * project, `openSaveScreen` starts the resolution screen from the intent the editor fired, and
 * `export` runs a 320 px save that `VideoViewTest` reuses. The main test reads the file's size,
 * frame count and pixels with jcodec, then hands each activity's result to the one that started it
 * by hand. The second test leaves without saving and checks that the editor keeps its arrows and
 * animates again.
 */
package gambit.motiononpicture.cinemagraph.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.MotionEvent;
import android.widget.Spinner;

import gambit.motiononpicture.cinemagraph.effect.Gambit_activity.Gambit_EditActivity;
import gambit.motiononpicture.cinemagraph.effect.Gambit_activity.Gambit_SetResolutionActivity;
import gambit.motiononpicture.cinemagraph.effect.Gambit_activity.Gambit_VideoViewActivity;
import gambit.motiononpicture.cinemagraph.effect.Gambit_draw.Anim;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

/** The resolution screen records one loop of the project to an MP4 and plays it. */
public class SaveTest extends AppTest {

    /** Two arrows, a mask stroke and a 2 s loop set with the speed slider. */
    static Gambit_EditActivity editorReadyToSave() throws Exception {
        // The `btMovimento` drags are the two arrows counted later as the two non-static items.
        // The `btMask` drag is the mask stroke. The slider is pressed and released at its far end
        // while preview is on, and preview is switched off again before returning.
        Gambit_EditActivity editor = editorWithPicture();
        click(editor, R.id.btMovimento);
        drag(editor, 200, 300, 300, 300, 2);
        drag(editor, 600, 200, 600, 300, 2);
        click(editor, R.id.btMask);
        drag(editor, 100, 100, 200, 100, 4);
        click(editor, R.id.ic_preview);
        AnimationTest.slide(editor.findViewById(R.id.seekTempoVelocidade), MotionEvent.ACTION_DOWN, 1f);
        AnimationTest.slide(editor.findViewById(R.id.seekTempoVelocidade), MotionEvent.ACTION_UP, 1f);
        click(editor, R.id.ic_preview);
        return editor;
    }

    /**
     * The editor's save click only records an intent. The resolution activity is then built from
     * that exact intent through the full `setup` lifecycle, so it sees the same extras the app
     * would pass.
     */
    static Gambit_SetResolutionActivity openSaveScreen(Gambit_EditActivity editor) {
        click(editor, R.id.ic_save);
        Intent intent = shadowOf(editor).getNextStartedActivity();
        return Robolectric.buildActivity(Gambit_SetResolutionActivity.class, intent).setup().get();
    }

    /** A video saved by the export, at 320 px. */
    static File export() throws Exception {
        // Runs the same steps as the main test without its checks, so other tests get a real saved
        // file.
        Gambit_SetResolutionActivity save = openSaveScreen(editorReadyToSave());
        ((Spinner) save.findViewById(R.id.spResolution)).setSelection(0);
        click(save, R.id.btnSave);
        // Idles 2100 ms, just over the 2 s loop, so the recording finishes before the player
        // intent is read.
        idle(2100);
        // The file path comes back only as the `videourl` extra of the activity started after
        // saving.
        return new File(shadowOf(save).getNextStartedActivity().getStringExtra("videourl"));
    }

    @Test
    public void loopIsSavedAsVideoAndPlayed() throws Exception {
        Gambit_EditActivity editor = editorReadyToSave();
        Gambit_SetResolutionActivity save = openSaveScreen(editor);
        Spinner sizes = save.findViewById(R.id.spResolution);
        sizes.setSelection(0);
        // Spinner position 0 must hold the integer 320; the width check below depends on it.
        assertEquals(320, sizes.getSelectedItem());
        click(save, R.id.btnSave);
        idle(2100);

        Intent play = shadowOf(save).getNextStartedActivity();
        assertEquals(Gambit_VideoViewActivity.class.getName(), play.getComponent().getClassName());
        File video = new File(play.getStringExtra("videourl"));
        // Parses the MP4 container directly, so size and frame count come from the file and not
        // from the app's own state.
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video));
        DemuxerTrackMeta meta = demuxer.getVideoTrack().getMeta();
        assertEquals(320, meta.getVideoCodecMeta().getSize().getWidth());
        assertEquals(240, meta.getVideoCodecMeta().getSize().getHeight());
        // At 30 fps a 2 s loop is 60 frames, giving 60 / 30 = 2.0; the 0.1 tolerance accepts 57 to
        // 63 frames.
        assertEquals(2.0, meta.getTotalFrames() / 30.0, 0.1);

        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(video));
        byte[][] frames = new byte[40][];
        for (int i = 0; i < frames.length; i++) {
            // `clone` gives each of the 40 entries its own copy of plane 0, the luma plane, so
            // frames 5 and 20, half a second apart, can be compared later.
            frames[i] = grab.getNativeFrame().getPlaneData(0).clone();
        }
        // luma near the first arrow (x 200..300 of 800 -> 80..120 of 320, row 120) changes; a far corner does not
        assertTrue(lumaDifference(frames[5], frames[20], 60, 130, 110, 130) > 3000);
        // The corner is 18 × 6 = 108 pixels; under 300 means an average below about 2.8, which
        // encoding noise alone stays within.
        assertTrue("beside encoding noise only", lumaDifference(frames[5], frames[20], 300, 318, 4, 10) < 300);

        // Robolectric's retriever knows nothing about the file, so width and height are registered
        // for this path before the player is built.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        Gambit_VideoViewActivity player = Robolectric.buildActivity(Gambit_VideoViewActivity.class, play).setup().get();
        click(player, R.id.btnback1);
        // Robolectric does not deliver results by itself. The player's result code goes to the
        // save screen, and the save screen's result then goes to the editor, which must both
        // finish.
        shadowOf(save).receiveResult(play, shadowOf(player).getResultCode(), null);
        assertTrue(save.isFinishing());
        shadowOf(editor).receiveResult(new Intent(editor, Gambit_SetResolutionActivity.class), shadowOf(save).getResultCode(), null);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void backWithoutSavingReopensTheProject() throws Exception {
        Gambit_EditActivity.ishome = true; // left set by an earlier visit of the player
        Gambit_EditActivity editor = editorReadyToSave();
        Gambit_SetResolutionActivity save = openSaveScreen(editor);
        // Back on the save screen sets its result. That result and its intent are passed to the
        // editor as in the main test.
        save.onBackPressed();
        shadowOf(editor).receiveResult(new Intent(editor, Gambit_SetResolutionActivity.class), shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
        // Runs any work the result posted before the editor's state is checked.
        idle(0);
        assertFalse(editor.isFinishing());
        // A one-element array lets the lambda add to a count, since captured locals must be
        // effectively final.
        final int[] arrows = {0};
        Anim.getInstance().forEachItem(item -> arrows[0] += item.isStatic() ? 0 : 1);
        assertEquals(2, arrows[0]);

        click(editor, R.id.ic_preview);
        // (250, 300) lies on the first arrow, which was dragged from (200, 300) to (300, 300). A
        // changed pixel after 500 ms shows the preview is animating.
        int before = shown(editor).getPixel(250, 300);
        idle(500);
        assertTrue("the editor gets the frames again", before != shown(editor).getPixel(250, 300));
    }

    /** Luma planes of 320 px wide frames. */
    static int lumaDifference(byte[] a, byte[] b, int x1, int x2, int y1, int y2) {
        int sum = 0;
        for (int y = y1; y < y2; y++) {
            for (int x = x1; x < x2; x++) {
                // The plane is read as rows of 320 bytes. For example, (60, 110) is index 110 ×
                // 320 + 60 = 35260.
                sum += Math.abs(a[y * 320 + x] - b[y * 320 + x]);
            }
        }
        return sum;
    }
}
