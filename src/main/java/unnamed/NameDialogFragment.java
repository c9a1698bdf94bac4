/*
 * Dialog fragment that asks for a folder name in a text field. On OK it passes the text to the
 * selectPath of whichever chooser hosts it; Cancel only closes the dialog. The text is read when
 * OK is pressed, so edits made up to that moment count.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.prilatia.brainfriend.mobile.android.FileChoose;
import com.prilatia.brainfriend.mobile.android.FileChooseSD;

/**
 * The "NameDialog" of a select row: asks for a folder name and hands it to the hosting chooser.
 */
public class NameDialogFragment extends DialogFragment {

	public static NameDialogFragment newInstance() {
		return new NameDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The field is created here and captured by the OK handler; the fragment does not keep it.
		final EditText name = new EditText(getActivity());
		return new AlertDialog.Builder(getActivity()).setTitle("Folder name").setView(name)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Any host that is not a FileChoose is cast to FileChooseSD, so the
						// fragment must be hosted by one of these two choosers.
						if (getActivity() instanceof FileChoose)
							FileChoose.selectPath((FileChoose) getActivity(), name.getText().toString());
						else
							FileChooseSD.selectPath((FileChooseSD) getActivity(), name.getText().toString());
					}
				}).setNegativeButton("Cancel", null).create();
	}
}
