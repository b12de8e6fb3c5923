/*
 * Checks that the launcher lists screens by title and starts the one tapped. It also checks that a
 * listed screen, Html157385, shows Up, and that pressing Up starts MainActivity and finishes the
 * screen. Robolectric records started activities instead of launching them, so each case reads the
 * next started intent.
 */
package syvito.somali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherListsScreensByTitleAndOpensTheOneTapped() {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher is built from the package's launch intent, the same intent the home screen
        // would send.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        ListView list = (ListView) launcher.findViewById(R.id.list);
        // Row 0 is titled About, the same title Html157385 shows in its action bar in the next
        // test.
        assertEquals("About", ((TextView) list.getChildAt(0)).getText().toString());
        shadowOf(list).performItemClick(0);

        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Html157385.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void listedScreenShowsUpAndUpReturnsToTheLauncher() {
        Html157385 page = Robolectric.buildActivity(Html157385.class).setup().get();
        ActionBar actionBar = page.getSupportActionBar();
        assertEquals("About", actionBar.getTitle().toString());
        // The DISPLAY_HOME_AS_UP bit being set is what shows the Up arrow.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // android.R.id.home is the menu item id an Up press delivers.
        shadowOf(page).clickMenuItem(android.R.id.home);

        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
