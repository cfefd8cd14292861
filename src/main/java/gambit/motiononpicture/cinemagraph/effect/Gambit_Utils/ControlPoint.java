package gambit.motiononpicture.cinemagraph.effect.Gambit_Utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.Serializable;

/**
 * One control point of the picture. A static point is an anchor that pins the picture; a moving
 * one is a motion arrow from its anchor to its target. Coordinates are in the pixels of the bitmap
 * it is drawn on; x and y hold where the animation has carried the point now.
 */
public class ControlPoint implements Serializable {

	private static final int ANCHOR_COLOR = 0xff2196f3, ARROW_COLOR = 0xff4caf50, SELECTED_COLOR = 0xffffeb3b;

	private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	long id = -1;
	float anchorX, anchorY, targetX, targetY, x, y;
	private final boolean isStatic;
	private boolean selected = false;

	public ControlPoint(float x, float y, boolean isStatic) {
		this(x, y, x, y, isStatic);
	}

	public ControlPoint(float x1, float y1, float x2, float y2) {
		this(x1, y1, x2, y2, false);
	}

	private ControlPoint(float x1, float y1, float x2, float y2, boolean isStatic) {
		anchorX = x = x1;
		anchorY = y = y1;
		targetX = x2;
		targetY = y2;
		this.isStatic = isStatic;
	}

	public float getAnchorX() {
		return anchorX;
	}

	public float getAnchorY() {
		return anchorY;
	}

	public float getTargetX() {
		return targetX;
	}

	public float getTargetY() {
		return targetY;
	}

	public boolean isStatic() {
		return isStatic;
	}

	public void setEnd(float x, float y) {
		targetX = x;
		targetY = y;
	}

	public void moveTo(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * A copy with every coordinate times f; it keeps the store id, so it stands for the same row.
	 */
	public ControlPoint scale(float f) {
		ControlPoint copy = new ControlPoint(anchorX * f, anchorY * f, targetX * f, targetY * f, isStatic);
		copy.moveTo(x * f, y * f);
		copy.id = id;
		copy.selected = selected;
		return copy;
	}

	public double distanceTo(ControlPoint p) {
		return Math.hypot(p.anchorX - anchorX, p.anchorY - anchorY);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * True when p's anchor lies within d of this item: of its anchor, or of its arrow.
	 */
	public boolean isNear(ControlPoint p, double d) {
		float dx = targetX - anchorX, dy = targetY - anchorY;
		float len2 = dx * dx + dy * dy;
		float t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.anchorX - anchorX) * dx + (p.anchorY - anchorY) * dy) / len2));
		return Math.hypot(p.anchorX - (anchorX + t * dx), p.anchorY - (anchorY + t * dy)) <= d;
	}

	/**
	 * The arrow from anchor to target with its head; widths are divided by scale so they keep
	 * their on-screen size.
	 */
	public void drawPath(Canvas canvas, int alpha, float scale) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3 / scale);
		paint.setColor(selected ? SELECTED_COLOR : ARROW_COLOR);
		paint.setAlpha(alpha);
		canvas.drawLine(anchorX, anchorY, targetX, targetY, paint);

		double angle = Math.atan2(targetY - anchorY, targetX - anchorX);
		float head = 12 / scale;
		Path path = new Path();
		path.moveTo(targetX, targetY);
		path.lineTo((float) (targetX - head * Math.cos(angle - Math.PI / 6)), (float) (targetY - head * Math.sin(angle - Math.PI / 6)));
		path.lineTo((float) (targetX - head * Math.cos(angle + Math.PI / 6)), (float) (targetY - head * Math.sin(angle + Math.PI / 6)));
		path.close();
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
	}

	/**
	 * The point itself: anchors and arrow starts in their own colours, a selected item ringed.
	 */
	public void draw(Canvas canvas, int alpha, float scale) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(isStatic ? ANCHOR_COLOR : ARROW_COLOR);
		paint.setAlpha(alpha);
		canvas.drawCircle(anchorX, anchorY, 6 / scale, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 / scale);
		paint.setColor(selected ? SELECTED_COLOR : 0xffffffff);
		paint.setAlpha(alpha);
		canvas.drawCircle(anchorX, anchorY, (selected ? 10 : 6) / scale, paint);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ControlPoint)) {
			return false;
		}
		ControlPoint p = (ControlPoint) o;
		return p.anchorX == anchorX && p.anchorY == anchorY && p.isStatic == isStatic;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(anchorX) * 31 + Float.floatToIntBits(anchorY) * 7 + (isStatic ? 1 : 0);
	}
}
