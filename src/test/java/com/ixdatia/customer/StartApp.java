/*
 * Not an assertion test: run on its own so a person can watch and drive the app. The position
 * comes from -Dstart.lat and -Dstart.lng, defaulting to the same point the other tests use.
 */
package com.ixdatia.customer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the stand-in servers and the app from the launcher intent, sets the device's
 * location, and keeps the main looper running for -Dstart.seconds (default 60) of real time, printing each screen and
 * dialog that opens. The driver is played meanwhile with curl against the stand-in's /control requests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		// Turns on printing of each screen and dialog as it opens.
		AppRun.print = true;
		AppRun.startServers();
		AppRun.setLocation(Double.parseDouble(System.getProperty("start.lat", "18.5204")),
				Double.parseDouble(System.getProperty("start.lng", "73.8567")));
		AppRun run = new AppRun();
		run.launch(SplashActivity.class);
		// 1000L keeps the multiplication in long.
		long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 60);
		while (System.currentTimeMillis() < end) {
			run.idle(200);
		}
	}
}
