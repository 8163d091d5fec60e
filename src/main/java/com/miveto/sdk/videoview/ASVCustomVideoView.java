/*
 * A VideoView whose measured size is fixed by setDimensions once both values are positive; until
 * then, or when either value is zero or negative, it measures like a normal VideoView.
 */
package com.miveto.sdk.videoview;

import android.content.Context;
import android.widget.VideoView;

/**
 * A VideoView that measures at the size last given to setDimensions.
 */
public class ASVCustomVideoView extends VideoView {

	private int mForceWidth = 0;
	private int mForceHeight = 0;

	public ASVCustomVideoView(Context context) {
		super(context);
	}

	public void setDimensions(int w, int h) {
		this.mForceWidth = w;
		this.mForceHeight = h;
		// Asks for a new measure pass, so the new size takes effect at once.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The forced size ignores the parent's specs: setDimensions(200, 150) measures 200x150
		// even inside a smaller parent.
		if (mForceWidth > 0 && mForceHeight > 0)
			setMeasuredDimension(mForceWidth, mForceHeight);
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
