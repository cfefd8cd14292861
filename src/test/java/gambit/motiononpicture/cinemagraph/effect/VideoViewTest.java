/*
 * Drives the player on a real exported file. `SaveTest.export` makes the video, and the demuxer
 * gives its true duration. Because Robolectric's `VideoView` never prepares or plays, the test
 * sets the duration and fires the prepared and completion listeners by hand. It then reads the
 * time labels and seek bar, and checks the play/pause state after each control. It also checks
 * each share button's chooser and send intent, and confirms that back sets
 * `Gambit_EditActivity.ishome` and finishes with `RESULT_OK`.
 */
package gambit.motiononpicture.cinemagraph.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import gambit.motiononpicture.cinemagraph.effect.Gambit_activity.Gambit_EditActivity;
import gambit.motiononpicture.cinemagraph.effect.Gambit_activity.Gambit_VideoViewActivity;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

/** The player plays, pauses, seeks and shares a saved video. */
public class VideoViewTest extends AppTest {

    @Test
    public void playerPlaysSeeksAndShares() throws Exception {
        File video = SaveTest.export();
        // The demuxer gives the duration in seconds; × 1000 and rounded, a 2.0 s file gives 2000
        // ms.
        int millis = (int) Math.round(1000 * MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video)).getVideoTrack().getMeta().getTotalDuration());
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        Gambit_VideoViewActivity player = Robolectric.buildActivity(Gambit_VideoViewActivity.class,
                new Intent().putExtra("videourl", video.getPath())).setup().get();
        ShadowVideoView host = shadowOf((VideoView) player.findViewById(R.id.video1));
        assertEquals(video.getPath(), host.getVideoPath());
        host.setDuration(millis);
        // Calling the prepared listener with a null player is what fills the time labels. With
        // 2000 ms the end label reads 00:02.
        host.getOnPreparedListener().onPrepared(null);
        TextView start = player.findViewById(R.id.tvStartVideo);
        assertEquals("00:00", start.getText().toString());
        assertEquals("00:02", ((TextView) player.findViewById(R.id.tvEndVideo)).getText().toString());

        int[] toggles = {R.id.btnPlayVideo, R.id.play5, R.id.frame, R.id.btnPlayVideo};
        for (int i = 0; i < toggles.length; i++) {
            click(player, toggles[i]);
            // The four controls alternate the state. Even positions 0 and 2 must start playback,
            // odd positions 1 and 3 must pause it.
            assertEquals(i % 2 == 0 ? ShadowVideoView.START : ShadowVideoView.PAUSE, host.getCurrentVideoState());
        }

        SeekBar bar = player.findViewById(R.id.sbVideo);
        AnimationTest.slide(bar, MotionEvent.ACTION_DOWN, 0.6f);
        AnimationTest.slide(bar, MotionEvent.ACTION_UP, 0.6f);
        assertEquals(bar.getProgress(), ((VideoView) player.findViewById(R.id.video1)).getCurrentPosition());
        // With the bar spanning about 2000 ms, 0.6 lands near 1200 ms, shown in whole seconds as
        // 00:01. The video's position must equal the bar's progress.
        assertEquals("00:01", start.getText().toString());

        host.getOnCompletionListener().onCompletion(null);
        assertEquals("00:00", start.getText().toString());
        assertEquals(0, bar.getProgress());

        // Each position pairs with a button below. The last one, "more", must leave the send
        // intent with no package so every app is offered.
        String[] apps = {"com.facebook.katana", "com.whatsapp", "com.instagram.android", null};
        int[] buttons = {R.id.facebook, R.id.whatsapp, R.id.instagram, R.id.more};
        for (int i = 0; i < buttons.length; i++) {
            click(player, buttons[i]);
            Intent chooser = shadowOf(player).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(apps[i], send.getPackage());
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content://gambit.motiononpicture.cinemagraph.effect.provider", "content://" + stream.getAuthority());
            // The stream URI is checked only for the provider authority and for ending in the
            // file's name.
            assertTrue(stream.getPath().endsWith(video.getName()));
        }

        // The flag is cleared first so the assertion shows back sets it.
        Gambit_EditActivity.ishome = false;
        click(player, R.id.btnback1);
        assertTrue(Gambit_EditActivity.ishome);
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertTrue(player.isFinishing());
    }
}
