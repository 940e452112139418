/*
 * FrameLayout that receives the system window insets through fitSystemWindows and keeps a copy.
 * After its children are drawn, it paints the insetForeground drawable over the four edge strips.
 * Drawing stays off until insets arrive and stays off when no drawable is set. A registered
 * OnInsetsCallback is told of each new set of insets.
 */
package app.android.cta.com.cta;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.cta.android.app.R;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private OnInsetsCallback mCallback;

    private Drawable mInsetForeground;
    /**
     * Reused for every strip, so draw allocates nothing.
     */
    private Rect mInsetsTemp = new Rect();

    private Rect mLastInsets;

    public ScrimInsetsFrameLayout(Context context) {
        super(context);

        init(context, null, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsView, defStyle, 0);
        if (a == null) {
            return;
        }

        mInsetForeground = a.getDrawable(R.styleable.ScrimInsetsView_insetForeground);

        a.recycle();

        // Skips the draw pass until fitSystemWindows brings insets to paint.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        // Example: width 1080, height 1920, top 75, bottom 144, left and right 0. The top strip
        // spans y 0–75 and the bottom 1776–1920; the side rectangles have zero width and paint
        // nothing.
        if (mLastInsets != null && mInsetForeground != null) {
            int sc = canvas.save();
            // Undoing the scroll keeps the strips at the view's edges while its content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            mInsetsTemp.set(0, 0, width, mLastInsets.top);
            mInsetForeground.setBounds(mInsetsTemp);
            mInsetForeground.draw(canvas);

            // Bottom
            mInsetsTemp.set(0, height - mLastInsets.bottom, width, height);
            mInsetForeground.setBounds(mInsetsTemp);
            mInsetForeground.draw(canvas);

            // Left
            mInsetsTemp.set(0, mLastInsets.top, mLastInsets.left, height - mLastInsets.bottom);
            // Side strips span only between the top and bottom strips, so the corners are painted
            // once.
            mInsetForeground.setBounds(mInsetsTemp);
            mInsetForeground.draw(canvas);

            // Right
            mInsetsTemp.set(width - mLastInsets.right, mLastInsets.top, width, height - mLastInsets.bottom);
            mInsetForeground.setBounds(mInsetsTemp);
            mInsetForeground.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The copy is what draw reads later. super is not called, so no padding comes from the
        // insets, and returning true marks them consumed.
        mLastInsets = new Rect(insets);

        setWillNotDraw(mInsetForeground == null);

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        if (mCallback != null) {
            mCallback.onInsetsChanged(insets);
        }

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mInsetForeground != null) {
            // Lets the drawable's invalidateSelf redraw this view; the callback is cleared on
            // detach.
            mInsetForeground.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mInsetForeground != null) {
            mInsetForeground.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        mCallback = callback;
    }

    public interface OnInsetsCallback {
        void onInsetsChanged(Rect insets);
    }
}
