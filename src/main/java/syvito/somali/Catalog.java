/*
 * Maps between screen ids, class names and titles, reading the launcher's class-name array again
 * on every call, and resolves the theme's primary colour. getName and getId are inverses over that
 * array, so an id stays valid only while the array keeps its order.
 */
package syvito.somali;

import android.content.Context;
import android.util.TypedValue;

/**
 * The app's screens as the launcher lists them (R.array.activity_000_classes): an id is the index
 * of a screen's class name there, and its name is its "<Class>_activity_title" string.
 */
public final class Catalog {

    private Catalog() {
    }

    /**
     * The toolbar colour (the theme's colorPrimary), or -1 when the theme has none.
     */
    public static int getSwatchColor(Context context) {
        // resolveAttribute with resolveRefs true follows a reference to a colour resource down to
        // its value; the type range check then accepts only plain colour ints, so any other kind
        // of value also gives -1.
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    /**
     * The app's title; every swatch colour shares it.
     */
    public static String getTitle(Context context, int swatchColor) {
        return context.getString(R.string.app_name);
    }

    /**
     * The title of the screen with the given id, or "" for an id that is not listed.
     */
    public static String getName(Context context, int id) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (id < 0 || id >= classNames.length) {
            return "";
        }
        // For example "syvito.somali.Html157385" gives "Html157385" and the string name
        // "Html157385_activity_title"; a name without a dot is used whole, and when getIdentifier
        // returns 0 for a missing string the simple name is the title.
        String simpleName = classNames[id].substring(classNames[id].lastIndexOf('.') + 1);
        int titleId = context.getResources().getIdentifier(simpleName + "_activity_title", "string", context.getPackageName());
        return titleId != 0 ? context.getString(titleId) : simpleName;
    }

    /**
     * The id of the screen with the given class name, or -1 when it is not listed.
     */
    public static int getId(Context context, String listClassName) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classNames.length; i++) {
            if (classNames[i].equals(listClassName)) {
                return i;
            }
        }
        return -1;
    }
}
