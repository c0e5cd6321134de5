package com.minevo.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/** Runs the application-server stand-in of stubs/server once per test run, and waits on the app's threads. */
final class AppServerStandIn {
	static String port() throws Exception {
		String port = System.getProperty("appserver.port");
		if (port == null) {
			port = freePort();
			Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"stubs/server/AppServer.java", port, "stubs/server/apps.properties")
					.redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			System.setProperty("appserver.port", port);
		}
		return port;
	}

	/** A port of 127.0.0.1 where nothing listens. */
	static String freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return String.valueOf(socket.getLocalPort());
		}
	}

	/** Runs the main looper until done holds, while the app's threads talk to the server. */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
