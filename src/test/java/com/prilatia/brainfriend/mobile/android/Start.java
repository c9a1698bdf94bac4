/*
 * A manual runner rather than a check: it builds the activity that the package's launch intent
 * names, then prints its class, the latest dialog's title and the text of each button that has
 * text. The cast expects that dialog to be an AlertDialog and fails otherwise.
 */
package com.prilatia.brainfriend.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does: launches the activity that the package's launch intent
 * names and prints what its first screen shows. Run only by name: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest, and the class it names is loaded by name and
		// must subclass Activity.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup();
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("Launched " + launch.getComponent().getClassName());
		System.out.println("Dialog: " + shadowOf(dialog).getTitle());
		for (int which : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL,
				DialogInterface.BUTTON_POSITIVE }) {
			Button button = dialog.getButton(which);
			// Buttons that are absent or have empty text are left out of the output.
			if (button != null && button.getText().length() > 0)
				System.out.println("Button: " + button.getText());
		}
	}
}
