/*
 * A grid adapter that turns a list of saved videos into cards showing a thumbnail and a title,
 * with share, delete and open actions. Thumbnails load through the shared Universal Image Loader
 * instance. Share builds a FileProvider URI for the video file and opens a chooser. Delete and
 * open hand the item's path and position to the hosting Gambit_MyVideoActivity, so the adapter
 * must be built with that activity as its context. remove only edits the backing list, so the grid
 * changes only after notifyDataSetChanged is called.
 */
package gambit.motiononpicture.cinemagraph.effect.Gambit_adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import gambit.motiononpicture.cinemagraph.effect.Gambit_activity.Gambit_MyVideoActivity;
import gambit.motiononpicture.cinemagraph.effect.R;

import java.io.File;
import java.util.List;

public class MyVideoGridAdapter extends BaseAdapter {

    private List<CreatedGridviewItem> mItems;
    private Context mContext;
    Activity activity;
    LayoutInflater inflater;
    private DisplayImageOptions options;
    ImageLoader imageLoader;

    /**
     * The list is kept by reference, so edits by the caller and by remove both change what the
     * grid shows.
     */
    public MyVideoGridAdapter(Context context, List<CreatedGridviewItem> items) {
        inflater = LayoutInflater.from(context);
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids move when an earlier item is removed.
        return position;
    }

    public void remove(int position) {
        mItems.remove(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        // A new row is inflated on every call, so each holder set as the tag is built fresh and
        // convertView is ignored.
        View rowView = inflater.inflate(R.layout.card_layout, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.l1 = rowView.findViewById(R.id.l1);
        viewHolder.imageViewIcon= rowView.findViewById(R.id.imageViewIcon);
        viewHolder.tvName = rowView.findViewById(R.id.textViewName);
        viewHolder.deleteIcon = rowView.findViewById(R.id.deleteIcon);
        viewHolder.shareIcon = rowView.findViewById(R.id.shareIcon);

        rowView.setTag(viewHolder);

          final CreatedGridviewItem mItem = mItems.get(position);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.color.colorAccent)
                .cacheInMemory(true)
                .cacheOnDisk(true)

                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .delayBeforeLoading(100)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();

        imageLoader = ImageLoader.getInstance();
        // The video URI is passed straight to the image loader, which caches the decoded frame in
        // memory and on disk for later rows.
        imageLoader.displayImage(mItem.video_uri, viewHolder.imageViewIcon, options);
        // Every ".mp4" in the name is removed, so "clip.mp4" shows as "clip".
        viewHolder.tvName.setText(mItem.video_name.replace(".mp4",""));




        viewHolder.shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                String shareBody = "Download:- "+mContext.getResources().getString(R.string.app_name)+"From This Link:-"+mContext.getResources().getString(R.string.my_url)+mContext.getPackageName();
                // The authority must match a provider declared as package name plus ".provider";
                // FileProvider throws IllegalArgumentException when the path lies outside its
                // configured roots.
                Uri uris = FileProvider.getUriForFile(
                        mContext,
                        mContext.getPackageName() + ".provider",
                        new File(mItem.video_original_path));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT,shareBody);
                shareIntent.setType("text/plain");
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
                mContext.startActivity(Intent.createChooser(shareIntent,"Share Using"));

            }
        });
        viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("","btn press");

                ((Gambit_MyVideoActivity) mContext).call_Edit(mItem.video_original_path,position);
            }
        });
viewHolder.l1.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View view) {
        ((Gambit_MyVideoActivity) mContext).callIntent(mItem.video_original_path,position);
    }
});





        return rowView;
    }


    private static class ViewHolder {
        LinearLayout l1;
        ImageView imageViewIcon,playIcon,shareIcon,deleteIcon ;
        TextView tvName;

    }


}
