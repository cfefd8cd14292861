/*
 * Computes the crossfade alpha and the per-frame render for the looping animation. computeAlpha
 * ramps up over the first part of the loop and down over the last part, while renderFrame moves
 * each non-static control point along a straight line through its anchor and draws the moving
 * triangles onto a blank bitmap. Anim calls both twice per tick, half a loop apart, so the two
 * alphas add up to full opacity.
 */
package gambit.motiononpicture.cinemagraph.effect.Gambit_draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import gambit.motiononpicture.cinemagraph.effect.Gambit_Utils.ControlPoint;
import gambit.motiononpicture.cinemagraph.effect.Gambit_Utils.Scene;
import gambit.motiononpicture.cinemagraph.effect.Gambit_Utils.Triangle;

public class Frame {

    private static Frame instance;

    private int maxAlpha = 255;

    private int fadePercent = 50;

    private Frame() { }

    public static Frame getInstance() {
        if (instance == null) {
            instance = new Frame();
        }

        return instance;
    }

    public int computeAlpha(int animationDuration, float time) {
        // Integer arithmetic runs before the float conversion; 50 times 10000 over 100 gives 5000
        // ms of fade.
        float fadePercentDuration = fadePercent * animationDuration / 100;

        float alphaPerTime = maxAlpha / fadePercentDuration;

        float fadePercentStart = animationDuration - fadePercentDuration;

        // With duration 10000, time 2000 gives round(0.051 times 2000) = 102, time 7000 gives 255
        // minus 102 = 153, and any time between the two ramps gives 255.
        return time >= fadePercentStart
               ? maxAlpha + Math.round(alphaPerTime * (fadePercentStart - time))
               : time < fadePercentDuration
                 ? Math.round(alphaPerTime * time)
                 : maxAlpha;
    }

	public Bitmap renderFrame(Scene scene, int animationDuration, float fps, float time, Bitmap.Config config) {
		// duration and time are converted from milliseconds to frame counts

		animationDuration = (int)Math.ceil(animationDuration * fps / 1000f);

		time = (int)Math.ceil(time * fps / 1000f);

		for (ControlPoint item : scene.getItems()) {
			if (!item.isStatic()) {

				// The start point mirrors the target through the anchor; anchor 100 and target 120
				// give a start of 80, so the item passes the anchor halfway through the loop.
				float offsetSourceX = item.getAnchorX() - (item.getTargetX() - item.getAnchorX());
				float offsetSourceY = item.getAnchorY() - (item.getTargetY() - item.getAnchorY());

				// At frame 60 of 300 this gives 40 over 300 times 60 plus 80, which is 88.
				float a = (item.getTargetX() - offsetSourceX) / animationDuration * time + offsetSourceX;
				float b = (item.getTargetY() - offsetSourceY) / animationDuration * time + offsetSourceY;

				item.moveTo(a, b);
			}
		}

		// The result starts blank at the scene bitmap's size, and only non-static triangles are
		// drawn onto it.
		Bitmap result = Bitmap.createBitmap(scene.getBitmap().getWidth(), scene.getBitmap().getHeight(), config);

		Canvas canvas = new Canvas(result);

		for (Triangle deco : scene.getDecos()) {
			if (!deco.isStatic()) {
				deco.drawFrame(canvas, config);
			}
		}

		return result;
	}
}
