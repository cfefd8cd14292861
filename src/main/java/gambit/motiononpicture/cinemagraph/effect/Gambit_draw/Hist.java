/*
 * Records editor actions in order as untyped arrays: a point, or a copied list of points, with an
 * added flag, or a mask's before and after bitmaps with a painted flag.
 */
package gambit.motiononpicture.cinemagraph.effect.Gambit_draw;

import android.graphics.Bitmap;

import gambit.motiononpicture.cinemagraph.effect.Gambit_Utils.ControlPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The edit history, in order: points added or removed and mask strokes painted or erased.
 */
public class Hist {

	private static Hist instance;

	private final List<Object[]> entries = new ArrayList<>();

	public static Hist getInstance() {
		if (instance == null) {
			instance = new Hist();
		}
		return instance;
	}

	public void clear() {
		entries.clear();
	}

	public void addPoint(ControlPoint point, boolean added) {
		entries.add(new Object[]{point, added});
	}

	public void addPoints(List<ControlPoint> points, boolean added) {
		// The list is copied, so later changes to the caller's list leave this entry as it was.
		entries.add(new Object[]{new ArrayList<>(points), added});
	}

	public void addMaskChange(Bitmap before, Bitmap after, boolean painted) {
		entries.add(new Object[]{before, after, painted});
	}
}
