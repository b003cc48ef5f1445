/*
 * Stand-in for the SwipeLayout of the AndroidSwipeLayout library, which no registry serves here:
 * only what this app calls, written from its callers. The last child is the surface; the bottom
 * view is the one given to addDrag, else the first child, on the right edge. open() moves the
 * surface aside to show the bottom view and close() puts it back; a horizontal drag does the
 * same, a tap on an open row closes it when click-to-close is on, and a tap on a closed row of a
 * list (a row with no click of its own) is the list's item click. The listeners hear the start and
 * the end of each open and close.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    public enum DragEdge {Left, Top, Right, Bottom}

    public enum ShowMode {LayDown, PullOut}

    public enum Status {Middle, Open, Close}

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private DragEdge dragEdge = DragEdge.Right;
    private View dragView;
    private ShowMode showMode = ShowMode.PullOut;
    private Status status = Status.Close;
    private boolean swipeEnabled = true;
    private boolean clickToClose;
    private float downX;
    private float downY;

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addDrag(DragEdge edge, View view) {
        dragEdge = edge;
        dragView = view;
        if (status == Status.Close) {
            view.setVisibility(INVISIBLE);
        }
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
    }

    public void setClickToClose(boolean clickToClose) {
        this.clickToClose = clickToClose;
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public Status getOpenStatus() {
        return status;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    private View bottom() {
        return dragView != null ? dragView : getChildAt(0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 1) {
            bottom().setVisibility(INVISIBLE);
        }
    }

    /** Shows the bottom view: the surface moves aside by its width (and, pulled out, the bottom view comes in with it). */
    public void open() {
        if (status == Status.Open || getChildCount() < 2) {
            return;
        }
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onStartOpen(this);
        }
        View bottom = bottom();
        int width = bottom.getWidth();
        int offset = dragEdge == DragEdge.Left ? width : -width;
        bottom.setVisibility(VISIBLE);
        bottom.setTranslationX(0);
        surface().setTranslationX(offset);
        status = Status.Open;
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onUpdate(this, offset, 0);
            listener.onOpen(this);
        }
    }

    /** Puts the surface back over the bottom view. */
    public void close() {
        if (status == Status.Close) {
            return;
        }
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onStartClose(this);
        }
        View bottom = bottom();
        surface().setTranslationX(0);
        if (showMode == ShowMode.PullOut) {
            bottom.setTranslationX(dragEdge == DragEdge.Left ? -bottom.getWidth() : bottom.getWidth());
        }
        bottom.setVisibility(INVISIBLE);
        status = Status.Close;
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onUpdate(this, 0, 0);
            listener.onClose(this);
        }
    }

    /** Takes a horizontal drag, and a tap that closes an open row. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                return swipeEnabled && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && Math.abs(dx) > Math.abs(event.getY() - downY);
            case MotionEvent.ACTION_UP:
                return status == Status.Open && clickToClose;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop() && swipeEnabled) {
                for (SwipeListener listener : new ArrayList<>(listeners)) {
                    listener.onHandRelease(this, dx, 0);
                }
                if ((dx < 0) == (dragEdge == DragEdge.Right)) {
                    open();
                } else {
                    close();
                }
                return true;
            }
            if (status == Status.Open && clickToClose) {
                close();
                return true;
            }
            if (status == Status.Close && !isClickable() && getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) getParent();
                int position = list.getPositionForView(this);
                return list.performItemClick(this, position, list.getItemIdAtPosition(position));
            }
        }
        // A row that can swipe keeps the whole gesture, which its list would otherwise take.
        return super.onTouchEvent(event) || (swipeEnabled && event.getActionMasked() == MotionEvent.ACTION_DOWN);
    }
}
