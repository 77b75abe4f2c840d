/*
 * A RelativeLayout with no added behaviour, usable from XML through its two-argument constructor.
 */
package china.labourprotection.medianetwork.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** 地图外框 */
public class RectLayout extends RelativeLayout {
	public RectLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
