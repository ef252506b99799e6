/*
 * Shows a KeyTV keypad in a title-less dialog; the keypad is built from this dialog, and getKeyTV
 * returns it.
 */
package ua.meltevel.tv;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

public class KeyTVPopup extends Dialog {
	
	KeyTV keytv;
	Context context;
	
	public KeyTVPopup(Context context) {
		super(context);
		this.context = context;
	
		this.keytv = new KeyTV(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(keytv);
	}
	
	public KeyTV getKeyTV(){
		return keytv;
	}

	@Override
	public void dismiss (){
		super.dismiss();
	}

}
