/*
 * Lists stored people and lets the user add, edit or delete them, or pick one when started with a
 * toSelect extra. populateList reads persoane, builds a row per person and appends it to the list
 * once a background task has decoded that person's photo at reduced size. Tapping a row either
 * returns the person's name through goBack or opens AddPerson, and after AddPerson returns,
 * onActivityResult either returns the newest person's name or rebuilds the list. A long press
 * confirms and then deletes the person together with the reminders tied to that name and their
 * schedule, snooze, taken and canceled rows.
 */
package com.brarezo.medbeep;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Persons extends Activity {

	/**
	 * Opened in onCreate before populateList; every query and delete on this screen goes through
	 * it.
	 */
	Database db;
	/**
	 * Set when the launching intent carries a toSelect extra, whatever its value; it switches taps
	 * and AddPerson results from editing to returning a name.
	 */
	private boolean toSelect = false;
	String ultimulIntrodus = "";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_persons);
		
		db = new Database(this);
		
		if (this.getIntent().hasExtra("toSelect"))
			toSelect = true;
		
		populateList();
		
		ImageView save = (ImageView)findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), AddPerson.class);
				// The id "0" makes AddPerson create a new person; request code 2 is the same one
				// edits use, so onActivityResult treats both alike.
				i.putExtra("idPersoana", "0");
				startActivityForResult(i, 2);
			}
		});
		
		ImageView cancel = (ImageView)findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
				
			}
		});
		
		View tutorial = findViewById(R.id.tutorial);
		tutorial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});
 
	}
	
	
	public void exit() {
		super.onBackPressed();
	}
	
	/**
	 * Returns the chosen name under the key idPersoana, so callers receive a name there, not a row
	 * id; when this activity is embedded in a parent, the result is set on the parent instead.
	 */
	private void goBack(String numePersoana) {
		Intent data = new Intent();
		data.putExtra("idPersoana", numePersoana);
		
		// Send the result to the parent if there is one
		if (getParent() == null) {
		    setResult(Activity.RESULT_OK, data);
		}
		else {
		    getParent().setResult(Activity.RESULT_OK, data);
		}
		
		// Close the activity and return
		finish();

		super.onBackPressed();
	}
	
	
	/**
	 * Back also returns RESULT_OK, with an empty idPersoana, so a caller tells a cancel from a
	 * choice by the empty string rather than by the result code.
	 */
	@Override
    public void onBackPressed() {
		Intent data = new Intent();
		data.putExtra("idPersoana", "");
		
		// Send the result to the parent if there is one
		if (getParent() == null) {
		    setResult(Activity.RESULT_OK, data);
		}
		else {
		    getParent().setResult(Activity.RESULT_OK, data);
		}

		super.onBackPressed();
	}
	
	
	/**
	 * Clears and rebuilds the list on each call; any exception, such as a failed query, stops the
	 * build and is shown as a toast.
	 */
	private void populateList() {
		
		try {
			LinearLayout lista = (LinearLayout) findViewById(R.id.lista_persoane);
			
			lista.removeAllViews();

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			
			// The column order fixes the indexes used below: 0 is id and 1 is nume, while poza is
			// read by name.
			Cursor c = db.query("SELECT id, nume, telefon, poza FROM persoane", Database.SELECT);
			
			c.moveToFirst();
			while (!c.isAfterLast()) {

				View child = inflater.inflate(R.layout.person_item, null);

				TextView text = (TextView) child.findViewById(R.id.contact_text);
				
				text.setText(c.getString(1));
				
				final String idPersoana = c.getString(0);
				final String numePersoana = c.getString(1);
				
				// Show Add or Edit Person
				View toPress = child.findViewById(R.id.personToPress);
				toPress.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						
						Intent i = new Intent(getApplicationContext(), AddPerson.class);
        				i.putExtra("idPersoana", idPersoana);
        				
        				// Is To Select
        				if (toSelect) {
        					// A person whose name is exactly "0" goes to the editor instead of
        					// being returned.
        					if (!numePersoana.contentEquals("0"))
        						goBack(numePersoana);
        					else
        						startActivityForResult(i,2);
        				}
        				else
        					startActivityForResult(i,2);

					}
				});
				
				// Delete Person
				toPress.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View view) {
						
						AlertDialog.Builder builder = new AlertDialog.Builder(Persons.this);
		                builder.setMessage(R.string.delete_person)
		                       .setCancelable(false)
		                       .setTitle("Sterge Profil")
		                       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		                           // Child rows go before reminder rows because each earlier
		                           // statement finds its targets through reminder ids selected by
		                           // name; deleting reminder first would leave those schedule,
		                           // snooze, taken and canceled rows behind, and oreOrar precedes
		                           // orarMedicatie for the same reason. Every reminder carrying
		                           // this name is removed, whichever person created it.
		                           public void onClick(final DialogInterface dialog, final int id) {
		                        	   
		                        	        Cursor c = db.query("SELECT nume FROM persoane WHERE id = '" + idPersoana + "' ", Database.SELECT);
		                     			   c.moveToFirst();
		                     			   // The name is read by id at confirm time because
		                     			   // reminders are matched by name; quotes in it are then
		                     			   // doubled, so A'B becomes A''B and stays inside each
		                     			   // string literal.
		                     			   String numePersoana = c.getString(0);
		                     			   c.close();
		                     			   
		                     			   // Escape quotes for the SQL literals below
		                     			   if (numePersoana != null)
		                     				   numePersoana = numePersoana.replace("'", "''");
		                        	   
		                        	   	 // Delete Day Schedule
		                        	   	 db.query("DELETE FROM oreOrar WHERE idOrar IN (SELECT id FROM orarMedicatie WHERE idReminder   IN (SELECT id FROM reminder WHERE numePersoana='" + numePersoana + "' )) ", Database.DELETE);
		                        	   	 
		                        	   	 // Delete Dates Schedule
		                        	   	 db.query("DELETE FROM orarMedicatie WHERE idReminder  IN (SELECT id FROM reminder WHERE numePersoana='" + numePersoana + "' ) ", Database.DELETE); 
		                        	   
		                        	   	// Snooze
		                        	   	 db.query("DELETE FROM snooze WHERE idMedicament IN (SELECT id FROM reminder WHERE numePersoana='" + numePersoana + "' )", Database.DELETE);
		                        	   	 
		                        	   	 // Taken
		                        	   	 db.query("DELETE FROM luat WHERE idMedicament IN (SELECT id FROM reminder WHERE numePersoana='" + numePersoana + "' )", Database.DELETE);
		                        	   	 
		                        	   	 // Canceled
		                        	   	 db.query("DELETE FROM anulat WHERE idMedicament IN (SELECT id FROM reminder WHERE numePersoana='" + numePersoana + "' ) ", Database.DELETE);
		                        	   
		                        	   	  // Delete Reminder
		                        	   	  db.query("DELETE FROM reminder WHERE id IN (SELECT id FROM reminder WHERE numePersoana='" + numePersoana + "' ) ", Database.DELETE);	  
		                        	   
		                        	   // Delete Person
		                        	   db.query("DELETE FROM persoane WHERE id = '" + idPersoana + "' ", Database.DELETE);
		                        	   
		                        	   // Hides the row instead of re-querying, so the rest of the
		                        	   // list is left as it is.
		                        	   child.setVisibility(View.GONE);

		                           }
		                       })
		                       .setNegativeButton(R.string.no, null);
		                
		                AlertDialog alert = builder.create();
		                alert.show();
		                
		                
		                return true;
					}
				});
				
				final ImageView image = (ImageView) child.findViewById(R.id.contact_image);

				// poza holds a file path; the photo is decoded off the UI thread, and the row
				// joins the list only after that step.
				final String imagine = c.getString(c.getColumnIndex("poza"));
				
				new AsyncTask<Bitmap, Bitmap, Bitmap>() {
					@Override
					protected Bitmap doInBackground(Bitmap... params) {
						Bitmap b = null;
						
						try {
							BitmapFactory.Options options = new BitmapFactory.Options();
							// Decodes at one eighth of the width and height: a 1600x1200 photo
							// becomes 200x150, one sixty-fourth of the pixels, enough for a list
							// thumbnail.
							options.inSampleSize = 8;
							b = BitmapFactory.decodeFile(imagine,options);
							image.setImageBitmap(b);
							
						}
						catch(Exception e) {
							
						}
						return b;
					} 

					@Override
					protected void onPostExecute(Bitmap result) {
						try {
						super.onPostExecute(result);
						
						// A null bitmap, from a null path, a missing file or a failed decode,
						// falls back to the silhouette drawable.
						if (result == null)
							image.setImageResource(R.drawable.silhouetteman);
						
						// The row is attached here, after the image step, so a person appears in
						// the list only once this task completes.
						lista.addView(child);
						}
						catch(Exception e) {
							
						}
					}

				}.execute();
				
				c.moveToNext();
			}
			c.close();
		} catch (Exception e) {
			Functions.MakeToast(this, e.getMessage());
		}

	}

	/**
	 * In select mode any return from AddPerson, whatever resultCode says, returns the name of the
	 * row with the highest id, which is the most recently inserted under AUTOINCREMENT; with an
	 * empty table the screen stays open. Otherwise the list is rebuilt to show the change.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Is to select
		if (toSelect) {
			// Get Last Id
			Cursor c = db.query("SELECT * FROM persoane ORDER BY id DESC LIMIT 1", Database.SELECT);
			c.moveToFirst(); 
			// getString(1) is nume, the second column declared for persoane in LocalStorage.
			if (c.getCount() > 0)
				goBack(c.getString(1));
			c.close();
			
		}
		else
			populateList();
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	


}
