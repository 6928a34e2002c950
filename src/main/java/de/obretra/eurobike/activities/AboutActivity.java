package de.obretra.eurobike.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.Switch;

import de.obretra.eurobike.App;
import de.obretra.eurobike.R;
import de.obretra.eurobike.views.CustomFontTextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * 
 * provides a simple About screen
 * offers a link to the help website
 * and informaton about the actual used version
 *
 */
public class AboutActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// Portrait is requested before the layout is set.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// getActionBar() can return null, for example under a theme without an action bar, so the
		// icon is set only when one exists.
		if(getActionBar() != null)
		  getActionBar().setIcon(R.mipmap.ic_launcher);
		
		// The layout has to be set before the findViewById calls below, or those lookups find
		// nothing.
		setContentView(R.layout.about_layout); 

		CustomFontTextView help = (CustomFontTextView) findViewById(R.id.about_help);
		// Hands the help web address to whatever app handles ACTION_VIEW for a web URI.
		help.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.help.example/app"));
                startActivity(browserIntent);
			}
		});
		
		CustomFontTextView rate = (CustomFontTextView)findViewById(R.id.about_rate);
		// Uses the same ACTION_VIEW pattern with the store listing for this app's package id.
		rate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=de.obretra.eurobike"));
                startActivity(browserIntent);
			}
		});
		
		CustomFontTextView bcPro = (CustomFontTextView)findViewById(R.id.about_link_bc);
		// Uses the same pattern again for the listing of another package id.
		bcPro.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=de.obretra.bikecomputer.pro"));
                startActivity(browserIntent);
			}
		});
		
		CustomFontTextView licence = (CustomFontTextView)findViewById(R.id.about_link_license);
		licence.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the three links above, this is an explicit intent to LicenseActivity
				// inside this app.
				Intent intent = new Intent(AboutActivity.this,LicenseActivity.class);
				AboutActivity.this.startActivity(intent);
			}
		});

		CustomFontTextView versionView = (CustomFontTextView)findViewById(R.id.about_version);

        try {
            // Reads versionName from this app's own package; flags 0 request no extra PackageInfo
            // details.
            String versionName = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;

            versionView.setText("Version : " + versionName);

        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException is only logged, and the version view keeps whatever text the
            // layout gives it.
            Log.e(AboutActivity.class.getSimpleName(),"could not retrieve version name",e);
        }

        CustomFontTextView copyright = (CustomFontTextView)findViewById(R.id.about_copyright);
        Date d = new Date();
        final Calendar c = GregorianCalendar.getInstance();
        c.setTime(d);

        int year = c.get(Calendar.YEAR);
        copyright.setText(String.format(Locale.getDefault(),"© %d Example Apps Max Muster", year));

        // sim_layout is made visible only in this branch; on any other device the switch is never
        // shown or wired.
        if(App.isOneOfMyDevices(getBaseContext())){

            View simLayout = findViewById(R.id.sim_layout);
            simLayout.setVisibility(View.VISIBLE);

            Switch simSwitch = (Switch)findViewById(R.id.sim_switch);
            // The switch shows App's state; each toggle passes the new state to App.setSimulate.
            simSwitch.setChecked(App.isSimulation());
            // The listener is attached after setChecked, so setting the initial state does not
            // call App.setSimulate.
            simSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    App.setSimulate(isChecked);
                }
            });

        }

	}

}
