/*
 * Shows every medicine reminder saved for one person, and lets the user switch person, edit,
 * refill, view history or delete reminders and their schedules. onCreate reads the person's name
 * from the launching intent, builds the list with populateIstoricNew and then fills the person
 * spinner in addGroupBy. populateIstoricNew reads the reminder, orarMedicatie and oreOrar tables
 * through db and inflates one row per reminder, with one nested item per schedule. Each row's
 * SettingButton either deletes rows directly behind a confirmation dialog or opens AddMedicine
 * with request code 5, and onActivityResult answers that code by rebuilding the list for
 * idPersoana.
 */
package com.brarezo.medbeep;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ViewMedicine extends Activity {
	/**
	 * Database helper opened in onCreate and shared by every query in this activity, including
	 * those run from dialog callbacks.
	 */
	Database db;
	Spinner persoane;
	/**
	 * Holds a person's name, not a numeric key: it is matched against reminder.numePersoana and
	 * against the spinner's entries.
	 */
	String idPersoana = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_medicine);
		// Functions keeps this activity as a static context, so it is set before any Functions
		// helper below is called.
		Functions.context = this;
		db = new Database(this);
		
		// The launching intent must carry the idPersoana extra; if it is missing, toString on the
		// null result throws and onCreate fails.
		idPersoana = getIntent().getCharSequenceExtra("idPersoana").toString();
		populateIstoricNew(idPersoana);
		addGroupBy();
	}
	/**
	 * Fills the person spinner from the persoane table, with a header string at position 0 ahead
	 * of the names, so each name sits one place after its row order.
	 */
	public void addGroupBy(){
		persoane = (Spinner) findViewById(R.id.persoane);
		
    	List<CharSequence> nume = new ArrayList<CharSequence>();
    	
			Cursor c = db.query("SELECT * FROM persoane ", Database.SELECT);
			c.moveToFirst();
			nume.add(getString(R.string.reminder_istoric_m));
			while(!c.isAfterLast()){
				// Column 1 of persoane is read as the person's name; only that column is used.
				nume.add(c.getString(1));
				c.moveToNext();
			}
			c.close();
		
         ArrayAdapter<CharSequence> adapter =
        		 new ArrayAdapter<CharSequence>(this,
        	                 android.R.layout.simple_spinner_item, nume);
        	             adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	             persoane.setAdapter(adapter);
        	             // The current name is looked up in the list that includes the header, so
        	             // the first person found is at index 1.
        	             persoane.setSelection(nume.indexOf(idPersoana));
       persoane.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// the first callback comes from the initial selection, not from the user
			boolean firstSelect = true;
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header string added before the names. Choosing it after the
				// first callback leaves the screen; any other position becomes idPersoana and
				// reloads the list for that name.
				if (position == 0) {
					if (!firstSelect) {
						onBackPressed();
					} 
				} else {
					idPersoana = parent.getAdapter().getItem(position).toString();
					populateIstoricNew(idPersoana);
				}
				
				firstSelect = false;
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }

		});

	}
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Every startActivityForResult here uses code 5. The list is rebuilt for idPersoana,
		 // the current spinner choice, whatever the resultCode.
		 if(requestCode == 5){
			 populateIstoricNew(idPersoana);
		 }
		    super.onActivityResult(requestCode, resultCode, data);
		   }
	/**
	 * Rebuilds the whole list, first removing every view it added before, so repeated calls from
	 * the spinner and from onActivityResult do not stack rows.
	 */
	public void populateIstoricNew(String persoana){
		try {
			LinearLayout lv = (LinearLayout) findViewById(R.id.istoric_medicamente);
			lv.removeAllViews();

			
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Rows are sorted by stare descending, so reminders that still have unfinished
			// schedules come before fully finished ones.
			String WHERE = " WHERE r.numePersoana = "+DatabaseUtils.sqlEscapeString(persoana)+" ORDER BY stare DESC";
			
			
			// stare = number of schedules of the reminder that are not finished yet
	    	Cursor c = db.query("SELECT *, " +
	    			"  (SELECT COUNT(*) FROM orarMedicatie " +
	    			" WHERE idReminder = r.id AND id NOT IN (SELECT idOrar FROM orarTerminat)) AS stare " +
	    			" FROM reminder AS r "+WHERE,
	    					Database.SELECT);
			// Any exception in this loop, such as a null column reaching contentEquals, jumps to
			// the catch at the end: rows already added stay and the rest are dropped.
			c.moveToFirst();
			while(!c.isAfterLast()){
				View vi = inflater.inflate(R.layout.list_row, null);
				String textul = "";
				LinearLayout listaOrare = (LinearLayout)vi.findViewById(R.id.layer_orare_medicatie);
				Functions.setText(vi.findViewById(R.id.nume_medicament),   "<font color=red>"+c.getString(c.getColumnIndex("numeMedicament"))+"</font>");
				// A field equal to its default resource text counts as unset and is not shown; the
				// same rule applies to modAdministrare and recomandare below, while nota is
				// skipped only when empty.
				if(!c.getString(c.getColumnIndex("tipMedicament")).contentEquals(getString(R.string.tip_medicament_t)))
					Functions.setText(vi.findViewById(R.id.tip_medicament),   c.getString(c.getColumnIndex("tipMedicament")));
				
				textul += getString(R.string.reminder_medicine_for) +" <font color=\"#248FB2\" >"+c.getString(c.getColumnIndex("numePersoana"))+"</font> <br> ";
				
				if(!c.getString(c.getColumnIndex("modAdministrare")).contentEquals(getString(R.string.mod_administrare_t)))
					textul += "<br />"+getString(R.string.mod_administrare)+" "+c.getString(c.getColumnIndex("modAdministrare"))+" ";
				if(!c.getString(c.getColumnIndex("recomandare")).contentEquals(getString(R.string.recomandare_t)))
					textul += "<br />"+getString(R.string.administration_details)+" "+ c.getString(c.getColumnIndex("recomandare"))+" ";
				if(!c.getString(c.getColumnIndex("nota")).contentEquals(""))
					textul +="<br />"+getString(R.string.nota_)+" "+ c.getString(c.getColumnIndex("nota"));
				String idReminder = c.getString(c.getColumnIndex("id"));
				Cursor ore = db.query("SELECT * FROM orarMedicatie WHERE idReminder = "+DatabaseUtils.sqlEscapeString(idReminder)+" ", Database.SELECT);
				// moveToNext on a fresh cursor lands on the first row, so this loop visits every
				// schedule, and none at all when the query returns nothing.
				while(ore.moveToNext()){
					String zile = "";
					String z1[];
					Integer valoriZile[];
					String zileSelectate;
					try{
						// An empty or unreadable zileSelectate is turned into null, so the
						// schedule falls back to the repeta column instead of a day list.
						zileSelectate = ore.getString(ore.getColumnIndex("zileSelectate"));
						if(zileSelectate.contentEquals("")){
							zileSelectate = null;
						}
					}catch(Exception e){zileSelectate = null;}
					if(zileSelectate != null){
						// Selected days are stored as numbers joined by ", ", so "1, 3, 5" yields
						// three entries, each turned into a day name and followed by ", ".
						z1 = zileSelectate.split(", ");				
						valoriZile = new Integer[z1.length];
						
						for(int i=0; i<z1.length; i++){
							try{
								// An entry that fails to parse is skipped silently but still
								// counts toward the array length checked below.
								valoriZile[i] = Integer.parseInt(z1[i]);	
								zile += Functions.getDayOfWeek(valoriZile[i])+", ";
							}catch(Exception e){}
						}
						
						// Seven stored entries mean every day, and the single daily label replaces
						// the list of day names.
						if(valoriZile.length == 7)
							zile = getString(R.string.zilnic);
					}else if(ore.getString(ore.getColumnIndex("repeta")).contentEquals("1")){
						zile = getString(R.string.zilnic);
					}else{
						zile = String.format(getString(R.string.add_medicine_schedule_text_2), ore.getString(ore.getColumnIndex("repeta")));
					}
					String perioada_zile = ore.getString(ore.getColumnIndex("durata"));
					String orele = getOre(ore.getString(ore.getColumnIndex("id")));
					// The stored month is shown plus one, so a stored 0 prints as 1.
					String dataInceput = String.format(getString(R.string.format_data), ore.getInt(ore.getColumnIndex("zi")), ore.getInt(ore.getColumnIndex("luna"))+1, ore.getInt(ore.getColumnIndex("an")));
					View orarItem = inflater.inflate(R.layout.template_orar_item, null);
					
					String orarText = "";
					orarText +=String.format(getString(R.string.add_medicine_schedule_text1), zile, perioada_zile, orele, dataInceput);	
					Functions.setText(orarItem.findViewById(R.id.text_template_orar_item), orarText);	
					// Column 0 of the schedule row is passed as the schedule id used by the delete
					// and edit actions.
					setSettingsOrar(orarItem,ore.getString(0),idReminder);
					listaOrare.addView(orarItem);
				}
				ore.close();
				
				
				Functions.setText(vi.findViewById(R.id.text),   textul);	
				vi.findViewById(R.id.play).setClickable(true);
				// Copied into a final local so the click listener can read it after the cursor has
				// moved on; a playback error only shows a toast.
				final String voce = c.getString(c.getColumnIndex("voce")); 
				vi.findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try{
						    AudioRecorder recorder = new AudioRecorder(voce);
						    recorder.playRecording(voce);
						}catch(Exception e){
							Functions.MakeToast(getApplicationContext(), R.string.eroare_mesaj_vocal);
						};
					}
				});
				 // The image file is decoded on a background thread so building the list does not
				 // wait for it.
				 new LoadImage((ImageView) vi.findViewById(R.id.list_image)).execute(c.getString(c.getColumnIndex("poza")));
				setButtons(vi,idReminder);
				c.moveToNext();
				lv.addView(vi);
			}
			c.close();
			findViewById(R.id.istoric_medicamente).setVisibility(View.VISIBLE);
		}catch(Exception e ){
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Wires one schedule item's menu: id 2 asks to delete the schedule, and id 1 opens AddMedicine
	 * on it with request code 5 so the list reloads on return.
	 */
	private void setSettingsOrar(final View v, final String idOrar, final String idMedicament) {
		final SettingButton sButton = (SettingButton) v.findViewById(R.id.template_orar_settings);
		
		sButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {	
				if(id == 2){
					stergeOrar(idOrar, v);
				}		
				if(id == 1){
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), AddMedicine.class);
					intent.putExtra("idOrar", idOrar);
					intent.putExtra("idMedicament", idMedicament);
					startActivityForResult(intent,5);
				}		
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}


		});
	}
	/**
	 * Wires one reminder row: the history button and menu id 3 open Istoric_medicament, id 2 opens
	 * Refill, id 4 edits the reminder, id 5 asks to delete it, and id 1 adds a schedule, marked by
	 * idOrar "0".
	 */
	private void setButtons(final View v, final String idMedicament) {
      final  SettingButton sButton = (SettingButton) v.findViewById(R.id.list_row_settings);
        
        v.findViewById(R.id.vezi_istoric_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), Istoric_medicament.class);
				intent.putExtra("idMedicament", idMedicament);
				startActivity(intent);
			}
		});
        
        sButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {	
				
				if(id == 5){
					stergeMedicament(idMedicament,v);
				}
				if(id == 4){
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), AddMedicine.class);
					intent.putExtra("idReminder", idMedicament);
					startActivityForResult(intent,5);
				}	
				if(id == 3){
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), Istoric_medicament.class);
					intent.putExtra("idMedicament", idMedicament);
					startActivity(intent);
				}	
				if(id == 2){
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), Refill.class);
					intent.putExtra("idReminder", idMedicament);
					startActivity(intent);
				}	
				if(id == 1){
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), AddMedicine.class);

					intent.putExtra("idMedicament", idMedicament);
					intent.putExtra("idOrar", "0");
					startActivityForResult(intent,5);
				}	
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}


		});
	}
	
	/**
	 * Builds the times text for one schedule; it starts with a space and every time ends in ", ",
	 * so two rows give " 8:00, 20:30, " in the format_ora layout.
	 */
	private String getOre(String idOrar) {
		String ore = " ";
		Cursor c = db.query("SELECT ora, minut FROM oreOrar WHERE idOrar = "+DatabaseUtils.sqlEscapeString(idOrar)+" ", Database.SELECT);
			while(c.moveToNext()){
				 // Hour and minute are parsed from text, so a non-numeric value throws
				 // NumberFormatException up to populateIstoricNew's catch.
				 ore += String.format(getString(R.string.format_ora), Integer.parseInt(c.getString(0)), Integer.parseInt(c.getString(1))) + ", ";
			}
			c.close();
		return ore;
	}
	/**
	 * Asks for confirmation, then deletes the reminder and every row tied to it, and hides the row
	 * view instead of rebuilding the list.
	 */
	private void stergeMedicament(final String idMedicament, final View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_item_meds)
			.setCancelable(false)
			.setTitle(R.string.sterge_medicament)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					String idLiteral = DatabaseUtils.sqlEscapeString(idMedicament);
					db.query("DELETE FROM reminder WHERE id = "+idLiteral+" ", Database.DELETE);
					// oreOrar must be cleared before orarMedicatie, because its subquery finds the
					// schedule ids in the orarMedicatie rows deleted on the next line.
					db.query("DELETE FROM oreOrar WHERE idOrar IN (SELECT id FROM orarMedicatie WHERE idReminder = "+idLiteral+") ", Database.DELETE);
					db.query("DELETE FROM orarMedicatie WHERE idReminder = "+idLiteral+" ", Database.DELETE);
					db.query("DELETE FROM snooze WHERE idMedicament = "+idLiteral+" ", Database.DELETE);
					db.query("DELETE FROM calendarSnooze WHERE idMedicament = "+idLiteral+" ", Database.DELETE);
					db.query("DELETE FROM luat WHERE idMedicament = "+idLiteral+" ", Database.DELETE);
					db.query("DELETE FROM anulat WHERE idMedicament = "+idLiteral+" ", Database.DELETE);
					
		
					v.setVisibility(View.GONE);

				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
			
	}
/**
 * Asks for confirmation, then deletes one schedule with its times and its future snoozes, and
 * hides only that schedule's item.
 */
private void stergeOrar(final String idOrar, final View v) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_item_orar)
			.setCancelable(false)
			.setTitle(R.string.deleting)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
                 
					String idLiteral = DatabaseUtils.sqlEscapeString(idOrar);
					db.query("DELETE FROM oreOrar WHERE idOrar IN (SELECT id FROM orarMedicatie WHERE idOrar = "+idLiteral+") ", Database.DELETE);
					db.query("DELETE FROM orarMedicatie WHERE id = "+idLiteral+" ", Database.DELETE);
					// remove the snoozes of this schedule dated from today on
					Calendar cal = Calendar.getInstance();
					// A rough day number of year*365 + month*30 + day, with the month zero-based
					// as in Calendar; month index 2, day 15 adds 60 + 15 to the year term, and the
					// SQL builds the same number from an, luna and zi for the comparison.
					int data = (cal.get(Calendar.YEAR) * 365) + (cal.get(Calendar.MONTH) * 30) + cal.get(Calendar.DAY_OF_MONTH);
					db.query("DELETE FROM calendarSnooze WHERE idOrar = "+idLiteral+" AND CAST((an *365 +  luna  *30 +  zi) AS INTEGER) >= ?", Database.DELETE, String.valueOf(data));
					
		
					v.setVisibility(View.GONE);

				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
			
	}

	/**
	 * Loads a reminder's picture from a file path off the main thread and puts it in the given
	 * ImageView.
	 */
	class LoadImage extends AsyncTask<String, Void, Bitmap> {
		 
	    private LazyAdapter.ViewHolder v;
	 
	    ImageView img;
	    
	    public LoadImage(ImageView img) {
	        this.img = img;
	        
	    }
	 
	    @Override
	    protected Bitmap doInBackground(String... params) {
	    	// decodeFile returns null when the path cannot be read or decoded, and onPostExecute
	    	// then leaves the ImageView unchanged.
	    	return BitmapFactory.decodeFile(params[0]);
	    }
	 
	    @Override
	    protected void onPostExecute(Bitmap result) {
	        super.onPostExecute(result);
	        if(result != null){
	        	img.setImageBitmap(result);
	        }	
	    }
	 
	}
}
