/*
 * Shows the stored people as a pickable list and returns the tapped person's id with result code
 * 2, or result code 1 with no data on back. populatePersons builds one row per persoane row,
 * starts a LoadImage task for each photo, and wires a settings dropdown whose item ids choose edit
 * or delete. Adding and editing both open AddPerson with request code 1, and onActivityResult
 * rebuilds the list when it returns. deletePerson asks for confirmation, then removes a person and
 * everything reached through reminders with that name.
 */
package com.brarezo.medbeep;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class PersonsDialog extends Activity {
	
	Database db;
	boolean selecteazaMedicament = false;
	Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_persons_dialog);
		
		// Stores this activity in the shared static Functions.context before the Functions helpers
		// are called from this screen.
		Functions.context = this;

		
		// A failure during setup, such as the first query, is shown as a toast, and the rest of
		// the setup in this block is skipped.
		try {
		
			db = new Database(getApplicationContext());
	
			selecteazaMedicament = getIntent().getBooleanExtra("selecteazaMedicament", false);
		
			populatePersons();
		
			findViewById(R.id.add_patient).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					
					Intent i = new Intent(getApplicationContext(), AddPerson.class);
    				i.putExtra("idPersoana", "0");
					startActivityForResult(i, 1);
			
				} 
				
			});
		}
		catch(Exception e) {
			
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
		}
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request code 1 covers both add and edit, so either return reloads the list regardless of
		// resultCode.
		if (requestCode == 1) {
			populatePersons();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
		
		
	}
	
	private void populatePersons() {
		LayoutInflater inflater = this.getLayoutInflater();
		
		final LinearLayout list = (LinearLayout)findViewById(R.id.persons_list_persons);
		
		list.removeAllViews();
		 
		// The column order sets the indexes used below: 0 is nume, 1 is id and 3 is poza.
		Cursor c = db.query("SELECT nume, id, telefon, poza FROM persoane     " , Database.SELECT);
		
		while (c.moveToNext()) {
			// Each row is built in its own try, so a failing row shows a toast and the loop goes
			// on with the next one.
			try {
			final View v = inflater.inflate(R.layout.person_item, null);
			
			Functions.setText(v.findViewById(R.id.contact_text), c.getString(0));
			
			final String idPersoana = String.valueOf(c.getInt(1));
			
			SettingButton sButton = (SettingButton) v.findViewById(R.id.contact_setting_button);
			
			// Column 1 is id, so the result extra text carries the person's id as a string, not
			// the name.
			final String text = c.getString(1);

	        // Decodes the photo off the UI thread; a row whose poza is null or unreadable keeps
	        // the layout's default image.
	        new LoadImage((ImageView)v.findViewById(R.id.contact_image)).execute(c.getString(3));
			
			sButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					
					// Item id 3 deletes and id 2 edits; any other id does nothing.
					if (id == 3)
						deletePerson(idPersoana, v);
					
					if (id == 2)
						editPerson(idPersoana, v);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
				
			});
			
			
			
			v.findViewById(R.id.personToPress).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("text", text);
					// Result code 2 marks a pick, while back uses 1, so the caller tells them
					// apart by the code.
					exit(2, intent);
				}
				 
				
			});
			
			list.addView(v);
			}
			catch(Exception e) {
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		c.close();
	}
	
	@Override
	public void onBackPressed() {
		setResult(1);
		super.onBackPressed();
	}
	
	/**
	 * Sets the result, then finishes through Activity's own back handling, so this class's
	 * onBackPressed, which would overwrite it with code 1, does not run.
	 */
	private void exit(int status, Intent data) {
		setResult(status, data);
		super.onBackPressed();
	}
	
	/**
	 * Opens AddPerson on this id with request code 1, so the list reloads when it returns.
	 */
	private void editPerson(String idPersoana, View v) {
		Intent i = new Intent(PersonsDialog.this, AddPerson.class);
		i.putExtra("idPersoana", idPersoana);
		startActivityForResult(i, 1);
	}
	
	private void deletePerson(final String idPersoana, final View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(PersonsDialog.this);
        builder.setMessage(R.string.delete_person)
               .setCancelable(false)
               .setTitle("Sterge Profil")
               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                   // Deletes in the same child-first order as the Persons screen: schedule,
                   // snooze, taken and canceled rows are found through reminder ids selected by
                   // name, so reminder rows must go after them.
                   public void onClick(final DialogInterface dialog, final int id) {
                	   
                	        Cursor c = db.query("SELECT nume FROM persoane WHERE id = '" + idPersoana + "' ", Database.SELECT);
                 			   c.moveToFirst();
                 			   // The name is read by id at confirm time because reminders are
                 			   // matched by name; quotes in it are then doubled, so A'B becomes
                 			   // A''B inside the literals.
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
                	   
                	   // Hides the row instead of reloading, leaving the other rows as they are.
                	   v.setVisibility(View.GONE);
        				

                   }
               })
               .setNegativeButton(R.string.no, null);
        
        AlertDialog alert = builder.create();
        alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.persons_dialog, menu);
		return true;
	} 
	
	
	/**
	 * Decodes the file at full size, unlike the sampled decode in Persons, and replaces the image
	 * only when decoding yields a bitmap.
	 */
	class LoadImage extends AsyncTask<String, Void, Bitmap> {
	    ImageView img;
	    private LazyAdapter.ViewHolder v;

	    public LoadImage(ImageView img) {
	        this.img = img;
	    }

	    @Override
	    protected Bitmap doInBackground(String... params) {
	    	// params[0] is the poza path; BitmapFactory returns null for a null path or an
	    	// unreadable file.
	    	return BitmapFactory.decodeFile(params[0]);
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	        super.onPostExecute(result);
	        if (result != null) {
	        	img.setImageBitmap(result);
	        }
	    }
	}
}
