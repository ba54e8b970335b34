/*
 * Exercises TheSnooze, the screen listing doses already announced for a reminder, and
 * Istoric_medicament, the history built from planned doses and their status. The dueDoses helper
 * writes the rows the notification path would leave: a schedule, one hour per dose, a planned
 * calendarSnooze row, a snooze row pointing at it and a snoozeAnuntat mark. It keeps the
 * reminder's id in a field that openSnooze sends as the notification extra, so it must run before
 * openSnooze. The tests answer doses through the row buttons, then check statuses, the taken and
 * cancelled tables and the history's colours and success rate.
 */
package com.brarezo.medbeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/** Jobs 16 and 11: the due doses answered, then the history that shows them. */
public class TheSnoozeTest extends AppTest {

	/**
	 * Shared by dueDoses, which stamps today's date on each dose, and by the check on the snooze
	 * time the user set.
	 */
	private final Calendar now = Calendar.getInstance();
	private String reminder;

	/** A reminder of the person with a dose due today at each hour, announced as the service does. */
	private void dueDoses(String persoana, int... hours) {
		reminder = insert("INSERT INTO reminder (numeMedicament, tipMedicament, modAdministrare, recomandare, nota, numePersoana, unitateMasura, voce, poza) "
				+ "VALUES ('Aspirina', 'Comprimate', 'Oral', '-', '', '" + persoana + "', 'comprimate', '', '')");
		String orar = insert("INSERT INTO orarMedicatie (idReminder, durata, tip, repeta) VALUES ('" + reminder + "', '1', '1', '')");
		// Calendar.MONTH is zero-based and is stored as it is, so luna holds the month the way the
		// screens read it back.
		String today = "'" + now.get(Calendar.DATE) + "', '" + now.get(Calendar.MONTH) + "', '" + now.get(Calendar.YEAR) + "'";
		for (int hour : hours) {
			String ora = insert("INSERT INTO oreOrar (idOrar, ora, minut, dozaj) VALUES ('" + orar + "', '" + hour + "', '0', '1')");
			String calendar = insert("INSERT INTO calendarSnooze (zi, luna, an, ora, minut, idOra, idOrar, idMedicament) VALUES (" + today + ", '" + hour
					+ "', '0', '" + ora + "', '" + orar + "', '" + reminder + "')");
			String snooze = insert("INSERT INTO snooze (idMedicament, zi, luna, an, ora, minut, idOra, tip, idCalendar) VALUES ('" + reminder + "', " + today
					+ ", '" + hour + "', '0', '" + ora + "', '1', '" + calendar + "')");
			exec("INSERT INTO snoozeAnuntat (idSnooze) VALUES ('" + snooze + "')");
		}
	}

	private TheSnooze openSnooze() {
		return open(TheSnooze.class, new Intent(RuntimeEnvironment.getApplication(), TheSnooze.class).putExtra("notification", reminder));
	}

	private static View row(TheSnooze snooze, int position) {
		return ((ListView) snooze.findViewById(R.id.lista)).getChildAt(position);
	}

	@Test
	public void dosesAreTakenSnoozedOrCancelledAndTheHistoryShowsThem() {
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		dueDoses("Ana", 1, 2, 3);
		TheSnooze snooze = openSnooze();
		assertEquals(3, ((ListView) snooze.findViewById(R.id.lista)).getAdapter().getCount());
		assertEquals("Aspirina", ((TextView) row(snooze, 0).findViewById(R.id.nume_medicament)).getText().toString());
		assertTrue(((TextView) row(snooze, 0).findViewById(R.id.data_medicament)).getText().toString().startsWith("01:00"));

		// Rows are ordered by hour and an answered row leaves the list, so row 0 is 01:00, then
		// 02:00, then 03:00 in turn; Ana has no phone, and here call records the dose as taken and
		// send_sms as cancelled.
		click(row(snooze, 0).findViewById(R.id.call));
		click(row(snooze, 0).findViewById(R.id.snooze));
		// Item 1 of the snooze dialog delays the dose by ten minutes, as the later check expects.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		click(row(snooze, 0).findViewById(R.id.send_sms));

		// With all three doses answered the screen closes on its own.
		assertTrue(snooze.isFinishing());
		assertEquals(1, count("luat WHERE idMedicament = " + reminder));
		assertEquals(1, count("anulat WHERE idMedicament = " + reminder));
		// Status 1 marks a taken dose, 2 a cancelled one, and null one still waiting.
		assertEquals("1", value("SELECT status FROM calendarSnooze WHERE ora = '1'"));
		assertEquals("2", value("SELECT status FROM calendarSnooze WHERE ora = '3'"));
		assertEquals(null, value("SELECT status FROM calendarSnooze WHERE ora = '2'"));
		// The snooze made by the user still announces the dose of 02:00, ten minutes from now.
		Calendar later = Calendar.getInstance();
		later.add(Calendar.MINUTE, 10);
		// Hour and minute are compared without zero padding, matching the plain numbers stored in
		// snooze.
		assertEquals(value("SELECT id FROM calendarSnooze WHERE ora = '2'") + "|" + later.get(Calendar.HOUR_OF_DAY) + ":" + later.get(Calendar.MINUTE),
				value("SELECT idCalendar || '|' || ora || ':' || minut FROM snooze"));

		Istoric_medicament istoric = open(Istoric_medicament.class,
				new Intent(RuntimeEnvironment.getApplication(), Istoric_medicament.class).putExtra("idMedicament", reminder));
		LinearLayout doses = ((LinearLayout) istoric.findViewById(R.id.lista_istoric)).getChildAt(0).findViewById(R.id.ore);
		assertEquals("01:00", ((TextView) doses.getChildAt(0)).getText().toString());
		// Taken and cancelled doses get coloured backgrounds while the pending 02:00 has none;
		// with one taken and one cancelled the rate is 50%, so the pending dose is left out of it.
		assertEquals(0xFF2E7D32, ((ColorDrawable) doses.getChildAt(0).getBackground()).getColor());
		assertEquals(null, doses.getChildAt(1).getBackground());
		assertEquals(0xFFC62828, ((ColorDrawable) doses.getChildAt(2).getBackground()).getColor());
		assertEquals("50%", ((TextView) istoric.findViewById(R.id.istoric_rata_succes)).getText().toString());
	}

	@Test
	public void aPersonWithAPhoneIsCalledOrTexted() {
		exec("INSERT INTO persoane (nume, telefon, trimitSMS) VALUES ('Ion', '0722123456', 'false')");
		dueDoses("Ion", 1, 2);
		TheSnooze snooze = openSnooze();
		// A person with a phone gets no snooze button; call and send_sms start the dialer and the
		// SMS app with the number instead.
		assertEquals(null, row(snooze, 0).findViewById(R.id.snooze));

		click(row(snooze, 0).findViewById(R.id.call));
		Intent call = next(snooze);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0722123456", call.getDataString());
		click(row(snooze, 0).findViewById(R.id.send_sms));
		Intent sms = next(snooze);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:0722123456", sms.getDataString());
		// The announced snooze rows written by dueDoses are gone by the end, and neither action
		// adds one.
		assertEquals(0, count("snooze"));
	}

	@Test
	public void closesWhenNoDoseWaits() {
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		// With no hours the reminder has nothing announced, so the screen finishes as soon as it
		// opens.
		dueDoses("Ana");
		assertTrue(openSnooze().isFinishing());
	}

	@Test
	public void historyListsThePlannedDaysWithTheirFirstAndLastDay() {
		String r = insert("INSERT INTO reminder (numeMedicament) VALUES ('Aspirina')");
		// Each row is day, zero-based month, year, hour and status, where status 0 writes NULL;
		// the days are inserted out of date order.
		int[][] doses = { { 3, 4, 2027, 8, 1 }, { 3, 4, 2027, 20, 1 }, { 1, 4, 2027, 8, 1 }, { 12, 4, 2027, 8, 2 }, { 12, 4, 2027, 20, 0 } };
		for (int[] d : doses) {
			exec("INSERT INTO calendarSnooze (zi, luna, an, ora, minut, idMedicament, status) VALUES ('" + d[0] + "', '" + d[1] + "', '" + d[2] + "', '" + d[3]
					+ "', '0', '" + r + "', " + (d[4] == 0 ? "NULL" : "'" + d[4] + "'") + ")");
		}
		Istoric_medicament istoric = open(Istoric_medicament.class,
				new Intent(RuntimeEnvironment.getApplication(), Istoric_medicament.class).putExtra("idMedicament", r));

		assertEquals("Aspirina", ((TextView) istoric.findViewById(R.id.istoric_nume_medicament)).getText().toString());
		// luna 4 shows as 05, and the range runs from the earliest day to the latest even though 1
		// May was inserted after 3 May.
		assertEquals("01.05.2027 - 12.05.2027", ((TextView) istoric.findViewById(R.id.istoric_data)).getText().toString());
		LinearLayout days = istoric.findViewById(R.id.lista_istoric);
		// Days 1, 3 and 12 give three day rows sorted by date, so child 1 is 3 May, holding its
		// two hours.
		assertEquals(3, days.getChildCount());
		assertEquals("03.05.2027", ((TextView) days.getChildAt(1).findViewById(R.id.data)).getText().toString());
		assertEquals(2, ((LinearLayout) days.getChildAt(1).findViewById(R.id.ore)).getChildCount());
		// Statuses 1, 1, 1, 2 and one NULL give 75%, three of four answered doses; the NULL dose
		// is left out.
		assertEquals("75%", ((TextView) istoric.findViewById(R.id.istoric_rata_succes)).getText().toString());
	}
}
