/*
 * Measures a relative layout with the width spec passed as the height spec too, so its height
 * follows its width and it stays square.
 */
package china.labourprotection.medianetwork.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** 高等于宽的图片框 */
public class SquareLayout extends RelativeLayout {
	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
