package de.obretra.eurobike.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import de.obretra.eurobike.App;
import de.obretra.eurobike.R;
import de.obretra.eurobike.activities.adapter.PedaloMenuItem.PedaloItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PedaloActivityTest {

    /** starts the activity the launcher intent names, as the launcher does */
    public static Activity launch() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(main, launcher).setup().get();
    }

    public static void clickMenuRow(Activity activity, PedaloItem item) {
        ListView menu = activity.findViewById(R.id.menu_list);
        menu.getAdapter().getView(item.ordinal(), null, menu).performClick();
    }

    @Test
    public void startsIntoTheMainScreenWithAllMenuRows() throws Exception {
        Activity activity = launch();

        assertEquals(PedaloActivity.class, activity.getClass());
        ListView menu = activity.findViewById(R.id.menu_list);
        assertEquals(PedaloItem.values().length, menu.getAdapter().getCount());
        TextView aboutTitle = menu.getAdapter().getView(PedaloItem.ABOUT.ordinal(), null, menu).findViewById(R.id.title);
        assertEquals(activity.getString(R.string.menu_about), aboutTitle.getText().toString());
    }

    @Test
    public void privacyRowOpensThePrivacyPolicy() throws Exception {
        Activity activity = launch();

        clickMenuRow(activity, PedaloItem.PRIVACY_POLICY);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(App.PRIVACY_POLICY, started.getDataString());
    }
}
