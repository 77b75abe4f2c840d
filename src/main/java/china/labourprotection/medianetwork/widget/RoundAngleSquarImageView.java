/*
 * An ImageView that is always as tall as it is wide and clips its drawing to a rounded rectangle.
 * The corner radii, roundWidth on x and roundHeight on y, come from XML attributes and default to
 * 5 dp.
 */
package china.labourprotection.medianetwork.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import china.labourprotection.medianetwork.R;

/** 圆角、高等于宽的ImageView（圆角大小：roundWidth、roundHeight） */
public class RoundAngleSquarImageView extends ImageView {
	private int roundWidth, roundHeight;
	private Path path = new Path();

	public RoundAngleSquarImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleSquarImageView);
		float density = getResources().getDisplayMetrics().density;
		// The 5 dp default is converted to pixels by the screen density: 5 × 2.0 = 10 px at
		// density 2.
		roundWidth = a.getDimensionPixelSize(R.styleable.RoundAngleSquarImageView_roundWidth, (int) (5 * density));
		roundHeight = a.getDimensionPixelSize(R.styleable.RoundAngleSquarImageView_roundHeight, (int) (5 * density));
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is passed for both dimensions, then the measured width is forced as the
		// height, so any height set for the view has no effect.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The path is rebuilt on every draw so it matches the current size.
		path.reset();
		path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), roundWidth, roundHeight, Path.Direction.CW);
		// save and restore keep the clip to this view's own drawing.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
