/*
 * A single test used as a launcher. It reads the system property state (default "new"), sets up
 * the device with one profile for "setup", starts the app at DetectCircleActivity and prints the
 * class and texts of the screen reached. It then saves that screen as a PNG under target, and a
 * finally block stops the driver.
 */
package com.telleria.circlehome;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.telleria.circlehome.ui.DetectCircleActivity;

/**
 * The start command (see README): starts the app from its launcher against the host stand-ins,
 * prints the screen reached and saves it as a PNG. -Dstate=new (nothing stored) or -Dstate=setup.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // a 1080x1920 phone, the size the PNG is drawn at
public class StartApp {

	@Test
	public void start() throws Exception {
		String state = System.getProperty("state", "new");
		AppDriver driver = new AppDriver();
		try {
			if ("setup".equals(state)) {
				driver.setUpDevice();
				driver.hosts.device.addUser("Emma", "Kid"); // a profile for the home screen to show
			}
			Activity screen = driver.launch(DetectCircleActivity.class);
			System.out.println("Screen reached: " + screen.getClass().getName());
			for (String text : driver.texts()) System.out.println("  " + text);
			String png = "target/start-" + state + ".png";
			// Creates target if it is missing so savePng can write there.
			new java.io.File(png).getParentFile().mkdirs();
			driver.savePng(png);
			System.out.println("Saved " + png);
		} finally {
			driver.stop();
		}
	}
}
