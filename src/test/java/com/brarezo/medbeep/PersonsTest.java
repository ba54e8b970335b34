/*
 * Drives the first-run screen, the persons list and the person picker through Robolectric, seeding
 * the SQLite tables with raw SQL through the inherited helpers and then checking both the intents
 * each screen starts and the rows it leaves behind. Each test writes its rows before opening a
 * screen, since the screens read the tables as they open, and reads the outcome back with count
 * and value queries.
 */
package com.brarezo.medbeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3 and 5: the first run, the persons list and the person picker. */
public class PersonsTest extends AppTest {

	@Test
	public void firstTimeStoresTheNameAndCloses() {
		FirstTime first = open(FirstTime.class);

		// Saving with the name field still empty must show the prompt toast, add no row and keep
		// the screen open.
		click(first.findViewById(R.id.first_page_save));
		assertEquals(str(R.string.first_time_text), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("persoane"));
		assertFalse(first.isFinishing());

		// The apostrophe checks that a quote in the name is stored exactly as typed.
		type(first.findViewById(R.id.first_page_text), "O'Neil");
		click(first.findViewById(R.id.first_page_save));
		assertEquals("O'Neil", value("SELECT nume FROM persoane"));
		assertTrue(first.isFinishing());
	}

	@Test
	public void personsListOpensAddPersonForANewOrAnExistingPerson() {
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		String ion = insert("INSERT INTO persoane (nume) VALUES ('Ion')");
		Persons persons = open(Persons.class);
		LinearLayout lista = persons.findViewById(R.id.lista_persoane);
		assertEquals(2, lista.getChildCount());

		// The add button asks AddPerson for a new person, marked by the id "0"; tapping a row
		// passes that person's id instead, the value insert returned.
		click(persons.findViewById(R.id.save));
		Intent i = next(persons);
		assertEquals(AddPerson.class.getName(), i.getComponent().getClassName());
		assertEquals("0", i.getCharSequenceExtra("idPersoana").toString());

		click(withText(persons, "Ion"));
		assertEquals(ion, next(persons).getCharSequenceExtra("idPersoana").toString());
	}

	@Test
	public void longPressDeletesThePersonWithAllOfTheirReminders() {
		String ana = insert("INSERT INTO persoane (nume) VALUES ('Ana')");
		exec("INSERT INTO persoane (nume) VALUES ('Ion')");
		// Reminders point at a person by name, not by id, so deleting Ana has to reach her
		// reminders through numePersoana; every child table gets one row per reminder and should
		// keep only the row of Ion's reminder.
		String rAna = insert("INSERT INTO reminder (numeMedicament, numePersoana) VALUES ('Aspirina', 'Ana')");
		String rIon = insert("INSERT INTO reminder (numeMedicament, numePersoana) VALUES ('Algocalmin', 'Ion')");
		for (String r : new String[] { rAna, rIon }) {
			String orar = insert("INSERT INTO orarMedicatie (idReminder, durata) VALUES ('" + r + "', '3')");
			exec("INSERT INTO oreOrar (idOrar, ora, minut) VALUES ('" + orar + "', '8', '0')");
			exec("INSERT INTO snooze (idMedicament) VALUES ('" + r + "')");
			exec("INSERT INTO luat (idMedicament) VALUES ('" + r + "')");
			exec("INSERT INTO anulat (idMedicament) VALUES ('" + r + "')");
		}
		Persons persons = open(Persons.class);

		longClick(withText(persons, "Ana"));
		confirm();

		assertEquals(0, count("persoane WHERE id = " + ana));
		assertEquals(1, count("persoane"));
		assertEquals("Ion", value("SELECT numePersoana FROM reminder"));
		for (String table : new String[] { "orarMedicatie", "snooze", "luat", "anulat" }) {
			assertEquals(table, 1, count(table));
		}
		assertEquals(1, count("oreOrar"));
	}

	@Test
	public void selectingReturnsTheName() {
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		// The toSelect extra turns a row tap into a pick: the screen returns RESULT_OK with the
		// person's name, not the id, under idPersoana, and closes.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Persons.class).putExtra("toSelect", "1");
		Persons persons = open(Persons.class, i);

		click(withText(persons, "Ana"));
		assertEquals(Activity.RESULT_OK, shadowOf(persons).getResultCode());
		assertEquals("Ana", shadowOf(persons).getResultIntent().getStringExtra("idPersoana"));
		assertTrue(persons.isFinishing());
	}

	@Test
	public void pickerSetsThePersonOnTheMedicine() throws Exception {
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		String ion = insert("INSERT INTO persoane (nume, telefon) VALUES ('Ion', '0722000000')");
		AddMedicine add = open(AddMedicine.class);
		click(add.findViewById(R.id.add_medicine_person_add));
		Intent request = next(add);
		// The picker is opened with the very intent AddMedicine started, so it sees the same
		// extras it would on a device.
		PersonsDialog dialog = open(PersonsDialog.class, request);

		click(withText(dialog, "Ion"));
		// The picker answers with result code 2 rather than RESULT_OK; the test hands that result
		// back to AddMedicine, which must store the name and show it with the phone on a second
		// line.
		assertEquals(2, shadowOf(dialog).getResultCode());
		shadowOf(add).receiveResult(request, 2, shadowOf(dialog).getResultIntent());
		assertEquals("Ion", add.details.getPerson());
		assertEquals("Ion\n0722000000", ((TextView) add.findViewById(R.id.add_medicine_persoana)).getText().toString());

		// The picker's add button also opens AddPerson for a new person, id "0".
		click(dialog.findViewById(R.id.add_patient));
		assertEquals("0", next(dialog).getCharSequenceExtra("idPersoana").toString());
	}

	/** SettingButton: a row's actions in the picker. */
	@Test
	public void pickerRowActionsEditAndDelete() {
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		String ion = insert("INSERT INTO persoane (nume) VALUES ('Ion')");
		PersonsDialog dialog = open(PersonsDialog.class);
		LinearLayout lista = dialog.findViewById(R.id.persons_list_persons);
		// Rows follow insertion order, so child 1 is Ion's row.
		SettingButton ionSettings = lista.getChildAt(1).findViewById(R.id.contact_setting_button);
		assertTrue(ionSettings.isShown());
		// Opening the picker starts nothing by itself, so each later next() result belongs to the
		// action just chosen.
		assertEquals(null, next(dialog));

		choose(ionSettings, 2);
		Intent i = next(dialog);
		assertEquals(AddPerson.class.getName(), i.getComponent().getClassName());
		assertEquals(ion, i.getCharSequenceExtra("idPersoana").toString());
		// Choosing edit a second time must start AddPerson again with the same id.
		choose(ionSettings, 2);
		assertEquals(ion, next(dialog).getCharSequenceExtra("idPersoana").toString());

		// Action 3 deletes the person only after the confirmation dialog is accepted.
		choose(ionSettings, 3);
		confirm();
		assertEquals(0, count("persoane WHERE id = " + ion));
		assertEquals(1, count("persoane"));
	}

	@Test
	public void debugShowsThePersonPickerLayout() {
		// Debug is checked only for showing the picker's list and its add button.
		Debug debug = open(Debug.class);
		assertTrue(debug.findViewById(R.id.persons_list_persons).isShown());
		assertEquals(str(R.string.add_patient), ((TextView) debug.findViewById(R.id.add_patient)).getText().toString());
	}
}
