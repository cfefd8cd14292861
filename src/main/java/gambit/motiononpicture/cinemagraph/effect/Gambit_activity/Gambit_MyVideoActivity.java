/*
 * Lists the MP4 files in the app's videos folder in a grid, newest first, and opens the editor
 * from the create button. The list is rebuilt on every resume, so a video exported while another
 * screen was on top shows up on return. callIntent hands a path to the player, and call_Edit
 * deletes a file and its grid entry.
 */
package gambit.motiononpicture.cinemagraph.effect.Gambit_activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import gambit.motiononpicture.cinemagraph.effect.Gambit_adapter.CreatedGridviewItem;
import gambit.motiononpicture.cinemagraph.effect.Gambit_adapter.MyVideoGridAdapter;
import gambit.motiononpicture.cinemagraph.effect.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: the saved videos, newest first, and the way into the editor.
 */
public class Gambit_MyVideoActivity extends AppCompatActivity {

    private final List<CreatedGridviewItem> videos = new ArrayList<>();
    private MyVideoGridAdapter adapter;

    /**
     * Where the export writes its videos.
     */
    public static File getVideoFolder(Context context) {
        // Under the app's internal files directory; mkdirs creates it on first use and does
        // nothing when it already exists.
        File folder = new File(context.getFilesDir(), "videos");
        folder.mkdirs();
        return folder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myvideo);
        // The image loader is process-wide, so it is configured only once.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        adapter = new MyVideoGridAdapter(this, videos);
        ((GridView) findViewById(R.id.gridview)).setAdapter(adapter);
        findViewById(R.id.btnCreate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Gambit_EditActivity.ishome = false;
                startActivityForResult(new Intent(Gambit_MyVideoActivity.this, Gambit_EditActivity.class), 1);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        videos.clear();
        File[] files = getVideoFolder(this).listFiles();
        // Sorted by modification time, descending, so the latest export comes first.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : files) {
            // Other files in the folder are skipped.
            if (file.getName().endsWith(".mp4")) {
                videos.add(new CreatedGridviewItem(file.getName(), Uri.fromFile(file).toString(), file.getPath()));
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void callIntent(String path, int position) {
        startActivity(new Intent(this, Gambit_VideoViewActivity.class).putExtra("videourl", path));
    }

    public void call_Edit(String path, int position) {
        // The file is deleted first, then the adapter entry at the same position, so position must
        // match the list as shown.
        new File(path).delete();
        adapter.remove(position);
        adapter.notifyDataSetChanged();
    }
}
