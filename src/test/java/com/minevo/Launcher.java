package com.minevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here, where Robolectric is its host (run by the README's start command, not by
 * the test run): starts the launcher activity that the manifest names, lets its timers fire, starts
 * each activity the app asks for, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.minevo");
		next.setClassName("com.minevo", RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(next, 0).activityInfo.name);
		while (next != null) {
			Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			System.out.println("== " + screen.getClass().getSimpleName());
			print(screen.getWindow().getDecorView());
			next = null;
			for (int i = 0; i < 50 && next == null; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(screen).getNextStartedActivity();
			}
		}
	}

	private static void print(View view) {
		if (view instanceof EditText)
			System.out.println("[" + ((EditText) view).getText() + "] (" + ((EditText) view).getHint() + ")");
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
