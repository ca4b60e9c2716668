/*
 * Frame layout that paints the drawable from its insetForeground attribute over the system-window
 * insets it receives, leaving the interior clear. fitSystemWindows stores the insets and enables
 * drawing when a drawable exists. draw then paints the four inset strips on top of the children.
 * The drawable's callback is tied to window attachment.
 */
package cloud.torviria.hassansaleh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;
    private Rect insets;
    /**
     * Reused for each of the four strips, so draw allocates nothing.
     */
    private Rect scrimRect = new Rect();

    private OnInsetsCallback insetsCallback;

    public interface OnInsetsCallback {

    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null) {
            return;
        }
        scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();
        // Drawing stays off until fitSystemWindows supplies insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            // Undoing the scroll offset keeps the strips on the visible edges while the content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // The top and bottom strips span the full width, and the side strips cover only the
            // height between them, so no corner is painted twice. Example: 1080x1920 with top 72
            // and bottom 144 gives a top strip (0,0,1080,72), a bottom strip (0,1776,1080,1920)
            // and side strips from y 72 to 1776.
            scrimRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            scrimRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            scrimRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            scrimRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        this.setWillNotDraw(this.scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so child views do not receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets an animated drawable invalidate this view; it is cleared on detach
            // so the drawable holds no reference to a detached view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        insetsCallback = onInsetsCallback;
    }
}
