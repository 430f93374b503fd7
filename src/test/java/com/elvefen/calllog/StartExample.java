package com.elvefen.calllog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elvefen.calllog.activity.MainActivityImpl;
import com.elvefen.calllog.activity.MainActivityLauncher;
import com.elvefen.calllog.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, with Robolectric as the host: registers the phone's providers (stand-ins from
 * stubs/), seeds a few calls, starts the launcher as a first run and builds what it and the
 * screens after it start, then prints the main screen's texts and saves a screenshot to
 * target/start-screen.png. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		HostProviders.register();
		String[][] calls = { { "5550101", "1" }, { "5550102", "2" }, { "5550103", "3" } };
		for (int i = 0; i < calls.length; i++)
			HostProviders.addCall(calls[i][0], Integer.parseInt(calls[i][1]), System.currentTimeMillis() - (i + 1) * 3600000L, 60 * (i + 1));

		MainActivityLauncher launcher = Robolectric.buildActivity(MainActivityLauncher.class).setup().get();
		Intent welcomeIntent = shadowOf(launcher).getNextStartedActivity();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
		System.out.println("Welcome screen:");
		printTexts(welcome.getWindow().getDecorView(), "  ");
		welcome.findViewById(R.id.welcomeContinue).performClick();
		shadowOf(launcher).receiveResult(welcomeIntent, Activity.RESULT_OK, null);

		Intent mainIntent = shadowOf(launcher).getNextStartedActivity();
		MainActivityImpl main = HostProviders.startMain(mainIntent).get();
		ShadowLooper.idleMainLooper();

		View root = main.getWindow().getDecorView();
		System.out.println("Main screen:");
		printTexts(root, "  ");

		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(new Canvas(bitmap));
		File out = new File("target/start-screen.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}

	private static void printTexts(View view, String indent) {
		for (String text : HostProviders.texts(view))
			System.out.println(indent + text);
	}
}
