/*
 * Launches the app as the launcher would and checks that the first screen is the main activity
 * with its sign-in and guest buttons visible. It prints the text the window shows and saves the
 * drawn window as a PNG under target.
 */
package com.talrator.AndroidApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** The start: the README's start command runs this class. */
@RunWith(TestHost.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Test
	public void launcherOpensTheSignInScreen() throws Exception {
		Activity screen = TestHost.launch().get();
		assertTrue(screen instanceof MainActivity);
		View root = screen.getWindow().getDecorView();
		String text = TestHost.screenText(root);
		System.out.println("The screen shows:\n" + text);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.main_login_button).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.main_guest_button).getVisibility());

		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: target/start.png");
	}
}
