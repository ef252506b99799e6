package ua.meltevel.tv;

import android.content.Context;
import android.util.TypedValue;

/**
 * Sizes for views built in code.
 */
public class ViewSize {

	/**
	 * The height in pixels of the given size in density-independent pixels.
	 */
	public static float computeHeight(int dp, Context context) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
