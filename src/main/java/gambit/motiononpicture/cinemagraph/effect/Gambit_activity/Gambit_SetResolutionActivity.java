/*
 * Offers output sizes up to the project's resolution. On save, it plays one loop of the animation
 * in real time, scales each frame and feeds it to a jcodec encoder that writes an MP4 into the
 * videos folder. A delayed handler stops the animation after the project's duration, finishes the
 * file and opens the player. The encoder field is shared by save, the frame callback and that
 * handler.
 */
package gambit.motiononpicture.cinemagraph.effect.Gambit_activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import gambit.motiononpicture.cinemagraph.effect.Gambit_Utils.Project;
import gambit.motiononpicture.cinemagraph.effect.Gambit_Utils.ProjectStore;
import gambit.motiononpicture.cinemagraph.effect.Gambit_draw.Anim;
import gambit.motiononpicture.cinemagraph.effect.R;
import gambit.motiononpicture.cinemagraph.effect.gambit_splash.LoadingDialog;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The save screen: records one loop of the project's animation to an H.264 MP4 at the chosen
 * size, then plays it.
 */
public class Gambit_SetResolutionActivity extends AppCompatActivity {

    public static final String EXTRA_PROJECT = "project";
    /**
     * The largest longer side the editor keeps of a picture.
     */
    public static final int MAX_RESOLUTION = 1440;

    private static final int[] SIZES = {320, 480, 640, 720, 1080};
    private static final int FPS = 30;

    private Project project;
    private Spinner sizes;
    private SequenceEncoder encoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setresolution);
        // Only the player's back, after a save, may close the editor.
        Gambit_EditActivity.ishome = false;
        // The project arrives serialized without its transient bitmaps, so they are read back from
        // their files.
        project = (Project) getIntent().getSerializableExtra(EXTRA_PROJECT);
        if (project.getBitmap() == null) {
            project.loadImages(this, ProjectStore.getInstance(this));
        }
        List<Integer> choices = new ArrayList<>();
        for (int size : SIZES) {
            // Only preset sizes below the resolution are offered, then the resolution itself: 1440
            // gives 320 through 1080 plus 1440, and 700 gives 320, 480, 640 and 700.
            if (size < project.getResolution()) {
                choices.add(size);
            }
        }
        choices.add(project.getResolution());
        sizes = findViewById(R.id.spResolution);
        sizes.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, choices));
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save((Integer) sizes.getSelectedItem());
            }
        });
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void save(int size) {
        // The project name plus the current time in milliseconds keeps file names apart across
        // saves.
        final File out = new File(Gambit_MyVideoActivity.getVideoFolder(this), project.getName() + "_" + System.currentTimeMillis() + ".mp4");
        try {
            // The encoder is created before the dialog, so a failure here shows a toast and leaves
            // nothing to dismiss.
            encoder = SequenceEncoder.createSequenceEncoder(out, FPS);
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.setCancelable(false);
        loadingDialog.show(getFragmentManager(), "");

        final Anim anim = Anim.initialize(project);
        // The longer side becomes the chosen size; H.264 wants even sides.
        float ratio = size / (float) Math.max(Anim.getScaledWidth(), Anim.getScaledHeight());
        // Example: a scaled size of 800 x 533 with size 480 gives ratio 0.6, width round(240) * 2
        // = 480 and height round(159.9) * 2 = 320.
        final int width = Math.round(Anim.getScaledWidth() * ratio / 2) * 2;
        final int height = Math.round(Anim.getScaledHeight() * ratio / 2) * 2;
        final Picture picture = Picture.create(width, height, ColorSpace.RGB);
        // One pixel buffer and one Picture are reused for every frame; their size matches the
        // scaled frame.
        final int[] argb = new int[width * height];
        anim.setFrameListener(new Anim.FrameListener() {
            @Override
            public void onFrame(Bitmap frame) {
                encode(Bitmap.createScaledBitmap(frame, width, height, true), argb, picture);
            }
        });
        anim.setDuration(project.getDuration());
        anim.startAnimation();

        // The file's rate is fixed at FPS, but the number of frames is however many onFrame calls
        // arrive during the duration.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                anim.stop(Gambit_SetResolutionActivity.this);
                // The listener is removed before finish, so no frame reaches a finished encoder.
                anim.setFrameListener(null);
                try {
                    encoder.finish();
                } catch (IOException e) {
                    Toast.makeText(Gambit_SetResolutionActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                loadingDialog.dismiss();
                startActivityForResult(new Intent(Gambit_SetResolutionActivity.this, Gambit_VideoViewActivity.class).putExtra("videourl", out.getPath()), 1);
            }
        }, project.getDuration());
    }

    /**
     * jcodec keeps RGB samples as signed bytes: value - 128.
     */
    private void encode(Bitmap frame, int[] argb, Picture picture) {
        int w = frame.getWidth(), h = frame.getHeight();
        frame.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] rgb = picture.getPlaneData(0);
        // Packs three bytes per pixel, red, green and blue, and drops alpha; 255 becomes 127 and 0
        // becomes -128.
        for (int i = 0, j = 0; i < w * h; i++) {
            int c = argb[i];
            rgb[j++] = (byte) (((c >> 16) & 0xff) - 128);
            rgb[j++] = (byte) (((c >> 8) & 0xff) - 128);
            rgb[j++] = (byte) ((c & 0xff) - 128);
        }
        try {
            // An encoding error is printed and that frame is dropped; recording goes on.
            encoder.encodeNativeFrame(picture);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the player started after a save; this screen then closes with RESULT_OK.
        if (requestCode == 1) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Back without saving hands the project back, so the editor reopens it.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent().putExtra("idProjeto", project.getId()));
        finish();
    }
}
