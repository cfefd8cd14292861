package gambit.motiononpicture.cinemagraph.effect.Gambit_Utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * One triangle of the scene's mesh. Its corners are scene points: it rests where their anchors
 * are and is drawn where the animation has moved them now.
 */
public class Triangle {

	/**
	 * The dash length of outlines, in screen pixels.
	 */
	public static final float DASH_LENGTH = 8;

	private static final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private static final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Scene scene;
	final ControlPoint a, b, c;

	Triangle(Scene scene, ControlPoint a, ControlPoint b, ControlPoint c) {
		this.scene = scene;
		this.a = a;
		this.b = b;
		this.c = c;
	}

	/**
	 * True when none of its corners moves.
	 */
	public boolean isStatic() {
		return a.isStatic() && b.isStatic() && c.isStatic();
	}

	/**
	 * Draws its part of the scene's background, mapped from the corners' anchors to their current
	 * positions and clipped to the moved triangle.
	 */
	public void drawFrame(Canvas canvas, Bitmap.Config config) {
		Bitmap background = scene.getBackground();
		if (background == null) {
			return;
		}
		Matrix matrix = new Matrix();
		matrix.setPolyToPoly(new float[]{a.anchorX, a.anchorY, b.anchorX, b.anchorY, c.anchorX, c.anchorY}, 0,
				new float[]{a.x, a.y, b.x, b.y, c.x, c.y}, 0, 3);
		canvas.save();
		canvas.clipPath(path(true));
		canvas.drawBitmap(background, matrix, bitmapPaint);
		canvas.restore();
	}

	/**
	 * Its outline, dashed; widths and dashes divided by scale keep their on-screen size.
	 */
	public void draw(Canvas canvas, float scale) {
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setColor(0xffffffff);
		outlinePaint.setStrokeWidth(1 / scale);
		outlinePaint.setPathEffect(new DashPathEffect(new float[]{DASH_LENGTH / scale, DASH_LENGTH / scale}, 0));
		canvas.drawPath(path(false), outlinePaint);
	}

	private Path path(boolean current) {
		Path path = new Path();
		path.moveTo(current ? a.x : a.anchorX, current ? a.y : a.anchorY);
		path.lineTo(current ? b.x : b.anchorX, current ? b.y : b.anchorY);
		path.lineTo(current ? c.x : c.anchorX, current ? c.y : c.anchorY);
		path.close();
		return path;
	}
}
