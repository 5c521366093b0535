/*
 * Builds the activity class named by the property, runs it through setup, lets AppHost settle,
 * then draws the window's decor view into an ARGB bitmap and walks the view tree depth-first to
 * print texts.
 */
package com.P.Squaremusic.sansinternet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here: opens the launcher, or the screen that the
 * property "screen" names, writes target/screen.png and prints the screen's texts.
 * Run: mvn -B test -Dtest=StartApp [-Dscreen=Audio549528]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		AppHost host = new AppHost();
		String screen = System.getProperty("screen", "MainActivity");
		// Class.forName throws if no such class exists; the cast is unchecked, so a class that is
		// not an Activity only fails when it is built.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName("com.P.Squaremusic.sansinternet." + screen);
		Activity activity = Robolectric.buildActivity(cls).setup().get();
		host.settle();
		View root = activity.getWindow().getDecorView();
		// createBitmap throws for a zero width or height, so the decor view must have been laid
		// out by this point.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must exist there.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen " + cls.getSimpleName() + " (" + activity.getTitle() + "), written to target/screen.png:");
		print(root);
	}

	private static void print(View view) {
		// A view that is not visible is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Any TextView subclass, buttons included, is printed when its text is not empty, indented
		// two spaces.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
