/*
 * Plays back one video file, whose path comes from the launching intent's "videourl" extra, with a
 * seek bar, elapsed and total time labels, and buttons to share the file to chosen apps. The play
 * button, the second play button and a tap on the frame all toggle the same shared
 * motioninpicture_isPlay flag, pausing or resuming the VideoView. While playing, a handler polls
 * every 200 ms to move the seek bar and elapsed label. Dragging the bar seeks the video directly.
 * Closing the screen sets a static flag on the edit activity and returns RESULT_OK.
 */
package gambit.motiononpicture.cinemagraph.effect.Gambit_activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import gambit.motiononpicture.cinemagraph.effect.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Gambit_VideoViewActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
    ImageView facebook;
    ImageView motioninpicture_btnback;
    FrameLayout motioninpicture_frame;
    ImageButton motioninpicture_btnPlayVideo;
    ImageButton motioninpicture_btn_play5;
    MediaController motioninpicture_mediaController;
    String motioninpicture_msg;
    String motioninpicture_path;
    ImageView motioninpicture_more;
    SeekBar motioninpicture_seekVideo;
    TextView motioninpicture_tvEndVideo;
    TextView motioninpicture_tvStartVideo;
    /**
     * Holds the same value as motioninpicture_videoSize[1], read from the file's metadata in
     * onCreate.
     */
    int motioninpicture_vh;
    VideoView motioninpicture_videoView;
    /**
     * Holds the same value as motioninpicture_videoSize[0], read from the file's metadata in
     * onCreate.
     */
    int motioninpicture_vw;
    ImageView instagram;
    ImageView whatsapp;
    /**
     * Total length in milliseconds, filled in by onPrepared. It stays 0 until the player is
     * prepared, and it is both the seek bar's maximum and the end value the poller compares
     * against.
     */
    int duration = 0;
    // width and height of the video
    int[] motioninpicture_videoSize = new int[2];

    /**
     * Created during field initialisation on the main thread, so the posted seek runnable runs on
     * the UI thread and may touch views directly.
     */
    Handler motioninpicture_handler = new Handler();
    /**
     * True while the screen treats the video as playing. All three toggles and the completion
     * listener flip it, so they must stay in step with the VideoView's real state.
     */
    boolean motioninpicture_isPlay = false;


    /**
     * Click handler for the main play/pause button. Each click pauses or resumes based on the
     * current flag, then inverts the flag.
     */
    View.OnClickListener motioninpicture_onclickplayvideo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e("", "play status " + motioninpicture_isPlay);

            motioninpicture_btn_play5.setBackground(null);

            if (motioninpicture_isPlay) {

                motioninpicture_videoView.pause();
                motioninpicture_handler.removeCallbacks(motioninpicture_seekrunnable);
                motioninpicture_btnPlayVideo.setVisibility(View.VISIBLE);
                motioninpicture_btnPlayVideo.setBackgroundResource(R.drawable.play);
            } else {
                // Resuming starts from the seek bar's position rather than the player's, so a spot
                // chosen by dragging the bar while paused takes effect here.
                motioninpicture_videoView.seekTo(motioninpicture_seekVideo.getProgress());
                motioninpicture_videoView.start();
                // Starts the 200 ms polling loop. Pausing removes the pending callback so only one
                // loop runs at a time.
                motioninpicture_handler.postDelayed(motioninpicture_seekrunnable, 200);
                motioninpicture_videoView.setVisibility(View.VISIBLE);
                motioninpicture_btnPlayVideo.setVisibility(View.VISIBLE);
                motioninpicture_btnPlayVideo.setBackgroundResource(R.drawable.pause);
            }
            motioninpicture_isPlay = !motioninpicture_isPlay;
        }
    };
    /**
     * Polling step that keeps the seek bar and elapsed label in step with playback and reposts
     * itself every 200 ms while the video plays. The loop stops when the position exactly equals
     * duration, or when a tick finds playback no longer running; in that second case the bar and
     * label jump to the full length.
     */
    Runnable motioninpicture_seekrunnable = new Runnable() {
        public void run() {

            if (motioninpicture_videoView.isPlaying()) {
                int mCurrentPosition = motioninpicture_videoView.getCurrentPosition();
                // Because this progress change is programmatic, onProgressChanged sees fromUser
                // false and does not seek back into the video.
                motioninpicture_seekVideo.setProgress(mCurrentPosition);
                try {
                    motioninpicture_tvStartVideo.setText(formatTimeUnit(mCurrentPosition));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (mCurrentPosition == duration) {
                    motioninpicture_seekVideo.setProgress(0);
                    motioninpicture_tvStartVideo.setText("00:00");
                    motioninpicture_handler.removeCallbacks(motioninpicture_seekrunnable);
                } else {
                    motioninpicture_handler.postDelayed(motioninpicture_seekrunnable, 200);
                }
            } else {
                motioninpicture_seekVideo.setProgress(duration);
                try {
                    motioninpicture_tvStartVideo.setText(formatTimeUnit(duration));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                motioninpicture_handler.removeCallbacks(motioninpicture_seekrunnable);
            }
        }
    };

    /**
     * Wires every view and listener, then loads the video path from the intent extras. getExtras()
     * is dereferenced directly, so the activity must be started with the "videourl" extra.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videoview);
        motioninpicture_btn_play5 = findViewById(R.id.play5);
        motioninpicture_btnback = findViewById(R.id.btnback1);
        motioninpicture_videoView = findViewById(R.id.video1);
        motioninpicture_frame = findViewById(R.id.frame);
        motioninpicture_seekVideo = findViewById(R.id.sbVideo);
        motioninpicture_seekVideo.setOnSeekBarChangeListener(this);
        motioninpicture_tvStartVideo = findViewById(R.id.tvStartVideo);
        motioninpicture_tvEndVideo = findViewById(R.id.tvEndVideo);
        motioninpicture_btnPlayVideo = findViewById(R.id.btnPlayVideo);
        facebook = findViewById(R.id.facebook);
        whatsapp = findViewById(R.id.whatsapp);
        instagram = findViewById(R.id.instagram);
        motioninpicture_more = findViewById(R.id.more);
        // The share text is the app name and a URL resource followed by this package name. Every
        // share button attaches it as EXTRA_TEXT.
        motioninpicture_msg = "Create Awesome Motion Videos using : " + getResources().getString(R.string.app_name) + " ::: " + getResources().getString(R.string.my_url) + getPackageName();
        motioninpicture_btnback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        facebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String appName = getResources().getString(R.string.app_name);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
                // The authority must match the FileProvider declared for this package, or
                // getUriForFile throws IllegalArgumentException. The same applies to the other
                // share buttons.
                Uri videoUri = FileProvider.getUriForFile(Gambit_VideoViewActivity.this, getApplicationContext().getPackageName() + ".provider", new File(motioninpicture_path));
                shareIntent.setType("video/*");
                // setPackage restricts the intent to that one app. If it is not installed, the
                // chooser has no targets.
                shareIntent.setPackage("com.facebook.katana");
                shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, motioninpicture_msg);
                startActivity(Intent.createChooser(shareIntent, "Share Using"));
            }
        });
        whatsapp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String appName = getResources().getString(R.string.app_name);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
                Uri videoUri = FileProvider.getUriForFile(Gambit_VideoViewActivity.this, getApplicationContext().getPackageName() + ".provider", new File(motioninpicture_path));
                shareIntent.setType("video/*");
                shareIntent.setPackage("com.whatsapp");
                shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, motioninpicture_msg);
                startActivity(Intent.createChooser(shareIntent, "Share Using"));
            }
        });
        instagram.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String appName = getResources().getString(R.string.app_name);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
                Uri videoUri = FileProvider.getUriForFile(Gambit_VideoViewActivity.this, getApplicationContext().getPackageName() + ".provider", new File(motioninpicture_path));
                shareIntent.setType("video/*");
                shareIntent.setPackage("com.instagram.android");
                shareIntent.putExtra(Intent.EXTRA_TEXT, motioninpicture_msg);
                shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                startActivity(Intent.createChooser(shareIntent, "Share Using"));
            }
        });
        // Generic share: the same video URI and message with no target package, so the chooser
        // lists every app that accepts video.
        motioninpicture_more.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = FileProvider.getUriForFile(Gambit_VideoViewActivity.this, getPackageName() + ".provider", new File(motioninpicture_path));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, motioninpicture_msg);
                shareIntent.setType("text/plain");
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(shareIntent, "Share Using"));
            }
        });
        motioninpicture_mediaController = new MediaController(this);
        motioninpicture_path = getIntent().getExtras().getString("videourl");
        motioninpicture_videoView.setVideoPath(motioninpicture_path);
        // VideoView remembers a seek requested before preparation and applies it once prepared, so
        // the view opens 100 ms into the clip.
        motioninpicture_videoView.seekTo(100);
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(motioninpicture_path);
        // Integer.parseInt throws NumberFormatException if the file lacks width or height metadata,
        // so a video without them fails here in onCreate.
        motioninpicture_videoSize[0] = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        motioninpicture_videoSize[1] = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        motioninpicture_vw = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        motioninpicture_vh = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        try {
            metaRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Preparation finishes asynchronously after setVideoPath. Only then is getDuration valid,
        // so the seek bar's range and the total-time label are set here, in milliseconds.
        this.motioninpicture_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                duration = motioninpicture_videoView.getDuration();
                motioninpicture_seekVideo.setMax(duration);
                motioninpicture_tvStartVideo.setText("00:00");
                try {
                    motioninpicture_tvEndVideo.setText(formatTimeUnit(duration));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        // Tapping anywhere on the frame toggles playback like the buttons. Unlike them, when
        // pausing it gives the second play button the play drawable instead of clearing it.
        motioninpicture_frame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (motioninpicture_isPlay) {
                    motioninpicture_btn_play5.setBackgroundResource(R.drawable.play);
                    motioninpicture_videoView.pause();
                    motioninpicture_handler.removeCallbacks(motioninpicture_seekrunnable);
                    motioninpicture_btnPlayVideo.setVisibility(View.VISIBLE);
                    motioninpicture_btnPlayVideo.setBackgroundResource(R.drawable.play);
                } else {



                    motioninpicture_btn_play5.setBackground(null);

                    motioninpicture_videoView.seekTo(motioninpicture_seekVideo.getProgress());
                    motioninpicture_videoView.start();
                    motioninpicture_handler.postDelayed(motioninpicture_seekrunnable, 200);
                    motioninpicture_videoView.setVisibility(View.VISIBLE);
                    motioninpicture_btnPlayVideo.setVisibility(View.VISIBLE);
                    motioninpicture_btnPlayVideo.setBackgroundResource(R.drawable.pause);

                }
                motioninpicture_isPlay = !motioninpicture_isPlay;
            }
        });
        // At the end of playback this rewinds the player and the seek bar to 0 and stops polling,
        // so the next play starts from the beginning. It inverts the flag, which was true while
        // playing, back to paused.
        motioninpicture_videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                motioninpicture_btnPlayVideo.setBackgroundResource(R.drawable.play);
                motioninpicture_btnPlayVideo.setVisibility(View.VISIBLE);
                motioninpicture_btn_play5.setBackgroundResource(R.drawable.play);
                motioninpicture_videoView.seekTo(0);
                motioninpicture_seekVideo.setProgress(0);
                motioninpicture_tvStartVideo.setText("00:00");
                motioninpicture_handler.removeCallbacks(motioninpicture_seekrunnable);
                motioninpicture_isPlay = !motioninpicture_isPlay;
            }
        });
        this.motioninpicture_btnPlayVideo.setOnClickListener(this.motioninpicture_onclickplayvideo);
        // Second play control. It clears its own background on every click, then pauses or resumes
        // with the same steps as the main button.
        motioninpicture_btn_play5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                motioninpicture_btn_play5.setBackground(null);

                if (motioninpicture_isPlay) {



                    motioninpicture_videoView.pause();
                    motioninpicture_handler.removeCallbacks(motioninpicture_seekrunnable);
                    motioninpicture_btnPlayVideo.setVisibility(View.VISIBLE);
                    motioninpicture_btnPlayVideo.setBackgroundResource(R.drawable.play);
                } else {
                    motioninpicture_videoView.seekTo(motioninpicture_seekVideo.getProgress());
                    motioninpicture_videoView.start();
                    motioninpicture_handler.postDelayed(motioninpicture_seekrunnable, 200);
                    motioninpicture_videoView.setVisibility(View.VISIBLE);
                    motioninpicture_btnPlayVideo.setVisibility(View.VISIBLE);
                    motioninpicture_btnPlayVideo.setBackgroundResource(R.drawable.pause);
                }
                motioninpicture_isPlay = !motioninpicture_isPlay;
            }
        });
    }

    /**
     * Seeks only for user drags. Ignoring programmatic updates stops the poller's setProgress
     * calls from triggering seeks. Progress is in milliseconds because the bar's max is the
     * duration.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            motioninpicture_videoView.seekTo(progress);
            try {
                motioninpicture_tvStartVideo.setText(formatTimeUnit(progress));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Formats milliseconds as "MM:SS" with whole minutes and the leftover seconds. For example,
     * 125000 gives toMinutes 2 and toSeconds 125, so 125 − 120 = 5 and the result is "02:05".
     * Minutes are not wrapped into hours, so 3725000 gives "62:05", and leftover milliseconds are
     * dropped.
     */
    public static String formatTimeUnit(long millis) throws ParseException {
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis), TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    /**
     * The back button and the on-screen back view both come here.
     */
    @Override
    public void onBackPressed() {
        // Sets the static flag on the edit activity before finishing, so that activity can read it
        // when it runs again.
        Gambit_EditActivity.ishome = true;

        setResult(RESULT_OK);
        finish();
    }
}
