package com.brarezo.medbeep;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * One adapter serves six row kinds, chosen by list: 0 reminder, 1 hour row, 2 schedule template, 3
 * popup, 4 snooze notification, 5 person. Any other value makes getView return null.
 */
public class LazyAdapter extends BaseAdapter {
	private int	list	= 0;

	private Activity activity;

	private ArrayList<HashMap<String, String>> data;

	/**
	 * Static, so every new adapter replaces the inflater held by all earlier ones.
	 */
	private static LayoutInflater inflater = null;

	public ImageLoader imageLoader;
	public Database db;

	public LazyAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
		this.activity = a;
		this.data = d;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}

	/**
	 * Only tip 4 opens a Database. The snooze rows query db, so mode 4 must be built through this
	 * constructor. The two-argument constructor leaves list at 0 and db null.
	 */
	public LazyAdapter(Activity a, ArrayList<HashMap<String, String>> d, int tip) {
		this.list = tip;
		this.activity = a;
		this.data = d;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = new ImageLoader(activity.getApplicationContext());

		if (tip == 4)
			db = new Database(activity);

	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public void addItem(HashMap<String, String> item) {
		data.add(item);
		notifyDataSetChanged();
	}

	public void setItem(int index, HashMap<String, String> item) {
		data.set(index, item);
	}

	/**
	 * The id is just the index, so ids shift after remove().
	 */
	public long getItemId(int position) {
		return position;
	}

	public void remove(int position, View vi) {
		data.remove(position);
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = null;

		if (list == 0)
			vi = getViewReminder(position, convertView, parent);

		if (list == 1)
			vi = getViewOre(position, convertView, parent);

		if (list == 2)
			vi = getViewTemplateOrar(position, convertView, parent);

		if (list == 3)
			vi = getViewTemplatePopup(position, convertView, parent);

		if (list == 4)
			vi = getViewTemplatePopupNotif(position, convertView, parent);

		if (list == 5)
			vi = getViewPersons(position, convertView, parent);

		return vi;
	}

	public View getViewTemplatePopupNotif(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.snooze_item, null);
		}

		HashMap<String, String> item = data.get(position);

		final String idMedicament = item.get("id");
		final String idOra = item.get("idOra");
		final String numePersoana = item.get("numePersoana");
		// The planned dose (calendarSnooze row) that this snooze announces.
		final String idCalendar = item.get("idCalendar");

		final Calendar now = Calendar.getInstance();
		final Calendar snoozeTime = Calendar.getInstance();
		// The five-field set leaves the seconds and milliseconds of the current instant. The
		// lateness check therefore compares whole minutes plus those shared seconds. luna is read
		// as a Calendar month (0 to 11), matching what the inserts below store.
		snoozeTime.set(Integer.parseInt(item.get("an")), Integer.parseInt(item.get("luna")), Integer.parseInt(item.get("zi")), Integer.parseInt(item.get("ora")),
				Integer.parseInt(item.get("minut")));

		// Due 540000 ms (9 minutes) or more ago uses the past-due layout. convertView is never
		// reused here; the row is always inflated fresh.
		boolean dinTrecut = false;

		// more than 9 minutes late
		if (now.getTimeInMillis() - snoozeTime.getTimeInMillis() >= 1000 * 60 * 9) {
			vi = inflater.inflate(R.layout.snooze_item_trecut, null);
			dinTrecut = true;
		} else {
			vi = inflater.inflate(R.layout.snooze_item, null);
		}

		boolean toCall = false;
		String numarTelefonString = "";

		// Single quotes in the name are doubled so the name stays inside the SQL string literal.
		String stringQuery = "SELECT * FROM persoane WHERE nume = '" + (numePersoana == null ? null : numePersoana.replace("'", "''")) + "' ";
		Cursor persoane = db.query(stringQuery, Database.SELECT);
		persoane.moveToFirst();

		// Column 4 holds the person's phone number, NULL for a person stored by FirstTime. A
		// non-empty number switches the row to call/SMS mode.
		if (persoane.getCount() > 0 && persoane.getString(4) != null && !persoane.getString(4).contentEquals("")) {
			toCall = true;
			numarTelefonString = persoane.getString(4);

			if (persoane.getString(5).contentEquals("true")) {
			}
		}
		persoane.close();

		// The call layout wins over the past-due layout, but dinTrecut stays set and still steers
		// the text below.
		if (toCall)
			vi = inflater.inflate(R.layout.snooze_item_tocall, null);

		final boolean dinTrecutF = dinTrecut;
		final boolean toCallF = toCall;

		ImageView taken = (ImageView) vi.findViewById(R.id.call);
		final String numarTelefonStringF = numarTelefonString;
		// Every action first deletes the pending snooze for this idOra. A fresh snooze insert then
		// leaves at most one snooze row per idOra from these handlers.
		taken.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toCallF) {
					// In call mode the row is dropped and the dialer launched with request code 6.
					// Nothing is written to luat.
					// delete the pending snooze of this hour
					String query = "DELETE FROM snooze WHERE idOra = '" + idOra + "' ";
					db.query(query, Database.DELETE);

					String uri = "tel:" + numarTelefonStringF.trim();
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse(uri));

					LazyAdapter.this.remove(position, v);
					activity.startActivityForResult(intent, 6);
				} else {
					final Calendar now = Calendar.getInstance();

					// delete the pending snooze of this hour
					String query = "DELETE FROM snooze WHERE idOra = '" + idOra + "' ";
					db.query(query, Database.DELETE);

					// insert this hour in db

					String string = "INSERT INTO luat (idMedicament, zi, luna, an, ora, minut) VALUES " + "('" + idMedicament + "', '" + now.get(Calendar.DAY_OF_MONTH)
							+ "', '" + now.get(Calendar.MONTH) + "', '" + now.get(Calendar.YEAR) + "', '" + now.get(Calendar.HOUR_OF_DAY) + "', '"
							+ now.get(Calendar.MINUTE) + "') ";
					// The taken time is the click moment, not the scheduled time. The month is
					// stored as Calendar.MONTH, so it is 0-based.
					db.query(string, Database.INSERT);
					db.query("UPDATE calendarSnooze SET status = '1' WHERE id = ?", Database.UPDATE, idCalendar);

					LazyAdapter.this.remove(position, v);

					// Once the last pending item is handled, the screen closes itself.
					if (LazyAdapter.this.getCount() == 0) {
						activity.onBackPressed();
					}
				}
			}
		});

		// Only some snooze layouts contain a snooze button, so this is looked up before use.
		if (vi.findViewById(R.id.snooze) != null) {
			ImageView snooze = (ImageView) vi.findViewById(R.id.snooze);
			snooze.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {

					final AlertDialog.Builder builder = new AlertDialog.Builder(LazyAdapter.this.activity);
					String[] options = { "5 Minute", "10 Minute", "15 Minute", "20 Minute" };

					ArrayAdapter<String> adapter = new ArrayAdapter<String>(LazyAdapter.this.activity,
							android.R.layout.simple_dropdown_item_1line, options);

					builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// delete a old snooze
							String query = "DELETE FROM snooze WHERE idOra = '" + idOra + "' ";
							db.query(query, Database.DELETE);

							// save snooze record
							Calendar now = Calendar.getInstance();
							// which is the index into options, 0 to 3, giving 5 * which + 5
							// minutes. For example, which = 2 gives 15 minutes, matching "15
							// Minute".
							now.add(Calendar.MINUTE, 5 * which + 5);

							// The new snooze is stored with a wall-clock time already rolled over
							// by Calendar.add. For example, 23:50 plus 20 minutes is stored as
							// 00:10 on the next day.
							String string = "INSERT INTO snooze (idMedicament, zi, luna, an, ora, minut, idOra, idCalendar) VALUES " + "('" + idMedicament + "', '"
									+ now.get(Calendar.DAY_OF_MONTH) + "', '" + now.get(Calendar.MONTH) + "', '" + now.get(Calendar.YEAR) + "', '"
									+ now.get(Calendar.HOUR_OF_DAY) + "', '" + now.get(Calendar.MINUTE) + "', '" + idOra + "', ?) ";
							db.query(string, Database.INSERT, idCalendar);

							// delete view
							LazyAdapter.this.remove(position, v);

							if (LazyAdapter.this.getCount() == 0) {
								activity.onBackPressed();
							}

						}
					});

					AlertDialog alert = builder.create();
					alert.show();

				}
			});
		}

		ImageView dismiss = (ImageView) vi.findViewById(R.id.send_sms);
		dismiss.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// In call mode this button opens an SMS compose screen to the stored number.
				// Otherwise it records the dose as cancelled in anulat.
				if (toCallF) {
					// delete a old notif
					String query = "DELETE FROM snooze WHERE idOra = '" + idOra + "' ";
					db.query(query, Database.DELETE);

					String uri = "smsto:" + numarTelefonStringF;

					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));

					String message = "TEs";
					intent.putExtra("sms_body", message);
					intent.putExtra("compose_mode", true);

					LazyAdapter.this.remove(position, v);
					activity.startActivityForResult(intent, 6);
				} else {
					final Calendar now = Calendar.getInstance();

					// delete a old snooze
					String query = "DELETE FROM snooze WHERE idOra = '" + idOra + "' ";
					db.query(query, Database.DELETE);

					String string = "INSERT INTO anulat (idMedicament, zi, luna, an, ora, minut) VALUES " + "('" + idMedicament + "', '" + now.get(Calendar.DAY_OF_MONTH)
							+ "', '" + now.get(Calendar.MONTH) + "', '" + now.get(Calendar.YEAR) + "', '" + now.get(Calendar.HOUR_OF_DAY) + "', '" + now.get(Calendar.MINUTE)
							+ "') ";
					db.query(string, Database.INSERT);
					db.query("UPDATE calendarSnooze SET status = '2' WHERE id = ?", Database.UPDATE, idCalendar);

					// view delete
					LazyAdapter.this.remove(position, v);

					if (LazyAdapter.this.getCount() == 0) {
						activity.onBackPressed();
					}
				}
			}
		});

		final ImageView thumb_image = (ImageView) vi.findViewById(R.id.list_image);

		TextView numeMedicament = (TextView) vi.findViewById(R.id.nume_medicament);
		numeMedicament.setText(item.get("numeMedicament"));

		TextView tipMedicament = (TextView) vi.findViewById(R.id.tip_medicament);
		if (!item.get("tipMedicament").contentEquals("-"))
			tipMedicament.setText(item.get("tipMedicament"));
		else
			tipMedicament.setText("");

		String textulOra = "";
		String text4 = "";
		if (!item.get("numePersoana").contentEquals("")) {
			text4 = "<font size=40 color=\"#248FB2\"   >" + item.get("numePersoana") + "</font> <br>  ";
		} else {
			text4 = "<font size=40 color=\"#248FB2\"   >" + vi.getResources().getString(R.string.me) + "</font>  ";
		}
		textulOra += text4;

		// orarText goes on the time line for call rows or on-time rows. Past-due rows without a
		// caller show it in data_medicament next to the date instead.
		if (!item.get("orarText").contentEquals("")) {
			if (toCallF || !dinTrecutF) {
				text4 = " <font size=40 color=\"red\"   >" + item.get("orarText") + "</font>  ";
				textulOra += text4;
			}
		}

		if (dinTrecutF && !toCallF) {
			TextView dataMedicament = (TextView) vi.findViewById(R.id.data_medicament);
			dataMedicament.setText(Html.fromHtml("<font color=red>" + item.get("orarText") + "</font> " + item.get("dataMedicament")));
		}

		TextView ora = (TextView) vi.findViewById(R.id.ora);
		ora.setText(Html.fromHtml(textulOra));

		String textul = "";

		// "-" marks an absent administration mode or recommendation. An empty string marks an
		// absent note or person.
		if (!item.get("modAdministrare").contentEquals("-"))
			textul += vi.getResources().getString(R.string.mod_administrare) + item.get("modAdministrare");

		if (!item.get("recomandare").contentEquals("-"))
			textul += ", " + item.get("recomandare");

		if (!item.get("nota").contentEquals(""))
			textul += "<br/> " + vi.getResources().getString(R.string.nota_) + " " + item.get("nota") + " ";

		final String voce = item.get("voce");

		thumb_image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AudioRecorder recorder = new AudioRecorder(voce);
				try {
					recorder.playRecording(voce);
				} catch (IOException e) {
					Functions.MakeToast(activity, R.string.eroare_mesaj_vocal);
				}

			}
		});

		TextView text = (TextView) vi.findViewById(R.id.text);
		text.setText(Html.fromHtml(textul));

		imageLoader.DisplayImage(item.get("poza"), thumb_image);

		return vi;
	}

	public View getViewTemplatePopup(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.popup_item, null);
		}

		HashMap<String, String> item = data.get(position);

		TextView nume = (TextView) vi.findViewById(R.id.nume_medicament);
		nume.setText(item.get("numeMedicament"));

		TextView detalii = (TextView) vi.findViewById(R.id.detalii);
		detalii.setText(item.get("detalii"));

		TextView tipMedicament = (TextView) vi.findViewById(R.id.tip_medicament);
		tipMedicament.setText(item.get("tipMedicament"));

		TextView detaliiAdministrare = (TextView) vi.findViewById(R.id.detalii_administrare);
		detaliiAdministrare.setText(item.get("modAdministrare") + ", " + item.get("dataliiAdministrare"));

		final ImageView thumb_image = (ImageView) vi.findViewById(R.id.imagine_larga);
		imageLoader.DisplayImage(item.get("poza"), thumb_image);

		final String path_recorded = item.get("recorder");
		final Button playButton = (Button) vi.findViewById(R.id.playButton);
		playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AudioRecorder audio = new AudioRecorder(path_recorded);
				try {
					audio.playRecording(path_recorded);
				} catch (IOException e) {
					Functions.MakeToast(activity, R.string.eroare_mesaj_vocal);
				}

			}
		});

		return vi;
	}

	public View getViewTemplateOrar(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.template_orar_item, null);
		}

		TextView text = (TextView) vi.findViewById(R.id.text_template_orar_item);
		HashMap<String, String> item = data.get(position);

		text.setText(item.get("text"));

		return vi;

	}

	public View getViewOre(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.ora_repetare, null);
		}

		final View row = vi;

		final EditText dozaj = (EditText) row.findViewById(R.id.edit_doza7);
		final Button b = (Button) row.findViewById(R.id.get_Timer);
		final CheckBox check = (CheckBox) row.findViewById(R.id.check_ora);

		// The listeners below mutate this same map in place. setItem then stores the identical
		// object back, so data always holds the edited values.
		final HashMap<String, String> item = data.get(position);

		TextView unitateMasura = (TextView) row.findViewById(R.id.unitateMasura);
		unitateMasura.setText(data.get(position).get("hint"));

		// A recycled row still holds the listeners of the item it showed; they go before the row
		// shows this item's dose, time and check, so that no other item is written.
		dozaj.removeTextChangedListener((TextWatcher) dozaj.getTag());
		check.setOnCheckedChangeListener(null);
		dozaj.setText(item.get("dozaj"));
		if (item.containsKey("ora")) {
			// Hour and minute are zero-padded, so 7 and 5 show as "07:05".
			b.setText(String.format("%02d", Integer.parseInt(item.get("ora"))) + ":" + String.format("%02d", Integer.parseInt(item.get("minute"))));
		} else {
			b.setText(R.string.select_ora);
		}
		check.setChecked("true".equals(item.get("check")));

		TextWatcher watcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				HashMap<String, String> sett = data.get(position);

				// insereaza in dicti
				sett.put("dozaj", editable.toString());

				LazyAdapter.this.setItem(position, sett);
			}

			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			}
		};
		dozaj.addTextChangedListener(watcher);
		dozaj.setTag(watcher);

		check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				HashMap<String, String> sett = data.get(position);

				sett.put("check", String.valueOf(isChecked));

				LazyAdapter.this.setItem(position, sett);
			}
		});

		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> sett = data.get(position);

				// A missing or non-numeric hour or minute falls back to 07:00 as the picker's
				// start time.
				int hour = 7;
				try {
					hour = Integer.parseInt(sett.get("ora"));
				} catch (NumberFormatException nfe) {
				}

				int minute = 0;
				try {
					minute = Integer.parseInt(sett.get("minute"));
				} catch (NumberFormatException nfe) {
				}

				// The picker uses 24-hour mode. Choosing a time also ticks the row's checkbox.
				new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

						Button b = (Button) row.findViewById(R.id.get_Timer);
						b.setText(String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute));

						HashMap<String, String> sett = data.get(position);

						sett.put("ora", String.valueOf(hourOfDay));
						sett.put("minute", String.valueOf(minute));

						LazyAdapter.this.setItem(position, sett);

						CheckBox check = (CheckBox) row.findViewById(R.id.check_ora);
						check.setChecked(true);
						check.setClickable(true);
					}
				}, hour, minute, true).show();
			}
		});

		return vi;
	}

	public View getViewReminder(int position, View convertView, ViewGroup parent) {
		// This layout is always inflated anew; convertView is ignored.
		final View vi;
		vi = inflater.inflate(R.layout.list_row, null);

		HashMap<String, String> item = data.get(position);

		final String idMedicament = item.get("id");
		final ImageView thumb_image = (ImageView) vi.findViewById(R.id.list_image);

		final TextView t = (TextView) vi.findViewById(R.id.vezi_istoric_button);
		t.setClickable(true);
		t.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent intent = new Intent();

				intent.setClass(activity, Istoric_medicament.class);
				intent.putExtra("idMedicament", idMedicament);

				activity.startActivity(intent);
			}
		});

		final String voce = item.get("voce");
		ImageView play = (ImageView) vi.findViewById(R.id.play);
		play.setClickable(true);
		play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				AudioRecorder recorder = new AudioRecorder(voce);
				try {
					recorder.playRecording(voce);
				} catch (IOException e) {
					Functions.MakeToast(activity, R.string.eroare_mesaj_vocal);
				}
			}
		});

		TextView numeMedicament = (TextView) vi.findViewById(R.id.nume_medicament);
		numeMedicament.setText(item.get("numeMedicament"));

		TextView tipMedicament = (TextView) vi.findViewById(R.id.tip_medicament);
		tipMedicament.setText(item.get("tipMedicament"));

		TextView stareTratament = (TextView) vi.findViewById(R.id.stare_tratament);
		stareTratament.setText(item.get("stareTratament"));

		String textul = "";

		if (!item.get("numePersoana").contentEquals(""))
			textul += vi.getResources().getString(R.string.medication_for) + "<b><font size=40 color=\"#248FB2\"   >" + item.get("numePersoana") + "</font></b> <br> <br> ";

		if (!item.get("modAdministrare").contentEquals("-"))
			textul += vi.getResources().getString(R.string.mod_administrare) + " " + item.get("modAdministrare") + "<br />";

		if (!item.get("recomandare").contentEquals("-"))
			textul += vi.getResources().getString(R.string.administration_details) + ": " + item.get("recomandare") + "<br />";

		if (!item.get("nota").contentEquals(""))
			textul += vi.getResources().getString(R.string.nota_) + " " + item.get("nota") + " ";

		if (!item.get("orarText").contentEquals(""))
			textul += item.get("orarText") + " ";

		textul += "<i><font color=#B2B2B2>" + vi.getResources().getString(R.string.more_details) + "</font></i>";

		TextView text = (TextView) vi.findViewById(R.id.text);
		text.setText(Html.fromHtml(textul));

		// The picture stays hidden until the background decode finishes. A null bitmap from a file
		// that cannot be decoded clears the image but still makes it visible.
		thumb_image.setVisibility(View.INVISIBLE);

		ViewHolder holder = new ViewHolder();
		holder.icon = item.get("poza");
		holder.text = textul;
		holder.image = thumb_image;
		vi.setTag(holder);

		// decode the picture off the UI thread, then show it
		new AsyncTask<ViewHolder, Void, Bitmap>() {

			ViewHolder v;

			@Override
			protected Bitmap doInBackground(ViewHolder... params) {
				v = params[0];
				return BitmapFactory.decodeFile(v.icon);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);

				v.image.setImageBitmap(result);
				v.image.setVisibility(View.VISIBLE);
			}

		}.execute(holder);

		return vi;
	}

	public View getViewPersons(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null) {
			vi = View.inflate(activity, R.layout.person_item, null);
		}

		ImageView thumb_image = (ImageView) vi.findViewById(R.id.contact_image);
		HashMap<String, String> item = data.get(position);

		String textul = "";
		if (!item.get("text").contentEquals(""))
			textul += item.get("text") + " ";

		TextView contactText = (TextView) vi.findViewById(R.id.contact_text);
		contactText.setText(Html.fromHtml(textul));
		imageLoader.DisplayImage(item.get("poza"), thumb_image);
		return vi;
	}

	/**
	 * Bundles the picture path, row text and target ImageView handed to the decode task.
	 */
	static class ViewHolder {
		ImageView image;
		String icon;
		String text;

		int position;
		TextView textul;
	}
}
