/*
 * Shows one row per device in the Screens tab and turns taps in that row into commands sent
 * through FragmentView.player. getView inflates a row only when there is no recycled view, wires
 * all listeners once and caches the row's views in a ViewHolder. On every call it then tags the
 * holder's views with the Model at the current position, so the once-wired listeners always act on
 * the device the row now shows. Names, button visibility and the persistent-link state are
 * refilled from the Model each time.
 */
package ua.meltevel.tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

//Адаптер для списка устройств во вкладке Экраны
@SuppressLint("ClickableViewAccessibility")
public class InteractiveArrayAdapter extends ArrayAdapter<Model> {
	
	/**
	 * Starts as FragmentView.listDevice, but the constructor replaces it with the list it is
	 * given, and getView reads rows from that list.
	 */
	private List<Model> listDevice= FragmentView.listDevice;
	/**
	 * Static, so every adapter instance shares the last context passed to a constructor; it is
	 * used for the inflater and for all toasts.
	 */
	private static Context context=null;
	
	public InteractiveArrayAdapter(Context context, List<Model> listTV) {
		super(context, R.layout.itemscreen, listTV);
		InteractiveArrayAdapter.context = context;
		this.listDevice = listTV;
	}
	
	/**
	 * Caches a row's child views so findViewById runs only when the row is inflated, not on each
	 * reuse.
	 */
	static class ViewHolder {
	    protected EditText text;
	    protected LinearLayout layoutButtons;
	    protected ImageButton tvpcBtn;
	    protected ImageButton pctvBtn;
	    protected ImageButton tvpultBtn;
		}
	@Override
	  public View getView(final int position, View convertView, ViewGroup parent) {
	    View rowView = convertView;
	    if (rowView == null) {
	      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      rowView = inflater.inflate(R.layout.itemscreen, null);
	      // configure view holder
	      
	      final ViewHolder viewHolder = new ViewHolder();	      
	      viewHolder.text = (EditText) rowView.findViewById(R.id.tvScreen);
	      // Without a key listener the field shows the name but accepts no typing until a long
	      // press turns editing on.
	      viewHolder.text.setKeyListener(null);//Нельзя редактирвоать текст на экране (переименовать)
	      
	      viewHolder.text.setOnLongClickListener(new View.OnLongClickListener() {//По долгому нажатию можно переименовывать устройство
				@Override
				public boolean onLongClick(View v) {
					// Installing a TextKeyListener makes the field editable; returning false lets
					// the default long-click handling run too.
					viewHolder.text.setKeyListener(new TextKeyListener(null, false) {
		            @Override
		            public int getInputType() {
		                return InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE;
		            }
					});
					return false;
				}});
	      viewHolder.text.setOnEditorActionListener(new TextView.OnEditorActionListener() {//При изменении имени устройства - обновить имя на сервере и в списке
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					String newName= viewHolder.text.getEditableText().toString();					
					// Only the keyboard's Done action commits. The server and the Model get the
					// raw text, even when it is empty, and only the displayed text falls back. For
					// example, an empty name with MAC M1 and model T5 shows "M1 (T5)".
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						Model el=(Model)viewHolder.text.getTag();
						FragmentView.player.sendCommandPortal("renameDevice", ""+el.getTvalId(), newName,"");
						el.setName(newName);
						if(newName.equalsIgnoreCase("")){
							newName=el.getMAC()
									+" (" + el.getModelName() +")";
						} 
						viewHolder.text.setText(newName);
						// Removing the key listener again locks the field until the next long
						// press.
						viewHolder.text.setKeyListener(null);	
						handled=true;						
					}				
					return handled;
				}});
  
	      viewHolder.layoutButtons=(LinearLayout) rowView.findViewById(R.id.layoutButtons);
	      
	      viewHolder.pctvBtn = (ImageButton) rowView.findViewById(R.id.pctvBtn);
	      viewHolder.tvpcBtn = (ImageButton) rowView.findViewById(R.id.tvpcBtn);	
	      // Checked only when a row is first inflated, so a recycled row keeps whatever visibility
	      // it had.
	      if (FragmentView.getConnectconst() == 1) viewHolder.tvpcBtn.setVisibility(View.VISIBLE);
	      else viewHolder.tvpcBtn.setVisibility(View.INVISIBLE);
	      
	      viewHolder.tvpultBtn = (ImageButton) rowView.findViewById(R.id.tvpultBtn);
	    	      	      
	      // Swaps to the pressed image on DOWN and back on UP or CANCEL; returning false lets the
	      // click listener still receive the tap.
	      viewHolder.tvpcBtn.setOnTouchListener(new View.OnTouchListener(){//Кнопка "Получить контент с приставки"
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
					{((ImageButton) v).setImageResource(R.drawable.tvpc);}
					else if (event.getAction()==MotionEvent.ACTION_DOWN){((ImageButton) v).setImageResource(R.drawable.tvpcact);}
					return false;
				}});
				
	      viewHolder.tvpcBtn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Model el=(Model)viewHolder.tvpcBtn.getTag();
					// Code "5" pulls content from the set-top box, and this button also closes the
					// screen popup.
					FragmentView.player.sendCommandPortal("toScreen", ""+el.getTvalId(), "","5");
					Toast.makeText(context, "Перевод контента с приставки: " + el.getName(), Toast.LENGTH_LONG).show();
					FragmentView.player.controller.screenPopup.dismiss();
				}});
	      
	      viewHolder.pctvBtn.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
					{((ImageButton) v).setImageResource(R.drawable.pctv);}
					else if (event.getAction()==MotionEvent.ACTION_DOWN){((ImageButton) v).setImageResource(R.drawable.pctvact); }
					return false;
				}});
	  
	      viewHolder.pctvBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Model el=(Model)viewHolder.tvpcBtn.getTag();
					// Code "0" sends content to the box; unlike the pull button, the popup stays
					// open.
					FragmentView.player.sendCommandPortal("toScreen", ""+el.getTvalId(), "","0");
					Toast.makeText(context, "Перевод контента на приставку: " + el.getName(), Toast.LENGTH_LONG).show();
				}});
	      
	      viewHolder.tvpultBtn.setOnClickListener(new View.OnClickListener(){//Нажатие кнопки "Подключиться на постоянной основе"

			@Override
			public void onClick(View v) {
				Model el=(Model)viewHolder.tvpultBtn.getTag();
				// The same "3" command goes out on every press. Only the button's own selected
				// flag and icon flip here, and the toast wording follows the state before the
				// press.
				FragmentView.player.sendCommandPortal("toScreen", "" + el.getTvalId(),"","3");
				String name=el.getName();if(name.equalsIgnoreCase(""))	name=el.getMAC()+" (" + el.getModelName() +")";
				if(((ImageButton) v).isSelected()){
					((ImageButton) v).setSelected(false);
					((ImageButton) v).setImageResource(R.drawable.tvpult);
					Toast.makeText(context, "Удалить связь с приставкой: " + name, 
							Toast.LENGTH_LONG).show();	
				}
				else {
					((ImageButton) v).setSelected(true);
					((ImageButton) v).setImageResource(R.drawable.tvpultact);
					Toast.makeText(context, "Постоянно переводить контент на приставку: " + name, 
						Toast.LENGTH_LONG).show();
				}

				}});
	      
	      rowView.setTag(viewHolder);
	      
	      // Rebinding these tags on every call is what lets listeners created for an earlier
	      // position act on the current device.
	      viewHolder.text.setTag(listDevice.get(position));
	      viewHolder.pctvBtn.setTag(listDevice.get(position));
	      viewHolder.tvpcBtn.setTag(listDevice.get(position));
	      viewHolder.tvpultBtn.setTag(listDevice.get(position));
	    }
	    else {
	    	((ViewHolder) rowView.getTag()).text.setTag(listDevice.get(position));
	    	((ViewHolder) rowView.getTag()).pctvBtn.setTag(listDevice.get(position));
	    	((ViewHolder) rowView.getTag()).tvpcBtn.setTag(listDevice.get(position));
	    	((ViewHolder) rowView.getTag()).tvpultBtn.setTag(listDevice.get(position));
	    }

	    // fill data
	    ViewHolder holder = (ViewHolder) rowView.getTag();
	    // An empty name shows as MAC plus model in brackets, the same rule the rename handler
	    // uses.
	    String name=listDevice.get(position).getName();
		if(listDevice.get(position).getName().equalsIgnoreCase(""))
			name=listDevice.get(position).getMAC()+" ("
	    		+ listDevice.get(position).getModelName() +")";	   
	    holder.text.setText(name);
	    // INVISIBLE keeps the button strip's space, so rows keep the same height either way.
	    if (listDevice.get(position).isShow())
	    	holder.layoutButtons.setVisibility(View.VISIBLE);
	    else holder.layoutButtons.setVisibility(View.INVISIBLE);
	    // Resets the persistent-link button from the Model, overwriting any toggle left on a
	    // recycled view.
	    if(listDevice.get(position).isSelected()){
	    	holder.tvpultBtn.setSelected(true);	    	
	    	holder.tvpultBtn.setImageResource(R.drawable.tvpultact);
	    }
	    else{
	    	holder.tvpultBtn.setSelected(false);
	    	holder.tvpultBtn.setImageResource(R.drawable.tvpult);
	    }
	    return rowView;
	  }
	}
