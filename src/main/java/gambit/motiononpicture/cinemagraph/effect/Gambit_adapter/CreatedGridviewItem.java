/*
 * Immutable record for one saved video, holding its display name, image URI and file path as given
 * to the constructor.
 */
package gambit.motiononpicture.cinemagraph.effect.Gambit_adapter;

public class CreatedGridviewItem {

    public final String video_name;
    public final String video_uri;
    public final String video_original_path;

    public CreatedGridviewItem(String video_name, String video_uri,String video_original_path) {
        this.video_name = video_name;
        this.video_uri = video_uri;
        this.video_original_path= video_original_path;
    }
}
