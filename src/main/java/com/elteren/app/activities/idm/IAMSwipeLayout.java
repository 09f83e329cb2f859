package com.elteren.app.activities.idm;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * SwipeRefreshLayout starts a refresh only when canChildScrollUp returns false, so the
 * ChildScrollState decides when the pull gesture works.
 */
public class IAMSwipeLayout extends SwipeRefreshLayout {

    /**
     * Decides whether the child can scroll up, i.e. whether the refresh gesture is blocked.
     */

    private ChildScrollState childScrollState;

    /**
     * {@inheritDoc}
     */
    public IAMSwipeLayout(Context context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    public IAMSwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setCanChildScroll(ChildScrollState childScrollState){
        this.childScrollState = childScrollState;
    }



    /**
     * @return Whether it is possible for the child view of this layout to
     * scroll up, as reported by the ChildScrollState; false if none is set.
     */
    @Override
    public boolean canChildScrollUp() {
        // With no ChildScrollState set, the refresh gesture is always allowed.
        if(childScrollState == null)
            return false;

        return childScrollState.canScroll();
    }


    /**
     * Interface for classes that report the scroll state of the layout's child.
     */
    public interface ChildScrollState {
        /**
         * @return Whether it is possible for the child view of this layout to
         * scroll up.
         */
        boolean canScroll();
    }


}
