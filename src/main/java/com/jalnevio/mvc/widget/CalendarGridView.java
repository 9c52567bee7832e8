/*
 * Sets up a seven-column grid with one-pixel spacing, a calendar background color and layout
 * params that fill the width, then pads its left side so the space left over after seven equal
 * whole-pixel columns is split between the two sides.
 */
package com.jalnevio.mvc.widget;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.jalnevio.mvc.R;

public class CalendarGridView extends GridView {
	private Context mContext;

	public CalendarGridView(Context context) {
		super(context);
		this.mContext = context;
		setGirdView();
	}

	private void setGirdView() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);
		setNumColumns(7);
		setGravity(Gravity.CENTER_VERTICAL);
		setVerticalSpacing(1);
		setHorizontalSpacing(1);
		setBackgroundColor(getResources().getColor(R.color.calendar_background));
		
		// The context must be an Activity, or this cast throws.
		Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		int columnWidth = display.getWidth() / 7;
		int requiteSpace = columnWidth * 7;
		// Worked example: width 1080 gives columns of 154, so 7 columns need 1078 and the left
		// padding is 1.
		int gridLeftSpace = (display.getWidth() - requiteSpace)/2;
		setPadding(gridLeftSpace, 0, 0, 0);
		
	}

}
