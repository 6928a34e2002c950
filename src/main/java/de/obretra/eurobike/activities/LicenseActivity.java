/*
 * Shows the license layout on a portrait-locked screen with the launcher icon in the action bar;
 * AboutActivity opens it, and it has no other logic.
 */
package de.obretra.eurobike.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import de.obretra.eurobike.R;

public class LicenseActivity extends Activity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		getActionBar().setIcon(R.mipmap.ic_launcher);
		setContentView(R.layout.license_layout);
		
	}

}
