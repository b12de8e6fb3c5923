/*
 * Static helpers that read values from a Context's theme. Attributes are resolved through
 * Theme.resolveAttribute with references followed, so a colour given as a resource and a colour
 * written inline both come back as one ARGB int. getPrimaryColor first lays a style over the theme
 * with a fresh ContextThemeWrapper and then reads from it. Colours that come out can be passed on
 * to getContrastColor or getDimmedColor.
 */
package syvito.somali;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the theme refers to (e.g. the style of toolbar_theme), or 0
     * when the theme doesn't set it.
     */
    static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so resourceId is the last resource in a chain of references; an
        // attribute set to an inline literal also gives 0 here.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context with the style themeRes applied over its theme.
     */
    static Context themedContext(Context context, int themeRes) {
        // Each call makes a new wrapper; the base context is kept and only its theme gets the
        // extra layer.
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The colour an attribute of the theme gives, whether a colour value or a colour resource;
     * black when the theme doesn't set it.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return Color.BLACK;
        }
        // A non-zero resourceId means the value came from a colour resource, possibly a selector,
        // so its default colour is used; otherwise data holds the colour itself.
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        return value.data;
    }

    /**
     * The primary text colour of the context's theme.
     */
    static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colorPrimary of the style themeRes applied over the context's theme.
     */
    static int getPrimaryColor(Context context, int themeRes) {
        return resolveColor(themedContext(context, themeRes), R.attr.colorPrimary);
    }

    /**
     * Black or white, whichever reads better on color.
     */
    static int getContrastColor(int color) {
        // Luminance runs from 0 to 1: white gives 1 and pure blue about 0.07, so blue gets white
        // and white gets black.
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * color faded by the theme's disabled alpha, as controls that are off are drawn.
     */
    static int getDimmedColor(Context context, int color) {
        TypedValue value = new TypedValue();
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 0.5f;
        // The colour's own alpha is scaled, not replaced, and the product truncates: alpha 255
        // with disabledAlpha 0.5 gives 127, and alpha 100 gives 50. The 0.5 fallback applies when
        // the theme lacks the attribute.
        return ColorUtils.setAlphaComponent(color, (int) (Color.alpha(color) * alpha));
    }
}
