/*
 * Dialog that lists the entries from the player controller's getList in a ListView, using
 * InteractiveArrayAdapter. The list is built once in the constructor, so FragmentView.player and
 * its controller must exist before the dialog is created.
 */
package ua.meltevel.tv;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ScreenPopup extends Dialog {

	Context context;
	ListView listScreens;
	private ArrayAdapter<Model> adapter;


	public ScreenPopup(Context context) {
		super(context);
		this.context = context;
		setTitle(context.getResources().getString(R.string.titlescreen));
		setContentView(R.layout.listdevice);
		listScreens = (ListView) findViewById(R.id.list);
		adapter = new InteractiveArrayAdapter(this.context,FragmentView.player.controller.getList());
		listScreens.setAdapter(adapter);
		listScreens.setVisibility(View.VISIBLE);
	}


	

	@Override
	public void dismiss() {
		super.dismiss();
	}
}
