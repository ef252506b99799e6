/*
 * Builds a keypad button background from three colour drawables, chosen by the button's current
 * state.
 */
package ua.meltevel.tv;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

/**
 * Keypad button background: light grey, another colour while pressed or focused.
 */
public class CustomStateListDrawable extends StateListDrawable {

	public CustomStateListDrawable(Button button) {
		addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#FFB74D")));
		addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(Color.parseColor("#90CAF9")));
		// StateListDrawable uses the first entry whose states all match, so this empty set, which
		// matches any state, must come last; pressed is listed before focused, so it wins when
		// both hold.
		addState(new int[] {}, new ColorDrawable(Color.LTGRAY));
	}
}
