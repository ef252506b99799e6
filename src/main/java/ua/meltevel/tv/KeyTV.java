/*
 * Builds a channel-number keypad. A bold display with a hint sits between two one-pixel black
 * lines, followed by four rows of three equally wide buttons taken from BUTTONS. Every button
 * shares one ButtonsClickListener built with this view, and each carries its label as its tag so
 * the listener can tell keys apart. KeyTVPopup creates it through the popup constructor.
 */
package ua.meltevel.tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class KeyTV extends LinearLayout {
	
	KeyTVPopup remoteControllerPopup;
	ButtonsClickListener clickListener;
	TextView display;
	
	View viewWhereClickHappen;
	
	/**
	 * Row-major grid: each inner array becomes one horizontal row of buttons, top to bottom.
	 */
	static final String[][] BUTTONS = {
		{"1", "2", "3"},	
		{"4", "5", "6"},
		{"7", "8", "9"},
		{"Clr","0","OK"}
	};
	
	/**
	 * CLEAR and OK match the labels in the last grid row.
	 */
	static final String CLEAR="Clr";	
	static final String OK ="OK";
	static final String CLOSE ="X";
	
	/**
	 * Builds only an empty layout, with no popup, listener, display or buttons.
	 */
	public KeyTV (Context context) {
		super(context);
	}
	
	public KeyTV(KeyTVPopup remoteControllerPopup){
		super(remoteControllerPopup.getContext());
		
		setOrientation(LinearLayout.VERTICAL);
		this.remoteControllerPopup = remoteControllerPopup;
		
		// Must be created before addComponent, which attaches this listener to every button.
		this.clickListener = new ButtonsClickListener(this);
		
		addComponent();
	}

	/**
	 * Suppression covers setBackground, which needs API 16.
	 */
	@SuppressLint("NewApi")
	private void addComponent(){
		this.display = display();
		addView(border());
		addView(display);
		addView(border());
		
		int btnCount = BUTTONS.length;
		for (int x=0; x<btnCount; x++){
			LinearLayout linearLayout = new LinearLayout(getContext());
			LinearLayout.LayoutParams linearParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, (int)ViewSize.computeHeight(50, getContext()) 
			);
			linearParams.setMargins(0,1,0,0);//верхний
			
			// Zero width with weight 1 gives each button in a row an equal share of the width.
			LinearLayout.LayoutParams buttonParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
			buttonParams.weight = 1;
			buttonParams.setMargins(1,0,1,0);//левый правый
						
			int innerBtnCount = BUTTONS[x].length; 
			for (int y=0; y<innerBtnCount; y++){
				Button button = new Button(getContext());
				button.setOnClickListener(clickListener);
				button.setText(BUTTONS[x][y]);
				button.setTag(BUTTONS[x][y]);
				button.setBackgroundColor(Color.LTGRAY);
				// Replaces the gray color set just before it with the custom state drawable.
				button.setBackground(new CustomStateListDrawable(button));
				
				linearLayout.addView(button, buttonParams);
			}
			
			addView(linearLayout, linearParams);
		}
	}
	
	private View border(){
		LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
		View border = new View(getContext());
		border.setLayoutParams(params);
		border.setBackgroundColor(Color.BLACK);
		
		return border;
	}
	
	private TextView display(){
		LayoutParams params = new LayoutParams(
			LayoutParams.MATCH_PARENT, (int)ViewSize.computeHeight(50, getContext())
		);
		params.setMargins(1,0,1,0);
		
		TextView display = new TextView(getContext());
		display.setGravity(Gravity.CENTER);
		display.setHint("Номер канала");
		display.setTypeface(null, Typeface.BOLD);
		display.setTextSize(18);
		
		display.setLayoutParams(params);
		display.setPadding(2, 5, 2, 5);
		display.setBackgroundColor(Color.parseColor("#c7c9c5"));
		
		return display;
	}
	
	public void setViewWhereClickHappen(View viewWhereClickHappen){
		this.viewWhereClickHappen = viewWhereClickHappen;
	}
	
	

}
