/*
 * TextView that always reports itself focused and passes on only focus-gain events, so
 * focus-dependent text behaviour such as a marquee keeps running while other views hold focus.
 */
package syvito.somali;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged (boolean focused, int direction, Rect previouslyFocusedRect) {

        // Only gaining focus reaches TextView; a loss of view focus is dropped here, and a loss of
        // window focus is dropped below.
        if(focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {

        if(focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
