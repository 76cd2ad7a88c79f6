/*
 * Prepares what the tests need once per JVM: a fresh SoftHSM token made by a shell script with the
 * shared PIN, and the stub certificate service run from its source file. The started flag is set
 * before the work, so a start that failed is not tried again by later callers. The service process
 * is destroyed when the JVM shuts down, and start returns only once the service accepts
 * connections.
 */
package com.aldenor;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;

/**
 * Starts what the tests need, once a run: a fresh SoftHSM token made by the stubs' script and the
 * service replacement of stubs/.
 */
public final class Stubs {
	public static final String TOKEN_PIN = "1234";
	public static final String HTTP_BASE_URL = "http://localhost:8080/dev/";
	private static boolean started = false;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		// A non-zero exit of the script stops the run before any service is launched.
		if (new ProcessBuilder("sh", "stubs/make-token.sh", "target/softhsm", TOKEN_PIN).inheritIO().start().waitFor() != 0) {
			throw new IllegalStateException("the SoftHSM token could not be made");
		}
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// Launching java on a .java file runs it as a single-file source program, here with the
		// test classpath and all output in target/service.log.
		Process service = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "stubs/CertService.java")
				.redirectErrorStream(true).redirectOutput(new File("target/service.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(service::destroy));
		// Readiness means port 8443 accepting a connection, tried every 200 ms for up to 150
		// tries, about 30 seconds.
		for (int i = 0; i < 150; i++) {
			try (Socket socket = new Socket("localhost", 8443)) {
				return;
			} catch (IOException e) {
				Thread.sleep(200);
			}
		}
		throw new IllegalStateException("the service replacement did not start: see target/service.log");
	}
}
