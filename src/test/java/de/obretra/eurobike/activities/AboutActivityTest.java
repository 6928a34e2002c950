package de.obretra.eurobike.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import de.obretra.eurobike.Host;
import de.obretra.eurobike.R;
import de.obretra.eurobike.activities.adapter.PedaloMenuItem.PedaloItem;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutShowsVersionAndYearAndOpensTheLicences() throws Exception {
        Activity main = Host.launch();
        Host.clickMenuRow(main, PedaloItem.ABOUT);
        // getNextStartedActivity returns the intent the click recorded, so the screen below is
        // built from exactly what the menu sent.
        Intent aboutIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), aboutIntent.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();

        assertEquals("Version : 2.0.1", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        String copyright = ((TextView) about.findViewById(R.id.about_copyright)).getText().toString();
        assertTrue(copyright, copyright.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        about.findViewById(R.id.about_link_license).performClick();
        Intent licence = shadowOf(about).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), licence.getComponent().getClassName());
        LicenseActivity screen = Robolectric.buildActivity(LicenseActivity.class, licence).setup().get();
        assertNotNull(screen.getActionBar());
    }
}
