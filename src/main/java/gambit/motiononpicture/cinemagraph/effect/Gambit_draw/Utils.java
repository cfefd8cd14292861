/*
 * Helpers for the editor: they split a picture by its freeze mask into a moving and a still layer
 * with Porter-Duff drawing, and ask for runtime permissions behind an explanatory dialog. Others
 * tint drawables, choose a decode sample size, read EXIF rotation and save a picture as PNG in
 * internal storage. Each is a static method, and none keeps shared state.
 */
package gambit.motiononpicture.cinemagraph.effect.Gambit_draw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import gambit.motiononpicture.cinemagraph.effect.Gambit_activity.Gambit_EditActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Utils {

	/**
	 * The picture without the painted (frozen) area of the mask.
	 */
	public static Bitmap createAnimatedLayer(Bitmap image, Bitmap mask, Bitmap.Config config) {
		// DST_OUT keeps the picture where the mask is transparent and fades it where the mask is
		// opaque; a null mask leaves a full copy.
		return layer(image, mask, config, PorterDuff.Mode.DST_OUT);
	}

	/**
	 * Only the painted area of the picture; transparent where nothing is painted.
	 */
	public static Bitmap createStillLayer(Bitmap image, Bitmap mask, Bitmap.Config config) {
		if (mask == null) {
			// No mask means nothing is frozen, so the result is a fully transparent bitmap of the
			// picture's size.
			return Bitmap.createBitmap(image.getWidth(), image.getHeight(), config);
		}
		// DST_IN keeps the picture only as far as the mask is opaque.
		return layer(image, mask, config, PorterDuff.Mode.DST_IN);
	}

	private static Bitmap layer(Bitmap image, Bitmap mask, Bitmap.Config config, PorterDuff.Mode mode) {
		Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(), config);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(image, 0, 0, null);
		if (mask != null) {
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			paint.setXfermode(new PorterDuffXfermode(mode));
			// The mask is stretched to the picture's bounds, so a mask of another size still lines
			// up; the filter flag smooths that scaling.
			canvas.drawBitmap(mask, null, new Rect(0, 0, image.getWidth(), image.getHeight()), paint);
		}
		return result;
	}

	/**
	 * Asks, after a dialog with the given title and text, for the permissions not granted yet;
	 * closing the dialog brings the picker back through the reset listener.
	 */
	public static void requestPermissions(final Activity activity, String[] permissions, String title, String text, final int requestCode, final Gambit_EditActivity.ResetListener resetListener) {
		final List<String> missing = new ArrayList<>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		// When every permission is already granted, no dialog is shown and the reset listener is
		// not called.
		if (missing.isEmpty()) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Runs on every dismissal, including after OK, because the dialog's
						// buttons dismiss it.
						resetListener.onReset();
					}
				})
				.show();
	}

	public static Drawable getTintedDrawable(Context context, int resId, int color) {
		// mutate keeps the tint from reaching other drawables that share this resource's state.
		Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, resId)).mutate();
		DrawableCompat.setTint(drawable, color);
		return drawable;
	}

	/**
	 * The largest power of two that keeps both sides at or above the requested size.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		int halfHeight = options.outHeight / 2;
		int halfWidth = options.outWidth / 2;
		// Example: a 4000 x 3000 picture requested at 800 x 600 has halves of 2000 x 1500. These
		// pass at 1, and as 1000 x 750 they pass at 2, so the size reaches 4. At 4, 375 is below
		// 600, so 4 is returned and the picture decodes at 1000 x 750.
		while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * The picture's EXIF orientation in degrees; 0 when it has none.
	 */
	public static int getRotation(Uri uri, Context context) {
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				// Flipped and transposed orientations also land here and count as 0.
				default:
					return 0;
			}
		} catch (IOException e) {
			// A stream that cannot be read counts as no rotation.
			return 0;
		}
	}

	/**
	 * Writes the picture into the app's storage and returns its path.
	 */
	public static String saveImage(Context context, Bitmap bitmap, String name) throws IOException {
		File dir = new File(context.getFilesDir(), "images");
		dir.mkdirs();
		// A second save under the same name overwrites the file; PNG ignores the quality value.
		File file = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Write errors propagate as IOException once the stream is closed.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}
}
