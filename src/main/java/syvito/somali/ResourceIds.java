/*
 * Groups the R.styleable arrays of two custom views in a nested holder; each entry is the array
 * object R defines.
 */
package syvito.somali;

/**
 * Resource ids that the custom views read by index.
 */
final class ResourceIds {

    static final class StyleableIds {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
