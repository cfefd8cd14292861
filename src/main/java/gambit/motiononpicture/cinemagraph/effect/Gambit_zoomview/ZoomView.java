package gambit.motiononpicture.cinemagraph.effect.Gambit_zoomview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that fits its picture and, while zoom is on, pinch zooms and pans it. Its image
 * matrix is what it shows, so a touch maps back to a picture pixel through its inverse.
 */
public class ZoomView extends AppCompatImageView {

	private static final float MAX_ZOOM = 8f;

	private final Matrix zoomMatrix = new Matrix();
	private float zoomScale = 1f;
	private boolean zoomAtivado = false;
	private ScaleGestureDetector.OnScaleGestureListener scaleListener;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector panDetector;

	public ZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = Math.max(1f, Math.min(MAX_ZOOM, zoomScale * detector.getScaleFactor())) / zoomScale;
				zoomScale *= factor;
				zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				updateMatrix();
				if (scaleListener != null) {
					scaleListener.onScale(detector);
				}
				return true;
			}
		});
		panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (!scaleDetector.isInProgress()) {
					zoomMatrix.postTranslate(-distanceX, -distanceY);
					updateMatrix();
				}
				return true;
			}
		});
	}

	/**
	 * The gestures come first, so they work while another touch listener is set on the view.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (zoomAtivado) {
			scaleDetector.onTouchEvent(event);
			panDetector.onTouchEvent(event);
		}
		return super.dispatchTouchEvent(event);
	}

	public void setZoomAtivado(boolean ativado) {
		zoomAtivado = ativado;
	}

	public void setScaleListener(ScaleGestureDetector.OnScaleGestureListener listener) {
		scaleListener = listener;
	}

	public float getZoomScale() {
		return zoomScale;
	}

	public void resetZoom() {
		zoomScale = 1f;
		zoomMatrix.reset();
		updateMatrix();
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		updateMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	/**
	 * The picture fitted and centred in the view, then zoomed and panned.
	 */
	private void updateMatrix() {
		if (getDrawable() == null || getWidth() == 0) {
			return;
		}
		Matrix matrix = new Matrix();
		matrix.setRectToRect(new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		matrix.postConcat(zoomMatrix);
		setImageMatrix(matrix);
	}
}
