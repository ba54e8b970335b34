/*
 * Static helpers that cast a View to TextView, EditText or Spinner to set or read it, show long
 * toasts, map a day number to a string resource, and shade a view grey by amplitude. getDayOfWeek
 * reads the static context field, which must be assigned before it is called.
 */
package com.brarezo.medbeep;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class Functions
{
	/**
	 * Nothing in this class assigns this field, so it must be set from outside before getDayOfWeek
	 * is used.
	 */
	public static Context context = null;
	
	public Functions()
	{

	}

	public static void MakeToast(Context c, String text)
	{
		Toast.makeText(c, text, Toast.LENGTH_LONG).show();
	}

	public static void MakeToast(Context c, int res)
	{
		Toast.makeText(c, c.getResources().getString(res), Toast.LENGTH_LONG).show();
	}

	public static void setText(View view, String text)
	{
		TextView t = (TextView)view;
		// The text is parsed as HTML, so tags render and a literal < or & must be escaped.
		t.setText(Html.fromHtml(text));
	}

	public static String getText(View id)
	{
		EditText t = (EditText)id;

		return t.getText().toString();
	}

	public static String getDayOfWeek(int number)
	{
		String day = "";

		// Numbers 1 to 7 pick the luni to duminica strings in that order, and any other number
		// returns an empty string.
		switch(number)
		{
			case 1 : day = context.getResources().getString(R.string.luni); break;
			case 2 : day = context.getResources().getString(R.string.marti); break;
			case 3 : day = context.getResources().getString(R.string.miercuri); break;
			case 4 : day = context.getResources().getString(R.string.joi); break;
			case 5 : day = context.getResources().getString(R.string.vineri); break;
			case 6 : day = context.getResources().getString(R.string.sambata); break;
			case 7 : day = context.getResources().getString(R.string.duminica); break;
		}

		return day;
	}

	public static void setSpinner(View id, int index)
	{
		Spinner sp = (Spinner)id;
		sp.setSelection(index);
	}

	public static void setSpinner(View id, String name)
	{
		Spinner sp = (Spinner)id;
		ArrayAdapter arr = (ArrayAdapter)sp.getAdapter();
		// getPosition gives -1 for a name that is not in the adapter, and that -1 goes to
		// setSelection unchanged.
		int index = arr.getPosition(name);
		sp.setSelection(index);
	}

	public static String getSpinner(View id)
	{
		Spinner sp = (Spinner)id;
		return sp.getSelectedItem().toString();
	}

	private static final int MAX_AMPLITUDE = 327;
	private static final int MAX_RGB = 255;

	public static void expand(View view, int amplitude, int total)
	{
		if(amplitude > MAX_AMPLITUDE)
			amplitude = MAX_AMPLITUDE;

		// Amplitude maps to a grey level from white at 0 to black at 327. For 163, 163/327*255 is
		// about 127.1, which truncates to 127 and gives 255-127 = 128 on all three channels.
		int colorValue = MAX_RGB - (int) (((float)amplitude / (float)MAX_AMPLITUDE) * MAX_RGB);

		view.setBackgroundColor(Color.rgb(colorValue, colorValue, colorValue));
	}
}
