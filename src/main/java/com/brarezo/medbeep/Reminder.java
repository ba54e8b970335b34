/*
 * Starts the dose notification service, makes sure the media folder exists and lists the persons
 * of the persoane table, opening FirstTime on top of itself while that table is empty. The list is
 * rebuilt in onResume. A tapped row opens ViewMedicine for that person, and the menu and the add
 * button open the other screens.
 */
package com.brarezo.medbeep;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Launcher: starts the dose alarms and lists the persons, or opens FirstTime while there is none.
 */
public class Reminder extends Activity {

	Database db;
	/**
	 * Each row is a map with "text" for the name and "poza" for the picture path. onResume
	 * replaces the whole list, and the click listener reads this field only when a row is tapped,
	 * so positions match the adapter built from the same list.
	 */
	ArrayList<HashMap<String, String>> persoane = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reminder);

		db = new Database(this);
		startService(new Intent(this, BackgroundNotification.class));
		// The pictures and voice notes of every screen go to this folder.
		new File(Environment.getExternalStorageDirectory(), "media").mkdirs();

		Cursor c = db.query("SELECT id FROM persoane", Database.SELECT);
		// Only the count matters here. Reminder stays below FirstTime, so returning lands here and
		// onResume reloads the persons.
		if (c.getCount() == 0) {
			startActivity(new Intent(this, FirstTime.class));
		}
		c.close();

		((ListView) findViewById(R.id.lista)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(getApplicationContext(), ViewMedicine.class);
				// The extra named idPersoana carries the person's name from the nume column, not
				// the row id.
				i.putExtra("idPersoana", persoane.get(position).get("text"));
				startActivity(i);
			}
		});

		findViewById(R.id.adauga_medicament).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), AddMedicine.class));
			}
		});
	}

	/**
	 * The list is built anew each time the screen shows, so persons added elsewhere appear.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		persoane = new ArrayList<HashMap<String, String>>();
		Cursor c = db.query("SELECT nume, poza FROM persoane", Database.SELECT);
		while (c.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("text", c.getString(0));
			map.put("poza", c.getString(1));
			persoane.add(map);
		}
		c.close();
		((ListView) findViewById(R.id.lista)).setAdapter(new LazyAdapter(this, persoane, 5));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_reminder, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each item id is checked on its own, and the result always comes from super.
		if (item.getItemId() == R.id.add) {
			startActivity(new Intent(this, Add.class));
		}
		if (item.getItemId() == R.id.persons) {
			startActivity(new Intent(this, Persons.class));
		}
		if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, Settings.class));
		}
		return super.onOptionsItemSelected(item);
	}
}
