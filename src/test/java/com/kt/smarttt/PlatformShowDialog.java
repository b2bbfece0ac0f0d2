/*
 * Replaces ShadowActivity's showDialog(int, Bundle) so a dialog missing for an id is first made by
 * the two-argument onCreateDialog, with the Bundle passed on.
 */
package com.kt.smarttt;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * Robolectric's showDialog(int, Bundle) asks onCreateDialog(int) and drops the Bundle; the platform
 * asks onCreateDialog(int, Bundle), the form ActivityDeviceList overrides. Set for every test in
 * robolectric.properties.
 */
@Implements(Activity.class)
public class PlatformShowDialog extends ShadowActivity {
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// dialogForId is ShadowActivity's private map of made dialogs, read by reflection. Filling
		// it first means super.showDialog finds the dialog already made.
		Map<Integer, Dialog> made = ReflectionHelpers.getField(this, "dialogForId");
		if (!made.containsKey(id)) {
			// A dialog is made only once per id. Later calls reuse it, so a later Bundle never
			// reaches onCreateDialog.
			made.put(id, ReflectionHelpers.callInstanceMethod(realActivity, "onCreateDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args)));
		}
		return super.showDialog(id, args);
	}
}
