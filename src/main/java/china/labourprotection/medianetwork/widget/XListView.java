/*
 * Extends a ListView with a pull-down header that triggers a refresh and a pull-up footer that
 * triggers loading more, both reported through IXListViewListener. onTouchEvent turns finger
 * movement into header height or footer bottom margin, scaled down by OFFSET_RADIO. On release it
 * decides whether to start refreshing or loading. resetHeaderHeight and resetFooterHeight start
 * the one shared Scroller, and computeScroll writes its values back, with mScrollHeader choosing
 * which of the two it drives. The caller must call stopRefresh or stopLoadMore when its work ends,
 * or the list stays in the loading state.
 */
package china.labourprotection.medianetwork.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import china.labourprotection.medianetwork.R;

/** 下拉刷新、上拉加载更多的ListView（仿Maxwin XListView） */
public class XListView extends ListView {
	/**
	 * Finger travel is divided by this, so a 90 px drag changes the header height or footer margin
	 * by 50 px.
	 */
	private static final float OFFSET_RADIO = 1.8f;
	/**
	 * Footer bottom margin, in pixels, beyond which releasing the finger starts loading more.
	 */
	private static final int PULL_LOAD_MORE_DELTA = 50;
	private static final int SCROLL_DURATION = 400;
	private static final int STATE_NORMAL = 0, STATE_READY = 1, STATE_LOADING = 2;

	public interface IXListViewListener {
		public void onRefresh(XListView view);

		public void onLoadMore(XListView view);
	}

	private IXListViewListener mListener;
	private Scroller mScroller;
	private boolean mScrollHeader;
	/**
	 * Raw Y of the previous touch event; -1 means no gesture is being tracked.
	 */
	private float mLastY = -1;
	private View mHeaderBox, mHeaderContent, mHeaderArrow, mHeaderProgress;
	private TextView mHeaderHint, mHeaderTime;
	/**
	 * Full height of the header content; pulling past it arms the refresh, and the header is held
	 * at this height while refreshing.
	 */
	private int mHeaderHeight;
	private View mFooterContent, mFooterProgress;
	private TextView mFooterHint;
	private boolean mPullRefresh = true, mPullLoad, mRefreshing, mLoading;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context, new DecelerateInterpolator());
		LinearLayout header = new LinearLayout(context);
		mHeaderBox = View.inflate(context, R.layout.xlistview_header, null);
		// The header box starts at height 0, so the header is hidden until pulled; the pull
		// changes this box's height.
		header.addView(mHeaderBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderHeight = mHeaderContent.getLayoutParams().height;
		mHeaderArrow = header.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = header.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		addHeaderView(header, null, false);

		View footer = View.inflate(context, R.layout.xlistview_footer, null);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPullLoad) {
					startLoadMore();
				}
			}
		});
		addFooterView(footer, null, false);
		// Load-more starts disabled, with the footer content gone until setPullLoadEnable(true).
		setPullLoadEnable(false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mPullRefresh = enable;
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoad = enable;
		// Toggling also drops any load in progress, without telling the listener.
		mLoading = false;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		setFooterState(STATE_NORMAL);
	}

	public void stopRefresh() {
		if (mRefreshing) {
			mRefreshing = false;
			setHeaderState(STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (mLoading) {
			mLoading = false;
			setFooterState(STATE_NORMAL);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	private void setHeaderState(int state) {
		mHeaderArrow.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		mHeaderProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		mHeaderArrow.animate().rotation(state == STATE_READY ? 180 : 0).setDuration(180);
		mHeaderHint.setText(state == STATE_READY ? R.string.xlistview_header_hint_ready
				: state == STATE_LOADING ? R.string.xlistview_header_hint_loading
				: R.string.xlistview_header_hint_normal);
	}

	private void setFooterState(int state) {
		mFooterProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		mFooterHint.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		mFooterHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
				: R.string.xlistview_footer_hint_normal);
	}

	private int getHeaderHeight() {
		return mHeaderBox.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		// Negative heights are clamped to 0, so pushing back up past closed leaves the header
		// closed.
		mHeaderBox.getLayoutParams().height = Math.max(height, 0);
		mHeaderBox.requestLayout();
	}

	private int getFooterMargin() {
		return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterMargin(int margin) {
		((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin = Math.max(margin, 0);
		mFooterContent.requestLayout();
	}

	private void updateHeaderHeight(float delta) {
		setHeaderHeight(getHeaderHeight() + (int) delta);
		if (!mRefreshing) {
			// While refreshing, the state stays LOADING; otherwise it flips to READY once the
			// header is taller than its content.
			setHeaderState(getHeaderHeight() > mHeaderHeight ? STATE_READY : STATE_NORMAL);
		}
		setSelection(0);
	}

	private void updateFooterHeight(float delta) {
		setFooterMargin(getFooterMargin() + (int) delta);
		if (!mLoading) {
			setFooterState(getFooterMargin() > PULL_LOAD_MORE_DELTA ? STATE_READY : STATE_NORMAL);
		}
	}

	private void resetHeaderHeight() {
		int height = getHeaderHeight();
		// A closed header needs nothing. A refreshing header at or below the content height also
		// stays where it is.
		if (height == 0 || mRefreshing && height <= mHeaderHeight) {
			return;
		}
		// Example: while refreshing with mHeaderHeight 60 and height 150, the scroll moves by -90
		// to 60; when not refreshing, it scrolls to 0.
		int finalHeight = mRefreshing ? mHeaderHeight : 0;
		mScrollHeader = true;
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private void resetFooterHeight() {
		int margin = getFooterMargin();
		if (margin > 0) {
			mScrollHeader = false;
			mScroller.startScroll(0, margin, 0, -margin, SCROLL_DURATION);
			invalidate();
		}
	}

	private void startLoadMore() {
		if (mLoading) {
			return;
		}
		mLoading = true;
		setFooterState(STATE_LOADING);
		if (mListener != null) {
			mListener.onLoadMore(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// If the gesture was not tracked, the first event seen becomes the reference, so its delta
		// is 0.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Position 0 is the header, so the header grows only when the list is at its top and
			// the finger moves down, or the header is already open. Otherwise, with the footer at
			// the last position, an upward move pulls the footer margin.
			if (mPullRefresh && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mPullLoad && getLastVisiblePosition() == getCount() - 1
					&& (getFooterMargin() > 0 || deltaY < 0)) {
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		// Up, cancel and any other action end the gesture.
		default:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// Releasing with the header taller than its content starts a refresh only once.
				// resetHeaderHeight then settles the header at the content height instead of 0.
				if (mPullRefresh && !mRefreshing && getHeaderHeight() > mHeaderHeight) {
					mRefreshing = true;
					setHeaderState(STATE_LOADING);
					if (mListener != null) {
						mListener.onRefresh(this);
					}
				}
				resetHeaderHeight();
			}
			if (getLastVisiblePosition() == getCount() - 1) {
				if (mPullLoad && getFooterMargin() > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				resetFooterHeight();
			}
		}
		// The event always goes on to ListView, so normal scrolling and clicks still work.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// On each frame, the Scroller's current Y goes to the header height or the footer margin,
		// as mScrollHeader selects. postInvalidate then asks for the next frame until the scroll
		// ends.
		if (mScroller.computeScrollOffset()) {
			if (mScrollHeader) {
				setHeaderHeight(mScroller.getCurrY());
			} else {
				setFooterMargin(mScroller.getCurrY());
			}
			postInvalidate();
		}
		super.computeScroll();
	}
}
