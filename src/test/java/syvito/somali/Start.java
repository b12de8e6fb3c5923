/*
 * Launches one screen of the app under Robolectric with native graphics, lets the services it
 * starts run for two seconds, then prints the visible text of its view tree and saves a PNG of it.
 * The screen comes from the package's launch intent, or from the screen system property appended
 * to the package name. A SystemHost registers the bound services before the activity is built, so
 * that the screen's bindService calls find them. A local FeedServer answers during the same window
 * and is stopped before the output is taken.
 */
package syvito.somali;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the launcher from the manifest's MAIN/LAUNCHER entry, or with -Dscreen=Class that screen,
 * prints the text on its screen and writes target/Class.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An empty value, the default, selects the launcher; -Dscreen=Html157385 targets
        // syvito.somali.Html157385.
        String screen = System.getProperty("screen", "");
        Intent intent = screen.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, context.getPackageName() + "." + screen);
        // As the system would, bindService hands the screens the services they bind.
        SystemHost host = new SystemHost();
        host.bind(AudioCacheService.class, "syvito.somali.AudioCache.action.START");
        host.bindAll(AudioService.class);
        // The intent must name a component whose class extends Activity; asSubclass throws
        // ClassCastException otherwise.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Stays null when the port is already taken, so only a server started here is stopped
        // below.
        FeedServer feeds = null;
        try {
            feeds = FeedServer.start();
        } catch (IOException alreadyServing) {
            // The feed server started by hand answers instead.
        }
        // setup() runs create, start, resume and visible, so the decor view is laid out and has a
        // size when it is drawn below.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // The system runs the services the screen starts (its playlist manager, say); two seconds
        // of that let a feed expand.
        host.run(2000, () -> false);
        if (feeds != null) {
            feeds.stop();
        }

        View root = activity.getWindow().getDecorView();
        print(root);
        // createBitmap throws if the decor view has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, e.g. target/Html157385.png.
        // FileOutputStream throws if the target folder does not exist.
        File png = new File("target", type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first and skips the whole subtree of any view that is not visible. Each
     * non-empty TextView prints its text and each WebView prints its last loaded URL. WebView is
     * itself a ViewGroup, so it is tested first and its children are never walked. Empty TextViews
     * and other leaf views print nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("[web page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
