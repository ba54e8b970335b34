/*
 * Covers the launcher activity Reminder: what it starts on an empty or a filled persons table, the
 * person list it builds and rebuilds on return, its menu, and the person pictures it loads off the
 * main thread. The database rebuild on a version upgrade is checked through the same first-run
 * path, by opening Reminder again afterwards.
 */
package com.brarezo.medbeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.File;

/** Job 1: the start. */
public class ReminderTest extends AppTest {

	@Test
	public void firstStartOpensFirstTimeAndStartsTheAlarms() {
		// With no person stored, the screen starts the BackgroundNotification service and sends
		// the user to FirstTime.
		Reminder reminder = open(Reminder.class);

		assertEquals(BackgroundNotification.class.getName(), shadowOf(reminder).getNextStartedService().getComponent().getClassName());
		assertEquals(FirstTime.class.getName(), next(reminder).getComponent().getClassName());
	}

	@Test
	public void listsThePersonsAndOpensTheirMedicines() {
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		exec("INSERT INTO persoane (nume) VALUES ('Ion')");
		Reminder reminder = open(Reminder.class);
		// Once a person exists FirstTime is not opened, so no activity is pending.
		assertNull(next(reminder));

		ListView lista = reminder.findViewById(R.id.lista);
		assertEquals(2, lista.getChildCount());
		assertEquals("Ion", ((TextView) lista.getChildAt(1).findViewById(R.id.contact_text)).getText().toString().trim());

		// Tapping position 1 opens ViewMedicine for Ion, passing his name, not his id, as
		// idPersoana.
		lista.performItemClick(lista.getChildAt(1), 1, 1);
		Intent i = next(reminder);
		assertEquals(ViewMedicine.class.getName(), i.getComponent().getClassName());
		assertEquals("Ion", i.getCharSequenceExtra("idPersoana").toString());

		click(reminder.findViewById(R.id.adauga_medicament));
		i = next(reminder);
		assertEquals(AddMedicine.class.getName(), i.getComponent().getClassName());
		// No idReminder extra means AddMedicine opens for a new medicine.
		assertFalse(i.hasExtra("idReminder"));
	}

	@Test
	public void menuOpensAddPersonsAndSettings() {
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		Reminder reminder = open(Reminder.class);
		RoboMenu menu = new RoboMenu(reminder);
		// The RoboMenu is filled by the activity itself so that its items exist to be selected;
		// each item must open its screen with no id extra.
		reminder.onCreateOptionsMenu(menu);

		int[] items = { R.id.add, R.id.persons, R.id.settings };
		Class<?>[] screens = { Add.class, Persons.class, Settings.class };
		for (int k = 0; k < items.length; k++) {
			reminder.onOptionsItemSelected(menu.findItem(items[k]));
			Intent i = next(reminder);
			assertEquals(screens[k].getName(), i.getComponent().getClassName());
			assertFalse(i.hasExtra("id"));
		}
	}

	@Test
	public void theListIsBuiltAnewOnReturn() {
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		org.robolectric.android.controller.ActivityController<Reminder> controller =
				org.robolectric.Robolectric.buildActivity(Reminder.class).setup();
		// Ion is added after the list was first built; pause, resume and idle then show that the
		// adapter is read again on resume, giving 2 rows.
		exec("INSERT INTO persoane (nume) VALUES ('Ion')");
		controller.pause().resume();
		idle();
		assertEquals(2, ((ListView) controller.get().findViewById(R.id.lista)).getAdapter().getCount());
	}

	/** LocalStorage: a raised database version rebuilds the tables. */
	@Test
	public void anUpgradeRebuildsTheTables() {
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		LocalStorage storage = new LocalStorage(RuntimeEnvironment.getApplication());
		// Upgrading from version 1 to 2 empties persoane, so the next start goes back to
		// FirstTime.
		storage.onUpgrade(storage.getWritableDatabase(), 1, 2);
		assertEquals(0, count("persoane"));
		assertEquals(FirstTime.class.getName(), next(open(Reminder.class)).getComponent().getClassName());
	}

	/** ImageLoader: a person's picture shows in the list; a missing file leaves the placeholder. */
	@Test
	public void showsThePersonsPictures() throws Exception {
		// The picture helper writes a 40 by 30 image; Ion's row, inserted first and so shown
		// first, points at a path with no file.
		String picture = picture(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ana.png"), 40, 30);
		exec("INSERT INTO persoane (nume, poza) VALUES ('Ion', '/nu/exista.jpg')");
		exec("INSERT INTO persoane (nume, poza) VALUES ('Ana', '" + picture + "')");
		Reminder reminder = open(Reminder.class);
		ListView lista = reminder.findViewById(R.id.lista);
		ImageView missing = lista.getChildAt(0).findViewById(R.id.contact_image);
		Drawable placeholder = missing.getDrawable();
		final ImageView shown = lista.getChildAt(1).findViewById(R.id.contact_image);

		// The pictures decode one after another, so Ion's is done once Ana's shows.
		waitFor(() -> ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 40);
		assertEquals(30, ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight());
		// assertSame checks that the missing picture left the very same placeholder Drawable in
		// place.
		assertSame(placeholder, missing.getDrawable());
	}
}
