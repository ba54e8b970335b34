/*
 * Drives the BackgroundNotification service against the app database. Each test seeds reminder,
 * orarMedicatie, oreOrar and calendarSnooze rows, with SQL or through the IntervalTratament
 * screen, then starts the service. It then polls with waitFor until the service's timers have
 * written calendarSnooze or snooze rows, posted notifications or sent an SMS. The service field
 * holds the one instance a test started, and stopTimers destroys it after each test and restores
 * the default time zone that one test replaces. The Settings test writes the preferences from
 * their own screen and then checks that a notification from the service carries the chosen sound.
 */
package com.brarezo.medbeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Jobs 15 and 17: the dose alarms, and the settings that they read. */
@Config(qualifiers = "h1200dp")
public class BackgroundNotificationTest extends AppTest {

	/**
	 * Stays null in tests that never start the service, which is why stopTimers checks it before
	 * destroying.
	 */
	private BackgroundNotification service;

	/** Starts the service as Android does when the launcher asks for it; its timers tick every second. */
	private void startService() {
		// Only onCreate runs here; no start command is sent, so the tests rely on the service's
		// periodic work beginning in onCreate.
		service = Robolectric.buildService(BackgroundNotification.class).create().get();
	}

	@After
	public void stopTimers() {
		// Passing null makes TimeZone.getDefault fall back to the JVM's own zone, undoing the
		// fixed zone that aDoseOfAnEarlierHourWithALaterMinuteIsDue installs, so later tests read
		// the real clock.
		TimeZone.setDefault(null);
		if (service != null) {
			service.onDestroy();
		}
	}

	/**
	 * Robolectric's record of what was posted through the application's NotificationManager; size
	 * and getNotification(id) read from it.
	 */
	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * The intent saved inside the notification's PendingIntent, which is the screen a tap on the
	 * notification would open.
	 */
	private static Intent opens(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	/** Keeps a test clear of a minute's end, where a dose planned for this minute would be past. */
	private static Calendar now() throws InterruptedException {
		// Example: at second 55 this sleeps in half-second steps until the next minute begins, so
		// the returned minute leaves at least about nine seconds before a dose set for it turns
		// past.
		while (Calendar.getInstance().get(Calendar.SECOND) > 50) {
			Thread.sleep(500);
		}
		return Calendar.getInstance();
	}

	/**
	 * Stores a reminder with fixed medicine fields, which the SMS test later finds in the message
	 * text, and returns the new row's id.
	 */
	private String reminderOf(String persoana) {
		return insert("INSERT INTO reminder (numeMedicament, tipMedicament, modAdministrare, recomandare, nota, numePersoana, unitateMasura, voce, poza) "
				+ "VALUES ('Aspirina', 'Comprimate', 'Oral', 'Dupa masa', 'cu apa', '" + persoana + "', 'comprimate', '', '')");
	}

	/** A dose planned for this minute, as AddMedicine plans them. */
	private void doseDueNow(String reminder, Calendar now) {
		// luna takes Calendar.MONTH as it is, so it counts from zero, the same form the service's
		// own calendarSnooze rows are matched against in the first test.
		String orar = insert("INSERT INTO orarMedicatie (idReminder, zi, luna, an, durata, tip, repeta) VALUES ('" + reminder + "', '"
				+ now.get(Calendar.DATE) + "', '" + now.get(Calendar.MONTH) + "', '" + now.get(Calendar.YEAR) + "', '1', '1', '')");
		// One hour row at the given hour and minute with dozaj 2, which the SMS text shows as 2
		// comprimate.
		String ora = insert("INSERT INTO oreOrar (idOrar, ora, minut, dozaj) VALUES ('" + orar + "', '" + now.get(Calendar.HOUR_OF_DAY) + "', '"
				+ now.get(Calendar.MINUTE) + "', '2')");
		// The calendarSnooze row is written directly, so the service need not plan it first; it
		// ties together the hour, schedule and reminder ids just stored.
		exec("INSERT INTO calendarSnooze (zi, luna, an, ora, minut, idOra, idOrar, idMedicament) VALUES ('" + now.get(Calendar.DATE) + "', '"
				+ now.get(Calendar.MONTH) + "', '" + now.get(Calendar.YEAR) + "', '" + now.get(Calendar.HOUR_OF_DAY) + "', '" + now.get(Calendar.MINUTE)
				+ "', '" + ora + "', '" + orar + "', '" + reminder + "')");
	}

	@Test
	public void intervalScheduleGetsPlannedDosesThatRingAndOpenTheDueDoses() throws Exception {
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		final String r = reminderOf("Ana");
		Calendar now = now();
		// idOrar 0 opens the screen for a new schedule, as in IntervalTratamentTest.
		IntervalTratament interval = open(IntervalTratament.class, new Intent(RuntimeEnvironment.getApplication(), IntervalTratament.class)
				.putExtra("idOrar", "0").putExtra("idMedicament", r));
		type(interval.findViewById(R.id.valoare_repetare), "2");
		type(interval.findViewById(R.id.perioada), "5");
		click(withText(interval, str(R.string.config_ore)));
		View row = ((ListView) interval.findViewById(R.id.listView_ore)).getChildAt(0);
		click(row.findViewById(R.id.get_Timer));
		// The first hour row gets the current minute, so the dose planned for today is due as soon
		// as the service runs.
		pickTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		click(interval.findViewById(R.id.save));

		startService();
		// Every two days for five days: today, and two and four days on.
		waitFor(() -> count("calendarSnooze") == 3);
		Calendar inFourDays = (Calendar) now.clone();
		inFourDays.add(Calendar.DATE, 4);
		// Example: if today is the 28th of a 30-day month, inFourDays is the 2nd of the next
		// month; matching both zi and luna picks the row four days on and not a same-numbered day.
		assertEquals(1, count("calendarSnooze WHERE zi = '" + inFourDays.get(Calendar.DATE) + "' AND luna = '" + inFourDays.get(Calendar.MONTH) + "'"));

		// The due dose yields three snooze rows and one notification; the next assertion checks
		// that the snooze rows point at today's calendarSnooze row.
		waitFor(() -> count("snooze") == 3 && notifications().size() == 1);
		assertEquals(value("SELECT id FROM calendarSnooze WHERE zi = '" + now.get(Calendar.DATE) + "' AND luna = '" + now.get(Calendar.MONTH) + "'"),
				value("SELECT DISTINCT idCalendar FROM snooze"));
		// Notification 1 is the one the due dose posted; its intent names TheSnooze and carries
		// the reminder id in the notification extra.
		Intent opens = opens(notifications().getNotification(1));
		assertEquals(TheSnooze.class.getName(), opens.getComponent().getClassName());
		assertEquals(r, opens.getStringExtra("notification"));

		// The opened TheSnooze stays open and lists a single entry for the due dose.
		TheSnooze snooze = open(TheSnooze.class, opens);
		assertFalse(snooze.isFinishing());
		assertEquals(1, ((ListView) snooze.findViewById(R.id.lista)).getAdapter().getCount());
	}

	/** updateDates: schedules that yield no planned dose neither hang it nor keep it from the next one. */
	@Test
	public void schedulesWithoutPlannedDosesDoNotHoldUpTheNext() throws Exception {
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		String r = reminderOf("Ana");
		Calendar now = now();
		String today = "'" + now.get(Calendar.DATE) + "', '" + now.get(Calendar.MONTH) + "', '" + now.get(Calendar.YEAR) + "'";
		// Left without hours in IntervalTratament.
		exec("INSERT INTO orarMedicatie (idReminder, zi, luna, an, durata, tip, repeta) VALUES ('" + r + "', " + today + ", '5', '0', '1')");
		// An AddMedicine weekday schedule whose weekdays fall outside its days.
		String weekly = insert("INSERT INTO orarMedicatie (idReminder, zi, luna, an, durata, tip, repeta) VALUES ('" + r + "', " + today + ", '3', '1', '')");
		exec("INSERT INTO oreOrar (idOrar, ora, minut, dozaj) VALUES ('" + weekly + "', '23', '59', '1')");
		// Only this schedule has both an hour and a repetition; at one day apart over three days
		// it must yield three calendarSnooze rows.
		final String orar = insert("INSERT INTO orarMedicatie (idReminder, zi, luna, an, durata, tip, repeta) VALUES ('" + r + "', " + today + ", '3', '0', '1')");
		exec("INSERT INTO oreOrar (idOrar, ora, minut, dozaj) VALUES ('" + orar + "', '23', '59', '1')");

		startService();
		waitFor(() -> count("calendarSnooze WHERE idOrar = " + orar) == 3);
		// Sleeping past another one-second tick after this schedule's rows appear lets the total
		// count show that the other two schedules added none later.
		Thread.sleep(1500);
		assertEquals(3, count("calendarSnooze"));
	}

	/** generateSnoozes: a dose of an earlier hour with a later minute than now is due. */
	@Test
	public void aDoseOfAnEarlierHourWithALaterMinuteIsDue() throws Exception {
		// The device's clock reads 12:30, whatever the time here.
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Example: at 09:10 UTC the offset is (750 - 550) * 60000 ms, a zone three hours and
		// twenty minutes ahead, so local time reads 12:30.
		TimeZone.setDefault(new SimpleTimeZone((12 * 60 + 30 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE)) * 60000, "12:30"));
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		Calendar earlier = now();
		// 59 minutes back from 12:30 gives 11:31, an earlier hour whose minute is later than the
		// current one.
		earlier.add(Calendar.MINUTE, -59);
		doseDueNow(reminderOf("Ana"), earlier);

		startService();
		waitFor(() -> count("snooze") == 3);
	}

	@Test
	public void aStoppedServiceLeavesDueDosesAlone() throws Exception {
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		// The service is created and destroyed before the dose exists; service stays null, so
		// stopTimers has nothing left to destroy.
		Robolectric.buildService(BackgroundNotification.class).create().destroy();
		doseDueNow(reminderOf("Ana"), now());
		// 2.5 seconds spans more than two of the ticks a live service would take, so a zero count
		// shows none ran.
		Thread.sleep(2500);
		assertEquals(0, count("snooze"));
	}

	@Test
	public void aPersonWhoAskedForItGetsAnSmsAndTheNotice() throws Exception {
		// This person has a telefon and trimitSMS set, and the SMS must go to that number.
		exec("INSERT INTO persoane (nume, telefon, trimitSMS) VALUES ('Ion', '0722123456', 'true')");
		doseDueNow(reminderOf("Ion"), now());

		startService();
		waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null && notifications().size() == 1);
		assertEquals("0722123456", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		String text = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
		// Only the start and end of the text are fixed because its middle carries the dose time.
		assertTrue(text, text.startsWith("Ion, ai de luat Aspirina 2 comprimate de la ora ") && text.endsWith(", Oral, Dupa masa, Nota: cu apa"));
		// For this person the posted notice opens Settings, and no snooze rows are written.
		assertEquals(Settings.class.getName(), opens(notifications().getAllNotifications().get(0)).getComponent().getClassName());
		assertEquals(0, count("snooze"));
	}

	/** Settings: each preference switched from its screen, as the service then reads it. */
	@Test
	public void settingsSwitchTheAlarmsTheSmsNoticeAndTheRingtone() throws Exception {
		Settings settings = open(Settings.class);
		ListView prefs = settings.getListView();
		// Three preference rows: a click on each of the first two switches it off, and a click on
		// the third starts the ringtone picker.
		assertEquals(3, prefs.getChildCount());
		prefs.performItemClick(prefs.getChildAt(0), 0, 0);
		prefs.performItemClick(prefs.getChildAt(1), 1, 1);
		prefs.performItemClick(prefs.getChildAt(2), 2, 2);
		Intent picker = next(settings);
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri sound = Uri.parse("content://media/internal/audio/media/12");
		// receiveResult hands the picked sound URI back to the screen as the system picker would.
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));

		android.content.SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings);
		// The get calls default to true, so false can only come from the value the clicks stored.
		assertFalse(preferences.getBoolean("permiteNotificari", true));
		assertFalse(preferences.getBoolean("smsAutomat", true));
		assertEquals(sound.toString(), preferences.getString("ringtone", "0"));

		startService();
		// The notification that sendNotification posts, read back as id 1, must carry the picked
		// sound.
		service.sendNotification("MedBeep", "test", "1");
		assertEquals(sound, notifications().getNotification(1).sound);
	}

	@Test
	public void switchedOffTheyPostNothingButTheSmsStillGoesOut() throws Exception {
		// commit writes both switches at once, before the service starts and reads them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("permiteNotificari", false).putBoolean("smsAutomat", false).commit();
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		exec("INSERT INTO persoane (nume, telefon, trimitSMS) VALUES ('Ion', '0722123456', 'true')");
		Calendar now = now();
		doseDueNow(reminderOf("Ana"), now);
		doseDueNow(reminderOf("Ion"), now);

		startService();
		waitFor(() -> count("snooze") == 3 && shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
		Thread.sleep(2500);
		idle();
		// With both switches off, the service still writes snooze rows and sends the SMS, yet
		// after more ticks nothing is posted and snoozeAnuntat stays empty.
		assertEquals(0, notifications().size());
		assertEquals(0, count("snoozeAnuntat"));
	}
}
