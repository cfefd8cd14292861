/*
 * Keeps one instance tied to an Activity, replaced on each init call, and four public static
 * strings; getInstance returns null before init.
 */
package gambit.motiononpicture.cinemagraph.effect.Gambit_draw;

import android.app.Activity;

public class Do {

	private static Do instance;

	private Activity activity;

	public static String value1 = "123",
			value2 = "123",
			value3 = "123",
			value4 = "123";

	private Do(Activity activity) {
		this.activity = activity;
	}

	public static Do getInstance() {
		return instance;
	}

	public static void init(Activity activity) {
		instance = new Do(activity);
	}
}
