/*
 * Keeps projects and their control points in a SQLite database of two tables, one row per project
 * and one per point, linked by the point's project column. Project calls the package-private
 * insert, update and delete methods, passing itself or point copies already scaled to the
 * picture's pixels. getProject rebuilds a Project from its row and its points' rows. Only the
 * paths to the picture and mask files are stored here; the bitmaps are never written to the
 * database.
 */
package gambit.motiononpicture.cinemagraph.effect.Gambit_Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The project store: a SQLite database of the projects and their points. The picture and the mask
 * live as files whose paths the project rows hold.
 */
public class ProjectStore extends SQLiteOpenHelper {

	/**
	 * One shared helper; getInstance replaces it when a different context is passed.
	 */
	private static ProjectStore instance;

	private final Context context;

	private ProjectStore(Context context) {
		// Database file name and schema version 1; a higher version would call onUpgrade.
		super(context, "projects.db", null, 1);
		this.context = context;
	}

	/**
	 * Safe in a field initializer: the context is only kept here and used when the database is
	 * first opened.
	 */
	public static synchronized ProjectStore getInstance(Context context) {
		// Contexts are compared by reference, so any other context object builds a new helper
		// after closing the old one's database.
		if (instance == null || instance.context != context) {
			if (instance != null) {
				instance.close();
			}
			instance = new ProjectStore(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE projects (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, image TEXT, mask TEXT, duration INTEGER, resolution INTEGER)");
		// Project.loadPoints reads points by column index: 0 _id, 2 ax, 3 ay, 4 tx, 5 ty, 6
		// static. Reordering these columns breaks loading.
		db.execSQL("CREATE TABLE points (_id INTEGER PRIMARY KEY AUTOINCREMENT, project INTEGER, ax REAL, ay REAL, tx REAL, ty REAL, static INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	long insertProject(Project project) {
		// Returns the new row id, which Project keeps as its id; SQLiteDatabase.insert returns -1
		// when the insert fails.
		return getWritableDatabase().insert("projects", null, projectValues(project));
	}

	void updateProject(Project project) {
		getWritableDatabase().update("projects", projectValues(project), "_id = ?", new String[]{String.valueOf(project.getId())});
	}

	void deleteProject(long id) {
		String[] args = {String.valueOf(id)};
		// The schema has no foreign key, so the project's points are deleted explicitly.
		getWritableDatabase().delete("points", "project = ?", args);
		getWritableDatabase().delete("projects", "_id = ?", args);
	}

	long insertPoint(long projectId, ControlPoint point) {
		ContentValues values = pointValues(point);
		values.put("project", projectId);
		return getWritableDatabase().insert("points", null, values);
	}

	void updatePoint(ControlPoint point) {
		getWritableDatabase().update("points", pointValues(point), "_id = ?", new String[]{String.valueOf(point.id)});
	}

	void deletePoint(long id) {
		getWritableDatabase().delete("points", "_id = ?", new String[]{String.valueOf(id)});
	}

	/**
	 * The project with its points, or null when no row has that id. Its bitmaps are not loaded.
	 */
	public Project getProject(long id) {
		String[] args = {String.valueOf(id)};
		Cursor c = getReadableDatabase().query("projects", null, "_id = ?", args, null, null, null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			// No bitmap yet; the caller loads it with loadImages.
			Project project = new Project(c.getString(c.getColumnIndexOrThrow("name")), null, c.getString(c.getColumnIndexOrThrow("image")));
			project.id = id;
			project.maskPath = c.getString(c.getColumnIndexOrThrow("mask"));
			project.setDuration(c.getInt(c.getColumnIndexOrThrow("duration")));
			project.setResolution(c.getInt(c.getColumnIndexOrThrow("resolution")));
			// Sorted by _id, so the items come back in insertion order; loadPoints closes this
			// cursor itself.
			project.loadPoints(getReadableDatabase().query("points", null, "project = ?", args, null, null, "_id"));
			return project;
		} finally {
			c.close();
		}
	}

	private static ContentValues projectValues(Project project) {
		ContentValues values = new ContentValues();
		values.put("name", project.name);
		values.put("image", project.imagePath);
		values.put("mask", project.maskPath);
		values.put("duration", project.getDuration());
		values.put("resolution", project.getResolution());
		return values;
	}

	/**
	 * Leaves out _id and project: insertPoint adds the project, and updatePoint keeps the row's
	 * project unchanged.
	 */
	private static ContentValues pointValues(ControlPoint point) {
		ContentValues values = new ContentValues();
		values.put("ax", point.anchorX);
		values.put("ay", point.anchorY);
		values.put("tx", point.targetX);
		values.put("ty", point.targetY);
		values.put("static", point.isStatic() ? 1 : 0);
		return values;
	}
}
