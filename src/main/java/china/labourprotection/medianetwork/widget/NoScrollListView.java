/*
 * Measures to its full content height by passing onMeasure an AT_MOST height of Integer.MAX_VALUE
 * >> 2, the largest size that fits beside a measure spec's two mode bits.
 */
package china.labourprotection.medianetwork.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** 嵌在ScrollView中、显示全部行的ListView */
public class NoScrollListView extends ListView {
	public NoScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
