package com.brarezo.medbeep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Small button of a row that offers the actions of its entries array and reports the chosen one
 * to its listener, with the entry's position as the item id. Entry 0 is the button's face: it is
 * never reported, and the button returns to it after each choice so the same action can be chosen
 * again.
 */
public class SettingButton extends Spinner {

	public SettingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener listener) {
		// A row whose screen gives no listener has no action to offer, so the button shows only
		// once it has one.
		setVisibility(View.VISIBLE);
		super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (id == 0) {
					return;
				}
				setSelection(0);
				listener.onItemSelected(parent, view, position, id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				listener.onNothingSelected(parent);
			}
		});
	}
}
