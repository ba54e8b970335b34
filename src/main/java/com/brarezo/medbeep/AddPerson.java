/*
 * Android screen that creates or edits one row of the persoane table: a name, a phone number, a
 * photo file path and an SMS flag. onCreate reads the idPersoana extra, where "0" means a new
 * person, and reserves a camera target path under the database key pozaPersoana. It then loads an
 * existing row through fillData. Picture and contact pickers come back through onActivityResult,
 * keyed by request codes 0, 1 and 2, and fill the fields or set poza. Saving goes through
 * insertData or updateData and puts an "insert" extra on the result intent; exit and onBackPressed
 * clear the reserved path.
 */
package com.brarezo.medbeep;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

public class AddPerson extends Activity {
	ImageView image;
	Database db = null;
	/**
	 * Row id as text; "0" until insertData finds the new row's id, after which later saves update
	 * instead of insert.
	 */
	String idPersoana = null;
	private boolean _taken;
	private String PHOTO_TAKEN = "doPhoto";
	/**
	 * Static, so it is shared by every instance: the photo path that the next insert or update
	 * writes to the poza column.
	 */
	static String poza = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_person);
		db = new Database(this);
		idPersoana = getIntent().getCharSequenceExtra("idPersoana")
				.toString();
		Date d = new Date();
		// Reuses a reserved path if one is already stored, so the camera target stays the same
		// until exit or onBackPressed clears the key; otherwise it builds one like
		// Image_1700000000000.jpg from the current millisecond time.
		poza = db.Get("pozaPersoana");
		if (poza.contentEquals("")) {
			poza = Environment.getExternalStorageDirectory() + "/media/Image_"
					+ d.getTime() + ".jpg"; // destinatia
			db.Set("pozaPersoana", poza);
		}
		image = (ImageView) findViewById(R.id.image_person);
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				takePicture();
			}
		});
		// A new person has no row yet, so there is nothing to load.
		if (!idPersoana.contentEquals("0")) {
			fillData();
		}
		findViewById(R.id.save_person).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// exit calls the base onBackPressed directly, so this class's
						// onBackPressed override, which would save a second time, is not run.
						doSave();
						exit();
					}
				});
	}

	/**
	 * Asks for a phone-number item; the pick comes back to onActivityResult with request code 2.
	 */
	public void selectFromContacts(View v) {

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		startActivityForResult(intent, 2);

	}

	private void exit() {
		db.Set("pozaPersoana", "");
		super.onBackPressed();
	}
 	/**
 	 * Offers gallery (item 0, request code 1) or camera (request code 0); the camera writes its
 	 * image to the path reserved in the database.
 	 */
 	private void takePicture() {
		final CharSequence[] items = { 
				getResources().getString(R.string.select_from_gallery),
				getResources().getString(R.string.take_a_picture) };
		// Saving first gives a new person a real idPersoana, so the save after the picture updates
		// that row instead of inserting a duplicate.
		doSave();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(intent,
							"Select Picture"), 1);
				} else {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
							db.Get("pozaPersoana"))));
					intent.putExtra("crop", "true");
					startActivityForResult(intent, 0);
				}
			}
		}).setCancelable(true).setTitle(getResources().getString(R.string.change_picture));
		AlertDialog alert = builder.create();
		alert.show();
		 
	}

	/**
	 * A camera image is decoded at 1/8 size and a gallery image at full size. The bitmap is
	 * re-encoded as JPEG quality 80 over the file at poza, then the fields are reloaded from the
	 * row.
	 */
	protected void onPhotoTaken(boolean takenFromCam, boolean takenFromGallery) {
		int inSampleSize = 1;
		if (takenFromCam || takenFromGallery) {
			_taken = true;
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (takenFromCam) {
				inSampleSize = 8;
			}
			options.inSampleSize = inSampleSize;
			Bitmap bitmap = BitmapFactory.decodeFile(poza, options);
			try {
				File imageFile = new File(poza);
				OutputStream fout = new FileOutputStream(imageFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
				fout.flush();
				fout.close();
			} catch (Exception e) {
			}
			if (bitmap != null) {
				try {
					image.setImageBitmap(bitmap);
				} catch (Exception e) {
					Functions.MakeToast(this, getResources().getString(R.string.picture_failed));
				}
			}
			fillData();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		try {
			// Only requestCode is checked. If nothing can be decoded, bitmap is null and both poza
			// and the image view stay as they were.
			if (requestCode == 0) { // Picture taken
				// Decoded at 1/8 width and height, as the gallery's, so a camera's full size fits in
				// memory.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 8;
				Bitmap bitmap = BitmapFactory
						.decodeFile(db.Get("pozaPersoana"), options);
				if (bitmap != null) {
					poza = db.Get("pozaPersoana");
					image.setImageBitmap(bitmap);
				}
			}

			if (requestCode == 1) { // Picture selected from gallery
				if (data != null && data.getData() != null) {
					Uri uri = data.getData();
					if (uri != null) {
						// Resolves the picked content URI to a file path through the DATA column;
						// poza then points at the gallery file rather than the reserved camera
						// path.
						Cursor cursor = getContentResolver().query(uri,
								new String[] { MediaStore.Images.ImageColumns.DATA },
								null, null, null);
						cursor.moveToFirst();
						String imageFilePath = cursor.getString(0);
						cursor.close();
						poza = imageFilePath;

						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 8;
						Bitmap bitmap = BitmapFactory.decodeFile(poza, options);
						if (bitmap != null) {
							image.setImageBitmap(bitmap);
						}
					}
				}
			}
			if (requestCode == 2) { // Number selected from contacts
				// Get Person name
				try {
					Uri contactData = data.getData();
					// The contact's display name and CONTACT_ID come from the first row of the
					// picked phone item.
					Cursor c = managedQuery(contactData, null, null, null, null);
					if (c.moveToFirst()) {
						String name = c
								.getString(c
										.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						EditText nume = (EditText) findViewById(R.id.nume_persoana);
						nume.setText(name);
						// Select phone
						final EditText person_phone = (EditText) findViewById(R.id.telefon_persoana);
						String id = c.getString(c
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
						Cursor phones = getContentResolver()
								.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID
												+ " = " + id, null, null);
						final CharSequence[] items;
						// With several numbers a chooser is shown: for 3 numbers, items[0..2] are
						// filled as moveToNext walks from before the first row. With exactly one
						// number it is set directly, and with none the phone field is left
						// unchanged.
						if (phones.getCount() > 1) {
							items = new CharSequence[phones.getCount()];
							int i = 0;
							while (phones.moveToNext()) {
								String phone = phones
										.getString(phones
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								items[i++] = phone;
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(
									this);
							builder.setItems(items,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											EditText telefon = (EditText) findViewById(R.id.telefon_persoana);
											telefon.setText(items[which]
													.toString());
										}
									}).setCancelable(true)
									.setTitle(getResources().getString(R.string.select_phone_number));
							AlertDialog alert = builder.create();
							alert.show();

						} else if (phones.moveToNext()) {
							String phone = phones
									.getString(phones
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							person_phone.setText(phone);
						}
						phones.close();

						// Select email
						EditText person_email = (EditText) findViewById(R.id.email_persoana);
						Cursor emails = getContentResolver()
								.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.Email.CONTACT_ID
												+ " = " + id, null, null);
						// Only the first email is used; with no email the field is cleared so no
						// address from an earlier pick remains.
						if (emails.moveToNext()) {
							String email = emails
									.getString(emails
											.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

							person_email.setText(email);
						} else {
							person_email.setText("");
						}
						emails.close();

					}

				} catch (Throwable e) {
					throw e;
				}
			}
		} catch (Exception e) {

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void fillData() {
		// Single quotes are doubled so the id stays inside the SQL string literal.
		Cursor c = db.query("SELECT * FROM persoane WHERE id = '"
				+ idPersoana.replace("'", "''") + "' ", Database.SELECT);
		c.moveToFirst();
		if (c.getCount() > 0) {
			try {
				// Columns are read by position: 0 id, 1 name, 3 photo path, 4 phone. trimitSMS is
				// read by name and holds "true" or "false" as text.
				Functions.setText(findViewById(R.id.nume_persoana), c
						.getString(1));
				Functions.setText(findViewById(R.id.telefon_persoana), c
						.getString(4));
				idPersoana = c.getString(0);
				CheckBox sms = (CheckBox) findViewById(R.id.SMS_persoana);
				if (c.getString(c.getColumnIndex("trimitSMS")).contentEquals(
						"true")) {
					sms.setChecked(true);
				} else {
					sms.setChecked(false);
				}
			} catch (Exception e) {
			}
			// Separate try block, so the photo still loads even if filling the text fields failed.
			try {
				poza = c.getString(3);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 8;
				Bitmap bitmap = BitmapFactory.decodeFile(poza, options);
				if (bitmap != null) {
					image.setImageBitmap(bitmap);
				}
			} catch (Exception e) {
			}
		}
		c.close();
	}

	@Override
	public void onBackPressed() {
		Intent i = getIntent();
		db.Set("pozaPersoana", "");
		// After an insert the extra is "1", whether or not the insert succeeded; after an update
		// it is "0".
		i.putExtra("insert", "0");
		if (idPersoana.contentEquals("0")) {
			insertData();
			i.putExtra("insert", "1");
		} else {
			i.putExtra("insert", "0");
			updateData();
		}
		// When the screen is hosted inside a parent activity, the result has to be set on that
		// parent.
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, i);
		} else {
			getParent().setResult(Activity.RESULT_OK, i);
		}

		super.onBackPressed();
	}

	/**
	 * Unlike onBackPressed, "insert" carries the new id after an insert. For example, a new row
	 * with id 7 gives "7", and it stays "0" if the insert was refused.
	 */
	public void doSave() {
		Intent i = getIntent();
		if (idPersoana.contentEquals("0")) {
			insertData();
			i.putExtra("insert", idPersoana);
		} else {
			i.putExtra("insert", "0");
			updateData();
		}
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, i);
		} else {
			getParent().setResult(Activity.RESULT_OK, i);
		}
	}

	private void insertData() {
		EditText nume_persoana = (EditText) findViewById(R.id.nume_persoana);
		String nume = nume_persoana.getText().toString();
		EditText telefon_persoana = (EditText) findViewById(R.id.telefon_persoana);
		String telefon = telefon_persoana.getText().toString();

		CheckBox sms = (CheckBox) findViewById(R.id.SMS_persoana);
		boolean smsPersoana = sms.isChecked();
		// An empty name is refused with a toast and nothing is written.
		if (!nume.contentEquals("")) {
			// Escape quotes for the SQL string literals
			String numeSql = nume.replace("'", "''");
			String telefonSql = telefon.replace("'", "''");
			String pozaSql = poza == null ? null : poza.replace("'", "''");
			// Names must be unique. A row with the same name blocks the insert, and the new id is
			// later found by querying on that name.
			Cursor c = db.query("SELECT * FROM persoane WHERE nume = '" + numeSql
					+ "'", Database.SELECT);
			c.moveToFirst();
			if (c.getCount() > 0) {
				Functions.MakeToast(this , getResources().getString(R.string.person_already_exist));
			} else {
				db.query(
						"INSERT INTO persoane (nume, poza, telefon, trimitSMS) VALUES ('"
								+ numeSql + "', '" + pozaSql + "', '" + telefonSql
								+ "', '" + String.valueOf(smsPersoana) + "')",
						Database.INSERT);
				// Opens a fresh Database before reading back the inserted row; column 0 of that
				// row becomes idPersoana.
				db = new Database(AddPerson.this);
				Cursor pers = db.query("SELECT * FROM persoane WHERE nume = '"
						+ numeSql + "' ", Database.SELECT);
				pers.moveToFirst();
				if (pers.getCount() > 0) {
					idPersoana = pers.getString(0);
				}
				pers.close();
			}
			c.close();

		} else {
			Functions.MakeToast(this , getResources().getString(R.string.person_name_fail));
		}
	}

	/**
	 * Overwrites all four columns of the row idPersoana from the current fields and poza. Unlike
	 * insertData, it has no empty-name or duplicate check.
	 */
	private void updateData() {
		CheckBox sms = (CheckBox) findViewById(R.id.SMS_persoana);
		boolean smsPersoana = sms.isChecked();

		EditText nume_persoana = (EditText) findViewById(R.id.nume_persoana);
		String nume = nume_persoana.getText().toString();
		EditText telefon_persoana = (EditText) findViewById(R.id.telefon_persoana);
		String telefon = telefon_persoana.getText().toString();
		// Escape quotes for the SQL string literals
		String pozaSql = poza == null ? null : poza.replace("'", "''");

		db.query("UPDATE persoane SET nume = '" + nume.replace("'", "''") + "', poza = '" + pozaSql
				+ "', telefon = '" + telefon.replace("'", "''") + "', trimitSMS = '"
				+ String.valueOf(smsPersoana) + "' WHERE id = '" + idPersoana.replace("'", "''") + "'  ",
				Database.UPDATE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_add_person, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

}
