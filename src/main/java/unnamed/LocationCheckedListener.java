/*
 * Reacts to the location radio group. It stores the checked button and its position on the
 * launcher activity, then sets selectedLocation and the shown path from that position.
 */
package unnamed;

import android.widget.RadioGroup;

import com.prilatia.brainfriend.mobile.android.AlertDialog;

/**
 * The location radio group: puts the chosen storage folder into the shown path.
 */
public class LocationCheckedListener implements RadioGroup.OnCheckedChangeListener {

	private final AlertDialog activity;

	public LocationCheckedListener(AlertDialog activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		activity.selectedBtn = group.findViewById(checkedId);
		// This is the button's position among the group's children. Any position other than 1,
		// including -1 when no view matches, falls back to the device path.
		activity.selectedLocationIndex = group.indexOfChild(activity.selectedBtn);
		// The first button is "Device", the second "SD Card".
		activity.selectedLocation = activity.selectedLocationIndex == 1 ? activity.getInstallDirectory()
				: activity.getDeviceStoragePath();
		activity.pathView.setText(activity.selectedLocation);
	}
}
