package com.brarezo.medbeep;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Opened from the dose notification: lists the announced doses still waiting for an answer, one
 * per dose hour, so each can be marked taken, snoozed or cancelled.
 */
public class TheSnooze extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_the_snooze);

		Database db = new Database(this);
		// MAX picks the newest snooze of each dose hour, and SQLite takes the other columns from
		// that row.
		Cursor c = db.query("SELECT MAX(s.id), s.idMedicament, s.idOra, s.an, s.luna, s.zi, s.ora, s.minut, s.idCalendar, "
				+ "r.numePersoana, r.numeMedicament, r.tipMedicament, r.modAdministrare, r.recomandare, r.nota, r.voce, r.poza, "
				+ "cs.ora, cs.minut, cs.zi, cs.luna, cs.an "
				+ "FROM snooze AS s INNER JOIN reminder AS r ON r.id = s.idMedicament "
				+ "INNER JOIN calendarSnooze AS cs ON cs.id = s.idCalendar "
				+ "WHERE s.id IN (SELECT idSnooze FROM snoozeAnuntat) GROUP BY s.idOra", Database.SELECT);

		String[] keys = { null, "id", "idOra", "an", "luna", "zi", "ora", "minut", "idCalendar", "numePersoana",
				"numeMedicament", "tipMedicament", "modAdministrare", "recomandare", "nota", "voce", "poza" };
		ArrayList<HashMap<String, String>> doze = new ArrayList<HashMap<String, String>>();
		while (c.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			for (int i = 1; i < keys.length; i++) {
				map.put(keys[i], c.getString(i));
			}
			map.put("orarText", String.format(getString(R.string.format_ora), c.getInt(17), c.getInt(18)));
			map.put("dataMedicament", String.format(getString(R.string.format_data), c.getInt(19), c.getInt(20) + 1, c.getInt(21)));
			doze.add(map);
		}
		c.close();

		if (doze.isEmpty()) {
			finish();
			return;
		}
		((ListView) findViewById(R.id.lista)).setAdapter(new LazyAdapter(this, doze, 4));
	}
}
