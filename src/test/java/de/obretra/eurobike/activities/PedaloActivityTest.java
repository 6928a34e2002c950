package de.obretra.eurobike.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import de.obretra.eurobike.App;
import de.obretra.eurobike.Host;
import de.obretra.eurobike.R;
import de.obretra.eurobike.activities.adapter.PedaloMenuItem.PedaloItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PedaloActivityTest {

    @Test
    public void startsIntoTheMainScreenWithAllMenuRows() throws Exception {
        Activity activity = Host.launch();

        assertEquals(PedaloActivity.class, activity.getClass());
        ListView menu = activity.findViewById(R.id.menu_list);
        assertEquals(PedaloItem.values().length, menu.getAdapter().getCount());
        TextView aboutTitle = menu.getAdapter().getView(PedaloItem.ABOUT.ordinal(), null, menu).findViewById(R.id.title);
        assertEquals(activity.getString(R.string.menu_about), aboutTitle.getText().toString());
    }

    @Test
    public void privacyRowOpensThePrivacyPolicy() throws Exception {
        Activity activity = Host.launch();

        Host.clickMenuRow(activity, PedaloItem.PRIVACY_POLICY);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(App.PRIVACY_POLICY, started.getDataString());
    }
}
