package ua.meltevel.tv;

import android.view.View;

/**
 * Acts on a keypad button by its tag: a digit goes to the end of the display, Clr empties it,
 * OK hands the number to the player controller and closes the keypad.
 */
public class ButtonsClickListener implements View.OnClickListener {

	private final KeyTV keyTV;

	public ButtonsClickListener(KeyTV keyTV) {
		this.keyTV = keyTV;
	}

	@Override
	public void onClick(View v) {
		String tag = (String) v.getTag();
		String number = keyTV.display.getText().toString();
		if (tag.equals(KeyTV.CLEAR)) {
			keyTV.display.setText("");
		} else if (tag.equals(KeyTV.OK)) {
			if (number.length() > 0)
				FragmentView.player.controller.doToTvNumber(number);
			keyTV.remoteControllerPopup.dismiss();
		} else {
			keyTV.display.setText(number + tag);
		}
	}
}
