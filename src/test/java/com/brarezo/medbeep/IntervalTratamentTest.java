/*
 * Tests the IntervalTratament screen and the TemplateOrar list by driving their views as a user
 * would and reading the stored orarMedicatie and oreOrar rows back with SQL. A new schedule opens
 * with idOrar 0 and an existing one with its id; saving, or going back twice, writes the schedule
 * and keeps only its checked hours. The hour list's recycled rows, the example text's timer after
 * the screen is destroyed and the template list's refresh on resume are checked as well.
 */
package com.brarezo.medbeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

/** Jobs 13 and 14: an interval schedule, and the list of a reminder's schedules. */
@Config(qualifiers = "h1200dp")
public class IntervalTratamentTest extends AppTest {

	private String reminder() {
		// zileRecomandate 21 is what a new schedule's screen shows in perioada, as the first test
		// checks.
		return insert("INSERT INTO reminder (numeMedicament, zileRecomandate, unitateMasura, numePersoana) VALUES ('Aspirina', '21', 'comprimate', 'Ana')");
	}

	/** A schedule every 3 days for 9 days from 10 June 2027, with a dose at 07:05. */
	private String scheduleOf(String reminder) {
		// luna is one below the month in dataInceput, the same offset the saved rows in
		// storesAnIntervalScheduleWithItsHours show.
		String orar = insert("INSERT INTO orarMedicatie (idReminder, dataInceput, zi, luna, an, durata, tip, repeta) VALUES ('" + reminder + "', '10.6.2027', '10', '5', '2027', '9', '0', '3')");
		exec("INSERT INTO oreOrar (idOrar, ora, minut, dozaj) VALUES ('" + orar + "', '7', '5', '1')");
		return orar;
	}

	private static ActivityController<IntervalTratament> screen(String idOrar, String idMedicament) {
		// Returns the controller rather than the activity, so a test can later pause, stop or
		// destroy the screen.
		return start(IntervalTratament.class, new Intent(RuntimeEnvironment.getApplication(), IntervalTratament.class)
				.putExtra("idOrar", idOrar).putExtra("idMedicament", idMedicament));
	}

	private static IntervalTratament interval(String idOrar, String idMedicament) {
		return screen(idOrar, idMedicament).get();
	}

	private static View hourRow(IntervalTratament interval, int position) {
		// position indexes the views the ListView currently holds, not adapter positions; the
		// tests rely on every hour row being laid out at once.
		return ((ListView) interval.findViewById(R.id.listView_ore)).getChildAt(position);
	}

	@Test
	public void storesAnIntervalScheduleWithItsHours() {
		String r = reminder();
		IntervalTratament interval = interval("0", r);
		assertEquals("21", ((EditText) interval.findViewById(R.id.perioada)).getText().toString());

		click(withText(interval, str(R.string.config_ore)));
		// With no repetition value, config_ore only shows a toast and stores nothing.
		assertEquals("Completeaza la cate zile se repeta medicatia", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("orarMedicatie"));

		type(interval.findViewById(R.id.valoare_repetare), "2");
		type(interval.findViewById(R.id.perioada), "");
		click(withText(interval, str(R.string.config_ore)));
		assertEquals(str(R.string.message_completare_durata_repetare), ShadowToast.getTextOfLatestToast());
		// The hours tab stays hidden while any input is missing.
		assertFalse(interval.findViewById(R.id.tab1).isShown());
		((Spinner) interval.findViewById(R.id.mod_repetare)).setSelection(1);
		type(interval.findViewById(R.id.perioada), "14");
		click(interval.findViewById(R.id.button_data));
		// Calendar.MARCH is 2: the button and dataInceput show month 3, while the stored luna
		// column keeps 2.
		pickDate(2027, Calendar.MARCH, 1);
		assertEquals("01.03.2027", ((Button) interval.findViewById(R.id.button_data)).getText().toString());
		// The example text is refreshed by a delayed main-looper task, so the looper is run 300 ms
		// forward before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("Exemplu: la fiecare 2 saptamani, timp de 14 zile ", ((TextView) interval.findViewById(R.id.exemplu_repetari)).getText().toString());

		click(withText(interval, str(R.string.config_ore)));
		assertTrue(interval.findViewById(R.id.tab1).isShown());
		// Six hour rows, each with a time button, a checkbox and a dose field.
		assertEquals(6, ((ListView) interval.findViewById(R.id.listView_ore)).getChildCount());
		assertEquals("comprimate", ((TextView) hourRow(interval, 0).findViewById(R.id.unitateMasura)).getText().toString());
		click(hourRow(interval, 0).findViewById(R.id.get_Timer));
		pickTime(8, 0);
		type(hourRow(interval, 0).findViewById(R.id.edit_doza7), "2");
		click(hourRow(interval, 5).findViewById(R.id.get_Timer));
		pickTime(21, 15);
		click(interval.findViewById(R.id.save));

		assertTrue(interval.isFinishing());
		// The stored row holds the zero-based luna, dataInceput in display form, the duration, tip
		// 1 from spinner selection 1, and repeta 2.
		assertEquals(r + "|1.2.2027|1.3.2027|14|1|2", value("SELECT idReminder || '|' || zi || '.' || luna || '.' || an || '|' || dataInceput || '|' || durata || '|' || tip || '|' || repeta FROM orarMedicatie"));
		// Only rows given a time are saved, in id order: row 0 with the typed dose 2 and row 5
		// with the default dose 1.
		assertEquals("8:0:2,21:15:1", value("SELECT GROUP_CONCAT(ora || ':' || minut || ':' || dozaj) FROM (SELECT * FROM oreOrar ORDER BY id)"));
	}

	@Test
	public void editsAScheduleAndReplacesItsHours() {
		String r = reminder();
		String orar = scheduleOf(r);
		exec("INSERT INTO oreOrar (idOrar, ora, minut, dozaj) VALUES ('" + orar + "', '19', '0', '1')");
		IntervalTratament interval = interval(orar, r);
		assertEquals("3", ((EditText) interval.findViewById(R.id.valoare_repetare)).getText().toString());
		assertEquals("9", ((EditText) interval.findViewById(R.id.perioada)).getText().toString());
		// Opening an existing schedule fills the fields from its row, and the date button pads day
		// and month to two digits.
		assertEquals("10.06.2027", ((Button) interval.findViewById(R.id.button_data)).getText().toString());

		click(withText(interval, str(R.string.config_ore)));
		// Hour rows load in id order, so row 0 holds the first stored hour and row 1 holds the
		// extra one inserted above.
		assertEquals("07:05", ((Button) hourRow(interval, 0).findViewById(R.id.get_Timer)).getText().toString());
		((CheckBox) hourRow(interval, 1).findViewById(R.id.check_ora)).setChecked(false);
		type(hourRow(interval, 0).findViewById(R.id.edit_doza7), "3");
		type(interval.findViewById(R.id.perioada), "12");
		// Two back presses with the looper run between them end the screen; the rows checked below
		// show the edits were stored on the way out.
		interval.onBackPressed();
		idle();
		interval.onBackPressed();

		assertTrue(interval.isFinishing());
		// Editing keeps a single orarMedicatie row and leaves only the still-checked hour, with
		// its new dose.
		assertEquals(1, count("orarMedicatie"));
		assertEquals("12", value("SELECT durata FROM orarMedicatie"));
		assertEquals("7:5:3", value("SELECT GROUP_CONCAT(ora || ':' || minut || ':' || dozaj) FROM oreOrar"));
	}

	/** LazyAdapter: the list hands a row's view to another hour as it scrolls. */
	@Test
	public void aRecycledHourRowShowsAndEditsItsOwnHour() {
		String r = reminder();
		ActivityController<IntervalTratament> screen = screen(scheduleOf(r), r);
		IntervalTratament interval = screen.get();
		click(withText(interval, str(R.string.config_ore)));
		ListView lista = interval.findViewById(R.id.listView_ore);

		// Passing another row's view as convertView mimics scrolling; position 2 must show the
		// unset-time label and an unchecked box despite row 0's content.
		View third = lista.getAdapter().getView(2, hourRow(interval, 0), lista);
		assertEquals(str(R.string.select_ora), ((Button) third.findViewById(R.id.get_Timer)).getText().toString());
		assertFalse(((CheckBox) third.findViewById(R.id.check_ora)).isChecked());
		// The dose typed here belongs to position 2, which has no time, so it must not be saved.
		type(third.findViewById(R.id.edit_doza7), "4");
		View first = lista.getAdapter().getView(0, hourRow(interval, 2), lista);
		// Recycling the view back to position 0 must restore that row's own time.
		assertEquals("07:05", ((Button) first.findViewById(R.id.get_Timer)).getText().toString());
		click(interval.findViewById(R.id.save));
		// Only the first hour is saved, and its dose 1 is untouched by the edit made at position
		// 2.
		assertEquals("7:5:1", value("SELECT GROUP_CONCAT(ora || ':' || minut || ':' || dozaj) FROM oreOrar"));

		// The example text is no longer refreshed once the screen is gone.
		screen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A next scheduled time of zero means the main looper's queue holds no task after the
		// destroy.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void templateListsTheSchedulesAndOpensThem() throws Exception {
		String r = reminder();
		String first = insert("INSERT INTO orarMedicatie (idReminder, dataInceput, zi, luna, an, durata, tip, repeta) VALUES ('" + r + "', '1.3.2027', '1', '2', '2027', '14', '1', '2')");
		exec("INSERT INTO oreOrar (idOrar, ora, minut, dozaj) VALUES ('" + first + "', '8', '0', '1')");
		// Without dataInceput the list builds the start from zi, luna plus one and an, so luna 2
		// shows as month 03.
		exec("INSERT INTO orarMedicatie (idReminder, zi, luna, an, durata, tip, repeta) VALUES ('" + r + "', '15', '2', '2027', '7', '0', '1')");
		ActivityController<TemplateOrar> controller = Robolectric.buildActivity(TemplateOrar.class,
				new Intent(RuntimeEnvironment.getApplication(), TemplateOrar.class).putExtra("idOrar", "0").putExtra("idMedicament", r)).setup();
		TemplateOrar template = controller.get();
		ListView lista = template.findViewById(R.id.listview_template);
		assertEquals(2, lista.getChildCount());
		assertEquals("La fiecare 2 saptamani, timp de 14 zile, din 01.03.2027",
				((TextView) lista.getChildAt(0).findViewById(R.id.text_template_orar_item)).getText().toString());
		assertEquals("La fiecare 1 zile, timp de 7 zile, din 15.03.2027",
				((TextView) lista.getChildAt(1).findViewById(R.id.text_template_orar_item)).getText().toString());

		lista.performItemClick(lista.getChildAt(0), 0, 0);
		Intent i = next(template);
		assertEquals(IntervalTratament.class.getName(), i.getComponent().getClassName());
		// A tap on a row opens IntervalTratament with that schedule's id and the reminder id as
		// CharSequence extras.
		assertEquals(first, i.getCharSequenceExtra("idOrar").toString());
		assertEquals(r, i.getCharSequenceExtra("idMedicament").toString());

		// A second schedule from the first one's start date leaves the first one as it was.
		click(template.findViewById(R.id.add));
		// The add button starts a screen for a new schedule, and follow opens it with the started
		// intent.
		IntervalTratament interval = (IntervalTratament) follow(template);
		type(interval.findViewById(R.id.valoare_repetare), "1");
		click(interval.findViewById(R.id.button_data));
		pickDate(2027, Calendar.MARCH, 1);
		click(withText(interval, str(R.string.config_ore)));
		click(hourRow(interval, 0).findViewById(R.id.get_Timer));
		pickTime(12, 0);
		click(interval.findViewById(R.id.save));
		// Saving the new schedule leaves the first one's fields and single hour unchanged.
		assertEquals("1.3.2027|14|1|2|8:0:1", value("SELECT dataInceput || '|' || durata || '|' || tip || '|' || repeta || '|' || (SELECT GROUP_CONCAT(ora || ':' || minut || ':' || dozaj) FROM oreOrar WHERE idOrar = o.id) FROM orarMedicatie o WHERE id = " + first));
		// The newest schedule, the one with the highest id, holds only the 12:00 hour.
		assertEquals("12:0:1", value("SELECT GROUP_CONCAT(ora || ':' || minut || ':' || dozaj) FROM oreOrar WHERE idOrar = (SELECT MAX(id) FROM orarMedicatie)"));
		controller.pause().resume();
		idle();
		// After a pause and resume, the list shows all three schedules.
		assertEquals(3, lista.getChildCount());
	}
}
