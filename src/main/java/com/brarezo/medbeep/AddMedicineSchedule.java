/*
 * Runs the schedule part of an add-medicine screen on an already inflated view. It fills that view
 * from stored reminder, orarMedicatie and oreOrar rows, or with defaults. It keeps the chosen
 * weekdays in `days`, one row per dose time inside add_medicine_hours, the start date in
 * dataInceput, and the picture path in the Database setting "pozaMedicament". The constructor
 * loads hours and days first, then sets up the date label, the weekday toggles, the repeating
 * summary and the picture. The getters read values back from the live views for saving, and a
 * camera result with request code 115 reloads the picture on a background task.
 */
package com.brarezo.medbeep;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class AddMedicineSchedule {
	/**
	 * The owning activity; its idOrar, idReminder and idMedicament fields decide what the
	 * constructor loads.
	 */
	AddMedicine activity;
	Database db;
	/**
	 * Created on the thread that builds this object, so the repeating summary task posted in
	 * setPeriodic runs on that same thread.
	 */
	private Handler handler = new Handler();
	View focus;
	/**
	 * Start date: the current moment unless loadSchedule or the date picker changes it.
	 */
	private Calendar dataInceput;
	/**
	 * Static, so the last picture path read from a reminder row is shared by all instances.
	 */
	static String poza = null;

	/**
	 * Set to true, and the two scroll offsets below stored, when a row's dose-type label opens the
	 * quantity spinner; nothing in this class reads them back.
	 */
	public static boolean goBackToHours = false;
	public static int lastPositionX = 0;
	public static int lastPositionY = 0;

	Uri imageUri;

	/**
	 * Selected weekdays numbered as in setSchedule; toggle clicks add and remove entries, and
	 * showText sorts the list in place.
	 */
	ArrayList<Integer> days = new ArrayList<Integer>();

	/**
	 * Day of month, zero-based month and year copied from dataInceput by setData; they are the
	 * date picker's initial values.
	 */
	Integer zi, luna, an;

	/**
	 * Editing (idOrar set) adds the stored hour rows, then one empty row for adding more; a new
	 * schedule gets a filled 08:00 row plus the empty row. The getters skip a row whose time label
	 * is not shown.
	 */
	public AddMedicineSchedule(AddMedicine context, View view) {
		activity = context;
		focus = view;
		dataInceput = Calendar.getInstance();
		db = new Database(activity);

		if (activity.idOrar != null) {
			loadSchedule();
			addHour(null, "1");
		} else {
			addHour("08:00", "1");
			addHour(null, "1");
		}
		setData();

		// Must run after loadSchedule, because pressButton checks the toggles from the days it
		// loaded.
		setSchedule();

		// With no stored path, a fresh one is built from the external storage root and the current
		// millis, e.g. ".../media/Image_<millis>.jpg", and the camera later writes to it.
		if (db.Get("pozaMedicament").contentEquals("")) {
			String path = Environment.getExternalStorageDirectory()
					+ "/media/Image_" + new Date().getTime() + ".jpg";
			db.Set("pozaMedicament", path);
		}

		// A reminder id, when present, overrides the stored path with that reminder's own picture.
		if (activity.idReminder != null) {
			Cursor c = db.query("SELECT * FROM reminder WHERE id = '"
					+ activity.idReminder + "' ", Database.SELECT);
			if (c.moveToFirst()) {
				poza = c.getString(c.getColumnIndex("poza"));
				db.Set("pozaMedicament", poza);
			}
			c.close();
		}

		setPicture();
	}

	/**
	 * Looks up the reminder by idMedicament and the schedule by idOrar; any exception is caught
	 * silently, so a failure can leave part of the screen filled in.
	 */
	public void loadSchedule() {
		String idMedicament = activity.idMedicament;
		try {
			if (idMedicament != null) {
				Cursor c = db.query(
						"SELECT * FROM reminder WHERE id = '"
								+ activity.idMedicament + "' ",
						Database.SELECT);
				if (c.moveToFirst()) {
					poza = c.getString(c.getColumnIndex("poza"));
					db.Set("pozaMedicament", poza);

					Cursor o = db.query(
							"SELECT * FROM orarMedicatie WHERE id = '"
									+ activity.idOrar + "' ",
							Database.SELECT);
					if (o.moveToFirst())

					{
						// zileSelectate holds numbers joined by ", ", so "1, 3, 5" becomes 1, 3
						// and 5; empty or non-numeric pieces are skipped one by one.
						String[] daysString = o.getString(
								o.getColumnIndex("zileSelectate")).split(", ");
						for (int i = 0; i < daysString.length; i++) {
							try {
								if (!daysString[i].contentEquals("")) {
									days.add(Integer.parseInt(daysString[i]));
								}
							} catch (Exception e) {

							}
						}

						// A repeta value other than "" or "0" means interval mode: the interval
						// field gets the value, the checkbox is checked and the interval layout is
						// shown.
						if (!o.getString(o.getColumnIndex("repeta"))
								.contentEquals("")
								&& !o.getString(o.getColumnIndex("repeta"))
										.contentEquals("0")) {

							Functions.setText(
									focus.findViewById(R.id.add_medicine_perioada),
									o.getString(o.getColumnIndex("repeta")));
							((CheckBox) focus
									.findViewById(R.id.add_medicine_periodic))
									.setChecked(true);

							focus.findViewById(
									R.id.add_medicine_perioada_layout)
									.setVisibility(View.VISIBLE);

						}

						// Each oreOrar row becomes a filled hour row labelled ora + ":" + minut
						// exactly as stored, e.g. "8" and "30" give "8:30", with its stored dose.
						Cursor ore = db.query(
								"SELECT ora, minut, dozaj FROM oreOrar WHERE idOrar = '"
										+ activity.idOrar + "' ",
								Database.SELECT);
						while (ore.moveToNext()) {
							addHour(ore.getString(0) + ":" + ore.getString(1),
									ore.getString(2));

						}
						ore.close();

						Functions
								.setText(
										focus.findViewById(R.id.add_medicine_timp_de),
										o.getString(o
												.getColumnIndex("durata")));

						// The stored month is passed straight to Calendar.set, which expects a
						// zero-based month; if parsing fails a toast shows the error and the date
						// stays at now.
						try {
							dataInceput.set(Integer.parseInt(o.getString(o
									.getColumnIndex("an"))),
									Integer.parseInt(o.getString(o
											.getColumnIndex("luna"))),
									Integer.parseInt(o.getString(o
											.getColumnIndex("zi")))
							);
						} catch (Exception e) {
							Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG)
									.show();
						}
					}
					o.close();
				}
				c.close();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Shows the stored picture only when the file decodes. A click starts the camera with the
	 * stored path as its output file; the result comes back under request code 115 through the
	 * activity.
	 */
	private void setPicture() {
		ImageView img = (ImageView) focus.findViewById(R.id.poza_medicament);
		if (!db.Get("pozaMedicament").contentEquals("")) {
			Bitmap bitmap = BitmapFactory
					.decodeFile(db.Get("pozaMedicament"));
			if (bitmap != null) {
				img.setImageBitmap(bitmap);
			}
		}

		focus.findViewById(R.id.poza_medicament).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
								.fromFile(new File(db
										.Get("pozaMedicament"))));

						intent.putExtra("crop", "true");

						activity.startActivityForResult(intent, 115);
					}

				});
	}

	/**
	 * Only a successful capture for code 115 is handled; the photo is already at the stored path,
	 * so the task just decodes that file again.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 115:
			if (resultCode == Activity.RESULT_OK) {
				new AsyncPhoto().execute();
			}
			break;
		}
	}

	/**
	 * Static so it can be called with just the activity; it copies the quantity spinner's current
	 * text into the unit label of every shown row that has a time.
	 */
	public static void updateTipDozaj(AddMedicine c) {
		LinearLayout listaOre = (LinearLayout) c
				.findViewById(R.id.add_medicine_hours);
		for (int i = 0; i < listaOre.getChildCount(); i++) {
			View v = listaOre.getChildAt(i);
			if (v.isShown()) {
				if (v.findViewById(R.id.add_medicine_ora_h).isShown()) {
					Functions
							.setText(
									v.findViewById(R.id.add_medicine_ora_dozaj_tip),
									Functions
											.getSpinner(c.findViewById(R.id.add_medicine_cantitate_tip)));
				}
			}
		}
	}

	/**
	 * Joins the shown times. No comma is added at index childCount-2 because the last child is
	 * normally the empty row: children [08:00, 12:00, empty] give "08:00, 12:00".
	 */
	private void showText() {
		LinearLayout listaOre = (LinearLayout) focus
				.findViewById(R.id.add_medicine_hours);
		String orele = "";
		for (int i = 0; i < listaOre.getChildCount(); i++) {
			View v = listaOre.getChildAt(i);
			if (v.isShown()) {
				if (v.findViewById(R.id.add_medicine_ora_h).isShown()) {
					TextView t = (TextView) v
							.findViewById(R.id.add_medicine_ora_h);
					if (i != listaOre.getChildCount() - 2)
						orele += t.getText().toString() + ", ";
					else
						orele += t.getText().toString();
				}
			}
		}

		String perioada_zile = Functions.getText(focus
				.findViewById(R.id.add_medicine_timp_de));
		// Weekday mode: every day name gets a trailing ", ", all 7 days are replaced by the daily
		// string, and an empty list replaces the whole summary with the placeholder text.
		if (getPeriodic() == false) {
			Collections.sort(days);
			String zile = "";
			for (Integer zi : days) {
				zile += Functions.getDayOfWeek(zi) + ", ";
			}
			if (days.size() == 7) {
				zile = activity.getString(R.string.zilnic);
			}

			Functions.setText(focus
					.findViewById(R.id.add_medicine_calendar_text_1), String
					.format(activity.getString(R.string.add_medicine_schedule_text),
							zile, perioada_zile, orele));
			if (days.size() == 0) {
				Functions.setText(focus
						.findViewById(R.id.add_medicine_calendar_text_1),
						String.format(activity
								.getString(R.string.add_medicine_schedule_text_1)));
			}
		} else {
			// Interval mode: an empty interval gives the placeholder, "1" reads as daily, and any
			// other value fills the interval template, e.g. "3".
			EditText perioada = (EditText) focus
					.findViewById(R.id.add_medicine_perioada);
			if (perioada.getText().toString().contentEquals("")) {
				Functions.setText(focus
						.findViewById(R.id.add_medicine_calendar_text_1),
						String.format(activity
								.getString(R.string.add_medicine_schedule_text_1)));
			} else {
				String zile = String
						.format(activity
								.getString(R.string.add_medicine_schedule_text_2),
								perioada.getText().toString());
				if (perioada.getText().toString().contentEquals("1")) {
					zile = activity.getString(R.string.zilnic);
				}
				Functions.setText(focus
						.findViewById(R.id.add_medicine_calendar_text_1),
						String.format(activity
								.getString(R.string.add_medicine_schedule_text),
								zile, perioada_zile, orele));

			}
		}

	}

	/**
	 * The toggle starts checked only if `days` already holds zi.
	 */
	private void pressButton(int but, final int zi) {
		ToggleButton b = (ToggleButton) focus.findViewById(but);
		if (days.indexOf(zi) != -1) {
			b.setChecked(true);
		}
		focus.findViewById(but).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checking a toggle adds zi; unchecking removes it by position. A missing entry
				// gives index -1, throws, and is shown as a toast.
				try {
					ToggleButton b = (ToggleButton) v;
					if (b.isChecked()) {
						days.add(zi);
					} else {
						days.remove(days.indexOf(zi));
					}
					((CheckBox) focus.findViewById(R.id.add_medicine_periodic))
							.setChecked(false);
					Functions.setText(
							focus.findViewById(R.id.add_medicine_perioada), "");
				} catch (Exception e) {
					Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
				}

			}
		});
	}

	private void setPeriodic() {
		// The summary re-posts itself every 500 ms while the screen lives, so it follows text
		// edits to duration and interval without text listeners.
		handler.post(new Runnable() {
			// The loop stops rescheduling once the activity reports it is destroyed.
			public void run() {
				showText();
				if (!activity.isDestroyed()) handler.postDelayed(this, 500);
			}
		});
		final CheckBox c = (CheckBox) focus
				.findViewById(R.id.add_medicine_periodic);
		c.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Toggling interval mode shows or hides the interval field, then redraws
						// the summary at once instead of waiting for the next tick.
						if (c.isChecked()) {
							focus.findViewById(R.id.add_medicine_perioada_layout)
									.setVisibility(View.VISIBLE);

						} else {
							focus.findViewById(R.id.add_medicine_perioada_layout)
									.setVisibility(View.GONE);
						}
						showText();

					}
				});

	}

	// Day numbers: 1 = Monday ... 7 = Sunday
	private void setSchedule() {
		pressButton(R.id.toggle_button_luni, 1);
		pressButton(R.id.toggle_button_marti, 2);
		pressButton(R.id.toggle_button_miercuri, 3);
		pressButton(R.id.toggle_button_joi, 4);
		pressButton(R.id.toggle_button_vineri, 5);
		pressButton(R.id.toggle_button_sambata, 6);
		pressButton(R.id.toggle_button_duminica, 7);

		showText();
		setPeriodic();

	}

	/**
	 * Refreshes the cached fields and the label ("dd.MM.y"; day 5 with month index 2 gives
	 * "05.03." and then the year). It also rebinds the click listener on each call.
	 */
	private void setData() {
		zi = dataInceput.get(Calendar.DATE);
		luna = dataInceput.get(Calendar.MONTH);
		an = dataInceput.get(Calendar.YEAR);

		SimpleDateFormat data = new SimpleDateFormat("dd.MM.y");
		Functions.setText(focus.findViewById(R.id.add_medicine_data_inceput),
				data.format(dataInceput.getTime()));

		focus.findViewById(R.id.add_medicine_data_layout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						DatePickerDialog date = new DatePickerDialog(activity,
								new DatePickerDialog.OnDateSetListener() {
									@Override
									public void onDateSet(DatePicker view,
											int year, int monthOfYear,
											int dayOfMonth) {
										// The picker's month is already zero-based like
										// Calendar's; calling setData refreshes the label and the
										// picker's next initial values.
										dataInceput.set(year, monthOfYear,
												dayOfMonth);
										setData();
									}
								}, an, luna, zi);
						date.show();

					}

				});

	}

	/**
	 * True means interval mode, false means weekday mode.
	 */
	private boolean getPeriodic() {
		CheckBox c = (CheckBox) focus.findViewById(R.id.add_medicine_periodic);
		return c.isChecked();
	}

	/**
	 * A null hour leaves the row as inflated with no time, which makes it the add-a-time row. A
	 * given hour shows the time, edit caption, dose and current unit.
	 */
	private void addHour(String hour, String dozaj) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		final LinearLayout lista = (LinearLayout) focus
				.findViewById(R.id.add_medicine_hours);
		final View v = inflater.inflate(R.layout.add_medicine_hour, null);
		if (hour != null) {
			Functions.setText(v.findViewById(R.id.add_medicine_ora_h), hour);
			Functions.setText(v.findViewById(R.id.add_medicine_ora_t),
					activity.getString(R.string.add_medicine_hour_edit));
			v.findViewById(R.id.add_medicine_ora_h)
					.setVisibility(View.VISIBLE);
			v.findViewById(R.id.add_medicine_ora_dozaj_layer).setVisibility(
					View.VISIBLE);
			Functions.setText(v.findViewById(R.id.add_medicine_ora_dozaj),
					dozaj);
			Functions
					.setText(
							v.findViewById(R.id.add_medicine_ora_dozaj_tip),
							Functions
									.getSpinner(activity
											.findViewById(R.id.add_medicine_cantitate_tip)));
		}

		v.findViewById(R.id.add_medicine_ora_layout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View view) {
						insertHour(v);
					}

				});

		// Tapping the unit label records the scroll position and opens the shared quantity
		// spinner, since the unit belongs to the whole medicine, not to this row.
		v.findViewById(R.id.add_medicine_ora_dozaj_tip).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View view) {
						ScrollView lista = (ScrollView) activity
								.findViewById(R.id.scrollView1);
						lastPositionX = lista.getScrollX();
						lastPositionY = lista.getScrollY();

						Spinner s = (Spinner) activity
								.findViewById(R.id.add_medicine_cantitate_tip);
						s.performClick();
						s.requestFocusFromTouch();

						goBackToHours = true;
					}

				});

		// Here v is the long-clicked view, not the row. Only rows with a shown time can be
		// removed, so the empty add row stays.
		v.findViewById(R.id.add_medicine_ora_layout).setOnLongClickListener(
				new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						if (v.findViewById(R.id.add_medicine_ora_h).isShown()) {
							lista.removeView(v);
							lista.removeViewInLayout(v);
							v.setVisibility(View.GONE);
							return true;
						}
						return false;
					}

				});

		lista.addView(v);
	}

	/**
	 * The picker starts at the row's time, or 8:00 when the row is empty or the text does not
	 * parse as "h:m".
	 */
	private void insertHour(final View v) {
		Integer ora = 8, minut = 0;

		try {
			if (v.findViewById(R.id.add_medicine_ora_h).isShown()) {
				TextView t = (TextView) v.findViewById(R.id.add_medicine_ora_h);
				String[] h = t.getText().toString().split(":");
				ora = Integer.parseInt(h[0]);
				minut = Integer.parseInt(h[1]);
			}
		} catch (Exception e) {

		}

		TimePickerDialog time = new TimePickerDialog(activity,
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						Functions
								.setText(
										v.findViewById(R.id.add_medicine_ora_h),
										String
												.format(
														activity
																.getString(R.string.format_ora),
														hourOfDay, minute));
						// Setting a time on the empty row first appends a new empty row, so a
						// blank row stays at the end of the list.
						if (v.findViewById(R.id.add_medicine_ora_h).isShown() == false) {
							addHour(null, "1");
						}

						Functions.setText(v.findViewById(R.id.add_medicine_ora_t),
								activity.getString(R.string.add_medicine_hour_edit));
						v.findViewById(R.id.add_medicine_ora_h).setVisibility(
								View.VISIBLE);
						v.findViewById(R.id.add_medicine_ora_dozaj_layer)
								.setVisibility(View.VISIBLE);

						Functions
								.setText(
										v.findViewById(R.id.add_medicine_ora_dozaj_tip),
										Functions
												.getSpinner(activity
														.findViewById(R.id.add_medicine_cantitate_tip)));
					}

				}, ora, minut, true);
		time.show();

	}

	public String getPicture() {
		return db.Get("pozaMedicament");
	}

	/**
	 * The getters read live view text, so they return what is on screen at the moment of the call.
	 */
	public String getTimpDe() {
		return Functions.getText(focus
				.findViewById(R.id.add_medicine_timp_de));
	}

	public String getPerioada() {
		return Functions.getText(focus.findViewById(R.id.add_medicine_perioada));
	}

	public Calendar getDataInceput() {
		return dataInceput;
	}

	/**
	 * Uses the same filter as getHoursDozaj, so index i in both arrays is the same row's time and
	 * dose.
	 */
	public String[] getHoursString() {
		ArrayList<String> hours = new ArrayList<String>();
		LinearLayout listaOre = (LinearLayout) focus
				.findViewById(R.id.add_medicine_hours);
		for (int i = 0; i < listaOre.getChildCount(); i++) {
			View v = listaOre.getChildAt(i);
			if (v.isShown()) {
				if (v.findViewById(R.id.add_medicine_ora_h).isShown()) {
					TextView t = (TextView) v
							.findViewById(R.id.add_medicine_ora_h);
					hours.add(t.getText().toString());
				}
			}
		}

		String[] a = new String[hours.size()];
		for (int i = 0; i < hours.size(); i++) {
			a[i] = hours.get(i);
		}

		return a;
	}

	public String[] getHoursDozaj() {
		ArrayList<String> hours = new ArrayList<String>();
		LinearLayout listaOre = (LinearLayout) focus
				.findViewById(R.id.add_medicine_hours);
		for (int i = 0; i < listaOre.getChildCount(); i++) {
			View v = listaOre.getChildAt(i);
			if (v.isShown()) {
				if (v.findViewById(R.id.add_medicine_ora_h).isShown()) {
					TextView t = (TextView) v
							.findViewById(R.id.add_medicine_ora_dozaj);
					hours.add(t.getText().toString());
				}
			}
		}

		String[] a = new String[hours.size()];
		for (int i = 0; i < hours.size(); i++) {
			a[i] = hours.get(i);
		}

		return a;
	}

	/**
	 * Copies `days` in its current order, which is sorted only if showText has run since the last
	 * toggle click.
	 */
	public Integer[] getDays() {
		Integer[] daysIntegers = new Integer[days.size()];
		for (int i = 0; i < days.size(); i++) {
			daysIntegers[i] = days.get(i);
		}

		return daysIntegers;
	}

	/**
	 * Decodes the captured file off the main thread behind a progress dialog built on
	 * Functions.context.
	 */
	public class AsyncPhoto extends AsyncTask<Intent, Void, Bitmap> {
		public ProgressDialog mDialog;

		protected void onPreExecute() {
			mDialog = new ProgressDialog(Functions.context);
			mDialog.setMessage("Please wait...");
			mDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Intent... params) {
			Bitmap toReturn = null;

			try {
				toReturn = BitmapFactory.decodeFile(db
						.Get("pozaMedicament"));
			} catch (Exception e) {

			}

			return toReturn;

		}

		/**
		 * A failed decode keeps the previous image; the dialog is dismissed in both cases.
		 */
		protected void onPostExecute(Bitmap b) {
			ImageView img = (ImageView) focus.findViewById(R.id.poza_medicament);
			if (b != null)
				img.setImageBitmap(b);

			mDialog.dismiss();
			super.onPostExecute(b);
		}

	}

}
