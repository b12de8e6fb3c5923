/*
 * Sizes an image view so its drawable keeps its own width-to-height shape, optionally capped by a
 * fraction of an enclosing ancestor's size. The constructor reads a mode bit set, an ancestor id
 * and two ratios from styled attributes into final fields. onMeasure turns the incoming specs into
 * content bounds, narrows them by the ancestor found by id, then scales the drawable's intrinsic
 * size into exact specs. If no rule applies, it falls back to ImageView's own measuring.
 */
package syvito.somali;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * This class will create a ImageView that fits a given width/height ratio that
 * is relative to a parent
 */

public class AspectRatioImageView extends ImageView {

	/**
	 * Set by bit 0x0001 of the mode attribute; alone, it keeps the width bound and derives the
	 * height from the drawable's shape.
	 */
	private final boolean  		 adjustToWidth;
	private final boolean  		 adjustToHeight;
	private final double   		 widthRatio;
	private final double 		 heightRatio;
	/**
	 * Id of the ancestor whose size caps this view; -1 when the attribute is absent, which turns
	 * the cap off.
	 */
	private final int      		 ratioTargetId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0); }

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs,
				                                            ResourceIds.StyleableIds.AspectRatioImageView, defStyle, 0);
		// Mode 1 adjusts to width, 2 to height, 3 to both; 0 (the default) sets neither bit, so
		// onMeasure defers entirely to ImageView.
		final int mode     = a.getInt(0, 0);
		this.adjustToWidth = (mode & 0x0001) == 0x0001;
		this.adjustToHeight= (mode & 0x0002) == 0x0002;
		this.ratioTargetId = a.getResourceId(2, -1);
		this.widthRatio    = a.getFloat(3, 1.0f);
		// A ratio of 1.0 means the ancestor's full size on that side.
		this.heightRatio   = a.getFloat(1, 1.0f);

		a.recycle();
	}



	@SuppressWarnings("unused")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width_spec_mode     = MeasureSpec.getMode(widthMeasureSpec);
		final int height_spec_mode    = MeasureSpec.getMode(heightMeasureSpec);
		final int width_spec_size     = MeasureSpec.getSize(widthMeasureSpec);
		final int height_spec_size    = MeasureSpec.getSize(heightMeasureSpec);

		// Padding is taken out so the bounds below are content sizes; it is added back when the
		// final specs are built.
		final int pad_width = getPaddingLeft() + getPaddingRight();
		final int pad_height = getPaddingTop() + getPaddingBottom();

		// An unspecified spec (as a scrolling parent passes) sets no bound, whatever its size.
		double specWidth = width_spec_mode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : width_spec_size - pad_width;
		double specHeight = height_spec_mode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : height_spec_size - pad_height;

		// When both ratios are 1.0 the ancestor lookup is skipped, even if a target id is set.
		if (ratioTargetId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up the parent chain; only the first ancestor whose id matches is used, because
			// of the break below.
			for (ViewParent parent = this.getParent(); parent != null; parent = parent.getParent()) {
				View p;

				if (parent instanceof View && (p = ((View) parent)).getId() == ratioTargetId) {
					ViewGroup.LayoutParams lp = p.getLayoutParams();

					if (lp != null) {
						double parameterWidth;
						double parameterHeight;

						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured width is used
						// instead. Example: ancestor 400 wide, widthRatio 0.5, padding 20 gives
						// 400 * 0.5 - 20 = 180.
						if (lp.width > 0) {
							parameterWidth = lp.width;
						} else {
							parameterWidth = p.getMeasuredWidth();
						}

						parameterWidth *= widthRatio;
						parameterWidth -= pad_width;

						if (lp.height > 0) {
							parameterHeight = lp.height;
						} else {
							parameterHeight = p.getMeasuredHeight();
						}

						parameterHeight *= heightRatio;
						parameterHeight -= pad_height;

						// The cap only narrows a bound, and a result of zero or below is ignored.
						if (parameterWidth > 0.0 && specWidth > parameterWidth) {
							specWidth = parameterWidth;
						}

						if (parameterHeight > 0.0 && specHeight > parameterHeight) {
							specHeight = parameterHeight;
						}
					}

					break;
				}
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			if (adjustToWidth && adjustToHeight) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();

				// With neither side bounded the drawable keeps its own size below.
				if (dw > 0.0 && dh > 0.0 && Math.min(specWidth, specHeight) < Double.POSITIVE_INFINITY) {
					// If one bound is infinite, its quotient is infinite and min picks the finite
					// side. Example: drawable 200x100 in bounds 300x300 gives scale min(1.5, 3) =
					// 1.5, so the content is 300x150.
					final double scale = Math.min(Math.abs(specWidth / dw), Math.abs(specHeight / dh));

					// Adding 0.5 before the int cast rounds to the nearest pixel.
					dw = dw * scale + 0.5;
					dh = dh * scale + 0.5;

					super.onMeasure(MeasureSpec.makeMeasureSpec((int) dw + pad_width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) dh + pad_height, MeasureSpec.EXACTLY));
					return;
				}
			} else {
				if (adjustToWidth) {
					final double dw = d.getIntrinsicWidth();

					if (dw > 0.0 && specWidth < Double.POSITIVE_INFINITY) {
						double dh = d.getIntrinsicHeight();

						// Example: specWidth 300 and a 200x100 drawable give dh = 300 * 100 / 200
						// + 0.5 = 150.5, cast to 150.
						dh = specWidth * dh / dw + 0.5;

						// The width is the one the height was derived from, shrunk by the target.
						super.onMeasure(MeasureSpec.makeMeasureSpec((int) specWidth + pad_width, width_spec_mode),
								MeasureSpec.makeMeasureSpec((int) dh + pad_height, MeasureSpec.EXACTLY));
						return;
					}
				} else if (adjustToHeight) {
					final double dh = d.getIntrinsicHeight();

					if (dh > 0.0 && specHeight < Double.POSITIVE_INFINITY) {
						double dw = d.getIntrinsicWidth();

						// Example: specHeight 150 and a 200x100 drawable give dw = 150 * 200 / 100
						// + 0.5 = 300.5, cast to 300.
						dw = specHeight * dw / dh + 0.5;

						super.onMeasure(MeasureSpec.makeMeasureSpec((int) dw + pad_width, MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec((int) specHeight + pad_height, height_spec_mode));
						return;
					}
				}
			}
		}

		// Reached when there is no drawable, no mode bit is set, the drawable reports no
		// intrinsic size (a value of 0 or below), or the side a size derives from is unbounded.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
