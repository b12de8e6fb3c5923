/*
 * Gives every screen a fixed lifecycle. onCreate lays out the content and toolbar, onPostCreate
 * colours the toolbar and then posts onDelayedAdLoad, and onStart logs the screen. The abstract
 * answers each subclass gives decide how these steps behave. The home button either clears back to
 * MainActivity or just finishes. ActivityHelper lets a subclass answer isParentReachable from its
 * own class list.
 */
package syvito.somali;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate sets the content through the setContentView() hook and puts the
 * layout's toolbar in place as the action bar; Up returns to the launcher, or from a detail screen
 * to the screen it came from.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout with setContentView(int).
     */
    protected abstract void setContentView();

    /**
     * onStart joins the type and this title as "type (title)" to name the logged screen.
     */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the screen colours its window itself; otherwise the toolbar gets the swatch colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The class names of the screens the launcher lists.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * A detail screen is opened from a list screen, and Up goes back to it.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout has to be set first, because the toolbar lookup below searches it.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps the theme's action bar, and the Up arrow is
            // still put on that bar if it exists.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The subclass has built its views by now, so the swatch can colour them. A text colour
        // of -1 leaves the text to the toolbar theme.
        int color = Catalog.getSwatchColor(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (color != -1 && toolbar != null && !getHandleCustomWindowColor()) {
            toolbar.setBackgroundColor(color);
        }
        // Subclasses are always told, even when color is -1, and the text colour passed from here
        // is always -1.
        onToolbarSwatchReady(color, -1);

        // Ads that wait for the first layout are loaded once the screen is shown.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The post can run after the screen began finishing, and no ads are loaded then.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // For Audio54281 the type is "Audio", so the logged name is "Audio (" followed by its
        // title and ")".
        AppAnalytics.logScreen(this, getActivityTypeForAnalytics() + " (" + getActivityTitleForAnalytics() + ")");
    }

    /**
     * Called after the first layout; subclasses call super, then load their ads.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * color is -1 when there is no swatch colour; textColor -1 means the toolbar theme's text colour.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * Called by the screens after they inflated their own menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaults) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A list screen goes to MainActivity. CLEAR_TOP with SINGLE_TOP reuses a running
            // MainActivity and drops the screens above it, instead of stacking a new one. A detail
            // screen only finishes, which reveals the list under it.
            if (!isDetailActivity()) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen can go Up: it, or for a detail screen its list screen (the class name
     * before '_'), is listed in getParentClassNamesArray().
     */
    public static class ActivityHelper {

        public ActivityHelper() {
        }

        /**
         * style names the look of the Up arrow and does not change the answer.
         */
        public boolean isReachable(Activity activity, String style) {
            // For example, a.b.Audio54281_Info is reachable when a.b.Audio54281 is listed, but
            // a.b.Audio542810 is not. The "_" keeps longer names that share the prefix from
            // matching.
            String name = activity.getClass().getName();
            for (String listed : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (name.equals(listed) || name.startsWith(listed + "_")) {
                    return true;
                }
            }
            return false;
        }
    }
}
