/*
 * A ViewPager that never handles touches itself, so swipes don't change pages and pages move only
 * through code. Its page-change scroller is replaced by reflection with one that either jumps at
 * once or animates for 350 ms.
 */
package utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class NoneSwipableViewPager extends ViewPager {
    public NoneSwipableViewPager(Context context) {
        super(context);
        this.installScroller(false);
    }

    public NoneSwipableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.installScroller(false);
    }

    /**
     * If the field lookup or assignment fails, the stack trace is printed and the pager keeps the
     * scroller it already had.
     */
    private void installScroller(boolean animate) {
        try {
            // "mScroller" is the pager's scroller field
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            if(animate) {
                scrollerField.set(this, new NoneSwipableViewPager.AnimatedScroller(this.getContext(), animate));
            } else {
                scrollerField.set(this, new NoneSwipableViewPager.AnimatedScroller(this.getContext()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returning false from both touch handlers means the pager consumes neither a drag nor a tap.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    public void setScrollAnimation(boolean animate) {
        this.installScroller(animate);
    }

    public class AnimatedScroller extends Scroller {
        private boolean animate = false;

        public AnimatedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        public AnimatedScroller(Context context, boolean animate) {
            super(context, new DecelerateInterpolator());
            this.animate = animate;
        }

        public void startScroll(int x, int y, int dx, int dy, int duration) {
            // The duration the pager asks for is ignored: with animate false, every page change is
            // instant, and with animate true it takes 350 ms.
            super.startScroll(x, y, dx, dy, this.animate?350:0);
        }
    }
}
