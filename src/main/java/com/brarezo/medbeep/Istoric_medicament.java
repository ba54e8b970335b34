/*
 * Shows the dose history of one medicine, read from a local SQLite database. onCreate takes the
 * medicine id from the Intent and shows its name from the reminder table. loadCalendar then builds
 * one row per calendar day from calendarSnooze, with a coloured box for each scheduled time. It
 * also counts taken and cancelled doses to show a success percentage and the first-to-last date
 * range. Finally it scrolls the list near today's row.
 */
package com.brarezo.medbeep;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

public class Istoric_medicament extends Activity {

	/**
	 * Opened in onCreate and used by both loaders, so it must be set before loadCalendar runs.
	 */
	Database db;
	/**
	 * Inflates every day row and time box; loadCalendar relies on onCreate having set it.
	 */
	LayoutInflater inflater;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_istoric_medicament);
		inflater  = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		  // Stays null when the Intent has no idMedicament extra; sqlLiteral then turns it into
		  // the quoted text 'null'.
		  String idMedicament = null;
		  if ( getIntent().hasExtra("idMedicament") )
		  {
			  idMedicament = getIntent().getCharSequenceExtra("idMedicament").toString();
		  }
		  db = new Database(this);
		  
		  String sql = "SELECT * FROM reminder WHERE id="+sqlLiteral(idMedicament)+" ";
		  // Column index 2 of the reminder row is shown as the medicine title; nothing is shown if
		  // no row matches.
		  Cursor c = db.query(sql, Database.SELECT);
		  if(c.getCount() > 0){
			  c.moveToFirst();
			  TextView nume = (TextView)findViewById(R.id.istoric_nume_medicament);
			  nume.setText( c.getString(2));
		  }
		  c.close();
		  // Runs after db and inflater are initialised, because it uses both.
		  loadCalendar(idMedicament);
	}
	
	/**
	 * String.valueOf turns null into "null", and sqlEscapeString wraps the value in single quotes
	 * and doubles any embedded quote, so the result can be concatenated into SQL directly.
	 */
	private static String sqlLiteral(String value){
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	private void loadCalendar(String idMedicament){
		LinearLayout lista = (LinearLayout)findViewById(R.id.lista_istoric);
		// GROUP BY gives one row per distinct date; the CAST makes the sort numeric, so day "10"
		// follows day "9" instead of "1".
		String sql = "SELECT id, idOrar,  zi, luna, an, ora, idMedicament FROM calendarSnooze WHERE idMedicament = " + sqlLiteral(idMedicament)
				+ "  "
				+ " GROUP BY an, luna, zi ORDER BY  CAST(an AS INTEGER) ASC, CAST(luna AS INTEGER) ASC, CAST(zi AS INTEGER) ASC ";
		Cursor c = db.query(sql, Database.SELECT);
		
		// Running totals over all days, used for the success rate after the loop.
		float nrLuat = 0;
		float nrAnulat = 0;
		
		String dataInceput = null;
		String dataSfarsit = null;
		
		int currentDayScroll = 0;
		int stopScroll = 0;
		
		while( c.moveToNext() ){
			// Because rows come in ascending date order, the first row gives the start date and
			// each later row overwrites the end date.
			if (dataInceput == null){
				// Month is stored zero-based, the same as Calendar.MONTH, so one is added for
				// display, e.g. stored 0 shows as 1.
				dataInceput = String.format( getResources().getString(R.string.format_data), c.getInt(2), c.getInt(3)+1, c.getInt(4) );
			}
			dataSfarsit = String.format( getResources().getString(R.string.format_data), c.getInt(2), c.getInt(3)+1, c.getInt(4) );
			
			Calendar today = Calendar.getInstance();			
		
			View itemIstoric = inflater.inflate(R.layout.item_istoric, null);		
			TextView data = (TextView)itemIstoric.findViewById(R.id.data);
			data.setText( String.format( getResources().getString(R.string.format_data), c.getInt(2), c.getInt(3)+1, c.getInt(4) ) ); 
		
			LinearLayout ore = (LinearLayout)itemIstoric.findViewById(R.id.ore);
				
			//aflare ore momentul orei
			sql = "SELECT * FROM calendarSnooze  WHERE an = " + sqlLiteral(c.getString(4))
						+" AND luna = "+ sqlLiteral(c.getString(3)) +" AND zi = "+ sqlLiteral(c.getString(2)) +" AND idMedicament = " + sqlLiteral(idMedicament)
						+ " ORDER BY CAST(ora AS INTEGER), CAST(minut AS integer)"
						;
			// Fetches every entry for this medicine on that date, in numeric time order.
			Cursor orar = db.query(sql, Database.SELECT);
			while( orar.moveToNext() ){
				View item = null;
				// String.valueOf maps a NULL status to the text "null", which selects the neutral
				// box; "1" counts as taken (normal box) and "2" as cancelled (red box).
				String status =  String.valueOf( orar.getString( orar.getColumnIndex("status") ) );
				if ( status.contentEquals("null") ){ 
					item = inflater.inflate(R.layout.box_item_istoric_null, null);
				}
				if ( status.contentEquals("1") ){
					item = inflater.inflate(R.layout.box_item_istoric, null);
					nrLuat++;
					}
				if ( status.contentEquals("2") ){
					item = inflater.inflate(R.layout.box_item_istoric_red, null);
					nrAnulat++;
					}
				TextView doza = (TextView)item.findViewById(R.id.istoric_doza);
				// Columns at index 5 and 6 of the entry are formatted with format_ora as the box
				// label.
				doza.setText( String.format( getResources().getString(R.string.format_ora), orar.getInt(5), orar.getInt(6) ) );
				ore.addView(item);
			}
			orar.close();
			lista.addView(itemIstoric);
			
			// Assumes about 250 pixels per day row; the offset is added before the date check, so
			// it marks the bottom of the row. Example: today on the fifth row gives 1250.
			currentDayScroll += 250;
			if (today.get(Calendar.DAY_OF_MONTH) == c.getInt(2) // zi
					&&
				 today.get(Calendar.MONTH) == c.getInt(3) // luna
					&&
				today.get(Calendar.YEAR) == c.getInt(4) // an
					){
					stopScroll = currentDayScroll;
			}				
		}
		c.close();
		
		//completeza rata de succes
		float total = nrLuat + nrAnulat;
		// Example: 3 taken and 1 cancelled gives 75, shown green. With no counted entries, 0/0 is
		// NaN, Math.round gives 0, and NaN > 50 is false, so the result is a red 0%.
		float procent = (nrLuat / total) * 100.00f;
		TextView rataSucces = (TextView)findViewById(R.id.istoric_rata_succes);
		if (procent > 50){
			rataSucces.setText(
					Html.fromHtml("<font color=#009933>"+ String.valueOf(Math.round(procent))+"%</font>")
					);
		}else{
			rataSucces.setText(
					Html.fromHtml("<font color=red>"+ String.valueOf(Math.round(procent))+"%</font>")
					);
		}		
		//data de inceput si de sfarsit in header
		TextView data = (TextView)findViewById(R.id.istoric_data);
		data.setText( dataInceput + " - " + dataSfarsit );
		//leaga fucntia de scroll la ziua in curs
		try {
			
			final ScrollView scrollview = ((ScrollView) findViewById(R.id.scrollView1));
			final int toScroll = stopScroll;
			// Posting defers the scroll until after layout, when the added rows have a height.
			scrollview.post(new Runnable() {
			        public void run() {
			            try{
				        	// Scrolls to 650 pixels above the row bottom, so today stays in view;
				        	// for 1250 that is 600. Offsets of 650 or less leave the list at the
				        	// top.
				        	if (toScroll > 650){
				        		scrollview.setScrollY(toScroll - 650);
				        	}
			            }catch (Exception e) {
						}
			        }
			    });
		} catch (Exception e) {
		}
		
	}
	/*
	 * functia loadIstoric nu este folosita
	 */
	private void loadIstoric(String idMedicament){
		LinearLayout lista = (LinearLayout)findViewById(R.id.lista_istoric);
		// Merges the luat and anulat tables and sorts dates newest first, so dataInceput holds the
		// newest date and the header at the end is printed in reverse.
		String sql = "SELECT * FROM (SELECT * FROM luat UNION SELECT * FROM anulat ) "
				+ " AS tabel WHERE idMedicament = " + sqlLiteral(idMedicament)
				+ " GROUP BY an, luna, zi ORDER BY CAST(an AS INTEGER) DESC, CAST(luna AS INTEGER) DESC, CAST(zi AS INTEGER) DESC ";
		Cursor c = db.query(sql, Database.SELECT);
		
		float nrLuat = 0;
		float nrAnulat = 0;
		
		String dataInceput = null;
		String dataSfarsit = null;
		
		while( c.moveToNext() ){
			View itemIstoric = inflater.inflate(R.layout.item_istoric, null);
			TextView data = (TextView)itemIstoric.findViewById(R.id.data);
			if (dataInceput == null){
				// Here the month is printed as stored, with no +1.
				dataInceput = String.format( getResources().getString(R.string.format_data), c.getInt(2), c.getInt(3), c.getInt(4) );
			}
			dataSfarsit = String.format( getResources().getString(R.string.format_data), c.getInt(2), c.getInt(3), c.getInt(4) );
			data.setText( String.format( getResources().getString(R.string.format_data), c.getInt(2), c.getInt(3), c.getInt(4) ) );
			
			
			LinearLayout ore = (LinearLayout)itemIstoric.findViewById(R.id.ore);
			
			
			//aflare ore momentul orei
			sql = "SELECT * FROM (SELECT *, 'luat' AS status FROM luat "
					+ "UNION SELECT *, 'anulat' AS status FROM anulat) "
					+ "AS tabel  WHERE an = " + sqlLiteral(c.getString(4))
						+" AND luna = "+ sqlLiteral(c.getString(3)) +" AND zi = "+ sqlLiteral(c.getString(2)) +" AND idMedicament = " + sqlLiteral(idMedicament)
					+ " ORDER BY ora,minut"
					;
			Cursor orar = db.query(sql, Database.SELECT);
			while( orar.moveToNext() ){
				View item = null;
				// The synthetic status column set in the union query decides the box style and
				// which counter grows.
				if( orar.getString( orar.getColumnIndex("status") ).contentEquals("luat") ){
					item = inflater.inflate(R.layout.box_item_istoric, null);
					nrLuat++;
				}
				
				if( orar.getString( orar.getColumnIndex("status") ).contentEquals("anulat") ){
					item = inflater.inflate(R.layout.box_item_istoric_red, null);
					nrAnulat++;
				}
				
				TextView doza = (TextView)item.findViewById(R.id.istoric_doza);
				doza.setText( String.format( getResources().getString(R.string.format_ora), orar.getInt(5), orar.getInt(6) ) );
							
				// si adaug in lista dupa orar
				ore.addView(item);
			}
			//adaug in lista in istoric
			lista.addView(itemIstoric);
		}
		
		//completeza rata de succes
		float total = nrLuat + nrAnulat;
		float procent = (nrLuat / total) * 100.00f;
		
		
		TextView rataSucces = (TextView)findViewById(R.id.istoric_rata_succes);
		if (procent > 50){
			rataSucces.setText(
					Html.fromHtml("<font color=#009933>"+ String.valueOf(Math.round(procent))+"%</font>")
					);
		}else{
			rataSucces.setText(
					Html.fromHtml("<font color=red>"+ String.valueOf(Math.round(procent))+"%</font>")
					);
		}
		
		TextView data = (TextView)findViewById(R.id.istoric_data);
		data.setText( dataSfarsit + " - " + dataInceput );
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.istoric_medicament, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

}
