/*
 * A ViewPager subclass that adds no behaviour; its constructor only hands the context and
 * attributes to ViewPager.
 */
package china.labourprotection.medianetwork.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ViewPagerCompat extends ViewPager {
	public ViewPagerCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
