/*
 * Drives the medicine-details part of the add screen: the name, type, administration mode, amount
 * and unit fields, the recommendation, the note, the chosen person and a recorded voice note. The
 * constructor fills defaults, wires the person picker and the record and play buttons, and, when
 * the activity is editing, overwrites the fields from the stored reminder row. AddMedicine reads
 * the current values through the getters when it builds its SQL, and it forwards activity results
 * here so that a person picked in PersonsDialog replaces the one shown. The voice note path lives
 * in the static voce, which AddMedicine clears when the screen closes.
 */
package com.brarezo.medbeep;

import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Date;

public class AddMedicinePersons {

	AddMedicine activity;
	View focus;
	
	Database db;
	/**
	 * Set by the two buttons' handlers; recording blocks playback and keeps the amplitude loop
	 * running, and playing blocks a second playback.
	 */
	boolean recording = false;
	boolean playing = false;
	
	/**
	 * Plain name saved as numePersoana; the displayed text may also hold a phone line.
	 */
	String person; 
	
	
	public AddMedicinePersons(AddMedicine context, View view) {
		activity = context;
		focus = view;

		db = new Database(activity);
		
		// Defaults are set first, so loadReminder can overwrite them with the stored row.
		setPerson();
		setDefaultValues();
		
		setAudioRecorder();
		
		// Relies on AddMedicine having parsed idReminder before building this object.
		if(activity.idReminder != null) {
			loadReminder();
		}
	}
	
	/**
	 * Fills the fields and spinners from the reminder row with the activity's id and takes its
	 * voice path into voce; with no such row the defaults stay.
	 */
	public void loadReminder() {
		Cursor cursor = db.query("SELECT * FROM reminder WHERE id = '"+sqlText(this.activity.idReminder)+"' ", Database.SELECT);
		
         if(cursor.moveToFirst()) {
        	 voce = cursor.getString(cursor.getColumnIndex("voce"));
        	 Functions.setText(focus.findViewById(R.id.add_medicine_nume), cursor.getString(cursor.getColumnIndex("numeMedicament")));
        	 Functions.setText(focus.findViewById(R.id.add_medicine_nota), cursor.getString(cursor.getColumnIndex("nota")));
        	 Functions.setText(focus.findViewById(R.id.add_medicine_cantitate), cursor.getString(cursor.getColumnIndex("dozaDisponibila")));
        	 Functions.setText(focus.findViewById(R.id.add_medicine_zile_tratament), cursor.getString(cursor.getColumnIndex("zileRecomandate")));
        	 
        	 Functions.setSpinner(focus.findViewById(R.id.add_medicine_tip_medicament), cursor.getString(cursor.getColumnIndex("tipMedicament")));
        	 Functions.setSpinner(focus.findViewById(R.id.add_medicine_mod_administrare), cursor.getString(cursor.getColumnIndex("modAdministrare")));
        	 Functions.setSpinner(focus.findViewById(R.id.add_medicine_recomandare), cursor.getString(cursor.getColumnIndex("recomandare")));
        	 Functions.setSpinner(focus.findViewById(R.id.add_medicine_cantitate_tip), cursor.getString(cursor.getColumnIndex("unitateMasura")));

		}
        cursor.close();
	}
	
	private void setAudioRecorder() {
		// Built from voce as it is now, before an empty value is replaced by a new path below.
		final AudioRecorder recorder = new AudioRecorder(voce);

		final Handler handler = new Handler();
		// A new note gets a path from the current time in milliseconds, so notes get distinct
		// names.
		if("".equals(voce)) voce = "/media/"+new Date().getTime();

		
		
		focus.findViewById(R.id.add_medicine_voice_rec).setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				if(!recording) {
	    			try {
	    				// start returns the path in use, which becomes voce and is later saved
	    				// with the reminder.
	    				voce = recorder.start();
	    				recording = true;
	    				/**
	    				 * Updating UI
	    				 */
	    				
	    				handler.postDelayed(new Runnable() {
	    					@Override 
	    					public void run() {
	    		    			if(recording) {

		    		    			int ampl = recorder.getAmplitude();
		    		    			
		    		    			View bar = focus.findViewById(R.id.add_medicine_voice_layout);
		    		    			
		    		    			
		    		    			ViewGroup.LayoutParams p = bar.getLayoutParams();
		    		    			
		    		    			p.width = ampl;
		    		    			
		    		    			bar.setLayoutParams(p);
		    		    			
		    		    			handler.postDelayed(this, 70);
	    		    			}
	    					}
	    				}, 100);
	    				
	    			} catch(Exception e) {
	    				Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
	    			}
	    		} else {
	    			try {
	    				// Stopping clears the flag, which ends the polling loop, and collapses the
	    				// bar to zero width.
	    				recorder.stop();
	    				recording = false;
	    				View bar = focus.findViewById(R.id.add_medicine_voice_layout);
		    			ViewGroup.LayoutParams p = bar.getLayoutParams();
		    			p.width = 0;
		    			bar.setLayoutParams(p);
	    			} catch(Exception e) {
	    				e.printStackTrace();
	    			}
	    		}
			}
		});
		
		focus.findViewById(R.id.add_medicine_voice_play).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A fresh recorder on each click plays the current voce, so a path loaded from the
				// stored reminder is the one used.
				final AudioRecorder recorder = new AudioRecorder(voce);
				if(!playing && !recording) {
	    			// A note that cannot be played has no length for the progress bar to divide by.
	    			try { 
	    				recorder.playRecording(voce);
	    			} catch(Exception e) { return; }
	    			
	    			try {
	    				handler.postDelayed(new Runnable() {
	    					@Override 
	    					public void run() {

	    						int l = recorder.getLength();
	    						int s = recorder.getPosition();
	    						
		    		    			View bar = focus.findViewById(R.id.add_medicine_voice_layout);
		    					
		    		    			int zecimi = 6;
		    		    			int max = ((View) bar.getParent()).getWidth()+zecimi; //get parent width

		    		    			
		    		    			ViewGroup.LayoutParams p = bar.getLayoutParams();
		    		    			
		    		    			// Scales position against length across the parent width plus
		    		    			// 6: position 1000 of 4000 with a 300-pixel parent gives
		    		    			// 1000*306/4000 = 76.
		    		    			int ampl = s*max/l;
		    		    			
		    		    			p.width = ampl;
		    		    			
		    		    			bar.setLayoutParams(p);
		    		    			
		    		    			// Polls every 10 ms while playing; when playback ends, playing
		    		    			// turns false and the bar resets to zero width.
		    		    			playing = recorder.isPlaying();
		    		    			
		    		    			if(recorder.isPlaying())
		    		    				handler.postDelayed(this, 10);	
		    		    			else {
		    		    				p.width = 0;
		    		    				bar.setLayoutParams(p);
		    		    			}
	    					}
	    				}, 100);
	    				
	    			} catch(Exception e) {
	    				
	    			}
				}
			}
		});
	}
	
	private void setDefaultValues() {
		Cursor rem = db.query("SELECT * FROM reminder", Database.SELECT);
		int nr = rem.getCount() + 1;
		rem.close();
		// The default name is the medicament string plus the reminder count plus one, so with 3
		// stored reminders it ends in 4.
		Functions.setText(focus.findViewById(R.id.add_medicine_nume), activity.getString(R.string.medicament) + " " + String.valueOf(nr));
		Functions.setSpinner(focus.findViewById(R.id.add_medicine_tip_medicament), 1);
		Functions.setSpinner(focus.findViewById(R.id.add_medicine_mod_administrare), 1);
		Functions.setSpinner(focus.findViewById(R.id.add_medicine_cantitate_tip), 11);
		
		Spinner tipCantitate = (Spinner) focus.findViewById(R.id.add_medicine_cantitate_tip);
		tipCantitate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Changing the unit refreshes the dose labels in the schedule section; if the
				// schedule flagged goBackToHours, the view scrolls back to its saved position and
				// clears the flag so this happens once.
				AddMedicineSchedule.updateTipDozaj(activity);
				if(AddMedicineSchedule.goBackToHours) {
					ScrollView lista = (ScrollView) activity.findViewById(R.id.scrollView1);
					
					lista.scrollTo(AddMedicineSchedule.lastPositionX, AddMedicineSchedule.lastPositionY);
					
					AddMedicineSchedule.goBackToHours = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});


	}
	
	private void setPerson() {
		// Shows the person from getPersonFromDB and opens PersonsDialog with request code 1, which
		// comes back through onActivityResult.
		Functions.setText(focus.findViewById(R.id.add_medicine_persoana), getPersonFromDB());
		focus.findViewById(R.id.add_medicine_person_add).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity.getApplicationContext(), PersonsDialog.class);
				intent.putExtra("selecteazaMedicament", true);
				activity.startActivityForResult(intent, 1);
			}
		});
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
        // The dialog returns the person's id in text; the matching row's name is shown, with the
        // phone on a small second line when non-empty, while person keeps only the name. If no row
        // matches, the raw id is shown and person is unchanged; any error leaves the display as it
        // was.
        if (requestCode == 1 && resultCode == 2) {
            try {
            	String text = data.getCharSequenceExtra("text").toString();
				Cursor pers = db.query("SELECT * FROM persoane WHERE id = '"+sqlText(text)+"' ", Database.SELECT);
				if(pers.moveToFirst()) {
					text = pers.getString(pers.getColumnIndex("nume"));
					person = pers.getString(pers.getColumnIndex("nume"));
					try {
						if(!pers.getString(pers.getColumnIndex("telefon")).contentEquals("")) text += "<br/><small>"+pers.getString(pers.getColumnIndex("telefon"))+"</small>";
					} catch(Exception e) { }
				}
				pers.close();
				
				Functions.setText(focus.findViewById(R.id.add_medicine_persoana), text);
            } catch(Exception e) {
            }
        }
    }
	
	/**
	 * When editing, returns the stored numePersoana; otherwise, or if that row is gone, the first
	 * name the persoane query returns. With no persons it returns an empty string and leaves
	 * person as it was.
	 */
	public String getPersonFromDB() {
		
		if(activity.idReminder != null) {
			Cursor cursor = db.query("SELECT * FROM reminder WHERE id = '"+sqlText(activity.idReminder)+"' ", Database.SELECT);
			
	         if(cursor.moveToFirst()) {
	        	 person = cursor.getString(cursor.getColumnIndex("numePersoana"));
	        	 cursor.close();
	        	 return person;
			}
	         cursor.close();
		}
		
		String toReturn = "";
        Cursor nameOfPerson = db.query("SELECT nume FROM persoane", Database.SELECT);
        if(nameOfPerson.moveToFirst()){
            person = nameOfPerson.getString(0);
            toReturn = nameOfPerson.getString(0);
        }
        nameOfPerson.close();
		return toReturn;
	}
	
	/**
	 * Escapes single quotes so a value can be placed inside an SQL string literal.
	 */
	private static String sqlText(Object value) {
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * Returns the plain name, not the display text with the phone.
	 */
	public String getPerson() {
		return person;
	}
	
	public String getNume() {
		return Functions.getText(focus.findViewById(R.id.add_medicine_nume));
	}
	
	public String getTipMedicament() {
		return Functions.getSpinner(focus.findViewById(R.id.add_medicine_tip_medicament));
	}
	
	public String getModAdministrare() {
		return Functions.getSpinner(focus.findViewById(R.id.add_medicine_mod_administrare));	
	}
	
	public String getRecomandare() {
		return Functions.getSpinner(focus.findViewById(R.id.add_medicine_recomandare));	
	}
	
	public String getNota() {
		return Functions.getText(focus.findViewById(R.id.add_medicine_nota));	
	}
	
	public String getZileRecomandate() {
		return Functions.getText(focus.findViewById(R.id.add_medicine_zile_tratament));
	}
	
	public String getCantitate() {
		return Functions.getText(focus.findViewById(R.id.add_medicine_cantitate));
	}
	
	public String getCantitateTip() {
		return Functions.getSpinner(focus.findViewById(R.id.add_medicine_cantitate_tip));
	}
	
	public String getVoice() {
		return voce;
	}
	
	/**
	 * Static, so the value is shared across instances and kept between openings. loadReminder
	 * overwrites it from the stored row.
	 */
	public static String voce = "";
}
