/*
 * Lets the user set or edit one medication schedule: a start date, a repeat value, a duration and
 * a repeat type, plus up to six dose times listed in tab1. onCreate reads the intent and calls
 * updateInputs, which fills the fields either from a stored orarMedicatie row or from the reminder
 * defaults. configHours calls insertData, which creates the schedule row when idOrar is still "0",
 * and then reveals the hours tab. updateData rewrites that row and replaces its oreOrar rows from
 * the checked list entries; it runs on save and on back. The date fields, idOrar and db are shared
 * by all of these steps, and a repeating runnable keeps an example sentence in step with the
 * inputs.
 */
package com.brarezo.medbeep;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;

public class IntervalTratament extends Activity {
	
	 /**
	  * mMonth is zero-based, as Calendar and DatePicker give it; the display and dataInceput add
	  * 1, but the luna column stores the raw value.
	  */
	 private int mYear;
	 private int mMonth;
	 private int mDay;
	 Timer timer;
	 private  Handler handler = new Handler(); 
	 Database db = null;
	 /**
	  * "0" means no orarMedicatie row exists yet; insertData replaces it with the new row's id, so
	  * later calls see a real id.
	  */
	 String idOrar = "0";
	 /**
	  * Set only by showSaptamana; while it is null getDays returns null rather than a list.
	  */
	 View vi = null;
	 
	 /**
	  * Reposts itself every 300 ms so the example text follows typing without listeners on each
	  * field; onDestroy removes it.
	  */
	 private  Runnable runnable = new Runnable() {
		    @Override
		    public void run() {
		        createExample();
		        handler.postDelayed(this,300);
		    }
		};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interval_tratament);
		final Calendar cal = Calendar.getInstance();
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH);
        mDay = cal.get(Calendar.DAY_OF_MONTH);
        // idOrar must be read before updateInputs, which uses it to choose between loading a
        // stored schedule and using defaults, and updateInputs may overwrite the date fields, so
        // updateDisplay runs after it.
        if(getIntent().hasExtra("idOrar"))
        	idOrar = getIntent().getCharSequenceExtra("idOrar").toString();
		updateInputs();
		updateDisplay();
		db = new Database(this);
		// The first refresh comes after 10 ms, once the views are laid out.
		handler.postDelayed(runnable, 10);	
		// The hours tab stays hidden until configHours succeeds.
		findViewById(R.id.tab1).setVisibility(View.INVISIBLE);
		
		ImageView save = (ImageView)findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			 	
            @Override
            public void onClick(View v) {
                onClickSave(v);
            }
        });
		ImageView cancel = (ImageView)findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			 	
            @Override
            public void onClick(View v) {
                onClickCancel(v);
            }
        });
	}
	@Override
	protected void onDestroy() {
		// The example text is refreshed only while the screen lives.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}
	private void showSaptamana(){
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout list = (LinearLayout)findViewById(R.id.saptamanal);
				list.removeAllViews();
				vi = inflater.inflate(R.layout.saptamanal, null);
				list.addView(vi);
	}
	/**
	 * Only the repeat value is checked here, and the toast names the selected repeat type;
	 * insertData checks the duration as well and shows its own message when it fails.
	 */
	public void configHours(View v){
		EditText t = (EditText)findViewById(R.id.valoare_repetare);
		if(t.getText().toString().contentEquals("")){
			Spinner s = (Spinner)findViewById(R.id.mod_repetare);
			String tip = s.getSelectedItem().toString();
			Functions.MakeToast(this, String.format(getResources().getString(R.string.medication_fill_fail),tip));
		}else if(insertData(idOrar)){
			findViewById(R.id.tab1).setVisibility(View.VISIBLE);
			findViewById(R.id.tab0).setVisibility(View.INVISIBLE);
			
		}
	}
	// the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                // monthOfYear is zero-based, matching mMonth.
                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    updateDisplay();
                }
            };
	 /**
	  * A reused managed dialog with id 1 is moved back to the current fields each time it is
	  * shown; changeDate instead builds a fresh dialog every time.
	  */
	 @Override
	    protected void onPrepareDialog(int id, Dialog dialog) {
	        switch (id) {
	        case 1:
	            ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);

	            break;
	        }
	    }
    /**
     * Reads the unit hint from the reminder row named by idMedicament, fills the inputs, then
     * builds the rows for the hour list. nr counts the rows loaded from the database so that the
     * padding tops the list up to six.
     */
    private void updateInputs(){
    	int nr =0;
    	ArrayList<HashMap<String, String>> arr = new ArrayList<HashMap<String, String>>() ;
			HashMap<String, String> map = new HashMap<String, String>();
		String id = escapeSql(getIntent().getCharSequenceExtra("idMedicament").toString());
		db = new Database(getApplicationContext());
		Cursor med = db.query("SELECT * FROM reminder WHERE id = '"+id+"'", Database.SELECT);
		med.moveToFirst();
		String hint = med.getString(med.getColumnIndex("unitateMasura"));
		med.close();
		// Editing an existing schedule: date, repeat value, duration and spinner position come
		// from its orarMedicatie row, and each stored hour becomes a checked list row.
		if(!idOrar.contentEquals("0")){
			Cursor c = db.query("SELECT * FROM orarMedicatie WHERE id = '"+escapeSql(idOrar)+"' ", Database.SELECT);	
			c.moveToFirst();
			mDay = Integer.parseInt(c.getString(c.getColumnIndex("zi")));
			mMonth = Integer.parseInt(c.getString(c.getColumnIndex("luna")));
			mYear = Integer.parseInt(c.getString(c.getColumnIndex("an")));
			EditText t = (EditText)findViewById(R.id.valoare_repetare);
			t.setText(String.valueOf(c.getInt(c.getColumnIndex("repeta"))));
			EditText t1 = (EditText)findViewById(R.id.perioada);
			t1.setText(String.valueOf(c.getInt(c.getColumnIndex("durata"))));
			Spinner s = (Spinner)findViewById(R.id.mod_repetare);
			 s.setSelection(Integer.parseInt(c.getString(c.getColumnIndex("tip"))));
			 c.close();
			 Cursor ore = db.query("SELECT * FROM oreOrar WHERE idOrar = '"+escapeSql(idOrar)+"' ", Database.SELECT);	
			 ore.moveToFirst();
			 while(!ore.isAfterLast()){
				 map = new HashMap<String, String>();
				 map.put("ora", ore.getString(ore.getColumnIndex("ora")));
				 map.put("minute", ore.getString(ore.getColumnIndex("minut")));
				 map.put("dozaj", ore.getString(ore.getColumnIndex("dozaj")));
				 // Loaded hours start checked, so saving without changes writes them back.
				 map.put("check", "true");
				 map.put("implicit", "1");
				 map.put("hint", hint);
				 arr.add(map);
				 ore.moveToNext();
				 nr++;
			 }
			 ore.close();
			 
		}else{
			 Cursor c = db.query("SELECT * FROM reminder WHERE id = '"+id+"'", Database.SELECT);	
			 c.moveToFirst();
				 EditText et = (EditText)findViewById(R.id.perioada);
				 et.setText(c.getString(c.getColumnIndex("zileRecomandate")));
				 c.close();
			
			 // Continuing a treatment from a popup: the new start is the last schedule's start
			 // plus its duration, and the suggested duration is recommended days minus the sum of
			 // all stored durations, e.g. 30 recommended with 10 and 5 stored gives 15.
			 if(getIntent().getCharSequenceExtra("fromPopup") != null){
					
					db = new Database(getApplicationContext());
					Cursor reminder = db.query("SELECT * FROM reminder WHERE id = '"+id+"' ", Database.SELECT);
					Cursor inregistrate = db.query("SELECT SUM(durata) AS durata FROM orarMedicatie WHERE idReminder = '"+id+"' ", Database.SELECT);
					Cursor ultimulOrar = db.query("SELECT * FROM orarMedicatie WHERE idReminder = '"+id+"' ORDER BY id DESC LIMIT 1 ", Database.SELECT);
					inregistrate.moveToFirst();
					reminder.moveToFirst();
					ultimulOrar.moveToFirst();
					if(reminder.getCount()>0){
						int zileRecomandate = Integer.parseInt(reminder.getString(reminder.getColumnIndex("zileRecomandate")));
						int zileIntroduse = inregistrate.getInt(inregistrate.getColumnIndex("durata"));
						final Calendar cal = Calendar.getInstance();
						// set(year, month, day) keeps the current time of day; only the date
						// fields are read back.
						cal.set(Integer.parseInt(ultimulOrar.getString(ultimulOrar.getColumnIndex("an"))), 
								Integer.parseInt(ultimulOrar.getString(ultimulOrar.getColumnIndex("luna"))), 
								Integer.parseInt(ultimulOrar.getString(ultimulOrar.getColumnIndex("zi"))));
				        // Calendar.add carries over into the next month or year, e.g. day 28 plus
				        // 5 days lands early in the following month.
				        cal.add(Calendar.DATE, ultimulOrar.getInt(ultimulOrar.getColumnIndex("durata")));
				        mYear = cal.get(Calendar.YEAR);
				        mMonth = cal.get(Calendar.MONTH);
				        mDay = cal.get(Calendar.DAY_OF_MONTH);	
						 et.setText(String.valueOf(zileRecomandate - zileIntroduse));
					        Spinner s = (Spinner)findViewById(R.id.mod_repetare);
					         s.setSelection(Integer.parseInt(ultimulOrar.getString(ultimulOrar.getColumnIndex("tip"))));
					         
							 EditText t = (EditText)findViewById(R.id.valoare_repetare);
							 t.setText(String.valueOf(ultimulOrar.getInt(ultimulOrar.getColumnIndex("repeta"))));
					}
					reminder.close();
					inregistrate.close();
					ultimulOrar.close();
				}
		}
		
		final ListView lv = (ListView)findViewById(R.id.listView_ore);
		 // pad the list with empty rows up to six entries
		 for(; nr < 6; nr++){
			  map = new HashMap<String, String>();
			  map.put("dozaj", "");
			  map.put("hint", hint);
			  arr.add(map);
		  }
		 LazyAdapter listAdapter = new LazyAdapter(IntervalTratament.this, arr,1);
	         lv.setAdapter(listAdapter);
    }
    private void updateDisplay() {
    	Button date = (Button)findViewById(R.id.button_data);
        date.setText(
            String.format(getResources().getString(R.string.format_data), mDay, (mMonth+1), mYear));
    }
    
    public void changeDate(View v){
       new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay).show();
    }
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
        switch (id) {
        case 1:       	
            dialog = new DatePickerDialog(this,
                        mDateSetListener,
                        mYear, mMonth, mDay);
            break;
        }
        return dialog;
    }
    /**
     * Fills the example string with the repeat value, the spinner text and the period, in that
     * order.
     */
    private void createExample(){
    	TextView  tb = (TextView)findViewById(R.id.exemplu_repetari);
    	EditText  et = (EditText)findViewById(R.id.valoare_repetare);
    	EditText  et1 = (EditText)findViewById(R.id.perioada);
    	Spinner s = (Spinner)findViewById(R.id.mod_repetare);
    	tb.setText(String.format(getApplicationContext().getResources().getString(R.string.exemplu_string_repetare),et.getText(), s.getSelectedItem().toString(),  et1.getText()) + " ");
    	
    }
    /**
     * Set after a back press whose save failed, so that the next back press leaves the screen.
     */
    private boolean doubleBackToExitPressedOnce = false;
    @Override
    public void onBackPressed() {
    	// On the hours tab, back returns to tab0; with a real idOrar, insertData only returns true
    	// and writes nothing.
    	if(findViewById(R.id.tab1).getVisibility() == View.VISIBLE){
    		insertData(idOrar);
	    	findViewById(R.id.tab1).setVisibility(View.INVISIBLE);
			findViewById(R.id.tab0).setVisibility(View.VISIBLE);
    	}else{
        	// When the flag is set the screen is left, but updateData is still called below.
        	if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
            }
    		boolean goBack = updateData(idOrar);
	    	if(goBack){
		    	super.onBackPressed();
		    }else{
		    	 this.doubleBackToExitPressedOnce = true;
		    }
	    	
    	}
   }
    /**
     * The Save button calls super.onBackPressed directly, so it skips the tab and flag handling.
     */
    public void onClickSave(View v){
    	boolean goBack = updateData(idOrar);
    	if(goBack){
	    	super.onBackPressed();
	    }
    }
    /**
     * Leaves without writing anything; rows that insertData has already added stay in the
     * database.
     */
    public void onClickCancel(View v){
    	super.onBackPressed();
    }
    // Doubles single quotes so a value stays inside its SQL string literal
    private static String escapeSql(String value){
    	// null passes through; e.g. it's becomes it''s.
    	return value == null ? null : value.replace("'", "''");
    }
   /**
    * Returns true only when both duration and repeat value are filled and every query completes;
    * any exception is shown as a toast and gives false.
    */
   private boolean updateData(String idO){
	    boolean result = false;
	   
    	try{
    		ListView lv = (ListView)findViewById(R.id.listView_ore);
    		LazyAdapter listAdapter = (LazyAdapter)lv.getAdapter();
    		HashMap<String, String> map;
    		String idMedicament = escapeSql(getIntent().getCharSequenceExtra("idMedicament").toString());
    		// Day and 1-based month with no zero padding, e.g. "5.3.2024" for mMonth 2.
    		String dataInceput = mDay+"."+(mMonth+1)+"."+mYear;
    		
    		EditText t = (EditText)findViewById(R.id.valoare_repetare);
    		 String repeta = t.getText().toString();
    		 EditText t1 = (EditText)findViewById(R.id.perioada);
    		 
    		 String durata = t1.getText().toString();
    		Spinner s = (Spinner)findViewById(R.id.mod_repetare);
    		// Stores the spinner's item id, which updateInputs later feeds to setSelection as a
    		// position.
    		String tip =String.valueOf(s.getSelectedItemId());
			 if(durata.contentEquals("") || repeta.contentEquals("")){
			 	Functions.MakeToast(this, R.string.message_completare_durata_repetare);
			 	result = false;
			 }else{
			 	db.query("UPDATE orarMedicatie SET idReminder = '"+idMedicament+"', "+
			     		" dataInceput = '"+dataInceput+"', luna = '"+mMonth+"', zi = '"+mDay+"', an = '"+mYear+"'," +
			     				" durata = '"+escapeSql(durata)+"', tip = '"+tip+"', repeta = '"+escapeSql(repeta)+"' WHERE id = '"+escapeSql(idO)+"' ", Database.UPDATE);
			 	
			 	// Hours are replaced, not merged: all rows for the schedule are deleted and then
			 	// only the checked list entries are inserted again.
			 	db.query("DELETE FROM oreOrar WHERE idOrar = '"+escapeSql(idO)+"' ", Database.DELETE);
			 	for(int i = 0; i < listAdapter.getCount(); i++){
			 		 map = (HashMap<String, String>) listAdapter.getItem(i);
		        	 // Only entries whose check value is "true" are written.
		        	 if(map.get("check") == "true"){
		        		 String dozaj = map.get("dozaj");
		        		 if("".equals(dozaj)){
		        			 // A checked hour with an empty dose is saved with dose "1".
		        			 dozaj = "1";
		        		 }
		        		 	db.query("INSERT INTO oreOrar (idOrar, ora, minut, dozaj) VALUES ('"+escapeSql(idO)+"', " +
	        		 			" '"+map.get("ora")+"', '"+map.get("minute")+"', '"+escapeSql(dozaj)+"' )", Database.INSERT);
					}
		        	 
		         }
			 	
			 		
			 	result = true;
			 }	
    	       
         
    	}catch(Exception ex){
    		Functions.MakeToast(this, ex.toString());
    	}
    	return result;
    }
    /**
     * Returns one Calendar per ticked weekday box, in order from Monday to Sunday; each starts
     * from the current time with DAY_OF_WEEK set, so it falls in the current week.
     */
    public ArrayList<Calendar> getDays(){
    	ArrayList<Calendar> cals = new ArrayList<Calendar>();
    	Calendar cal = Calendar.getInstance();
    	 if(vi != null){
    	Checkable monday = (Checkable)vi.findViewById(R.id.luni);
    	if(monday.isChecked()){
    		cal = Calendar.getInstance();
    		cal.set(Calendar.DAY_OF_WEEK,
	                 Calendar.MONDAY);
    		cals.add(cal);
    	}
    	Checkable tuesday = (Checkable)vi.findViewById(R.id.marti);
    	if(tuesday.isChecked()){
    		cal = Calendar.getInstance();
    		cal.set(Calendar.DAY_OF_WEEK,
	                 Calendar.TUESDAY);
    		cals.add(cal);
    	}
    	Checkable wednesday = (Checkable)vi.findViewById(R.id.miercuri);
    	if(wednesday.isChecked()){
    		cal = Calendar.getInstance();
    		cal.set(Calendar.DAY_OF_WEEK,
	                 Calendar.WEDNESDAY);
    		cals.add(cal);
    	}
    	Checkable thursday = (Checkable)vi.findViewById(R.id.joi);
    	if(thursday.isChecked()){
    		cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_WEEK,
	                 Calendar.THURSDAY);
			cals.add(cal);
    	}
    	Checkable friday = (Checkable)vi.findViewById(R.id.vineri);
    	if(friday.isChecked()){
    		cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_WEEK,
	                 Calendar.FRIDAY);
			cals.add(cal);
    	}
    	Checkable saturday = (Checkable)vi.findViewById(R.id.sambata);
    	if(saturday.isChecked()){
    		cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_WEEK,
	                 Calendar.SATURDAY);
			cals.add(cal);
    	}
    	Checkable sunday = (Checkable)vi.findViewById(R.id.duminica);
    	if(sunday.isChecked()){
    		cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_WEEK,
	                 Calendar.SUNDAY);
			cals.add(cal);
    	}
    	}else{
    		cals = null;
    	}
    	return cals;    
    }
    /**
     * Inserts a schedule row only while idOrar is "0", and otherwise returns true without writing.
     * The new id is read back as the newest row with the same reminder and start date and kept in
     * idOrar, so later updateData calls update that row.
     */
    private boolean insertData(String idO){
   	    boolean result = false;
       	try{
       		if(idOrar.contentEquals("0")){
       		String idMedicament = escapeSql(getIntent().getCharSequenceExtra("idMedicament").toString());
       		String dataInceput = mDay+"."+(mMonth+1)+"."+mYear;
       		
       		EditText t = (EditText)findViewById(R.id.valoare_repetare);
       		 String repeta = t.getText().toString();
       		 EditText t1 = (EditText)findViewById(R.id.perioada);
       		 
       		 String durata = t1.getText().toString();
       		Spinner s = (Spinner)findViewById(R.id.mod_repetare);
       		String tip =String.valueOf(s.getSelectedItemId());
   			 // The same empty-field rule as updateData, so a schedule row is never created without
   			 // a duration and a repeat value.
   			 if(durata.contentEquals("") || repeta.contentEquals("")){
   			 	Functions.MakeToast(this, R.string.message_completare_durata_repetare);
   			 	result = false;
   			 }else{
   			 	db.query("INSERT INTO orarMedicatie (idReminder, dataInceput, luna, zi, an," +
	    						" durata, tip, repeta) VALUES ('"
   		    			+idMedicament+"',  '"+dataInceput+"', '"+mMonth+"', '"+mDay+"', '"+mYear+"', " +
   		    					"'"+escapeSql(durata)+"', '"+tip+"', '"+escapeSql(repeta)+"' )", Database.INSERT);
   			 	//Get id of the inserted schedule
   			 	db = new Database(getApplicationContext());
 			 	// ORDER BY id DESC puts the row just inserted first when earlier rows share this
 			 	// reminder and start date.
 			 	Cursor c = db.query("SELECT * FROM orarMedicatie WHERE idReminder = '"+idMedicament+"' AND " +
	    					" dataInceput = '"+dataInceput+"' ORDER BY id DESC", Database.SELECT);
 			 	c.moveToFirst();
 			 	idOrar = c.getString(c.getColumnIndex("id"));
			 	c.close();
   			 		
   			 	result = true;
   			 }	
       	}else{
       	  
       	    result = true;
   		    
       	}
           
       	}catch(Exception ex){
       		Functions.MakeToast(this, ex.toString());
       	}
       	return result;
    }
	
	

	/**
	 * Inflates the interval_tratament menu; the screen defines no item handlers of its own.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.interval_tratament, menu);
		return true;
	}

}
