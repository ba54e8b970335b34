/*
 * Checks the Add screen against the reminder table: choosing the person through Persons, storing
 * and editing the details, refusing missing fields, the camera preview and capture, the voice
 * note, and the path from the schedule button to IntervalTratament or TemplateOrar. newReminderFor
 * reaches the screen from the launcher's menu. Some tests read the screen's fields by name to
 * reach the camera and its callback.
 */
package com.brarezo.medbeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** Job 12: the reminder screen. */
public class AddTest extends AppTest {

	/** Opens Add for a new reminder from the start's menu and picks the person through Persons, as the user does. */
	private Add newReminderFor(String persoana) throws Exception {
		// Opens the launcher, fires its add menu item and follows the Add screen it starts.
		Reminder start = open(Reminder.class);
		RoboMenu menu = new RoboMenu(start);
		start.onCreateOptionsMenu(menu);
		start.onOptionsItemSelected(menu.findItem(R.id.add));
		Add add = (Add) follow(start);
		click(add.findViewById(R.id.contact_text));
		Intent select = next(add);
		// The contact field starts Persons with toSelect, and the reply carries the person's name
		// under idPersoana.
		assertEquals(Persons.class.getName(), select.getComponent().getClassName());
		assertTrue(select.hasExtra("toSelect"));
		shadowOf(add).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("idPersoana", persoana));
		return add;
	}

	private static void details(Add add, String nume, String zile) {
		type(add.findViewById(R.id.numeMedicament), nume);
		type(add.findViewById(R.id.numar_zile_recomandate), zile);
	}

	@Test
	public void storesTheReminderWithItsPersonFormAndDetails() throws Exception {
		exec("INSERT INTO persoane (nume, telefon) VALUES ('Ana', '0722111222')");
		Add add = newReminderFor("Ana");
		// The person is shown as name and phone on two lines.
		assertEquals("Ana\n0722111222", ((TextView) add.findViewById(R.id.contact_text)).getText().toString());

		((Spinner) add.findViewById(R.id.tip_medicament)).setSelection(6);
		// Choosing type 6 changes the unit list, and the looper must run before that list has
		// three entries starting with masuri.
		idle();
		Spinner unitate = add.findViewById(R.id.unitate_masura);
		assertEquals(3, unitate.getCount());
		assertEquals("masuri", unitate.getItemAtPosition(0));
		unitate.setSelection(1);
		((Spinner) add.findViewById(R.id.mod_administrare)).setSelection(1);
		details(add, "Nurofen", "10");
		type(add.findViewById(R.id.cantitate_disponibila), "100");
		type(add.findViewById(R.id.nota), "agitati");
		click(add.findViewById(R.id.save));

		assertTrue(add.isFinishing());
		// The untouched recomandare is stored as -, and position 1 of the new unit list is stored
		// as ml.
		assertEquals("Nurofen|Sirop|Oral|-|100|10|agitati|Ana|ml.", value("SELECT numeMedicament || '|' || tipMedicament || '|' || modAdministrare || '|' || recomandare || '|' "
				+ "|| dozaDisponibila || '|' || zileRecomandate || '|' || nota || '|' || numePersoana || '|' || unitateMasura FROM reminder"));

		Add edit = open(Add.class, new Intent(RuntimeEnvironment.getApplication(), Add.class).putExtra("id", value("SELECT id FROM reminder")));
		assertEquals("Nurofen", ((TextView) edit.findViewById(R.id.numeMedicament)).getText().toString());
		assertEquals("Oral", ((Spinner) edit.findViewById(R.id.mod_administrare)).getSelectedItem());
		type(edit.findViewById(R.id.nota), "dupa masa");
		// Pressing back on an opened reminder saves the changed note onto the same row.
		edit.onBackPressed();
		assertEquals(1, count("reminder"));
		assertEquals("dupa masa", value("SELECT nota FROM reminder"));
	}

	@Test
	public void refusesAReminderWithAFieldMissing() throws Exception {
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		Add add = open(Add.class);
		type(add.findViewById(R.id.numeMedicament), "Nurofen");
		click(add.findViewById(R.id.save));
		// The checks run in this order: days, then person, then name. Each refusal keeps the
		// screen open and stores nothing.
		assertEquals(str(R.string.message_completare_zile_recomandate), ShadowToast.getTextOfLatestToast());
		type(add.findViewById(R.id.numar_zile_recomandate), "5");
		click(add.findViewById(R.id.save));
		assertEquals(str(R.string.message_completare_persoana), ShadowToast.getTextOfLatestToast());

		add = newReminderFor("Ana");
		type(add.findViewById(R.id.numar_zile_recomandate), "5");
		click(add.findViewById(R.id.save));
		assertEquals(str(R.string.message_completare_nume_medicament), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		assertEquals(0, count("reminder"));
	}

	@Test
	public void cameraPreviewThenCapture() throws Exception {
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		Add add = newReminderFor("Ana");
		details(add, "Nurofen", "10");

		// The first tap starts the preview, and the reminder is already stored by then.
		click(withText(add, str(R.string.take_picture)));
		Camera camera = ReflectionHelpers.getField(add, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		assertTrue(add.findViewById(R.id.holder).isShown());
		assertEquals(1, count("reminder"));

		// The second tap takes the picture.
		click(withText(add, str(R.string.take_picture)));
		// The device hands the picture to the callback that takePicture gave it for JPEG data.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The JPEG callback the screen handed to takePicture is read from the camera and called
		// with an 80 by 60 image.
		Camera.PictureCallback callback = ReflectionHelpers.getField(camera, "mJpegCallback");
		callback.onPictureTaken(jpeg.toByteArray(), camera);

		assertTrue(shadowOf(camera).isReleased());
		assertFalse(add.findViewById(R.id.holder).isShown());
		Bitmap shown = ((BitmapDrawable) ((ImageView) add.findViewById(R.id.imageView2)).getDrawable()).getBitmap();
		// The 80 by 60 picture is shown 30 wide and 40 high, so its sides are swapped and halved.
		assertEquals(30, shown.getWidth());
		assertEquals(40, shown.getHeight());
		// The file at _path holds the picture, and that path is the reminder's poza.
		assertTrue(new File(add._path).length() > 0);
		assertEquals(add._path, value("SELECT poza FROM reminder"));

		// The screen turns before the user leaves: the picture stays the reminder's.
		Bundle state = new Bundle();
		// The rebuilt screen gets _path back from the saved state, so backing out of it keeps
		// poza.
		add.onSaveInstanceState(state);
		Robolectric.buildActivity(Add.class, add.getIntent()).setup(state).get().onBackPressed();
		assertEquals(add._path, value("SELECT poza FROM reminder"));
	}

	@Test
	public void leavingDuringThePreviewReleasesTheCamera() throws Exception {
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		ActivityController<Add> screen = start(Add.class, new Intent(RuntimeEnvironment.getApplication(), Add.class));
		Add add = screen.get();
		click(add.findViewById(R.id.contact_text));
		shadowOf(add).receiveResult(next(add), Activity.RESULT_OK, new Intent().putExtra("idPersoana", "Ana"));
		details(add, "Nurofen", "10");
		click(withText(add, str(R.string.take_picture)));
		Camera camera = ReflectionHelpers.getField(add, "mCamera");

		// Backing out during the preview and tearing the screen down must release the camera.
		add.onBackPressed();
		screen.pause().stop().destroy();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void voiceNoteRecordedAndPlayed() throws Exception {
		// Each clip reports 1000 ms, and the create listener keeps the player the screen makes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		final MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		Add add = newReminderFor("Ana");

		click(withText(add, str(R.string.inregistreaza)));
		AlertDialog recording = ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button of the recording dialog stops the recording. Once the looper runs,
		// the file at recorderPath exists.
		recording.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(new File(add.recorderPath).isFile());
		click(withText(add, str(R.string.redare_mesaj)));
		assertTrue(player[0].isPlaying());

		details(add, "Nurofen", "10");
		click(add.findViewById(R.id.save));
		// Saving stores that recording path as voce.
		assertEquals(add.recorderPath, value("SELECT voce FROM reminder"));
	}

	@Test
	public void scheduleThroughIntervalThenTemplateAndThePromptForMissingDays() throws Exception {
		exec("INSERT INTO persoane (nume) VALUES ('Ana')");
		Add add = newReminderFor("Ana");
		details(add, "Nurofen", "10");

		// With no schedule yet, the button saves the reminder and opens IntervalTratament for its
		// id.
		click(withText(add, str(R.string.interval_medicatie)));
		Intent interval = next(add);
		assertEquals(IntervalTratament.class.getName(), interval.getComponent().getClassName());
		String id = value("SELECT id FROM reminder");
		assertEquals(id, interval.getCharSequenceExtra("idMedicament").toString());
		// A four-day schedule is stored while ten days are recommended.
		exec("INSERT INTO orarMedicatie (idReminder, zi, luna, an, durata, tip, repeta) VALUES ('" + id + "', '1', '0', '2027', '4', '0', '1')");
		shadowOf(add).receiveResult(interval, Activity.RESULT_CANCELED, null);

		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// Returning shows the prompt with 4 of 10 days. Its positive button opens
		// IntervalTratament for a new schedule, with idOrar 0.
		assertEquals(String.format(str(R.string.alert_tratamentIncomplet), 4, 10), shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent more = next(add);
		assertEquals(IntervalTratament.class.getName(), more.getComponent().getClassName());
		assertEquals("0", more.getCharSequenceExtra("idOrar").toString());

		// Now that a schedule exists, the same button opens TemplateOrar instead, and the reminder
		// is not stored twice.
		click(withText(add, str(R.string.interval_medicatie)));
		Intent template = next(add);
		assertEquals(TemplateOrar.class.getName(), template.getComponent().getClassName());
		assertEquals(id, template.getCharSequenceExtra("idMedicament").toString());
		assertEquals(1, count("reminder"));
	}
}
