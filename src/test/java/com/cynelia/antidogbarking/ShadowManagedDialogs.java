package com.cynelia.antidogbarking;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as the device runs them: the framework's own showDialog, dismissDialog and removeDialog, so a
 * dialog is prepared on each show, dismissed on remove, and saved and restored with the screen. Named in
 * robolectric.properties, so the start and every test run with it.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	@Implementation
	protected void showDialog(int id) {
		// @Direct calls the framework's own Activity code past this shadow, so the call does not
		// come back into it.
		reflector(ActivityReflector.class, realActivity).showDialog(id);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityReflector.class, realActivity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(ActivityReflector.class, realActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(ActivityReflector.class, realActivity).removeDialog(id);
	}

	/**
	 * The names and parameters must match Activity's methods exactly.
	 */
	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void showDialog(int id);

		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
