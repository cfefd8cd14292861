/*
 * Draws a magnified view of a picture: setImage supplies the bitmap and its scale, setPoint moves
 * the centre of view, and each setter redraws. onDraw places the chosen point of the bitmap at the
 * middle of the view, enlarged by ZOOM times scale.
 */
package gambit.motiononpicture.cinemagraph.effect.Gambit_zoomview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The magnifier: the picture enlarged around the point under the finger.
 */
public class LupaView extends AppCompatImageView {

	/**
	 * Fixed extra enlargement. It is multiplied with the scale that setImage passes in.
	 */
	private static final float ZOOM = 2f;

	private Bitmap image;
	private float scale = 1f, pointX, pointY;

	public LupaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap image, float scale) {
		this.image = image;
		this.scale = scale;
		invalidate();
	}

	public void setPoint(float x, float y) {
		pointX = x;
		pointY = y;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (image != null) {
			canvas.save();
			// Canvas transforms apply to the drawing in reverse order. The bitmap is first shifted
			// so (pointX, pointY) sits at the origin, then scaled, then moved to the view centre.
			// For example, with scale 0.5 the net factor is 1, and point (100, 50) lands at the
			// centre unscaled.
			canvas.translate(getWidth() / 2f, getHeight() / 2f);
			canvas.scale(ZOOM * scale, ZOOM * scale);
			canvas.translate(-pointX, -pointY);
			canvas.drawBitmap(image, 0, 0, null);
			canvas.restore();
		}
	}
}
