/*
 * Dialog fragment whose only content is a spinning progress bar.
 */
package gambit.motiononpicture.cinemagraph.effect.gambit_splash;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.ProgressBar;

/**
 * A progress view shown while the app works.
 */
public class LoadingDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(new ProgressBar(getActivity()));
		return dialog;
	}
}
