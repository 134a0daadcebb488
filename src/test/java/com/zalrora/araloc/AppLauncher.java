/*
 * Runs the app the way a launcher would start it and prints each screen. main runs launch as a
 * JUnit test under Robolectric and exits with 0 or 1. launch builds Main from the launcher intent,
 * then follows the intent that each activity started, one activity per step. For each one it
 * prints the title, the visible texts and list rows, and, for an activity group, its current
 * child.
 */
package com.zalrora.araloc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrora.araloc.activities.Main;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * Starts the app in its host the way Android launches it: the launcher intent on Main under
 * Robolectric, then each activity the app starts, printing the screen each one shows.
 * Run with: mvn -q test-compile exec:java@launch
 */
public class AppLauncher extends AppTestBase {
	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		org.junit.runner.Result result = JUnitCore.runClasses(AppLauncher.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures()) System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(
				org.robolectric.RuntimeEnvironment.getApplication(), Main.class);
		// The loop ends once an activity starts nothing, and ten steps cap a chain of screens that
		// keep starting one another.
		for (int step = 0; intent != null && step < 10; step++) {
			Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
			// Advances the main looper's clock by three seconds so that delayed posts of the new
			// screen run before it is printed.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			// the splash ends once the app info is in
			waitFor("the screen to load", () -> !(activity instanceof com.zalrora.araloc.activities.Splash) || activity.isFinishing());
			print(activity);
			// Takes the first intent this activity started; any further intents it started are not
			// followed.
			intent = nextStarted(activity);
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : "")
				+ " - title: " + activity.getTitle());
		dump(activity.getWindow().getDecorView(), "  ");
		if (activity instanceof ActivityGroup && ((ActivityGroup) activity).getCurrentActivity() != null) {
			System.out.print("  current tab: ");
			print(((ActivityGroup) activity).getCurrentActivity());
		}
	}

	private static void dump(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			// Rows come from the adapter, each built fresh, so every row is printed whether or not
			// the list has laid it out.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				StringBuilder texts = new StringBuilder();
				collect(row, texts);
				System.out.println(indent + "row " + i + ":" + texts);
			}
		} else if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			if (!text.isEmpty()) System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
		} else if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), indent);
		}
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		// Joins every visible non-empty text of a row, each led by " | ". A row showing reader and
		// Demo Publisher prints as "row 0: | reader | Demo Publisher".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.append(" | ").append(((TextView) view).getText());
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
