/*
 * Vertical layout that puts a pull-to-refresh header above its content and hides it with a
 * negative top margin equal to the header's height. It takes over a downward drag once the content
 * (child 1) is scrolled to its top and the finger has moved past the touch slop; the header then
 * follows at half the drag distance. Releasing with the header fully shown starts a refresh and
 * calls the listener. The caller must then call finishRefreshing to hide the header and accept new
 * pulls.
 */
package china.labourprotection.medianetwork.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import china.labourprotection.medianetwork.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/** 下拉刷新：包住一个ScrollView，它滚到顶部时可下拉（借用XListView的头部） */
public class RefreshableView extends LinearLayout {
	public interface PullToRefreshListener {
		public void onRefresh();
	}

	private PullToRefreshListener mListener;
	private View mHeader, mArrow, mProgress;
	private TextView mHint, mTime;
	private int mHeaderHeight, mTouchSlop;
	private float mDownY;
	private boolean mRefreshing;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = View.inflate(context, R.layout.xlistview_header, null);
		// The height is read from the content's layout params, so the header layout must give it a
		// fixed pixel height: wrap_content and match_parent are negative constants.
		mHeaderHeight = mHeader.findViewById(R.id.xlistview_header_content).getLayoutParams().height;
		mArrow = mHeader.findViewById(R.id.xlistview_header_arrow);
		mProgress = mHeader.findViewById(R.id.xlistview_header_progressbar);
		mHint = (TextView) mHeader.findViewById(R.id.xlistview_header_hint_textview);
		mTime = (TextView) mHeader.findViewById(R.id.xlistview_header_time);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
		lp.topMargin = -mHeaderHeight;
		// Index 0 makes the header the first child, so the content inflated from XML afterwards
		// becomes child 1, which the touch checks look at.
		addView(mHeader, 0, lp);
	}

	/** id：调用方区分不同页面用，这里不区分 */
	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		mListener = listener;
	}

	public void finishRefreshing() {
		mRefreshing = false;
		// Stamps the time of the last update as hours and minutes.
		mTime.setText(new SimpleDateFormat("HH:mm").format(new Date()));
		setHeader(-mHeaderHeight, R.string.xlistview_header_hint_normal);
	}

	private void setHeader(int topMargin, int hint) {
		((LayoutParams) mHeader.getLayoutParams()).topMargin = topMargin;
		mHeader.requestLayout();
		mHint.setText(hint);
		// mRefreshing must be set before this call, because it decides whether the arrow or the
		// spinner shows.
		mArrow.setVisibility(mRefreshing ? View.INVISIBLE : View.VISIBLE);
		// The arrow turns to point up only in the ready-to-release state.
		mArrow.setRotation(hint == R.string.xlistview_header_hint_ready ? 180 : 0);
		mProgress.setVisibility(mRefreshing ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// The down position is recorded even for touches that are never intercepted, so
			// onTouchEvent measures the drag from the first touch.
			mDownY = ev.getRawY();
		}
		// Intercepts only a move, and only when not refreshing, content exists at child 1, the
		// content isn't scrolled, and the finger is more than the slop below its start. For
		// example, with a slop of 16 px, a 20 px downward drag on content at its top is
		// intercepted.
		return ev.getAction() == MotionEvent.ACTION_MOVE && !mRefreshing && getChildCount() > 1
				&& getChildAt(1).getScrollY() == 0 && ev.getRawY() - mDownY > mTouchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return super.onTouchEvent(ev);
		}
		// The header margin follows half the drag. With a 60 px header, a 100 px drag gives 50 −
		// 60 = −10 (partly shown), and a 140 px drag gives 10 (fully out).
		int margin = (int) (ev.getRawY() - mDownY) / 2 - mHeaderHeight;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// The margin is floored at minus the header height, so an upward drag never pushes the
			// header above its hidden spot. A margin above 0 means the header is fully out, so the
			// release hint shows.
			setHeader(Math.max(margin, -mHeaderHeight), margin > 0 ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
			break;
		case MotionEvent.ACTION_UP:
			// A refresh starts only when the header was fully pulled out and a listener is set.
			// mRefreshing is set before setHeader so the spinner replaces the arrow.
			if (margin > 0 && mListener != null) {
				mRefreshing = true;
				setHeader(0, R.string.xlistview_header_hint_loading);
				// Until finishRefreshing runs, touches go to the default handling and no new pull
				// is intercepted.
				mListener.onRefresh();
				break;
			}
			// A short pull, or a pull with no listener, snaps the header back to hidden.
			setHeader(-mHeaderHeight, R.string.xlistview_header_hint_normal);
			break;
		case MotionEvent.ACTION_CANCEL:
			setHeader(-mHeaderHeight, R.string.xlistview_header_hint_normal);
			break;
		}
		// Every event is consumed while not refreshing, so the rest of the drag keeps arriving
		// here.
		return true;
	}
}
