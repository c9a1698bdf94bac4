package unnamed;

import android.app.Activity;

/**
 * Asks the activity for permissions; the answer comes back to its onRequestPermissionsResult.
 */
public class PermissionRequester {

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
