/*
 * Keeps one float, slideOffset (0 collapsed, 1 expanded), and one PanelState, and derives the
 * panel's top from them on every layout. Movement comes from a ViewDragHelper. Touches reach it
 * through onInterceptTouchEvent and onTouchEvent, animations advance in computeScroll, and
 * DragCallback turns each new position back into an offset, notifies the listeners and invalidates
 * so that drawChild repaints the fade. setPanelState either jumps, before the first layout, or
 * starts a smooth slide whose end sets the final state.
 */
package com.welrovan.smart.android.beta.widget.slidinguppanel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.welrovan.smart.android.beta.widget.R;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A layout with two children: the main content (first) and a panel (second) that sits at the
 * bottom showing panelHeight pixels and can be dragged or told to slide up over the content.
 * While the panel is open the content is covered with fadeColor; a tap there calls the fade
 * click listener.
 */
public class SlidingUpPanelLayout extends ViewGroup {
    /**
     * Converted to pixels in the constructor and rounded to nearest: at density 2.75, 68 × 2.75 +
     * 0.5 = 187.5, which casts to 187.
     */
    private static final int DEFAULT_PANEL_HEIGHT_DP = 68;
    private static final int DEFAULT_FADE_COLOR = 0x99000000;
    /**
     * In dp per second, and multiplied by density before ViewDragHelper gets it. Releases slower
     * than this reach onViewReleased with zero velocity, so they settle by position.
     */
    private static final int DEFAULT_MIN_FLING_VELOCITY = 400;

    private int panelHeight;
    private int fadeColor;
    private int flingVelocity;
    private int dragViewId;
    private boolean overlay;
    private View dragView;
    private View mainView;
    private View slideableView;
    /**
     * Runs from 0 to 1. While DRAGGING it is what onLayout uses to place the panel; in settled
     * states onLayout resets it from state.
     */
    private float slideOffset = 0f;
    private PanelState state = PanelState.COLLAPSED;
    private final Paint fadePaint = new Paint();
    private final ViewDragHelper dragHelper;
    private final CopyOnWriteArrayList<PanelSlideListener> listeners = new CopyOnWriteArrayList<>();
    private OnClickListener fadeOnClickListener;
    /**
     * True until the first onLayout; until then setPanelState jumps to its target instead of
     * animating.
     */
    private boolean firstLayout = true;
    /**
     * Where the current gesture went down, in this layout's coordinates. onTouchEvent uses it to
     * tell whether the whole gesture began on the faded content.
     */
    private float downX, downY;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        panelHeight = (int) (DEFAULT_PANEL_HEIGHT_DP * density + 0.5f);
        fadeColor = DEFAULT_FADE_COLOR;
        flingVelocity = DEFAULT_MIN_FLING_VELOCITY;
        dragViewId = View.NO_ID;
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingUpPanelLayout);
            panelHeight = ta.getDimensionPixelSize(R.styleable.SlidingUpPanelLayout_panelHeight, panelHeight);
            fadeColor = ta.getColor(R.styleable.SlidingUpPanelLayout_fadeColor, fadeColor);
            flingVelocity = ta.getInt(R.styleable.SlidingUpPanelLayout_flingVelocity, flingVelocity);
            overlay = ta.getBoolean(R.styleable.SlidingUpPanelLayout_overlay, false);
            dragViewId = ta.getResourceId(R.styleable.SlidingUpPanelLayout_dragView, View.NO_ID);
            ta.recycle();
        }
        setWillNotDraw(false);
        // A sensitivity of 0.5 makes ViewDragHelper wait for twice its normal touch slop before a
        // drag starts.
        dragHelper = ViewDragHelper.create(this, 0.5f, new DragCallback());
        dragHelper.setMinVelocity(flingVelocity * density);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looked up after inflation, when the child exists. With no dragView attribute, the whole
        // panel serves as the handle.
        if (dragViewId != View.NO_ID) dragView = findViewById(dragViewId);
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        listeners.add(listener);
    }

    public void setFadeOnClickListener(OnClickListener listener) {
        fadeOnClickListener = listener;
    }

    public boolean isExpanded() {
        return state == PanelState.EXPANDED;
    }

    public void expandPane() {
        setPanelState(PanelState.EXPANDED);
    }

    public void collapsePane() {
        setPanelState(PanelState.COLLAPSED);
    }

    public void setPanelState(PanelState target) {
        // Null, DRAGGING and the current state are ignored; DRAGGING is set only from inside this
        // class.
        if (target == null || target == PanelState.DRAGGING || target == state) return;
        // Without a laid-out panel there is nothing to animate. State and offset are set directly,
        // and requestLayout lets onLayout place the panel from the state.
        if (firstLayout || slideableView == null || !isLaidOut()) {
            setStateInternal(target);
            slideOffset = target == PanelState.EXPANDED ? 1f : 0f;
            dispatchSlide();
            requestLayout();
            return;
        }
        float offset = target == PanelState.EXPANDED ? 1f : 0f;
        // smoothSlideViewTo returns false when the panel already sits at the target top. Otherwise
        // computeScroll drives the slide and sets the final state when it ends.
        if (dragHelper.smoothSlideViewTo(slideableView, slideableView.getLeft(), topForOffset(offset))) {
            setStateInternal(PanelState.DRAGGING);
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            slideOffset = offset;
            dispatchSlide();
            setStateInternal(target);
        }
    }

    private void setStateInternal(PanelState newState) {
        if (state == newState) return;
        PanelState old = state;
        state = newState;
        for (PanelSlideListener l : listeners) l.onPanelStateChanged(slideableView, old, newState);
    }

    private int slideRange() {
        // The travel between collapsed and expanded: the panel's height minus the visible strip,
        // never below 0. An 800 px panel with a 187 px strip travels 613 px.
        return slideableView == null ? 0 : Math.max(0, slideableView.getMeasuredHeight() - panelHeight);
    }

    private int topForOffset(float offset) {
        // The collapsed top leaves panelHeight pixels above the bottom padding. With a height of
        // 2000, no padding and the numbers above, offset 0 gives 1813, offset 1 gives 1200, and
        // 0.5 gives 1506 (1506.5 truncated).
        int collapsedTop = getMeasuredHeight() - getPaddingBottom() - panelHeight;
        return (int) (collapsedTop - offset * slideRange());
    }

    private float offsetForTop(int top) {
        int range = slideRange();
        // A zero range means the panel cannot move; returning 0 avoids a division by zero.
        if (range == 0) return 0f;
        int collapsedTop = getMeasuredHeight() - getPaddingBottom() - panelHeight;
        // The inverse of topForOffset: a top of 1506 gives (1813 − 1506) / 613 ≈ 0.5.
        return (collapsedTop - top) / (float) range;
    }

    private void dispatchSlide() {
        for (PanelSlideListener l : listeners) l.onPanelSlide(slideableView, slideOffset);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Children are taken by index on each measure: the first is the content and the second is
        // the panel. Any further children are not measured or laid out.
        mainView = getChildCount() > 0 ? getChildAt(0) : null;
        slideableView = getChildCount() > 1 ? getChildAt(1) : null;
        int innerW = width - getPaddingLeft() - getPaddingRight();
        int innerH = height - getPaddingTop() - getPaddingBottom();
        if (mainView != null) {
            // Unless overlay is set, the content is shortened by panelHeight so the collapsed
            // strip does not cover it.
            int h = overlay || slideableView == null ? innerH : innerH - panelHeight;
            mainView.measure(MeasureSpec.makeMeasureSpec(innerW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, h), MeasureSpec.EXACTLY));
        }
        if (slideableView != null) {
            LayoutParams lp = slideableView.getLayoutParams();
            // MATCH_PARENT or a positive fixed height gives an exact size. Any other value,
            // including wrap_content, lets the panel be at most the inner height.
            int hSpec = lp.height == LayoutParams.MATCH_PARENT
                    ? MeasureSpec.makeMeasureSpec(innerH, MeasureSpec.EXACTLY)
                    : lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(innerH, MeasureSpec.AT_MOST);
            slideableView.measure(MeasureSpec.makeMeasureSpec(innerW, MeasureSpec.EXACTLY), hSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        if (mainView != null) {
            mainView.layout(left, getPaddingTop(), left + mainView.getMeasuredWidth(), getPaddingTop() + mainView.getMeasuredHeight());
        }
        if (slideableView != null) {
            // In a settled state the offset is reset from the state. While DRAGGING the current
            // offset is kept, so a relayout does not move the panel.
            if (state == PanelState.EXPANDED) slideOffset = 1f;
            else if (state == PanelState.COLLAPSED) slideOffset = 0f;
            int top = topForOffset(slideOffset);
            slideableView.layout(left, top, left + slideableView.getMeasuredWidth(), top + slideableView.getMeasuredHeight());
        }
        // Listeners get one slide call after the first layout, carrying the initial offset.
        if (firstLayout) {
            firstLayout = false;
            dispatchSlide();
        }
    }

    @Override
    public void computeScroll() {
        // continueSettling steps the current slide or settle. When it has stopped and the state is
        // still DRAGGING with the helper idle, the state follows the offset, and anything below 1
        // counts as collapsed.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else if (state == PanelState.DRAGGING && dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
            setStateInternal(slideOffset >= 1f ? PanelState.EXPANDED : PanelState.COLLAPSED);
        }
    }

    private boolean isUnder(View view, float x, float y) {
        if (view == null) return false;
        // Compared in screen coordinates because dragView can be nested below a direct child,
        // where its own position is relative to its own parent.
        int[] loc = new int[2], self = new int[2];
        view.getLocationOnScreen(loc);
        getLocationOnScreen(self);
        float sx = self[0] + x, sy = self[1] + y;
        return sx >= loc[0] && sx < loc[0] + view.getWidth() && sy >= loc[1] && sy < loc[1] + view.getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (slideableView == null || !isEnabled()) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            // A tap on the faded content while open goes to the fade listener.
            if (slideOffset > 0f && !isUnder(slideableView, downX, downY)) return true;
            // A down outside the handle cancels any drag the helper was tracking and leaves the
            // gesture to the children.
            if (!isUnder(dragView != null ? dragView : slideableView, downX, downY)) {
                dragHelper.cancel();
                return false;
            }
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (slideableView == null || !isEnabled()) return super.onTouchEvent(ev);
        // Decided by the down position, not the current one, so the whole gesture is consumed and
        // only its ACTION_UP acts: it calls the fade listener if one is set, else it collapses the
        // panel.
        if (slideOffset > 0f && !isUnder(slideableView, downX, downY)) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                if (fadeOnClickListener != null) fadeOnClickListener.onClick(this);
                else collapsePane();
            }
            return true;
        }
        // Every other event is fed to the helper and consumed, so the helper sees the full stream
        // from down to up.
        dragHelper.processTouchEvent(ev);
        return true;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        // Drawn right after the content and before the panel, so only the content is darkened.
        if (child == mainView && slideOffset > 0f && fadeColor != 0) {
            int baseAlpha = (fadeColor >>> 24);
            // The fade color's alpha is scaled by the offset and its RGB is kept: a base alpha of
            // 200 at offset 0.25 gives 50.
            fadePaint.setColor((int) (baseAlpha * slideOffset) << 24 | (fadeColor & 0xFFFFFF));
            canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), fadePaint);
        }
        return result;
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            return child == slideableView;
        }

        @Override
        public void onViewDragStateChanged(int dragState) {
            if (dragState == ViewDragHelper.STATE_IDLE && slideableView != null) {
                // When motion stops, the offset is recomputed from the panel's actual top and the
                // state is chosen from it.
                slideOffset = offsetForTop(slideableView.getTop());
                setStateInternal(slideOffset >= 1f ? PanelState.EXPANDED : PanelState.COLLAPSED);
            } else if (dragState != ViewDragHelper.STATE_IDLE) {
                setStateInternal(PanelState.DRAGGING);
            }
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            // Clamped so the listeners and the fade never get a value outside 0..1 from a drag.
            slideOffset = Math.max(0f, Math.min(1f, offsetForTop(top)));
            dispatchSlide();
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            float target;
            // A negative y velocity means upward, which expands, and a downward one collapses. A
            // zero velocity snaps to the nearer end, with exactly 0.5 going to expanded.
            if (yvel < 0) target = 1f;
            else if (yvel > 0) target = 0f;
            else target = slideOffset >= 0.5f ? 1f : 0f;
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), topForOffset(target));
            invalidate();
        }

        @Override
        public int getViewVerticalDragRange(@NonNull View child) {
            // A range of zero makes the helper refuse vertical drags, so a panel no taller than
            // its strip cannot be dragged.
            return slideRange();
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            int collapsed = topForOffset(0f), expanded = topForOffset(1f);
            // The expanded top is the smaller value, so the top is held between the two; with the
            // numbers above, that is 1200 to 1813.
            return Math.min(Math.max(top, expanded), collapsed);
        }
    }
}
