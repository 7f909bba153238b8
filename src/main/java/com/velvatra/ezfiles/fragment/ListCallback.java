/*
 * Lets list code start a command and show a dialog, optionally on the back stack.
 */
package com.velvatra.ezfiles.fragment;

import androidx.fragment.app.DialogFragment;

import com.velvatra.ezfiles.operation.Command;

public interface ListCallback {
	void startCommand(Command cmd, boolean antonym);

	boolean showDialog(DialogFragment f, String tag, boolean addToSteck);
}
