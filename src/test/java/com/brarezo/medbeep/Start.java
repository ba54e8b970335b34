package com.brarezo.medbeep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of starting the app (README): Android launches the launcher activity Reminder;
 * this prints what it started and what its screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// The code leaves cursors open; without this the platform's leak reports drown the screen.
		dalvik.system.CloseGuard.setEnabled(false);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.brarezo.medbeep", Reminder.class.getName());
		ActivityController<Reminder> controller = Robolectric.buildActivity(Reminder.class, launch).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Activity reminder = controller.get();
		System.out.println("Started: " + reminder.getClass().getSimpleName());
		System.out.println("Service started: " + shadowOf(reminder).getNextStartedService().getComponent().getClassName());
		print(reminder.getWindow().getDecorView(), "  ");
		Intent next = shadowOf(reminder).getNextStartedActivity();
		if (next != null) {
			System.out.println("It opened: " + next.getComponent().getClassName());
			Activity opened = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			print(opened.getWindow().getDecorView(), "  ");
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView t = (TextView) view;
			String text = t.getText().length() > 0 ? t.getText().toString() : "(" + t.getHint() + ")";
			System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
