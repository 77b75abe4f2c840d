/*
 * A ViewFlipper that reports each page change to one optional listener. showNext and showPrevious
 * call the matching before-method, flip, then call the matching on-method, so the listener sees
 * the old displayed child first and the new one after.
 */
package china.labourprotection.medianetwork.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/** 翻页前后通知监听器的ViewFlipper */
public class NotifiableViewFlipper extends ViewFlipper {
	public interface OnFlipListener {
		public void onShowPrevious(NotifiableViewFlipper flipper);

		public void onShowNext(NotifiableViewFlipper flipper);

		public void beforeShowPrevious(NotifiableViewFlipper flipper);

		public void beforeShowNext(NotifiableViewFlipper flipper);
	}

	/**
	 * Only one listener is held; setting another replaces it, and setting null turns notification
	 * off.
	 */
	private OnFlipListener mListener;

	public NotifiableViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnFlipListener(OnFlipListener listener) {
		mListener = listener;
	}

	@Override
	public void showNext() {
		if (mListener != null) {
			mListener.beforeShowNext(this);
		}
		super.showNext();
		if (mListener != null) {
			mListener.onShowNext(this);
		}
	}

	@Override
	public void showPrevious() {
		if (mListener != null) {
			mListener.beforeShowPrevious(this);
		}
		super.showPrevious();
		if (mListener != null) {
			mListener.onShowPrevious(this);
		}
	}
}
