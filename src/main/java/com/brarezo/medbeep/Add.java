/*
 * Edits one medicine reminder and saves it to the local database. With no "id" extra, idReminder
 * stays "0", a new reminder is made, and the photo and voice paths are built from the current
 * time. Otherwise the stored row fills the inputs. doSave validates the form, then inserts or
 * updates through SQL text built with sqlEscape. After an insert, idReminder takes the new row id,
 * so later saves become updates of the same row. The camera, voice recorder, person picker and
 * schedule screens all call doSave first, and they share _path, recorderPath and numePersoana with
 * it.
 */
package com.brarezo.medbeep;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Add extends Activity {

    /**
     * Declared but never assigned in this class.
     */
    protected TextView _field;
    protected ImageView _image;

    /**
     * True once a picture is shown; onSaveInstanceState saves it so the photo is reloaded after
     * the activity is recreated.
     */
    protected boolean _taken;

    /**
     * Built in onCreate from the recorderPath known at that moment; startRecord and playRecord
     * both go through it.
     */
    AudioRecorder recorder = null;
    String recorderPath = null;
    /**
     * "0" means the reminder is not in the database yet; any other value is the reminder table's
     * id, kept as text and quoted in every query.
     */
    String idReminder = "0";

    protected String _path = null;

    protected final String PHOTO_TAKEN = "photo_taken";
    String numePersoana = null;


    /**
     * Switches takePicture between its two phases: false opens the preview, true takes the shot.
     */
    boolean isPreview = false;
    Camera mCamera = null;
    boolean recorderStarted = false;


    /**
     * Set when a back press fails to save, so the next press leaves through the first branch of
     * onBackPressed.
     */
    private boolean doubleBackToExitPressedOnce = false;

    // Doubles single quotes so values can be embedded in SQL string literals
    private static String sqlEscape(String value) {
        // Example: it's becomes it''s. A null stays null, and adding it to a query string puts the
        // text null between the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add);

        // One timestamp names both the image file and the voice path, so the two belong to the
        // same new reminder.
        Date d = new Date();


        _image = (ImageView) findViewById(R.id.imageView2);
        // Must run before updateInputs, which looks up stored values in this spinner's adapter.
        insertTipMedicament();

        if (getIntent().getCharSequenceExtra("id") != null) {
            idReminder = getIntent().getCharSequenceExtra("id").toString();
        }
        if (idReminder.contentEquals("0")) {

            if (_path == null) {
                _path =
                        Environment.getExternalStorageDirectory()
                                + "/media/Image_"
                                + d.getTime() + ".jpg";
            }

            if (recorderPath == null) {
                recorderPath =
                        "/media/" + d.getTime();
            }

            // Sets numePersoana to an empty string; doSave calls contentEquals on it, which throws
            // on null.
            updatePerson("");

        } else {
            updateInputs();
        }
        // Created after both branches, so it gets either the fresh timestamp path or the path
        // loaded from the row.
        recorder = new AudioRecorder(recorderPath);


        ImageView save = (ImageView) findViewById(R.id.save);
        save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen closes only when validation passes; otherwise the toast from doSave
                // stays on the form.
                if (doSave()) {
                    exit();
                }
            }

        });
        ImageView cancel = (ImageView) findViewById(R.id.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }

        });

    }

    /**
     * Fills the form spinner. Item 0 is the placeholder text, then column 1 of each tipMedicament
     * row follows in cursor order.
     */
    public void insertTipMedicament() {

        List<CharSequence> forme = new ArrayList<CharSequence>();
        Database db = new Database(getApplicationContext());
        Cursor c = db.query("SELECT * FROM tipMedicament ", Database.SELECT);
        c.moveToFirst();
        forme.add(getResources().getString(R.string.presentation_form));
        while (c.isAfterLast() == false) {
            forme.add(c.getString(1));
            c.moveToNext();
        }
        c.close();


        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, forme);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner tipMedicament = (Spinner) findViewById(R.id.tip_medicament);
        tipMedicament
                .setOnItemSelectedListener(new OnItemSelectedListener() {

                    // Starts true, so the first callback after the listener is attached is ignored
                    // and the unit spinner is not rebuilt then; each later choice rebuilds it.
                    public boolean selected = true;

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        String numeMedicament = parent.getAdapter().getItem(position).toString();
                        if (!selected) {
                            insertUnitateMasura(numeMedicament);
                        }
                        selected = false;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

        tipMedicament.setAdapter(adapter);
    }

    /**
     * Rebuilds the unit spinner from column 2 of tipMedicamentUnitate, sorted by nume and filtered
     * by the chosen form.
     */
    public void insertUnitateMasura(String numeMedicament) {
        List<CharSequence> unitati = new ArrayList<CharSequence>();
        Database db = new Database(getApplicationContext());
        String WHERE = "WHERE numeMedicament = '" + sqlEscape(numeMedicament) + "'";
        // Choosing the placeholder drops the filter and lists the units of every form.
        if (numeMedicament.contentEquals(getResources().getString(R.string.presentation_form))) {
            WHERE = "";
        }
        Cursor c = db.query("SELECT * FROM tipMedicamentUnitate " + WHERE + " ORDER BY nume ASC  ", Database.SELECT);
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            unitati.add(c.getString(2));
            c.moveToNext();
        }
        c.close();


        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, unitati);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner unitateMasura = (Spinner) findViewById(R.id.unitate_masura);

        unitateMasura.setAdapter(adapter);
    }

    /**
     * Calls the base back handling directly, skipping the save done by the overridden
     * onBackPressed.
     */
    public void exit() {
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(PHOTO_TAKEN, _taken);
        outState.putString("path", _path);
        outState.putString("voice", recorderPath);
        outState.putString("idReminder", idReminder);
        outState.putString("numePersoana", numePersoana);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        recorderPath = savedInstanceState.getString("voice");
        idReminder = savedInstanceState.getString("idReminder");
        updatePerson(savedInstanceState.getString("numePersoana"));
        // _path is restored only when a photo exists; otherwise the fresh timestamped path from
        // onCreate stays.
        if (savedInstanceState.getBoolean(PHOTO_TAKEN)) {
            _path = savedInstanceState.getString("path");
            onPhotoTaken(false);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Expects a reminder row with idReminder; it copies each column into its matching input and
     * loads the stored photo at full size.
     */
    public void updateInputs() {
        Database db = new Database(getApplicationContext());
        Cursor c = db.query("SELECT * FROM reminder WHERE id = '" + sqlEscape(idReminder) + "' ", Database.SELECT);
        c.moveToFirst();

        TextView nume_medicament = (TextView) findViewById(R.id.numeMedicament);
        nume_medicament.setText(c.getString(c.getColumnIndex("numeMedicament")));

        _path = c.getString(c.getColumnIndex("poza"));
        recorderPath = c.getString(c.getColumnIndex("voce"));

        TextView zileRecomandate = (TextView) findViewById(R.id.numar_zile_recomandate);
        zileRecomandate.setText(c.getString(c.getColumnIndex("zileRecomandate")));

        TextView cantitate = (TextView) findViewById(R.id.cantitate_disponibila);
        cantitate.setText(c.getString(c.getColumnIndex("dozaDisponibila")));

        TextView nota = (TextView) findViewById(R.id.nota);
        nota.setText(c.getString(c.getColumnIndex("nota")));

        updatePerson(c.getString(c.getColumnIndex("numePersoana")));


        Spinner tipMedicament = (Spinner) findViewById(R.id.tip_medicament);
        Spinner modAdministrare = (Spinner) findViewById(R.id.mod_administrare);
        Spinner recomandare = (Spinner) findViewById(R.id.recomandare);
        Spinner unitateMasura = (Spinner) findViewById(R.id.unitate_masura);

        // getPosition finds the stored text among the adapter items, so a value missing from the
        // list gives -1.
        tipMedicament.setSelection(((ArrayAdapter<String>) tipMedicament.getAdapter()).getPosition(c.getString(c.getColumnIndex("tipMedicament"))));
        // Rebuilds the unit list for the stored form before the unit selection below, which is
        // looked up in that new adapter.
        insertUnitateMasura(c.getString(c.getColumnIndex("tipMedicament")));
        modAdministrare.setSelection(((ArrayAdapter<String>) modAdministrare.getAdapter()).getPosition(c.getString(c.getColumnIndex("modAdministrare"))));
        recomandare.setSelection(((ArrayAdapter<String>) recomandare.getAdapter()).getPosition(c.getString(c.getColumnIndex("recomandare"))));
        unitateMasura.setSelection(((ArrayAdapter<String>) unitateMasura.getAdapter()).getPosition(c.getString(c.getColumnIndex("unitateMasura"))));
        c.close();


        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Sample size 1 decodes every pixel; the other decodes here use 2 or 8.
        opts.inSampleSize = 1;
        _image.setImageBitmap(BitmapFactory.decodeFile(_path, opts));
    }

    /**
     * First call starts a preview with the torch on; the second captures a JPEG to _path. Both
     * need doSave to pass, so the reminder is stored or updated first.
     */
    public void takePicture(final View v) {
        if (doSave()) {

            if (!isPreview) {
                mCamera = Camera.open();

                Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);

                final SurfaceView holder = (SurfaceView) findViewById(R.id.holder);
                holder.setVisibility(View.VISIBLE);
                _image.setVisibility(View.INVISIBLE);
                // Turns the preview 90 degrees to match the 90-degree rotation applied to the
                // saved picture.
                mCamera.setDisplayOrientation(90);
                holder.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the preview refocuses; null means no focus result is handled.
                        mCamera.autoFocus(null);
                    }
                });


                try {
                    mCamera.setPreviewDisplay(holder.getHolder());
                } catch (IOException e) {
                    e.printStackTrace();
                }


                mCamera.startPreview();
                mCamera.autoFocus(null);

                // The next click takes the else branch and shoots.
                isPreview = true;
            } else {
                Camera.ShutterCallback shutter = new Camera.ShutterCallback() {

                    @Override
                    public void onShutter() {
                    }
                };
                Camera.PictureCallback raw = new Camera.PictureCallback() {

                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                    }
                };
                Camera.PictureCallback postview = new Camera.PictureCallback() {

                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                    }
                };

                // The JPEG callback writes the raw bytes to _path, decodes them, rotates them and
                // writes the result back over the same file.
                Camera.PictureCallback jpeg = new Camera.PictureCallback() {

                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {

                        FileOutputStream outStream = null;

                        try {
                            outStream = new FileOutputStream(_path);
                            outStream.write(data);
                            outStream.close();
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            // Halves each side. Example: a 3264x2448 capture decodes to 1632x1224,
                            // and the 90-degree turn below makes it 1224x1632.
                            opts.inSampleSize = 2;

                            Bitmap picture = BitmapFactory.decodeFile(_path, opts);

                            Matrix matrix = new Matrix();
                            matrix.postRotate(90);

                            picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);


                            File imageFile = new File(_path);
                            try {
                                OutputStream out = new FileOutputStream(imageFile);
                                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                out.flush();
                                out.close();
                            } catch (Exception e) {
                                // A failed re-encode still shows the rotated bitmap; only the file
                                // keeps the unrotated bytes.
                                Functions.MakeToast(Add.this, R.string.picture_failed);
                            }


                            _image.setImageBitmap(picture);
                            // The saved state keeps this path, so a turned screen still shows it.
                            _taken = true;
                            SurfaceView holder = (SurfaceView) findViewById(R.id.holder);
                            holder.setVisibility(View.INVISIBLE);
                            _image.setVisibility(View.VISIBLE);

                        } catch (FileNotFoundException e) {
                        } catch (IOException e) {
                        }
                        // Outside the try, so the camera is released even when writing fails.
                        // Clearing isPreview makes the next click open a new preview.
                        mCamera.stopPreview();
                        mCamera.release();
                        isPreview = false;
                    }
                };

                mCamera.takePicture(shutter, raw, postview, jpeg);
            }
        }
    }

    /**
     * Marks the photo as taken and shows _path at half size. fromPhoto is not read.
     */
    protected void onPhotoTaken(boolean fromPhoto) {
        _taken = true;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 2;

        Bitmap bitmap = BitmapFactory.decodeFile(_path, opts);

        try {
            _image.setImageBitmap(bitmap);
        } catch (Exception e) {
            Functions.MakeToast(this, getResources().getString(R.string.picture_failed));
        }
    }

    /**
     * Compares the recommended days with the summed duration of this reminder's schedule rows and
     * offers to add another interval when days are still missing.
     */
    public void checkAllTratament() {
        Database db = new Database(getApplicationContext());
        final Cursor reminder = db.query("SELECT * FROM reminder WHERE id = '" + sqlEscape(idReminder) + "' ", Database.SELECT);
        Cursor inregistrate = db.query("SELECT SUM(durata) AS durata FROM orarMedicatie WHERE idReminder = '" + sqlEscape(idReminder) + "' ", Database.SELECT);
        inregistrate.moveToFirst();
        reminder.moveToFirst();

        if (reminder.getCount() > 0) {
            // parseInt throws NumberFormatException if the stored day count is not a whole number.
            int zileRecomandate = Integer.parseInt(reminder.getString(reminder.getColumnIndex("zileRecomandate")));
            int zileIntroduse = inregistrate.getInt(inregistrate.getColumnIndex("durata"));

            // With no schedule rows the sum comes back as 0 here, and no prompt is shown.
            if (zileIntroduse != 0) {
                // Example: 10 recommended days and two schedules of 3 and 4 days give 7, so the
                // dialog shows 7 and 10.
                if (zileRecomandate > zileIntroduse) {


                    AlertDialog.Builder builder = new AlertDialog.Builder(Add.this);
                    builder.setMessage(String.format(getResources().getString(R.string.alert_tratamentIncomplet), zileIntroduse, zileRecomandate))
                            .setCancelable(true)
                            .setTitle(R.string.alert_tratamentIncomplet_titlu)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {


                                    Intent i = new Intent(getApplicationContext(), IntervalTratament.class);
                                    i.putExtra("idOrar", "0");
                                    i.putExtra("idMedicament", idReminder);
                                    i.putExtra("fromPopup", "1");
                                    // Request code 2 brings control back to checkAllTratament, so
                                    // the prompt repeats until the schedules cover the recommended
                                    // days or the user answers no.
                                    startActivityForResult(i, 2);
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();

                    alert.show();
                }
            }
        }
        reminder.close();
        inregistrate.close();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked; only the request code picks the action.
        switch (requestCode) {
            case 0:
                onPhotoTaken(true);
                break;
            case 2:
                checkAllTratament();
                break;
            case 3:
                if (data != null && data.hasExtra("idPersoana")) {
                    // The returned value is passed to updatePerson, which matches it against the
                    // nume column of persoane.
                    updatePerson(data.getCharSequenceExtra("idPersoana").toString());
                }
                break;
        }
    }


    public void startRecord(View v) {

        try {
            // recorder.start returns the path that is then saved with the reminder and used by
            // playRecord.
            recorderPath = recorder.start();
        } catch (IOException e1) {
            Functions.MakeToast(this, e1.toString());
            // On failure the exception text is shown and no dialog opens.
            return;
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(Add.this);
        builder.setMessage(getResources().getString(R.string.recording))
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.rec_))
                .setNeutralButton(getResources().getString(R.string.done_), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            recorder.stop();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();

        alert.show();


    }

    /**
     * Plays whatever recorderPath holds, either the latest recording or the path loaded from the
     * row.
     */
    public void playRecord(View v) {
        try {
            recorder.playRecording(recorderPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens TemplateOrar when this reminder already has schedule rows, or IntervalTratament when
     * it has none. The target is chosen with the idReminder held before the save below.
     */
    public void goToIntervalTratament(View v) {
        Database db = new Database(this);
        Cursor c = db.query("SELECT * FROM orarMedicatie WHERE idReminder = '" + sqlEscape(idReminder) + "' ", Database.SELECT);
        c.moveToFirst();
        Intent i = null;
        if (c.getCount() > 0) {
            i = new Intent(Add.this, TemplateOrar.class);
        } else {
            i = new Intent(Add.this, IntervalTratament.class);
        }
        c.close();
        // Saving first gives a new reminder a real id to pass as idMedicament; if validation
        // fails, nothing opens.
        if (doSave()) {
            i.putExtra("idOrar", "0");
            i.putExtra("idMedicament", idReminder);
            startActivityForResult(i, 2);
        }
    }

    /**
     * Reads the text of a TextView; a Spinner is not a TextView, so the cast throws and the catch
     * reads the spinner instead.
     */
    public String getValue(int id) {
        String s = "";
        try {
            TextView t = (TextView) findViewById(id);
            s = t.getText().toString();
        } catch (Exception e1) {
            // try spinner
            Spinner spinner = (Spinner) findViewById(id);
            // Position 0 of the form spinner is the placeholder, so no choice is stored as "-".
            if (spinner.getSelectedItemPosition() != 0) {
                s = spinner.getSelectedItem().toString();

            } else {
                s = "-";
            }

        }

        return s;
    }

    /**
     * Returns true only after an insert or update. Checks run in order (days, person, name), and
     * the first empty field shows its toast and returns false.
     */
    public boolean doSave() {
        boolean ret = false;

        Database db = new Database(this);

        String numeMedicament = getValue(R.id.numeMedicament);
        String tipMedicament = getValue(R.id.tip_medicament);
        String modAdministrare = getValue(R.id.mod_administrare);
        String recomandare = getValue(R.id.recomandare);
        String dozaDisponibila = getValue(R.id.cantitate_disponibila);

        // Used when the unit spinner has no selection, since toString on the null item throws and
        // is caught.
        String unitateMasura = "pastile";
        try {
            Spinner s = (Spinner) findViewById(R.id.unitate_masura);
            unitateMasura = s.getSelectedItem().toString();
        } catch (Exception e) {

        }


        String zileRecomandate = getValue(R.id.numar_zile_recomandate);
        String poza = _path;
        String voce = recorderPath;
        String nota = getValue(R.id.nota);

        String query = "";


        if (zileRecomandate.contentEquals("")) {
            Functions.MakeToast(this, R.string.message_completare_zile_recomandate);

        } else if (numePersoana.contentEquals("")) {
            Functions.MakeToast(this, R.string.message_completare_persoana);
        } else if (numeMedicament.contentEquals("")) {
            Functions.MakeToast(this, R.string.message_completare_nume_medicament);
        } else {
            if (idReminder.contentEquals("0")) {
                query =
                        "INSERT INTO reminder (numeMedicament, tipMedicament, modAdministrare, dozaDisponibila, zileRecomandate, poza, voce, nota, recomandare, numePersoana, unitateMasura) VALUES ('" +
                                sqlEscape(numeMedicament) + "', '" +
                                sqlEscape(tipMedicament) + "', '" +
                                sqlEscape(modAdministrare) + "', '" +
                                sqlEscape(dozaDisponibila) + "', '" +
                                sqlEscape(zileRecomandate) + "', '" +
                                sqlEscape(poza) + "', '" +
                                sqlEscape(voce) + "', '" +
                                sqlEscape(nota) + "', '" +
                                sqlEscape(recomandare) + "', '" +
                                sqlEscape(numePersoana) + "', '" +
                                sqlEscape(unitateMasura) + "')";


                db.query(query, Database.INSERT);

                // Finds the new row by its voice path, newest id first; idReminder then holds that
                // id, so later saves update this row.
                Cursor c = db.query("SELECT id FROM reminder WHERE  voce = '" + sqlEscape(voce) + "' ORDER BY id DESC LIMIT 1", Database.SELECT);
                c.moveToFirst();


                if (c.getCount() > 0) {
                    idReminder = c.getString(0);

                }
                c.close();

                Intent i = new Intent();
                i.putExtra("numePersoana", numePersoana);
                // Inside a parent activity the result goes to the parent; code 1 means inserted
                // and 2 means updated, with the person name as an extra.
                if (getParent() != null) {
                    getParent().setResult(1, i);
                } else {
                    setResult(1, i);
                }
                ret = true;
            } else {
                query =
                        "UPDATE reminder SET " +
                                "numeMedicament = '" + sqlEscape(numeMedicament) + "', " +
                                "nota='" + sqlEscape(nota) + "', " +
                                "poza = '" + sqlEscape(poza) + "', " +
                                "voce = '" + sqlEscape(voce) + "', " +
                                "tipMedicament = '" + sqlEscape(tipMedicament) + "', " +
                                "modAdministrare = '" + sqlEscape(modAdministrare) + "', " +
                                "dozaDisponibila = '" + sqlEscape(dozaDisponibila) + "', " +
                                "zileRecomandate = '" + sqlEscape(zileRecomandate) + "', " +
                                "recomandare = '" + sqlEscape(recomandare) + "'   , " +
                                "numePersoana = '" + sqlEscape(numePersoana) + "',  " +
                                "unitateMasura = '" + sqlEscape(unitateMasura) + "'   " +
                                "WHERE id = '" + sqlEscape(idReminder) + "' ";

                db.query(query, Database.UPDATE);
                Intent i = new Intent();
                i.putExtra("numePersoana", numePersoana);
                if (getParent() != null) {
                    getParent().setResult(2, i);
                } else {
                    setResult(2, i);
                }

                ret = true;
            }
        }

        return ret;
    }

    /**
     * Opens the person list in selection mode; the choice returns under request code 3.
     */
    public void selectPerson() {
        Intent i = new Intent(this, Persons.class);
        i.putExtra("toSelect", "1");
        startActivityForResult(i, 3);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.interval_tratament, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Set by an earlier failed save, this lets the screen close on the next press.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
        }
        // A successful save closes the screen; a failed one shows its toast and keeps the screen
        // open for one more try.
        if (doSave()) {
            super.onBackPressed();

        } else {

            doubleBackToExitPressedOnce = true;
        }

    }

    @Override
    protected void onDestroy() {
        // A preview left open by back, cancel or a turned screen still holds the camera.
        if (isPreview) {
            mCamera.release();
        }
        super.onDestroy();
    }

    /**
     * Stores the name and shows the matching persoane row, with column 1 in bold, column 4 below,
     * and the photo at one eighth size.
     */
    public void updatePerson(String personName) {
        try {
            numePersoana = personName;
            TextView text = (TextView) findViewById(R.id.contact_text);
            // An empty name, or a name with no row, shows the prompt to pick a person, but
            // numePersoana keeps the given text.
            if (personName.contentEquals("")) {

                text.setText(Html.fromHtml("<strong>" + getResources().getString(R.string.persoana_medicament) + "</strong><br /><blockqoute><small>" + getResources().getString(R.string.pick_a_person) + "</small></blockquote>"));
            } else {
                Database db = new Database(getApplicationContext());

                Cursor c = db.query("SELECT * FROM persoane WHERE nume = '" + sqlEscape(personName) + "' ", Database.SELECT);
                c.moveToFirst();
                if (c.getCount() > 0) {
                    text.setText(Html.fromHtml("<strong>" + c.getString(1) + "</strong><br /><small>" + c.getString(4) + "</small>"));

                    ImageView img = (ImageView) findViewById(R.id.contact_image);


                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // Each side is divided by 8. Example: a 2000x1600 photo decodes to 250x200.
                    opts.inSampleSize = 8;

                    Bitmap imagine = BitmapFactory.decodeFile(c.getString(c.getColumnIndex("poza")), opts);
                    img.setImageBitmap(imagine);
                } else {
                    text.setText(Html.fromHtml("<strong>" + getResources().getString(R.string.persoana_medicament) + "</strong><br /><blockqoute><small>" + getResources().getString(R.string.pick_a_person) + "</small></blockquote>"));
                }
                c.close();
            }
            // Tapping the person text opens the picker whether a person was found or not.
            text.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPerson();
                }
            });
        } catch (Exception ex) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The save item saves without checking the result; any item then closes the screen.
        if (id == R.id.item_save_reminder) {
            doSave();
        }
        super.onBackPressed();

        return super.onOptionsItemSelected(item);
    }

}
