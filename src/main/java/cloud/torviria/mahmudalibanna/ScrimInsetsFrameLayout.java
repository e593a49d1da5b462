/*
 * Paints a scrim drawable over the system window insets of a FrameLayout. The drawable comes from
 * the insetForeground attribute, and fitSystemWindows stores the insets and turns drawing on.
 * After the children, draw paints four strips along the edges. The drawable's callback is set only
 * while the view is attached to a window.
 */
package cloud.torviria.mahmudalibanna;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws its inset drawable in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the area under the status and
 * navigation bars.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable insetForeground;
    private Rect systemInsets;
    private Rect scrimBounds = new Rect();

    private OnInsetsChangedListener insetsCallback;

    public interface OnInsetsChangedListener {
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (a == null) return;
        insetForeground = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Self-drawing stays off until fitSystemWindows supplies insets; it is turned back on then
        // only if a drawable was found.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (systemInsets != null && insetForeground != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the strips on the visible edges while the
            // content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, systemInsets.top);
            // The top and bottom strips span the full width, while the left and right strips cover
            // only the height between them, so no corner is painted twice. For example, at 1080 by
            // 1920 with top 63, bottom 126 and zero side insets, the strips cover rows 0 to 63 and
            // 1794 to 1920, and both side strips are empty.
            insetForeground.setBounds(scrimBounds);
            insetForeground.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - systemInsets.bottom, width, height);
            insetForeground.setBounds(scrimBounds);
            insetForeground.draw(canvas);

            // Left
            scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets
                    .bottom);
            insetForeground.setBounds(scrimBounds);
            insetForeground.draw(canvas);

            // Right
            scrimBounds.set(width - systemInsets.right, systemInsets.top, width, height -
                    systemInsets.bottom);
            insetForeground.setBounds(scrimBounds);
            insetForeground.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept so later changes to the passed Rect do not move the strips. Returning
        // true marks the insets as consumed, so they are not applied further down.
        systemInsets = new Rect(insets);
        setWillNotDraw(insetForeground == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (insetForeground != null) {
            // As the drawable's callback, the view is redrawn when the drawable asks for it. The
            // callback is cleared on detach so the drawable keeps no reference to a detached view.
            insetForeground.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (insetForeground != null) {
            insetForeground.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsChangedListener listener) {
        insetsCallback = listener;
    }
}
