package gambit.motiononpicture.cinemagraph.effect.Gambit_Utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

/**
 * The scene: a picture, its points and the mesh that moves it. The pieces are the triangles of a
 * Delaunay triangulation of the points' anchors together with the picture's four fixed corners,
 * so anchors pin the picture and arrows pull it.
 */
public class Scene {

	private final Bitmap bitmap;
	private List<ControlPoint> items = new ArrayList<>();
	private final List<Triangle> decos = new ArrayList<>();
	private Bitmap background;

	public Scene(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public List<ControlPoint> getItems() {
		return items;
	}

	public void addItem(ControlPoint item) {
		items.add(item);
	}

	public void setItems(List<ControlPoint> items) {
		this.items = new ArrayList<>(items);
	}

	public List<Triangle> getDecos() {
		return decos;
	}

	Bitmap getBackground() {
		return background;
	}

	/**
	 * The layer the moving pieces are cut from; the pieces are rebuilt for it.
	 */
	public void setBackground(Bitmap background) {
		this.background = background;
		refresh();
	}

	/**
	 * Puts every point back at its anchor and rebuilds the pieces from the current points.
	 */
	public void refresh() {
		float w = bitmap.getWidth(), h = bitmap.getHeight();
		List<ControlPoint> vertices = new ArrayList<>();
		vertices.add(new ControlPoint(0, 0, true));
		vertices.add(new ControlPoint(w, 0, true));
		vertices.add(new ControlPoint(w, h, true));
		vertices.add(new ControlPoint(0, h, true));
		for (ControlPoint item : items) {
			item.moveTo(item.anchorX, item.anchorY);
			boolean duplicate = false;
			for (ControlPoint v : vertices) {
				duplicate |= v.distanceTo(item) < 0.5;
			}
			if (!duplicate) {
				vertices.add(item);
			}
		}
		decos.clear();
		triangulate(vertices);
	}

	/**
	 * Bowyer-Watson: each point in turn replaces the triangles whose circumcircle holds it by
	 * triangles joining it to the edges of the hole.
	 */
	private void triangulate(List<ControlPoint> vertices) {
		float m = 10 * Math.max(bitmap.getWidth(), bitmap.getHeight());
		ControlPoint s1 = new ControlPoint(-m, -m, true), s2 = new ControlPoint(3 * m, -m, true), s3 = new ControlPoint(-m, 3 * m, true);
		List<Triangle> triangles = new ArrayList<>();
		triangles.add(new Triangle(this, s1, s2, s3));
		for (ControlPoint p : vertices) {
			List<ControlPoint[]> edges = new ArrayList<>();
			for (int i = triangles.size() - 1; i >= 0; i--) {
				Triangle t = triangles.get(i);
				if (inCircumcircle(t, p)) {
					triangles.remove(i);
					for (ControlPoint[] e : new ControlPoint[][]{{t.a, t.b}, {t.b, t.c}, {t.c, t.a}}) {
						boolean shared = false;
						for (int j = edges.size() - 1; j >= 0; j--) {
							if (edges.get(j)[0] == e[1] && edges.get(j)[1] == e[0]) {
								edges.remove(j);
								shared = true;
							}
						}
						if (!shared) {
							edges.add(e);
						}
					}
				}
			}
			for (ControlPoint[] e : edges) {
				triangles.add(new Triangle(this, e[0], e[1], p));
			}
		}
		for (Triangle t : triangles) {
			if (t.a != s1 && t.a != s2 && t.a != s3 && t.b != s1 && t.b != s2 && t.b != s3 && t.c != s1 && t.c != s2 && t.c != s3) {
				decos.add(t);
			}
		}
	}

	private static boolean inCircumcircle(Triangle t, ControlPoint p) {
		double ax = t.a.anchorX - p.anchorX, ay = t.a.anchorY - p.anchorY;
		double bx = t.b.anchorX - p.anchorX, by = t.b.anchorY - p.anchorY;
		double cx = t.c.anchorX - p.anchorX, cy = t.c.anchorY - p.anchorY;
		double det = (ax * ax + ay * ay) * (bx * cy - cx * by) - (bx * bx + by * by) * (ax * cy - cx * ay) + (cx * cx + cy * cy) * (ax * by - bx * ay);
		double orientation = (t.b.anchorX - t.a.anchorX) * (t.c.anchorY - t.a.anchorY) - (t.b.anchorY - t.a.anchorY) * (t.c.anchorX - t.a.anchorX);
		return orientation > 0 ? det > 0 : det < 0;
	}

	/**
	 * A new mutable bitmap of the scene's size holding the pieces that do not move.
	 */
	public Bitmap render(Bitmap.Config config) {
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
		Canvas canvas = new Canvas(result);
		for (Triangle deco : decos) {
			if (deco.isStatic()) {
				deco.drawFrame(canvas, config);
			}
		}
		return result;
	}

	/**
	 * Drops the background and the pieces; the points stay and the scene stays usable.
	 */
	public void release() {
		background = null;
		decos.clear();
	}
}
