/*
 * Robolectric tests for two custom views. The first is AspectRatioImageView, measured with a
 * 200x100 drawable under its adjust, ratioTarget and widthRatio attributes. The second is the
 * launcher's root view, drawn pixel by pixel after a top system inset is dispatched. Each
 * image-view case builds an attribute set and creates the view through imageView, so the source
 * ratio is always 2:1. It then measures the view with chosen specs and compares the measured size.
 */
package syvito.somali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    @Test
    public void aspectRatioImageViewDerivesHeightFromWidth() {
        // setup() drives the activity through create, start and resume so it can serve as the
        // views' context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // adjust set to heightFromWidth alone takes the width as given and derives the height from
        // the drawable's ratio.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "heightFromWidth")
                .build();
        AspectRatioImageView view = imageView(activity, attrs);
        // Worked example: the width is EXACTLY 300 and the height AT_MOST 1000. With the 2:1
        // drawable, 300 / 2 = 150, which fits under the 1000 cap, so the view measures 300x150.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    /**
     * A ratio target that narrows the width, and the unbounded height a scrolling parent passes,
     * keep the drawable's 2:1.
     */
    @Test
    public void aspectRatioImageViewKeepsTheRatioInANarrowedOrUnboundedBox() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout target = new FrameLayout(activity);
        // The id is the one ratioTarget names below, and the expected narrowed width of 200 is
        // widthRatio 0.5 times this 400 px width.
        target.setId(R.id.webView1);
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView narrowed = imageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "heightFromWidth").addAttribute(R.attr.ratioTarget, "@id/webView1")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        target.addView(narrowed);
        narrowed.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // 0.5 x 400 = 200 wide, less than the 300 the spec allows, and the 2:1 drawable then gives
        // 200 / 2 = 100 high.
        assertEquals(200, narrowed.getMeasuredWidth());
        assertEquals(100, narrowed.getMeasuredHeight());

        // With both flags set, either dimension may be derived from the other.
        AspectRatioImageView fitted = imageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "heightFromWidth|widthFromHeight").build());
        // An UNSPECIFIED height of 0 is what a scrolling parent passes; the expected height is
        // still 300 / 2 = 150 rather than 0.
        fitted.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, fitted.getMeasuredWidth());
        assertEquals(150, fitted.getMeasuredHeight());
    }

    /** The view with a 200x100 drawable. */
    private static AspectRatioImageView imageView(Activity activity, AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        // The intrinsic sizes are the only source of the ratio in these tests; the shape is
        // measured, never drawn.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * NATIVE graphics mode makes Robolectric rasterize real pixels, so getPixel can tell the scrim
     * from the toolbar.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launcherRootDarkensTheStatusBarBand() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first child of the content frame is the root of the activity's own layout.
        View root = ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // A 24 px top system-window inset stands for the status bar; the root is expected to
        // darken a band of that height at its top.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 24, 0, 0)).build());

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The toolbar runs under the band; only the band gets the scrim.
        assertNotEquals(bitmap.getPixel(5, 30), bitmap.getPixel(5, 10));
        assertEquals(bitmap.getPixel(5, 30), bitmap.getPixel(5, 40));
    }
}
