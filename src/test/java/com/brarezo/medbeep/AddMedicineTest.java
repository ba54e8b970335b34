/*
 * Drives the AddMedicine screen as a user would, typing, clicking and picking dates and times,
 * then reads back what it stored through SQL on the reminder, orarMedicatie, oreOrar and
 * calendarSnooze tables. Each test seeds the rows it needs first. storedReminder builds a reminder
 * with one schedule, so the editing cases have both past and future planned doses to check.
 */
package com.brarezo.medbeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

/** Jobs 6, 7 and 8: a new medicine, its details edited, a schedule added or edited. */
public class AddMedicineTest extends AppTest {

	/**
	 * Clicks save and blocks until the screen is finishing, so the checks that follow see the rows
	 * it wrote.
	 */
	private static void save(final AddMedicine add) throws Exception {
		click(add.findViewById(R.id.save));
		waitFor(add::isFinishing);
	}

	/**
	 * Takes extras as key, value pairs: intent("idOrar", "0", "idMedicament", id) puts two extras,
	 * and an odd count throws at k + 1.
	 */
	private static Intent intent(String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AddMedicine.class);
		for (int k = 0; k < extras.length; k += 2) {
			i.putExtra(extras[k], extras[k + 1]);
		}
		return i;
	}

	/** A reminder with one schedule of daily doses at 08:00, from three days ago for seven days. */
	private String[] storedReminder() {
		// Starting three days back puts doses on three past days, then on today and three more
		// days. The schedule edit test relies on this split.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, -3);
		String r = insert("INSERT INTO reminder (numeMedicament, tipMedicament, modAdministrare, recomandare, dozaDisponibila, zileRecomandate, nota, numePersoana, unitateMasura, voce, poza) "
				+ "VALUES ('Aspirina', 'Comprimate', 'Oral', 'Dupa masa', '20', '7', '', 'Ana', 'comprimate', '', '')");
		// luna is written from Calendar.MONTH, so it is 0-based like the rows the screen writes.
		String o = insert("INSERT INTO orarMedicatie (idReminder, zi, luna, an, durata, tip, repeta, zileSelectate) VALUES ('" + r + "', '"
				+ start.get(Calendar.DATE) + "', '" + start.get(Calendar.MONTH) + "', '" + start.get(Calendar.YEAR) + "', '7', '1', '', '')");
		String ora = insert("INSERT INTO oreOrar (idOrar, ora, minut, dozaj) VALUES ('" + o + "', '8', '0', '1')");
		for (int d = 0; d < 7; d++) {
			exec("INSERT INTO calendarSnooze (zi, luna, an, ora, minut, idOra, idOrar, idMedicament) VALUES ('" + start.get(Calendar.DATE) + "', '"
					+ start.get(Calendar.MONTH) + "', '" + start.get(Calendar.YEAR) + "', '8', '0', '" + ora + "', '" + o + "', '" + r + "')");
			// Calendar.add rolls over the ends of months and years, so the seven days stay
			// consecutive.
			start.add(Calendar.DATE, 1);
		}
		return new String[] { r, o };
	}

	@Test
	public void newMedicineOnWeekdaysStoresItsScheduleHoursAndPlannedDoses() throws Exception {
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		AddMedicine add = open(AddMedicine.class);
		// On a new medicine, the one stored person is already shown.
		assertEquals("Ana", ((TextView) add.findViewById(R.id.add_medicine_persoana)).getText().toString());

		type(add.findViewById(R.id.add_medicine_nume), "Paracetamol");
		((Spinner) add.findViewById(R.id.add_medicine_tip_medicament)).setSelection(2);
		((Spinner) add.findViewById(R.id.add_medicine_recomandare)).setSelection(3);
		type(add.findViewById(R.id.add_medicine_cantitate), "30");
		type(add.findViewById(R.id.add_medicine_zile_tratament), "14");
		type(add.findViewById(R.id.add_medicine_nota), "cu apa");
		// Wednesday is picked before Monday, yet the summary and zileSelectate both list Monday
		// first.
		click(add.findViewById(R.id.toggle_button_miercuri));
		click(add.findViewById(R.id.toggle_button_luni));
		type(add.findViewById(R.id.add_medicine_timp_de), "14");
		click(add.findViewById(R.id.add_medicine_data_layout));
		pickDate(2027, Calendar.JANUARY, 4);
		LinearLayout hours = add.findViewById(R.id.add_medicine_hours);
		// After the second row gets 20:30 and dose 2 there are three rows, yet the summary names
		// only two hours.
		click(hours.getChildAt(1));
		pickTime(20, 30);
		type(hours.getChildAt(1).findViewById(R.id.add_medicine_ora_dozaj), "2");
		assertEquals(3, hours.getChildCount());
		// The looper is run for 500 ms so the summary shows the latest changes before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("Luni, Miercuri, timp de 14 zile, la orele: 08:00, 20:30",
				((TextView) add.findViewById(R.id.add_medicine_calendar_text_1)).getText().toString());

		save(add);
		// Spinner positions 2 and 3 are stored as Comprimate and Dupa masa, and that type gives
		// the unit pastile.
		assertEquals("Paracetamol|Comprimate|Dupa masa|30|14|cu apa|Ana|pastile",
				value("SELECT numeMedicament || '|' || tipMedicament || '|' || recomandare || '|' || dozaDisponibila || '|' || zileRecomandate || '|' || nota || '|' || numePersoana || '|' || unitateMasura FROM reminder"));
		// January is stored as 0, so the date reads 4.0.2027, and the weekdays are kept as "1, 3,
		// " with a trailing separator.
		assertEquals("4.0.2027|14|1, 3, ", value("SELECT zi || '.' || luna || '.' || an || '|' || durata || '|' || zileSelectate FROM orarMedicatie"));
		assertEquals("08:00:1,20:30:2", value("SELECT GROUP_CONCAT(ora || ':' || minut || ':' || dozaj) FROM oreOrar"));
		// Mondays and Wednesdays of the 14 days from Monday 4 January, at both hours.
		assertEquals("4 8,4 20,6 8,6 20,11 8,11 20,13 8,13 20",
				value("SELECT GROUP_CONCAT(zi || ' ' || ora) FROM (SELECT zi, ora FROM calendarSnooze ORDER BY CAST(zi AS INTEGER), CAST(ora AS INTEGER))"));
		// Every planned dose points at the single reminder row.
		assertEquals(value("SELECT id FROM reminder"), value("SELECT DISTINCT idMedicament FROM calendarSnooze"));
	}

	@Test
	public void periodicMedicinePlansEveryNthDay() throws Exception {
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		AddMedicine add = open(AddMedicine.class);
		// Choosing periodic shows the period field. With period 3 over 10 days, doses fall on days
		// 0, 3, 6 and 9 from today, which makes four rows.
		click(add.findViewById(R.id.add_medicine_periodic));
		assertTrue(add.findViewById(R.id.add_medicine_perioada).isShown());
		type(add.findViewById(R.id.add_medicine_perioada), "3");
		type(add.findViewById(R.id.add_medicine_timp_de), "10");
		save(add);

		// A periodic schedule keeps its period in repeta and no weekdays.
		assertEquals("3|", value("SELECT repeta || '|' || zileSelectate FROM orarMedicatie"));
		Calendar day = Calendar.getInstance();
		StringBuilder expected = new StringBuilder();
		// The loop builds the same days: i takes 0, 3, 6 and 9, each step adds three days, and the
		// month stays 0-based as stored.
		for (int i = 0; i < 10; i += 3) {
			expected.append(expected.length() > 0 ? "," : "").append(day.get(Calendar.DATE)).append('.').append(day.get(Calendar.MONTH));
			day.add(Calendar.DATE, 3);
		}
		// Ordering by id checks that the doses were inserted in date order.
		assertEquals(expected.toString(), value("SELECT GROUP_CONCAT(zi || '.' || luna) FROM (SELECT zi, luna FROM calendarSnooze ORDER BY id)"));
	}

	/** AudioRecorder: a voice note recorded and played back, from its stored path. */
	@Test
	public void voiceNoteIsRecordedAndPlayedBack() throws Exception {
		// Every media source reports 2000 ms, so the playback below ends before the 2100 ms the
		// looper is advanced.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(2000, 0));
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		AddMedicine add = open(AddMedicine.class);
		View record = add.findViewById(R.id.add_medicine_voice_rec);
		// The first click starts recording and the second stops it.
		click(record);
		click(record);
		type(add.findViewById(R.id.add_medicine_timp_de), "1");
		save(add);

		String voce = value("SELECT voce FROM reminder");
		assertTrue(voce, new File(voce).isFile());
		// The note sits in the media folder of external storage, where AudioRecorder puts new
		// notes.
		assertTrue(voce.startsWith(android.os.Environment.getExternalStorageDirectory().getPath() + "/media/"));

		// The next new medicine, with no recording, names no recorded file.
		add = open(AddMedicine.class);
		type(add.findViewById(R.id.add_medicine_timp_de), "1");
		save(add);
		String next = value("SELECT voce FROM reminder ORDER BY id DESC");
		assertFalse(next, next.equals(voce) || new File(next).exists());

		final MediaPlayer[] player = new MediaPlayer[1];
		// Captures the player the screen creates so that its state can be checked.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
		AddMedicine edit = open(AddMedicine.class, intent("idReminder", value("SELECT id FROM reminder")));
		click(edit.findViewById(R.id.add_medicine_voice_play));
		assertTrue(player[0].isPlaying());
		assertEquals(2000, player[0].getDuration());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertFalse(player[0].isPlaying());
		// Once the clip has ended, the voice layout is collapsed to width 0.
		assertEquals(0, edit.findViewById(R.id.add_medicine_voice_layout).getLayoutParams().width);
	}

	@Test
	public void theSummaryStopsWithTheScreen() {
		// The screen is shown and torn down. A second later no task is left on the main looper, so
		// nothing the screen scheduled outlives it.
		start(AddMedicine.class, intent()).pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void anEmptyDurationShowsTheHoursError() throws Exception {
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		// With no duration typed, save refuses the hours and shows this toast.
		save(open(AddMedicine.class));
		assertEquals("Eroare introducere ore", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playingWithoutAVoiceNoteDoesNothing() {
		// With no person and no voice note, the play button must neither throw nor close the
		// screen.
		AddMedicine add = open(AddMedicine.class);
		click(add.findViewById(R.id.add_medicine_voice_play));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(add.isFinishing());
	}

	@Test
	public void editingTheDetailsKeepsTheSchedules() throws Exception {
		String[] stored = storedReminder();
		// An intent with only idReminder opens the details form, with the schedule part hidden.
		AddMedicine edit = open(AddMedicine.class, intent("idReminder", stored[0]));
		assertEquals("Aspirina", ((EditText) edit.findViewById(R.id.add_medicine_nume)).getText().toString());
		assertEquals("Dupa masa", ((Spinner) edit.findViewById(R.id.add_medicine_recomandare)).getSelectedItem());
		assertTrue(!edit.findViewById(R.id.medicine_calendar_schedule_layout).isShown());

		type(edit.findViewById(R.id.add_medicine_nume), "Aspirina Plus");
		type(edit.findViewById(R.id.add_medicine_cantitate), "40");
		// Saving the details updates the reminder row in place and leaves its schedule, its hour
		// and its seven doses untouched.
		save(edit);

		assertEquals("Aspirina Plus|40|Ana", value("SELECT numeMedicament || '|' || dozaDisponibila || '|' || numePersoana FROM reminder"));
		assertEquals(1, count("reminder"));
		assertEquals(stored[1], value("SELECT id FROM orarMedicatie"));
		assertEquals(1, count("oreOrar"));
		assertEquals(7, count("calendarSnooze"));
	}

	@Test
	public void addingAScheduleKeepsTheOldOne() throws Exception {
		String[] stored = storedReminder();
		// idOrar "0" together with idMedicament adds a schedule to an existing reminder, with the
		// details hidden.
		AddMedicine add = open(AddMedicine.class, intent("idOrar", "0", "idMedicament", stored[0]));
		assertTrue(!add.findViewById(R.id.medicine_details).isShown());
		click(add.findViewById(R.id.toggle_button_luni));
		type(add.findViewById(R.id.add_medicine_timp_de), "7");
		click(((LinearLayout) add.findViewById(R.id.add_medicine_hours)).getChildAt(0));
		pickTime(12, 0);
		// Mondays only, over seven days, at 12:00: any seven consecutive days hold exactly one
		// Monday, so one dose is planned.
		save(add);

		assertEquals(1, count("reminder"));
		assertEquals(2, count("orarMedicatie WHERE idReminder = " + stored[0]));
		String added = value("SELECT MAX(id) FROM orarMedicatie");
		assertEquals(1, count("oreOrar WHERE idOrar = " + added));
		assertEquals(1, count("calendarSnooze WHERE idOrar = " + added));
		// The first schedule keeps all seven of its doses.
		assertEquals(7, count("calendarSnooze WHERE idOrar = " + stored[1]));
	}

	/** The old schedule goes with its hours and its planned doses from today on; past doses stay. */
	@Test
	public void editingAScheduleReplacesItsHoursAndFutureDoses() throws Exception {
		String[] stored = storedReminder();
		// Editing schedule stored[1] loads its hour as stored, unpadded as 8:0.
		AddMedicine edit = open(AddMedicine.class, intent("idOrar", stored[1], "idMedicament", stored[0]));
		LinearLayout hours = edit.findViewById(R.id.add_medicine_hours);
		assertEquals("8:0", ((TextView) hours.getChildAt(0).findViewById(R.id.add_medicine_ora_h)).getText().toString());
		click(hours.getChildAt(0));
		pickTime(9, 15);
		type(edit.findViewById(R.id.add_medicine_timp_de), "5");
		save(edit);

		// The old schedule and its hours are deleted. A new schedule row replaces it, and its hour
		// is stored padded as 09:15.
		assertEquals(0, count("orarMedicatie WHERE id = " + stored[1]));
		assertEquals(0, count("oreOrar WHERE idOrar = " + stored[1]));
		String replaced = value("SELECT id FROM orarMedicatie");
		assertEquals("09:15", value("SELECT ora || ':' || minut FROM oreOrar WHERE idOrar = " + replaced));
		assertEquals(1, count("oreOrar"));
		// Of the old doses, the three days before today stay.
		assertEquals(3, count("calendarSnooze WHERE idOrar = " + stored[1]));
		// The five-day duration gives five doses at the new time.
		assertEquals(5, count("calendarSnooze WHERE idOrar = " + replaced + " AND ora = '9' AND minut = '15'"));
	}
}
