/*
 * Shows the schedules that orarMedicatie holds for one reminder, one line each with its repeat
 * count, unit, duration and start date. The ids of the schedules are kept in a list parallel to
 * the rows. Tapping a row sends that id to IntervalTratament and the add button sends "0".
 * onResume reloads both lists when the screen returns.
 */
package com.brarezo.medbeep;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the schedules of the reminder idMedicament; a schedule opens in IntervalTratament, and the
 * add button starts a new one there.
 */
public class TemplateOrar extends Activity {

	Database db;
	String idMedicament;
	/**
	 * Holds the schedule id of each row at the same position as the adapter's list. onResume
	 * builds the two together.
	 */
	ArrayList<String> idOrare = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orar_medicatie);

		db = new Database(this);
		// The intent must carry idMedicament, or toString throws; a plain String extra reads fine,
		// since String is a CharSequence.
		idMedicament = getIntent().getCharSequenceExtra("idMedicament").toString();

		((ListView) findViewById(R.id.listview_template)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openOrar(idOrare.get(position));
			}
		});

		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOrar("0");
			}
		});
	}

	/**
	 * Rebuilt on every return from IntervalTratament.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		String[] unitati = getResources().getStringArray(R.array.interval_repetare);
		ArrayList<HashMap<String, String>> orare = new ArrayList<HashMap<String, String>>();
		idOrare = new ArrayList<String>();

		Cursor c = db.query("SELECT id, repeta, tip, durata, zi, luna, an FROM orarMedicatie WHERE idReminder = ?",
				Database.SELECT, idMedicament);
		while (c.moveToNext()) {
			// luna is stored 0-based as in Calendar, so a start stored as zi 4, luna 0, an 2027 is
			// formatted with month 1.
			String dataInceput = String.format(getString(R.string.format_data), c.getInt(4), c.getInt(5) + 1, c.getInt(6));
			HashMap<String, String> map = new HashMap<String, String>();
			// tip indexes the interval_repetare array and must lie inside it.
			map.put("text", String.format(getString(R.string.exemplu_string_repetare_item),
					c.getString(1), unitati[c.getInt(2)], c.getString(3), dataInceput));
			orare.add(map);
			idOrare.add(c.getString(0));
		}
		c.close();

		((ListView) findViewById(R.id.listview_template)).setAdapter(new LazyAdapter(this, orare, 2));
	}

	private void openOrar(String idOrar) {
		Intent i = new Intent(this, IntervalTratament.class);
		i.putExtra("idOrar", idOrar);
		i.putExtra("idMedicament", idMedicament);
		startActivity(i);
	}
}
