/*
 * Checks the AddPerson screen against the persoane table. A new person is stored and then edited,
 * and empty and repeated names are refused. A picture is taken from the gallery or the camera, and
 * name, number and email are filled from a picked contact. Gallery and contact lookups go to the
 * Provider class registered for each authority, which answers with cursors the test builds.
 */
package com.brarezo.medbeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 4: adding or editing a person. */
public class AddPersonTest extends AppTest {

	/**
	 * idPersoana "0" opens the form for a new person; any other value loads that row.
	 */
	private AddPerson openFor(String idPersoana) {
		return open(AddPerson.class, new Intent(RuntimeEnvironment.getApplication(), AddPerson.class).putExtra("idPersoana", idPersoana));
	}

	private static void fill(Activity a, String name, String phone, boolean sms) {
		type(a.findViewById(R.id.nume_persoana), name);
		type(a.findViewById(R.id.telefon_persoana), phone);
		((CheckBox) a.findViewById(R.id.SMS_persoana)).setChecked(sms);
	}

	@Test
	public void storesANewPersonAndUpdatesIt() {
		AddPerson add = openFor("0");
		fill(add, "Maria", "0744111222", true);
		click(add.findViewById(R.id.save_person));
		// trimitSMS keeps the checkbox state as the text true or false.
		assertEquals("0744111222|true", value("SELECT telefon || '|' || trimitSMS FROM persoane WHERE nume = 'Maria'"));
		assertTrue(add.isFinishing());

		String id = value("SELECT id FROM persoane");
		// Reopening with the stored id fills the form from the row, and saving then updates that
		// row instead of adding one.
		AddPerson edit = openFor(id);
		assertEquals("Maria", ((EditText) edit.findViewById(R.id.nume_persoana)).getText().toString());
		assertTrue(((CheckBox) edit.findViewById(R.id.SMS_persoana)).isChecked());
		fill(edit, "Maria Pop", "0744999888", false);
		click(edit.findViewById(R.id.save_person));
		assertEquals("Maria Pop|0744999888|false", value("SELECT nume || '|' || telefon || '|' || trimitSMS FROM persoane"));
	}

	@Test
	public void refusesAnEmptyOrAnExistingName() {
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		AddPerson add = openFor("0");
		// An empty name is refused first, then a name already in persoane, and the table keeps its
		// single row.
		click(add.findViewById(R.id.save_person));
		assertEquals(str(R.string.person_name_fail), ShadowToast.getTextOfLatestToast());

		add = openFor("0");
		fill(add, "Ana", "", false);
		click(add.findViewById(R.id.save_person));
		assertEquals(str(R.string.person_already_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(1, count("persoane"));
	}

	@Test
	public void pictureFromTheGalleryOrTheCamera() throws Exception {
		String picture = picture(new File(RuntimeEnvironment.getApplication().getFilesDir(), "galerie.png"), 64, 48);
		MatrixCursor gallery = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
		gallery.addRow(new Object[] { picture });
		// With rows set, the provider answers any query under the media authority with the one
		// gallery row, whose DATA column holds the file path.
		Robolectric.setupContentProvider(Provider.class, "media").rows = gallery;

		AddPerson add = openFor("0");
		fill(add, "Ana", "", false);
		click(add.findViewById(R.id.image_person));
		// Tapping the picture has already stored the person, before any picture is chosen.
		assertEquals(1, count("persoane"));
		// Item 0 of the dialog goes to the gallery through a chooser, and item 1 goes to the
		// camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent chooser = next(add);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// The shown bitmap is an eighth of the file's width: 64 becomes 8 here, and 240 becomes 30
		// for the camera picture below.
		assertEquals(8, ((BitmapDrawable) ((ImageView) add.findViewById(R.id.image_person)).getDrawable()).getBitmap().getWidth());
		click(add.findViewById(R.id.save_person));
		// The stored picture is the file path from DATA, not the content URI.
		assertEquals(picture, value("SELECT poza FROM persoane"));

		add = openFor(value("SELECT id FROM persoane"));
		click(add.findViewById(R.id.image_person));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = next(add);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera writes to the file named by EXTRA_OUTPUT, so the test creates the file there
		// and returns no data.
		String taken = picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 240, 160);
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(30, ((BitmapDrawable) ((ImageView) add.findViewById(R.id.image_person)).getDrawable()).getBitmap().getWidth());
		click(add.findViewById(R.id.save_person));
		assertEquals(taken, value("SELECT poza FROM persoane"));
	}

	@Test
	public void nameNumberAndEmailFromAPickedContact() {
		Provider contacts = Robolectric.setupContentProvider(Provider.class, ContactsContract.AUTHORITY);
		MatrixCursor contact = new MatrixCursor(new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.CONTACT_ID });
		contact.addRow(new Object[] { "Elena Popa", "12" });
		MatrixCursor phones = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
		phones.addRow(new Object[] { "0723456789" });
		MatrixCursor emails = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Email.DATA });
		emails.addRow(new Object[] { "elena@example.ro" });
		// The picked URI ends in 12. The contact row gives the name and the id, and phones and
		// emails are looked up by their own paths.
		contacts.byPath.put(ContactsContract.Contacts.CONTENT_URI.getPath() + "/12", contact);
		contacts.byPath.put(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.getPath(), phones);
		contacts.byPath.put(ContactsContract.CommonDataKinds.Email.CONTENT_URI.getPath(), emails);

		AddPerson add = openFor("0");
		click(withText(add, str(R.string.select_person)));
		Intent pick = next(add);
		// The picker asks for phone items.
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, pick.getType());
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "12")));

		assertEquals("Elena Popa", ((EditText) add.findViewById(R.id.nume_persoana)).getText().toString());
		assertEquals("0723456789", ((EditText) add.findViewById(R.id.telefon_persoana)).getText().toString());
		assertEquals("elena@example.ro", ((EditText) add.findViewById(R.id.email_persoana)).getText().toString());
		// lastSelection belongs to the email query, which filters by the contact id read from the
		// contact row. The column name is normalised before the comparison.
		assertEquals("CONTACT_ID = 12", contacts.lastSelection.replace(ContactsContract.CommonDataKinds.Email.CONTACT_ID, "CONTACT_ID"));
	}

	/** Stands in for the gallery's and the contacts' providers: answers each path with its rows. */
	public static class Provider extends ContentProvider {
		/**
		 * When set, this cursor answers every query whatever its path. Otherwise byPath gives the
		 * cursor, or null for a path it does not hold.
		 */
		Cursor rows;
		java.util.Map<String, Cursor> byPath = new java.util.HashMap<String, Cursor>();
		String lastSelection;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Only the selection of the last query is kept.
			lastSelection = selection;
			return rows != null ? rows : byPath.get(uri.getPath());
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// The type and write methods only satisfy ContentProvider and change nothing.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
