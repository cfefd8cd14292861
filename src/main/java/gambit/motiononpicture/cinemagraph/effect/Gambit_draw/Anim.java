/*
 * A shared animation engine that loops a cinemagraph from a project's picture and control points.
 * load scales the picture so its longer side is 800 pixels and rebuilds the Scene with items
 * scaled to match. render draws one still editing frame, while startAnimation runs a roughly 30
 * fps timer that blends two Frame renders half a loop apart into one reused buffer and passes it
 * to the FrameListener. Call initialize before getInstance or the static size getters, since they
 * read the single instance.
 */
package gambit.motiononpicture.cinemagraph.effect.Gambit_draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.CountDownTimer;
import android.util.Log;

import gambit.motiononpicture.cinemagraph.effect.Gambit_Utils.ControlPoint;
import gambit.motiononpicture.cinemagraph.effect.Gambit_Utils.Project;
import gambit.motiononpicture.cinemagraph.effect.Gambit_Utils.Scene;
import gambit.motiononpicture.cinemagraph.effect.Gambit_Utils.Triangle;

import java.util.LinkedList;
import java.util.List;

public class Anim {

	private static Anim instance;

	public Project source;

	private Scene scene;
	public int duration = 10000;
	private Bitmap scaledBitmap;
	private Frame frame;
	private CountDownTimer timer;
	private Canvas frameCanvas;

	private FrameListener frameListener = null;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private ControlPoint overlay;

	private Anim(Project source) {
		load(source);

		frame = Frame.getInstance();

		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	}

	public static Anim getInstance() {
		return instance;
	}

	/**
	 * The first call builds the instance; later calls reload the same one, so listeners, overlay
	 * and duration are kept.
	 */
	public static Anim initialize(Project source) {
		if (instance == null) {
			instance = new Anim(source);
		}
		else {
			instance.load(source);
		}
		return instance;
	}

	private void load(Project source) {
		this.source = source;

		float w = source.getBitmap().getWidth();
		float h = source.getBitmap().getHeight();
		float proportion;
		if (w > h) {
			// The longer side becomes 800; a 1600x1200 picture gets proportion 0.5 and becomes
			// 800x600.
			proportion = 800f / w;
		}
		else {
			proportion = 800f / h;
		}

		scaledBitmap = Bitmap.createScaledBitmap(source.getBitmap(), Math.round(w * proportion), Math.round(h * proportion), true);

		if (scene != null) {
			// The previous scene is released before a new one replaces it.
			scene.release();
		}

		scene = new Scene(scaledBitmap);

		for (ControlPoint item : source.getItems()) {
			// Each item is scaled by the inverse of the project's scale to match the resized
			// bitmap.
			scene.addItem(item.scale(1f / source.getScale()));
		}
	}

	public static int getScaledWidth() {
		return getInstance().scaledBitmap.getWidth();
	}

	public static int getScaledHeight() {
		return getInstance().scaledBitmap.getHeight();
	}

	public Bitmap render(boolean withDecos, float scale) {
		// Rendering works on a mutable copy, so the scaled bitmap stays untouched for later
		// frames.
		Bitmap frameBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);

		scene.refresh();

		frameCanvas = new Canvas(frameBitmap);

		if (withDecos) {
			for (Triangle deco : scene.getDecos()) {
				deco.draw(frameCanvas, scale);
			}
		}

		for (ControlPoint item : scene.getItems()) {
			// Only moving items get their path drawn; every item is drawn on top, then the overlay
			// last.
			if (!item.isStatic()) {
				item.drawPath(frameCanvas, 255, scale);
			}
			item.draw(frameCanvas, 255, scale);
		}

		if (overlay != null) {
			overlay.draw(frameCanvas, 255, scale);
		}

		return frameBitmap;
	}

	public void setDuration(int millis) {
		duration = millis;
	}

	/**
	 * Cancels the loop and releases the scene; the scene is not rebuilt here, so load must run
	 * again before further use.
	 */
	public void stop(Context context) {
		if (timer != null) {
			timer.cancel();
		}

		scene.release();
	}

	public void replaceItems(List<ControlPoint> itens) {
		scene.setItems(itens);
	}

	public void setFrameListener(FrameListener value) {
		frameListener = value;
	}

	public void forEachItem(ItemConsumer consumer) {
		for (ControlPoint item : scene.getItems()) {
			consumer.accept(item);
		}
	}

	public boolean contains(ControlPoint teste) {
		for (ControlPoint item : scene.getItems()) {
			if (item.equals(teste)) {
				return true;
			}
		}

		return false;
	}

	public void startAnimation() {
		if (timer != null) {
			timer.cancel();
		}
		final Bitmap.Config config = Bitmap.Config.ARGB_8888;

		scene.setBackground(Utils.createAnimatedLayer(scaledBitmap, Tools.getCachedBitmap(), config));

		Bitmap cenaBG = scene.render(Bitmap.Config.ARGB_8888);
		Bitmap stillLayer = Utils.createStillLayer(scaledBitmap, Tools.getCachedBitmap(), Bitmap.Config.ARGB_4444);
		Paint layerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		Bitmap stillFrame = Bitmap.createBitmap(cenaBG);
		Canvas stillCanvas = new Canvas(stillFrame);

		stillCanvas.drawBitmap(stillLayer, 0f, 0f, layerPaint);

		// frameBuffer is one buffer reused on every tick. Listeners get the same bitmap each frame
		// and must copy it to keep a frame.
		final Bitmap frameBuffer = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), config);
		final Canvas bufferCanvas = new Canvas(frameBuffer);
		bufferCanvas.drawBitmap(scaledBitmap, 0f, 0f, layerPaint);

		Paint blendPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		blendPaint.setFilterBitmap(true);
		blendPaint.setAntiAlias(true);
		blendPaint.setDither(true);

		// A tick every 33 ms gives about 30 frames a second; onFinish calls startAnimation again,
		// which rebuilds all layers for the next loop.
		timer = new CountDownTimer(duration, 33) {

			@Override
			public void onFinish() {
				startAnimation();
			}

			@Override
			public void onTick(long millisUntilFinished) {
				float animationTime = duration - millisUntilFinished;

				float offShift = duration / 2f;
				// renderFrame moves the scene's items, so after the second call they stay at the
				// positions for animationTime2.
				Bitmap frame1 = frame.renderFrame(scene, duration, 30, animationTime, config);

				// The second frame runs half a loop ahead; with duration 10000 and time 2000 it
				// renders at 7000, where alphas 102 and 153 sum to 255 and hide the seam at the
				// loop's end.
				float animationTime2 = (animationTime + offShift) % duration;

				Bitmap frame2 = frame.renderFrame(scene, duration, 30, animationTime2, config);

				int frameOneAlpha = frame.computeAlpha(duration, animationTime);
				int frameTwoAlpha = frame.computeAlpha(duration, animationTime2);

				blendPaint.setAlpha(frameOneAlpha);
				bufferCanvas.drawBitmap(frame1, 0f, 0f, blendPaint);

				blendPaint.setAlpha(frameTwoAlpha);
				bufferCanvas.drawBitmap(frame2, 0f, 0f, blendPaint);

				Log.i("ANIMACAO", "tempoAtual: " + animationTime + " ALPHA2:" + frameTwoAlpha);

				// The still layer is drawn last, so static parts of the picture cover both moving
				// frames.
				bufferCanvas.drawBitmap(stillFrame, 0f, 0f, layerPaint);

				if (frameListener != null) {
					frameListener.onFrame(frameBuffer);
				}
			}
		}.start();
	}

	public interface FrameListener {
		void onFrame(Bitmap frame);
	}

	public interface ItemConsumer {
		void accept(ControlPoint item);
	}

	public void setOverlay(ControlPoint evento) {
		overlay = evento;
	}

	public void addItem(ControlPoint item) {
		scene.addItem(item);
	}

	public List<ControlPoint> getSelectedItems() {
		List<ControlPoint> selecionados = new LinkedList<>();

		for (ControlPoint item : scene.getItems()) {
			if (item.isSelected()) {
				selecionados.add(item);
			}
		}

		return selecionados;
	}

	public boolean hasSelected() {
		for (ControlPoint item : scene.getItems()) {
			if (item.isSelected()) {
				return true;
			}
		}

		return false;
	}

	public void refreshSelection() {
		// Drops the selected items from the scene and keeps the rest.
		List<ControlPoint> restantes = new LinkedList<>();

		for (ControlPoint item : scene.getItems()) {
			if (!item.isSelected()) {
				restantes.add(item);
			}
		}

		replaceItems(restantes);
	}
}
