/*
 * Header row container that paints a small sort triangle over its children, filled white and
 * outlined in black. drawArrow sets the triangle's horizontal position and direction and
 * clearArrow hides it, and both invalidate the view so onDraw repaints. onMeasure supplies the
 * height the triangle spans, so nothing is drawn before the first measure or the first drawArrow
 * call.
 */
package com.quavazo.mynews360.stats2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.quavazo.mynews360.logic.PointF;

@SuppressWarnings("SuspiciousNameCombination")
public class CatFragHeaderView extends RelativeLayout
{
	//region Member Variables
	private static final float _halfWidth = CatSize.MARGIN / 1.5f;
	private PointF _top;
	private float _height;
	private float _bottom;
	private boolean _up;
	private boolean _clear;
	//endregion

	public CatFragHeaderView(Context context) { super(context); }
	public CatFragHeaderView(Context context, AttributeSet attrs) { super(context, attrs); }
	public CatFragHeaderView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
	public CatFragHeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); }

	/**
	 * The second argument moves the apex half a base width to the left when true and to the right
	 * when false. The third argument chooses the direction, true pointing up and false pointing
	 * down; CatFrag3 passes its ascending-sort flag there.
	 */
	public void drawArrow(float x, boolean up, boolean aligned)
	{
		_top = new PointF(x, _halfWidth);
		_top.offset(up ? -_halfWidth :_halfWidth, 0.0f);
		_up = aligned;

		_clear = false;
		super.invalidate();
	}

	public void clearArrow()
	{
		_clear = true;
		super.invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The triangle runs from _halfWidth down to _height minus _halfWidth, for example from 16
		// to 84 in a row 100 px high.
		_bottom = (_height = getMeasuredHeight()) - _halfWidth;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (_clear || _height == 0.0f || _top == null)
		{
			return;
		}

		Paint paint = new Paint();

		paint.setAntiAlias(true);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor("#ffffff"));

		PointF tri1, tri2;
		Path path;

		// Pointing up puts the apex at the top inset and the base along _bottom; pointing down
		// puts the apex at _bottom and the base along the top inset.
		if (_up)
		{
			tri1 = new PointF(_top.getX() - _halfWidth, _bottom);
			tri2 = new PointF(_top.getX() + _halfWidth, _bottom);

		    path = new Path();
		    path.setFillType(Path.FillType.EVEN_ODD);
		    path.moveTo(_top.getX(), _top.getY());
		    path.lineTo(tri1.getX(), tri1.getY());
		    path.lineTo(tri2.getX(), tri2.getY());
		    path.moveTo(_top.getX(), _top.getY());
		    path.close();
		}
		else
		{
			tri1 = new PointF(_top.getX() - _halfWidth, _halfWidth);
			tri2 = new PointF(_top.getX() + _halfWidth, _halfWidth);

			path = new Path();
			path.setFillType(Path.FillType.EVEN_ODD);
			path.moveTo(_top.getX(), _bottom);
		    path.lineTo(tri1.getX(), tri1.getY());
		    path.lineTo(tri2.getX(), tri2.getY());
		    path.moveTo(_top.getX(), _top.getY());
		    path.close();
		}

		// The same path is drawn twice: once filled, then once stroked as an outline.
		canvas.drawPath(path, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.parseColor("#000000"));
		canvas.drawPath(path, paint);

		if (_clear)
		{
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
	}
}
