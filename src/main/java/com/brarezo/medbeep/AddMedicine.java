/*
 * Runs the screen that adds a medicine reminder, edits an existing one, or writes a new schedule
 * for one, depending on which intent extras arrive. Two helper objects own parts of the layout:
 * AddMedicinePersons supplies the medicine and person values, and AddMedicineSchedule supplies the
 * start date, days, hours and doses. A save click starts AsyncSave, which off the UI thread calls
 * insertReminder, then insertOrar with the reminder id, then insertOre, which expands each hour
 * through generateCalendar into calendarSnooze rows. On success the screen returns result code 1
 * with the reminder id and clears the static picture and voice state it shares with the helpers.
 */
package com.brarezo.medbeep;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import java.util.Calendar;

public class AddMedicine extends Activity{

	/**
	 * Opened in onCreate after the helpers are built; every query of the save path goes through
	 * it.
	 */
	Database db;
	
	AddMedicinePersons details = null;
	/**
	 * Mode flags read from the intent: idReminder alone means update the reminder row, idOrar with
	 * idMedicament means write a new schedule for reminder idMedicament, and neither means create
	 * everything; each stays null when its extra is absent.
	 */
	public String idReminder = null;
	public String idOrar = null;
	public String idMedicament = null;
	
	AddMedicineSchedule schedule = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_add_medicine);
	    // AsyncSave builds its progress dialog on Functions.context, so it must point at this
	    // activity.
	    Functions.context = this;
	    try {
	    	// An absent extra comes back null, so toString throws and the catch leaves the field
	    	// null.
	    	idReminder = getIntent().getCharSequenceExtra("idReminder").toString();
	    } catch(Exception e) {
	    }
	    try {
			// Both extras share one try: if idOrar is missing, idMedicament is never read; if only
			// idMedicament is missing, idOrar is kept and idMedicament stays null.
			idOrar = getIntent().getCharSequenceExtra("idOrar").toString();
			idMedicament = getIntent().getCharSequenceExtra("idMedicament").toString();
	    } catch(Exception e) {
	    
	    }
	    
	    // Schedule-only mode hides the medicine details and voice recording, because
	    // insertReminder then returns idMedicament without rewriting the reminder row.
	    if(idOrar != null) {
	    	findViewById(R.id.medicine_details).setVisibility(View.GONE);
	    	findViewById(R.id.add_medicine_voice_rec).setVisibility(View.GONE);
	    	findViewById(R.id.textView3).setVisibility(View.GONE);
	    }
	    
	    // Edit mode hides the schedule section, because insertReminder returns null after its
	    // update and no schedule is written.
	    if(idReminder != null) {
	    	findViewById(R.id.medicine_calendar_schedule_layout).setVisibility(View.GONE);
	    	findViewById(R.id.add_medicine_calendar_text_1).setVisibility(View.GONE);
	    }
	    
	    // The helpers are built after the ids are parsed, since AddMedicinePersons reads
	    // idReminder in its constructor to decide whether to load a stored row.
	    schedule = new AddMedicineSchedule(this, findViewById(R.id.medicine_calendar));
	    details = new AddMedicinePersons(this, findViewById(R.id.medicine_details));
	    
	    db = new Database(getApplicationContext());
				
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Errors thrown while starting the save show as a toast; errors inside the
				// background work are caught there instead.
				try {
					doSave();
				}catch(Exception e) {
					Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		// Moves focus from whichever view held it onto the save button each time the screen
		// resumes.
		getCurrentFocus().clearFocus();
		findViewById(R.id.save).requestFocus();
		super.onResume();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onBackPressed() {
		// poza and voce are static and would otherwise carry over to the next opening of this screen.
		AddMedicineSchedule.poza  = null;
		AddMedicinePersons.voce = "";
		db.Set("pozaMedicament", "");
		super.onBackPressed();
	}
	
	/**
	 * Ends a successful save: clears the same shared state as onBackPressed, sets result code 1
	 * with the given intent, then finishes through Activity.onBackPressed, which bypasses this
	 * class's override.
	 */
	void save(Intent i) {
		AddMedicineSchedule.poza  = null;
		AddMedicinePersons.voce = "";
		db.Set("pozaMedicament", "");
		setResult(1, i);
		super.onBackPressed();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from another screen may have moved Functions.context, so it is set back before
        // the save dialog can use it.
        Functions.context = this;
        // Each helper receives every result; AddMedicinePersons acts only on request code 1 with
        // result code 2.
        details.onActivityResult(requestCode, resultCode, data);
        schedule.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Escapes single quotes so a value can be placed inside an SQL string literal.
     */
    private static String sqlText(Object value) {
    	// String.valueOf turns null into the text "null", and doubling quotes turns it's into
    	// it''s.
    	return String.valueOf(value).replace("'", "''");
    }
    
    /**
     * Returns the id the schedule attaches to: the new row's id when creating, idMedicament in
     * schedule-only mode, and null after an update, which makes doInBackground skip the schedule.
     */
    private String insertReminder() {
    	String INSERT_REMINDER =
    		    "INSERT INTO reminder " +
    		            "(numeMedicament, tipMedicament, modAdministrare, dozaDisponibila, zileRecomandate, poza, voce, nota, recomandare,numePersoana, unitateMasura ) " +
    		            "VALUES " +
    		            "('"+sqlText(details.getNume())+"', '"+sqlText(details.getTipMedicament())+"', '"+sqlText(details.getModAdministrare())+
    		            "', '"+sqlText(details.getCantitate())+"', '"+sqlText(details.getZileRecomandate())+"', '"+sqlText(schedule.getPicture())+"'," +
    		            " '"+sqlText(details.getVoice())+"', '"+
    		            sqlText(details.getNota())+"', '"+sqlText(details.getRecomandare())+"', '"+
    		            sqlText(details.getPerson())+"', '"+sqlText(details.getCantitateTip())+"') "
    		    ;
    	String idReminder = null;
    	
    	
    	if(this.idReminder != null) {
    		INSERT_REMINDER =
    				"UPDATE reminder SET " +
    			    "numeMedicament = '"+sqlText(details.getNume())+"', " +
    			    "tipMedicament = '"+sqlText(details.getTipMedicament())+"', " +
    			    "modAdministrare = '"+sqlText(details.getModAdministrare())+"', " +
    			    "dozaDisponibila = '"+sqlText(details.getCantitate())+"', " +
    			    "zileRecomandate = '"+sqlText(details.getZileRecomandate())+"', " +
    			    "poza = '"+sqlText(schedule.getPicture())+"', " +
    			    "voce = '"+sqlText(details.getVoice())+"', " +
    			    "nota = '"+sqlText(details.getNota())+"', " +
    			    "recomandare = '"+sqlText(details.getRecomandare())+"', " +
    			    "numePersoana = '"+sqlText(details.getPerson())+"', " +
    			    "unitateMasura ='"+sqlText(details.getCantitateTip())+"' " +
    			    "WHERE id = '"+sqlText(this.idReminder)+"' ";
    		db.query(INSERT_REMINDER, Database.INSERT);
    		return null;
    	} else if(idOrar != null) {
    		return idMedicament;
    	}
    	// Create mode only; the row just inserted is taken to be the one with the highest id.
    	db.query(INSERT_REMINDER, Database.INSERT);
    	String SELECT_REMINDER = "SELECT * FROM reminder ORDER BY id DESC LIMIT 1 ";
    	Cursor c = db.query(SELECT_REMINDER, Database.SELECT);
    	
    	if(c.moveToNext()) {
    		idReminder = c.getString(c.getColumnIndex("id"));
    	}
    	c.close();
    	// Null if the read-back found no row. A failed insert or read-back throws, so
    	// doInBackground returns false and the screen stays open.
    	return idReminder;
	}
    
    /**
     * Inserts the schedule: an, luna, zi, durata
     * @param idRem id of the reminder
     * @return id of the inserted schedule, or null
     */
    private String insertOrar(String idRem) {
	    // zi, luna and an come from the start date; luna is Calendar.MONTH, so it is zero-based,
	    // with January stored as 0.
	    String zi = String.valueOf(schedule.getDataInceput().get(Calendar.DAY_OF_MONTH));
	    String luna = String.valueOf(schedule.getDataInceput().get(Calendar.MONTH));
	    String an = String.valueOf(schedule.getDataInceput().get(Calendar.YEAR));
	    String zile = "";
	    // Weekday numbers are joined with a trailing separator, so days 1 and 3 become "1, 3, ",
	    // and an empty list gives an empty string.
	    for(Integer ziua : schedule.getDays()) {
	    	zile += String.valueOf(ziua) + ", ";
	    }
	    CheckBox periodic = (CheckBox) findViewById(R.id.add_medicine_periodic);
	    
	    // A periodic schedule stores no weekdays even when some are selected.
	    if(periodic.isChecked()) {
	    	zile = "";
	    }
	    
    	// tip is always written as 1; repeta holds the step in days from getPerioada, and durata
    	// the number of days from getTimpDe.
    	String INSERT_ORAR =
    		    "INSERT INTO orarMedicatie " +
    		            "(idReminder, zi, luna, an, durata, tip, repeta, zileSelectate) " +
    		            "VALUES " +
    		            "('"+sqlText(idRem)+"', '"+zi+"', '"+luna+"', '"+an+"', '"+sqlText(schedule.getTimpDe())+"', '1', '"+sqlText(schedule.getPerioada())+"', '"+zile+"')";
    	String idOrar = null;
    	
    	if(this.idReminder != null) {
    		// When editing a reminder the schedule is left untouched
    	} else {
    		// An idOrar of "0" means there is no schedule to replace, so the old hours and
    		// schedule row are deleted only for a real id.
    		if(this.idOrar != null && !this.idOrar.contentEquals("0")){
    			db.query("DELETE FROM oreOrar WHERE idOrar IN (SELECT id FROM orarMedicatie WHERE idOrar = '"+sqlText(this.idOrar)+"') ", Database.DELETE);
    			db.query("DELETE FROM orarMedicatie WHERE id = '"+sqlText(this.idOrar)+"' ", Database.DELETE);
    		
    			/**
    			 * Delete them from Calendar
    			 */
    			Calendar cal = Calendar.getInstance();
                    
                // A rough day number, year*365 + month*30 + day with a zero-based month; for month
                // index 2, day 5 it is year*365 + 65. calendarSnooze rows that compute the same
                // way from an, luna and zi and fall at or after today are removed, so past entries
                // of the old schedule remain.
                int data = (cal.get(Calendar.YEAR) * 365) + (cal.get(Calendar.MONTH)  * 30) + cal.get(Calendar.DAY_OF_MONTH);
               
    			db.query("DELETE FROM calendarSnooze WHERE idOrar = '"+sqlText(this.idOrar)+"' AND CAST((an *365 +  luna  *30 +  zi) AS INTEGER) >= " +
    					"'" + data +"'  ", Database.DELETE);
    		}
    	
	    	String SELECT_ORAR = "SELECT * FROM orarMedicatie ORDER BY id DESC LIMIT 1 ";
	    	
	    	db.query(INSERT_ORAR, Database.INSERT);
	    	// As with reminders, the new schedule id is read back as the highest id in
	    	// orarMedicatie.
	    	Cursor c = db.query(SELECT_ORAR, Database.SELECT);
	    	
	    	if(c.moveToNext()) {
	    		idOrar = c.getString(c.getColumnIndex("id"));
	    	}
	    	c.close();
    	}
    	// Null when the read-back finds no row, which makes doInBackground skip insertOre.
    	return idOrar;
    }
    
    /**
     * Inserts the hours of a schedule: ora, minut
     * @param idOrar id of the schedule
     * @param idReminder id of the reminder
     */
    private void insertOre(String idOrar, String idReminder) {
    	// ore and doze are parallel arrays holding hour i as "H:M" text and its dose; "8:30" gives
    	// ora 8 and minut 30.
    	String[] ore = schedule.getHoursString();
    	String[] doze = schedule.getHoursDozaj();
    	// Each hour has its own try, so a malformed entry, such as one without a colon, only skips
    	// that hour and the loop goes on.
    	for(int i = 0; i < ore.length; i ++) {
    		String INSERT_OREORAR;
    		try {
    			String[] hm = ore[i].split(":");
    			INSERT_OREORAR =
    					"INSERT INTO oreOrar " +
    					    "(idOrar, ora, minut, dozaj) " +
    					    "VALUES " +
    					    "('"+sqlText(idOrar)+"', '"+sqlText(hm[0])+"', '"+sqlText(hm[1])+"', '"+sqlText(doze[i])+"')";
    			db.query(INSERT_OREORAR, Database.INSERT);
    			
    			// The newest oreOrar row is taken as the one just inserted; its id ties the
    			// calendar entries to this hour.
    			Cursor c = db.query("SELECT id FROM oreOrar ORDER BY id DESC ", Database.SELECT);
    			if(c.moveToFirst()) {
    				// The first occurrence is the start date at this hour and minute, and
    				// generateCalendar steps forward from it.
    				Calendar cal = Calendar.getInstance();
    				cal.setTime(schedule.getDataInceput().getTime());
    				cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
    				cal.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
    				generateCalendar(cal, idReminder, idOrar, c.getString(0));
    			}
    			c.close();
    		} catch(Exception e) {
    			// insertOre runs on AsyncSave's background thread; a toast must be made on the UI thread.
    			runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					Toast.makeText(AddMedicine.this, "Eroare introducere ore", Toast.LENGTH_LONG).show();
    				}
    			});
    		}
    	}
    }
    
    /**
     * Expands one hour into dated calendarSnooze rows over getTimpDe days. perioada is the step in
     * days; it falls back to 1 when unparseable or zero, and is forced to 1 when weekdays are
     * chosen so that every day can be tested. For timpDe 10 and perioada 3 the offsets are 0, 3, 6
     * and 9, giving four rows; a timpDe of 0 gives none, and a non-numeric one throws into
     * insertOre's catch.
     */
    private void generateCalendar(Calendar cal, String idMedicament, String idOrar, String idOra) {
    	int perioada = 0;
    	try {
    		perioada = Integer.parseInt(schedule.getPerioada());
    	}catch(Exception e) {}
    	
    	if(perioada == 0 || schedule.getDays().length > 0) perioada = 1;
    	
    	for(int i = 0; i < Integer.parseInt(schedule.getTimpDe()); i+=perioada) {
    		Calendar dataInceput = Calendar.getInstance();
    		dataInceput.setTime(cal.getTime());
    		// Each offset starts from a fresh copy of cal, so the additions do not accumulate.
    		dataInceput.add(Calendar.DAY_OF_MONTH, i);
    		
    		// Weekday mode maps day numbers 1 to 7 to Monday through Sunday and writes a row only
    		// for offsets that fall on a chosen day.
    		if(perioada == 1 && schedule.getDays().length > 0) { /*weekdays*/
    			for(Integer ziua : schedule.getDays()) {
    				if(ziua == 1 && dataInceput.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
    					generateCalendarHours(dataInceput, idMedicament, idOrar, idOra);
    				}
    				if(ziua == 2 && dataInceput.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
    					generateCalendarHours(dataInceput, idMedicament, idOrar, idOra);
    				}
    				if(ziua == 3 && dataInceput.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
    					generateCalendarHours(dataInceput, idMedicament, idOrar, idOra);
    				}
    				if(ziua == 4 && dataInceput.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
    					generateCalendarHours(dataInceput, idMedicament, idOrar, idOra);
    				}
    				if(ziua == 5 && dataInceput.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
    					generateCalendarHours(dataInceput, idMedicament, idOrar, idOra);
    				}
    				if(ziua == 6 && dataInceput.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
    					generateCalendarHours(dataInceput, idMedicament, idOrar, idOra);
    				}
    				if(ziua == 7 && dataInceput.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
    					generateCalendarHours(dataInceput, idMedicament, idOrar, idOra);
    				}
    			}
    		} else {
        		generateCalendarHours(dataInceput, idMedicament, idOrar, idOra);
    		}
    	}
    }
    
    /**
     * Writes one calendarSnooze row for the given moment, with luna zero-based as in
     * orarMedicatie; idMedicament receives the reminder id. A failed insert is swallowed, so only
     * that row is lost.
     */
    private void generateCalendarHours(Calendar c, String idMedicament, String idOrar, String idOra) {
    	try {
    		String query = "INSERT INTO calendarSnooze " +
    				"(zi, luna, an, ora, minut, idOra, idOrar, idMedicament) VALUES " +
    				"('"+String.valueOf(c.get(Calendar.DAY_OF_MONTH))+"', '"+String.valueOf(c.get(Calendar.MONTH))+"', " +
    				"'"+String.valueOf(c.get(Calendar.YEAR))+"', '"+String.valueOf(c.get(Calendar.HOUR_OF_DAY))+"', " +
    				"'"+String.valueOf(c.get(Calendar.MINUTE))+"', '"+sqlText(idOra)+"', '"+sqlText(idOrar)+"', '"+sqlText(idMedicament)+"') ";
    		
    			db.query(query, Database.INSERT);
    			
    		
    	} catch(Exception e) {
    		
    	}
    }
    
    /**
     * Every click starts a new AsyncSave; execute runs onPreExecute on the UI thread before
     * doInBackground.
     */
    private void doSave() {
    	AsyncSave save = new AsyncSave();
    	save.execute();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_medicine, menu);
		return true;
	}
	
	/**
	 * Runs the chain of inserts off the UI thread behind a progress dialog and closes the screen
	 * only when the chain finishes without an exception.
	 */
	private class AsyncSave extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog mDialog;
		/**
		 * Receives insertReminder's result and hides the activity field of the same name; after an
		 * edit it is null, so the returned intent carries no id.
		 */
		public String idReminder;
		
		@Override
		protected void onPreExecute() {
			try {
				// The dialog needs an activity context, taken from Functions.context; if building
				// it fails, mDialog stays null and the dismiss below throws into its own catch.
				mDialog = new ProgressDialog(Functions.context);
                mDialog.setMessage("Please wait...");
                mDialog.show();
			} catch(Exception e) {

			}
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean toReturn = false;
			try {
				 idReminder = insertReminder();
				 
				 if(idReminder != null) {
					 String idOrar = insertOrar(idReminder); 
					 if(idOrar != null) {
					     insertOre(idOrar, idReminder);
					 }
				 }
				 // A null id from insertReminder or insertOrar still counts as success, so the
				 // screen closes after an edit.
				 toReturn = true;
			} catch(Exception e) {
				
			}
			return toReturn;
		}

		@Override
		protected void onPostExecute(Boolean saved) {
			try {
				mDialog.dismiss();
			}catch (Exception e) {
			}
			// On failure the dialog closes, but the screen stays open with its entries intact.
			if(saved) {
				Intent i = new Intent();
		        i.putExtra("idMedicament", idReminder);
		        save(i);
			}
			super.onPostExecute(saved);
		}
	}
}
