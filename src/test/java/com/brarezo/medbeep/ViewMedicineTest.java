/*
 * Tests ViewMedicine, which lists one person's medicines with their schedules, together with the
 * screens its row actions open: AddMedicine, Refill and Istoric_medicament. The reminder and
 * schedule helpers seed a medicine with a stock of 10 and a schedule with one 08:30 hour plus
 * planned doses on chosen day offsets. The tests drive SettingButton actions by number, then check
 * the intents started and the rows left in each table. A result from AddMedicine is handed back by
 * hand with receiveResult, because separately opened activities do not pass results to each other
 * here.
 */
package com.brarezo.medbeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/** Jobs 9, 10 and 11: a person's medicines, a refill, the history. */
public class ViewMedicineTest extends AppTest {

	/**
	 * Every reminder gets a stock of 10, 5 recommended days and the app's own recommendation text,
	 * which the list is expected to hide.
	 */
	private String reminder(String nume, String persoana, String voce) {
		return insert("INSERT INTO reminder (numeMedicament, tipMedicament, modAdministrare, recomandare, dozaDisponibila, zileRecomandate, nota, numePersoana, unitateMasura, voce, poza) VALUES ('"
				+ nume + "', 'Comprimate', 'Oral', '" + str(R.string.recomandare_t) + "', '10', '5', 'cu apa', '" + persoana + "', 'comprimate', '" + voce + "', '')");
	}

	/** A schedule of the reminder with an 08:30 dose, and a planned dose on each of the given days from today. */
	private String schedule(String idReminder, int... days) {
		Calendar today = Calendar.getInstance();
		// The schedule starts today and lasts 5 days; zileSelectate "1, 3, " is expected to read
		// as Luni, Miercuri.
		String orar = insert("INSERT INTO orarMedicatie (idReminder, zi, luna, an, durata, tip, repeta, zileSelectate) VALUES ('" + idReminder + "', '"
				+ today.get(Calendar.DATE) + "', '" + today.get(Calendar.MONTH) + "', '" + today.get(Calendar.YEAR) + "', '5', '1', '', '1, 3, ')");
		String ora = insert("INSERT INTO oreOrar (idOrar, ora, minut, dozaj) VALUES ('" + orar + "', '8', '30', '1')");
		for (int d : days) {
			Calendar day = Calendar.getInstance();
			day.add(Calendar.DATE, d);
			// Each offset d plants a planned 08:30 dose d days from today, with the zero-based
			// month as the other tables store it.
			exec("INSERT INTO calendarSnooze (zi, luna, an, ora, minut, idOra, idOrar, idMedicament) VALUES ('" + day.get(Calendar.DATE) + "', '"
					+ day.get(Calendar.MONTH) + "', '" + day.get(Calendar.YEAR) + "', '8', '30', '" + ora + "', '" + orar + "', '" + idReminder + "')");
		}
		return orar;
	}

	private ViewMedicine view(String persoana) {
		return open(ViewMedicine.class, new Intent(RuntimeEnvironment.getApplication(), ViewMedicine.class).putExtra("idPersoana", persoana));
	}

	@Test
	public void listsThePersonsMedicinesWithTheirSchedulesAndSwitchesPerson() throws Exception {
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		exec("INSERT INTO persoane (nume) VALUES ('Ion')");
		schedule(reminder("Aspirina", "Ana", ""));
		reminder("Algocalmin", "Ion", "");
		ViewMedicine view = view("Ana");
		LinearLayout rows = view.findViewById(R.id.istoric_medicamente);

		assertEquals(1, rows.getChildCount());
		assertEquals("Aspirina", ((TextView) rows.getChildAt(0).findViewById(R.id.nume_medicament)).getText().toString());
		String text = ((TextView) rows.getChildAt(0).findViewById(R.id.text)).getText().toString();
		assertTrue(text, text.contains("Ana") && text.contains("Oral") && text.contains("cu apa") && !text.contains(str(R.string.recomandare_t)));
		String orar = ((TextView) rows.getChildAt(0).findViewById(R.id.text_template_orar_item)).getText().toString();
		assertTrue(orar, orar.startsWith("Luni, Miercuri, timp de 5 zile, la orele: 08:30,"));

		Spinner persoane = view.findViewById(R.id.persoane);
		assertEquals("Ana", persoane.getSelectedItem());
		// Position 2 of the spinner is Ion; choosing position 0 later closes the screen.
		persoane.setSelection(2);
		idle();
		assertEquals("Algocalmin", ((TextView) rows.getChildAt(0).findViewById(R.id.nume_medicament)).getText().toString());
		// Ion's medicine edited: the list shows Ion's medicines again.
		choose((SettingButton) rows.getChildAt(0).findViewById(R.id.list_row_settings), 4);
		// Action 4 opens AddMedicine for editing; the save does not finish at once, so the test
		// waits for it before handing the result back, and the list must then show Ion's renamed
		// medicine.
		Intent edit = next(view);
		AddMedicine screen = open(AddMedicine.class, edit);
		type(screen.findViewById(R.id.add_medicine_nume), "Algocalmin Forte");
		click(screen.findViewById(R.id.save));
		waitFor(screen::isFinishing);
		shadowOf(view).receiveResult(edit, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals("Algocalmin Forte", ((TextView) rows.getChildAt(0).findViewById(R.id.nume_medicament)).getText().toString());
		assertFalse(view.isFinishing());
		persoane.setSelection(0);
		idle();
		assertTrue(view.isFinishing());
	}

	/** SettingButton: the actions of a medicine's row. */
	@Test
	public void rowActionsOpenTheirScreens() {
		String r = reminder("Aspirina", "Ana", "");
		ViewMedicine view = view("Ana");
		SettingButton settings = view.findViewById(R.id.list_row_settings);
		// Opening the screen starts nothing, so each next() below comes from the action just
		// chosen.
		assertEquals(null, next(view));

		// Actions 1 to 4 open, in order, AddMedicine with idMedicament, Refill, the history and
		// AddMedicine with idReminder, each carrying the reminder's id.
		String[][] expected = { { AddMedicine.class.getName(), "idMedicament" }, { Refill.class.getName(), "idReminder" },
				{ Istoric_medicament.class.getName(), "idMedicament" }, { AddMedicine.class.getName(), "idReminder" } };
		for (int action = 1; action <= 4; action++) {
			choose(settings, action);
			Intent i = next(view);
			assertEquals(expected[action - 1][0], i.getComponent().getClassName());
			assertEquals(r, i.getCharSequenceExtra(expected[action - 1][1]).toString());
		}
		choose(settings, 1);
		// Action 1 adds a schedule, marked as new by idOrar "0".
		assertEquals("0", next(view).getCharSequenceExtra("idOrar").toString());
	}

	@Test
	public void deletingAMedicineRemovesEverythingOfIt() {
		String r = reminder("Aspirina", "Ana", "");
		schedule(r, 0, 1);
		exec("INSERT INTO snooze (idMedicament) VALUES ('" + r + "')");
		exec("INSERT INTO luat (idMedicament) VALUES ('" + r + "')");
		exec("INSERT INTO anulat (idMedicament) VALUES ('" + r + "')");
		String other = reminder("Algocalmin", "Ana", "");
		schedule(other, 0);
		ViewMedicine view = view("Ana");
		View row = withText(view, "Aspirina");
		// Climb from the name text to the direct child of the list, the whole row, so its settings
		// button and its visibility can be checked.
		while (row.getParent() != view.findViewById(R.id.istoric_medicamente)) {
			row = (View) row.getParent();
		}

		// Action 5 deletes after confirmation; the other medicine keeps its one row in each
		// schedule table, while every snooze, luat and anulat row belonged to Aspirina and must
		// go.
		choose((SettingButton) row.findViewById(R.id.list_row_settings), 5);
		confirm();

		assertFalse(row.isShown());
		for (String table : new String[] { "reminder", "orarMedicatie", "calendarSnooze" }) {
			assertEquals(table, 1, count(table));
		}
		assertEquals(1, count("oreOrar"));
		for (String table : new String[] { "snooze", "luat", "anulat" }) {
			assertEquals(table, 0, count(table));
		}
	}

	/** A schedule's actions: edit, and delete with its hours and its planned doses from today on. */
	@Test
	public void scheduleActionsEditAndDelete() {
		String r = reminder("Aspirina", "Ana", "");
		Calendar nextMonth5th = Calendar.getInstance();
		nextMonth5th.add(Calendar.MONTH, 1);
		nextMonth5th.set(Calendar.DATE, 5);
		// Whole days to the 5th of next month at the current time of day, by integer division of
		// milliseconds by 86400000; for example, from 20 March at noon to 5 April at noon is 16
		// days.
		int daysToIt = (int) ((nextMonth5th.getTimeInMillis() - System.currentTimeMillis()) / 86400000L);
		// Offsets -3, 0, 2, daysToIt and 400 put one dose in the past, one today, one soon, one in
		// a later month whose day number may be below today's, and one over a year ahead.
		String orar = schedule(r, -3, 0, 2, daysToIt, 400);
		// A second schedule of the same medicine must survive the delete.
		String kept = schedule(r, 0);
		ViewMedicine view = view("Ana");
		LinearLayout schedules = view.findViewById(R.id.layer_orare_medicatie);
		SettingButton settings = schedules.getChildAt(0).findViewById(R.id.template_orar_settings);

		choose(settings, 1);
		Intent i = next(view);
		assertEquals(AddMedicine.class.getName(), i.getComponent().getClassName());
		assertEquals(orar, i.getCharSequenceExtra("idOrar").toString());
		assertEquals(r, i.getCharSequenceExtra("idMedicament").toString());

		choose(settings, 2);
		confirm();
		// Deleting removes the schedule, its hour and every planned dose from today on, so only
		// the dose three days back stays, while the other schedule's dose is untouched.
		assertFalse(schedules.getChildAt(0).isShown());
		assertEquals(kept, value("SELECT id FROM orarMedicatie"));
		assertEquals(kept, value("SELECT idOrar FROM oreOrar"));
		assertEquals(1, count("calendarSnooze WHERE idOrar = " + orar));
		assertEquals(1, count("calendarSnooze WHERE idOrar = " + kept));
	}

	@Test
	public void playsTheVoiceNoteOrSaysItCannot() throws Exception {
		// The shadow player reports a 1500 ms clip for any source so preparing can succeed, and
		// the create listener captures the player the screen makes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1500, 0));
		final MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
		File note = new File(RuntimeEnvironment.getApplication().getFilesDir(), "nota.3gp");
		// An empty file is enough for the first note's path to exist; the second note points at a
		// path with no file, which must give the error toast.
		new FileOutputStream(note).close();
		reminder("Aspirina", "Ana", note.getPath());
		reminder("Algocalmin", "Ana", "/media/lipsa");
		ViewMedicine view = view("Ana");
		LinearLayout rows = view.findViewById(R.id.istoric_medicamente);

		click(rows.getChildAt(0).findViewById(R.id.play));
		assertTrue(player[0].isPlaying());
		click(rows.getChildAt(1).findViewById(R.id.play));
		assertEquals(str(R.string.eroare_mesaj_vocal), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refillAddsTheAmountToTheStock() {
		String r = reminder("Aspirina", "Ana", "");
		Refill refill = open(Refill.class, new Intent(RuntimeEnvironment.getApplication(), Refill.class).putExtra("idReminder", r));
		assertEquals("Aspirina", ((TextView) refill.findViewById(R.id.refill_medicine_name)).getText().toString());
		assertEquals("Stoc actual: 10 comprimate", ((TextView) refill.findViewById(R.id.refill_text)).getText().toString());

		click(refill.findViewById(R.id.refill_save));
		// Saving with no amount changes nothing and keeps Refill open; 25 is then added to the
		// stock of 10, giving 35.
		assertFalse(refill.isFinishing());
		assertEquals("10", value("SELECT dozaDisponibila FROM reminder"));

		type(refill.findViewById(R.id.refill_value), "25");
		click(refill.findViewById(R.id.refill_save));
		assertEquals("35", value("SELECT dozaDisponibila FROM reminder"));
		assertTrue(refill.isFinishing());
	}
}
