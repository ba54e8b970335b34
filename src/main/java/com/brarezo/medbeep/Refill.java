/*
 * Adds a user-entered amount to a reminder's available doses. onCreate takes the reminder id from
 * the intent, load shows the medicine name and the current amount with its unit, and the save
 * button adds the parsed number to dozaDisponibila and closes the screen.
 */
package com.brarezo.medbeep;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

public class Refill extends Activity {
	
	Database db;
	String idReminder = null, dozaDisponibila;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refill);
		
		db = new Database(this);
		
		try {
			
			// If the extra is missing, this call throws and idReminder stays null, so load shows
			// nothing and a save matches no row.
			idReminder = getIntent().getCharSequenceExtra("idReminder").toString();
			
		}
		catch(Exception e) {
			// Did not load the reminder.
		}
		
		load();
		
		// Save
		findViewById(R.id.refill_save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// Empty or non-numeric input is shown as a toast and the screen stays. A negative
				// number lowers the stored amount.
				Integer cantitate;
				try {
					cantitate = Integer.parseInt(Functions.getText(findViewById(R.id.refill_value)));
				} catch(NumberFormatException e) {
					Functions.MakeToast(Refill.this, e.toString());
					return;
				}
				
				// The addition happens in SQL, so the stored amount grows by the entry: 12 plus an
				// entry of 30 gives 42.
				db.query("UPDATE reminder SET dozaDisponibila = dozaDisponibila + " + cantitate  + " WHERE id = '" + idReminder + "' ", Database.UPDATE);
				
				exit();
				
			}
			
		});
		  
	}
	
	void exit() {
		super.onBackPressed();
	}
	
	void load() {
		
		if (idReminder != null) {
		
			Cursor c = db.query("SELECT * FROM reminder WHERE id = '" + idReminder + "'", Database.SELECT);
			
			if (c.moveToFirst()) {
				
				dozaDisponibila = c.getString(c.getColumnIndex("dozaDisponibila"));
				String unitateMasura = c.getString(c.getColumnIndex("unitateMasura"));
				
				Functions.setText(findViewById(R.id.refill_medicine_name), c.getString(c.getColumnIndex("numeMedicament")));
				// refill_text receives the current amount and the unit as its two format
				// arguments.
				Functions.setText(findViewById(R.id.refill_text), String.format(getResources().getString(R.string.refill_text) ,  dozaDisponibila, unitateMasura));
			}
			
			c.close();
		}
		
	}

}
