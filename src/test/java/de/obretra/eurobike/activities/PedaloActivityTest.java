/*
 * Checks the launcher's main screen. Launching must give PedaloActivity with one menu row per
 * PedaloItem value and the ABOUT row titled from R.string.menu_about. A CustomTextView built from
 * an empty attribute set must lay out and draw, and the privacy row must start an ACTION_VIEW
 * intent for App.PRIVACY_POLICY.
 */
package de.obretra.eurobike.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ListView;
import android.widget.TextView;

import de.obretra.eurobike.App;
import de.obretra.eurobike.Host;
import de.obretra.eurobike.R;
import de.obretra.eurobike.activities.adapter.PedaloMenuItem.PedaloItem;
import de.obretra.eurobike.views.CustomTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class PedaloActivityTest {

    /**
     * Native graphics mode makes draw render into a real bitmap, which the untitled CustomTextView
     * check needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startsIntoTheMainScreenWithAllMenuRows() throws Exception {
        Activity activity = Host.launch();

        assertEquals(PedaloActivity.class, activity.getClass());
        ListView menu = activity.findViewById(R.id.menu_list);
        assertEquals(PedaloItem.values().length, menu.getAdapter().getCount());
        // Item ordinals are used as adapter positions, so this relies on the rows following the
        // PedaloItem declaration order.
        TextView aboutTitle = menu.getAdapter().getView(PedaloItem.ABOUT.ordinal(), null, menu).findViewById(R.id.title);
        assertEquals(activity.getString(R.string.menu_about), aboutTitle.getText().toString());

        // a dashboard cell from a layout without a title attribute draws too
        CustomTextView untitled = new CustomTextView(activity, Robolectric.buildAttributeSet().build());
        // layout gives the view the same 200 by 80 bounds as the bitmap it then draws into.
        untitled.layout(0, 0, 200, 80);
        untitled.draw(new Canvas(Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void privacyRowOpensThePrivacyPolicy() throws Exception {
        Activity activity = Host.launch();

        Host.clickMenuRow(activity, PedaloItem.PRIVACY_POLICY);

        // getNextStartedActivity takes the recorded intent off Robolectric's queue, and a null
        // here means the click started nothing.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(App.PRIVACY_POLICY, started.getDataString());
    }
}
