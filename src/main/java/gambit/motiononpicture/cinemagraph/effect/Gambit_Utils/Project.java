package gambit.motiononpicture.cinemagraph.effect.Gambit_Utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import gambit.motiononpicture.cinemagraph.effect.Gambit_activity.Gambit_SetResolutionActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A project: one picture with its points, freeze mask and loop length. Points and mask are kept in
 * the picture's own pixels; the editor works on a copy whose longer side is 800 px, so the points
 * it hands in are multiplied by getScale(). The bitmaps do not travel in an Intent: the receiver
 * loads them with loadImages.
 */
public class Project implements Serializable {

	long id = -1;
	String name;
	String imagePath;
	String maskPath;
	private int duration = 10000;
	private int resolution = Gambit_SetResolutionActivity.MAX_RESOLUTION;
	private final List<ControlPoint> items = new ArrayList<>();
	private transient Bitmap image;
	private transient Bitmap mask;

	public Project(String name, Bitmap image, String imagePath) {
		this.name = name;
		this.image = image;
		this.imagePath = imagePath;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Bitmap getBitmap() {
		return image;
	}

	public List<ControlPoint> getItems() {
		return items;
	}

	public Bitmap getMask() {
		return mask;
	}

	public void setMask(Bitmap mask) {
		this.mask = mask;
	}

	/**
	 * The picture's longer side over the editor's 800 px.
	 */
	public float getScale() {
		return Math.max(image.getWidth(), image.getHeight()) / 800f;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getResolution() {
		return resolution;
	}

	public void setResolution(int resolution) {
		this.resolution = Math.min(resolution, Gambit_SetResolutionActivity.MAX_RESOLUTION);
	}

	public void insert(ProjectStore store) {
		id = store.insertProject(this);
	}

	public void insertPoint(ProjectStore store, ControlPoint point) {
		ControlPoint stored = point.scale(getScale());
		point.id = stored.id = store.insertPoint(id, stored);
		items.add(stored);
	}

	public void updatePoint(ProjectStore store, ControlPoint point) {
		if (point.id < 0) {
			return;
		}
		ControlPoint stored = point.scale(getScale());
		store.updatePoint(stored);
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).id == point.id) {
				items.set(i, stored);
			}
		}
	}

	public void deletePoints(ProjectStore store, List<ControlPoint> points) {
		for (ControlPoint point : points) {
			store.deletePoint(point.id);
			for (Iterator<ControlPoint> it = items.iterator(); it.hasNext(); ) {
				if (it.next().id == point.id) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Writes the fields and the mask file.
	 */
	public void save(ProjectStore store) {
		if (mask != null) {
			if (maskPath == null) {
				maskPath = imagePath + ".mask.png";
			}
			try (FileOutputStream out = new FileOutputStream(maskPath)) {
				mask.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		store.updateProject(this);
	}

	public void reload(ProjectStore store) {
		Project stored = store.getProject(id);
		if (stored != null) {
			name = stored.name;
			duration = stored.duration;
			resolution = stored.resolution;
		}
	}

	public void delete(ProjectStore store) {
		store.deleteProject(id);
		for (String path : new String[]{imagePath, maskPath}) {
			if (path != null) {
				new File(path).delete();
			}
		}
	}

	/**
	 * The picture and mask back from their files; false when the picture file is gone.
	 */
	public boolean loadImages(Context context, ProjectStore store) {
		image = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
		if (image == null) {
			return false;
		}
		if (maskPath != null && new File(maskPath).isFile()) {
			mask = BitmapFactory.decodeFile(maskPath);
		}
		return true;
	}

	void loadPoints(Cursor c) {
		try {
			while (c.moveToNext()) {
				ControlPoint point = new ControlPoint(c.getFloat(2), c.getFloat(3), c.getInt(6) == 1);
				point.setEnd(c.getFloat(4), c.getFloat(5));
				point.id = c.getLong(0);
				items.add(point);
			}
		} finally {
			c.close();
		}
	}
}
