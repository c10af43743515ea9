/*
 * Shows a dark Holo alert with a single close button, built from a title code and a message passed
 * through newInstance.
 */
package com.vt.software.converter2d3dfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class MyDialogFragment extends DialogFragment {
	public static final int DIALOG_INFO = 1;

	// Chuyển các tham số mong muốn đến Dialog thông qua Bundle
	public static MyDialogFragment newInstance(int title, String _mensaje) {
		MyDialogFragment frag = new MyDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", title);
				
		args.putString("message",_mensaje);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Only the code DIALOG_INFO (1) yields a dialog; the visible title is the fragment's tag,
		// not this int.
		int title = getArguments().getInt("title");
		String msg =  getArguments().getString("message");
		switch (title) {
		case DIALOG_INFO:
			return new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_DARK)
					.setTitle(getTag())
					.setMessage(msg)
					.setPositiveButton(R.string.alert_dialog_close,new DialogInterface.OnClickListener() {
								// The listener does nothing, so a click simply dismisses the
								// dialog.
								public void onClick(DialogInterface dialog,int whichButton) {
							 }
							}).create();
		}
		// Any other title code returns no dialog.
		return null;
	}
}
