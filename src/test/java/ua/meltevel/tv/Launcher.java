package ua.meltevel.tv;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: Robolectric stands for the TV box. Launches MainActivity, lets the
 * online check run, prints what the portal WebView loaded and which views show, and saves a
 * picture of the screen. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class Launcher {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
		Thread.sleep(2200);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Portal WebView loaded: " + shadowOf(FragmentView.wv).getLastLoadedUrl());
		int[] ids = {R.id.wv, R.id.prBar, R.id.videoSurfaceContainer};
		for (int id : ids) {
			View v = activity.findViewById(id);
			System.out.println(activity.getResources().getResourceEntryName(id) + (v.isShown() ? " shows" : " is hidden"));
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + file.getAbsolutePath());
	}
}
