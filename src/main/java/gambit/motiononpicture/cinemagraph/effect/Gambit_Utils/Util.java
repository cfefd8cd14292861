package gambit.motiononpicture.cinemagraph.effect.Gambit_Utils;

public class Util {

	/**
	 * The crop's output file in the cache folder.
	 */
	public static final String CROPPED_IMAGE_NAME = "cropped_image.jpg";
}
