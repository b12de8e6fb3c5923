/*
 * Paints a scrim drawable over the strips of the view covered by system windows, such as status
 * and navigation bars, on top of the children. fitSystemWindows records the inset sizes and turns
 * drawing on. draw then paints the top, bottom, left and right strips after the normal drawing
 * pass.
 */
package syvito.somali;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrim;
    private Rect insets;
    private InsetsCallback callback;
    private Rect scrimBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs, defStyleAttr);
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Index 0 of the styleable set is the scrim drawable; it must be read before recycle,
        // since the array can't be used after that.
        TypedArray attributes = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.ScrimInsetsFrameLayout, defStyle, 0);
        if(attributes == null) {
            return;
        }

        scrim = attributes.getDrawable(0);
        attributes.recycle();

        // Drawing stays off until fitSystemWindows supplies insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if(insets != null && scrim != null) {
            int i = canvas.save();
            // Offsetting by the scroll position keeps the strips on the visible edges while
            // content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // Example: a 1080x1920 view with insets top 63, bottom 126 and left 0 gives strips
            // (0,0,1080,63) and (0,1794,1080,1920) and an empty left strip. The side strips span
            // only between the top and bottom ones, so corners are not painted twice.
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(i);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so the stored insets don't follow later changes to the caller's Rect; returning
        // true marks the insets as consumed.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // As the drawable's callback the view receives its invalidation requests; clearing the
            // callback on detach drops the drawable's reference to the view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        this.callback = callback;
    }

    public interface InsetsCallback {

    }
}
