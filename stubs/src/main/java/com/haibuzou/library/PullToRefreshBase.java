// Stand-in for com.haibuzou.library (not served here): a vertical LinearLayout with a label above and below the refreshable view; a touch pull past a threshold calls the listener.
package com.haibuzou.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which pulls are allowed. */
    public enum Mode {
        DISABLED, BOTH
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final float FRICTION = 2f;

    private final T refreshableView;
    private final TextView headerLabel;
    private final TextView footerLabel;
    private final int touchSlop;
    private final int threshold;      // pull distance (px) that triggers a refresh
    private final int labelHeight;    // label height while refreshing

    private Mode mode = Mode.BOTH;
    private OnRefreshListener2<T> listener;
    private String pullLabel = "下拉刷新";
    private String releaseLabel = "松开刷新";
    private String refreshingLabel = "正在刷新";

    private boolean refreshing;
    private boolean pulling;
    private boolean pullFromStart;
    private float downY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = (int) (64 * density);
        labelHeight = (int) (48 * density);

        headerLabel = newLabel(context);
        refreshableView = createRefreshableView(context, attrs);
        footerLabel = newLabel(context);
        addView(headerLabel, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footerLabel, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    private static TextView newLabel(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setVisibility(GONE);
        return tv;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the view shows its first row fully, so a downward pull may start. */
    protected abstract boolean isReadyForPullStart();

    /** True when the view shows its last row fully, so an upward pull may start. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    public void setPullLabel(String label) {
        pullLabel = label;
    }

    public void setReleaseLabel(String label) {
        releaseLabel = label;
    }

    public void setRefreshingLabel(String label) {
        refreshingLabel = label;
        if (refreshing) {
            headerLabel.setText(label);
            footerLabel.setText(label);
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Shows the refreshing state at the top. When not yet refreshing and notify is true, the
     * listener is called as for a pull down. While a refresh runs (e.g. when called from the
     * listener itself) this does nothing.
     */
    public void setRefreshing(boolean notify) {
        if (refreshing) return;
        startRefreshing(true, notify);
    }

    /** Ends the refreshing state and hides the labels. */
    public void onRefreshComplete() {
        refreshing = false;
        pulling = false;
        showLabel(headerLabel, 0, null);
        showLabel(footerLabel, 0, null);
    }

    private void startRefreshing(boolean fromStart, boolean notify) {
        refreshing = true;
        pulling = false;
        showLabel(fromStart ? headerLabel : footerLabel, labelHeight, refreshingLabel);
        showLabel(fromStart ? footerLabel : headerLabel, 0, null);
        if (notify && listener != null) {
            if (fromStart) listener.onPullDownToRefresh(this);
            else listener.onPullUpToRefresh(this);
        }
    }

    private void showLabel(TextView label, int height, String text) {
        if (text != null) label.setText(text);
        label.setVisibility(height > 0 ? VISIBLE : GONE);
        LayoutParams lp = (LayoutParams) label.getLayoutParams();
        if (lp.height != height) {
            lp.height = height;
            label.setLayoutParams(lp);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mode == Mode.DISABLED || refreshing) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (dy > touchSlop && isReadyForPullStart()) {
                    pulling = true;
                    pullFromStart = true;
                } else if (dy < -touchSlop && isReadyForPullEnd()) {
                    pulling = true;
                    pullFromStart = false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pulling) return super.onTouchEvent(ev);
        float dy = ev.getY() - downY;
        int distance = (int) (Math.max(0f, pullFromStart ? dy : -dy) / FRICTION);
        TextView label = pullFromStart ? headerLabel : footerLabel;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                showLabel(label, distance, distance >= threshold ? releaseLabel : pullLabel);
                return true;
            case MotionEvent.ACTION_UP:
                if (distance >= threshold && mode != Mode.DISABLED) {
                    startRefreshing(pullFromStart, true);
                } else {
                    pulling = false;
                    showLabel(label, 0, null);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                showLabel(label, 0, null);
                return true;
        }
        return true;
    }
}
