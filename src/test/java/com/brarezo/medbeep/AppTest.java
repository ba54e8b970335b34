package com.brarezo.medbeep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Helpers shared by the tests: the app's database, the main looper and the screens' views.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	Database db;

	@Before
	public void openDatabase() {
		dalvik.system.CloseGuard.setEnabled(false);
		db = new Database(RuntimeEnvironment.getApplication());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work that other threads finish. */
	static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("condition not reached");
	}

	static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).create();
		// Robolectric's getCurrentFocus answers only what it is told; Android answers the window's.
		shadowOf(controller.get()).setCurrentFocus(controller.get().getWindow().getCurrentFocus());
		controller.start().postCreate(null).resume().visible();
		idle();
		return controller;
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return start(screen, intent).get();
	}

	static <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/** Opens the screen that the activity asked for, as Android would. */
	static Activity follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
	}

	static Intent next(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	String value(String sql) {
		Cursor c = db.query(sql, Database.SELECT);
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return v;
	}

	int count(String sql) {
		return Integer.parseInt(value("SELECT COUNT(*) FROM " + sql));
	}

	void exec(String sql) {
		db.query(sql, Database.INSERT);
	}

	/** Runs an INSERT and returns the id of the row it stored. */
	String insert(String sql) {
		exec(sql);
		return value("SELECT MAX(id) FROM " + sql.split(" ")[2]);
	}

	static void type(View field, String text) {
		((TextView) field).setText(text);
	}

	/** A tap on the view, which reaches the nearest view that takes clicks. */
	static void click(View view) {
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
		idle();
	}

	static void longClick(View view) {
		while (!view.isLongClickable()) {
			view = (View) view.getParent();
		}
		view.performLongClick();
		idle();
	}

	/** Sets the time in the time picker that is showing. */
	static void pickTime(int hour, int minute) {
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void pickDate(int year, int month, int day) {
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Answers yes to the confirmation that is showing. */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Picks an action of a row's settings button, as the user does from its list. */
	static void choose(SettingButton button, int action) {
		button.setSelection(action);
		idle();
	}

	/** The visible view that shows this text, looked up as the user would find it. */
	static View withText(View root, String text) {
		if (root.isShown() && root instanceof TextView && text.contentEquals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static View withText(Activity activity, String text) {
		View found = withText(activity.getWindow().getDecorView(), text);
		if (found == null) {
			throw new AssertionError("no view shows " + text);
		}
		return found;
	}

	/** Writes a picture of this size to the file, as a camera or the gallery leaves one. */
	static String picture(java.io.File file, int width, int height) throws java.io.IOException {
		file.getParentFile().mkdirs();
		java.io.FileOutputStream out = new java.io.FileOutputStream(file);
		android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
