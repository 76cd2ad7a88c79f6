/*
 * Drives each job of the program end to end, calling the applet's job methods directly and the
 * frame through real windows, against the stub service and SoftHSM token started once by Stubs.
 * Every test begins with the service at its HTTP address and ends by disposing all windows. The
 * tests share one token, so entries written by one test stay on it for the others.
 */
package com.aldenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldenor.bo.PkcsLoader;
import com.aldenor.bo.ServiceApiCaller;
import com.aldenor.util.MyLogger;
import com.aldenor.util.ReadResourceUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job of the program, through the download screen and the helpers it joins, against the
 * service replacement and the SoftHSM token of stubs/.
 */
@SuppressWarnings("removal")
class JobsTest {
	/**
	 * The device name both expected from detection and passed as the token to write to.
	 */
	private static final String DEVICE = "eTokenPro/Safenet";

	@BeforeAll
	static void startStubs() throws Exception {
		Stubs.start();
	}

	@BeforeEach
	void useTheServiceOverHttp() {
		// Some tests point the service elsewhere, so the HTTP address is restored before each one.
		ServiceApiCaller.setBaseUrl(Stubs.HTTP_BASE_URL);
	}

	@AfterEach
	void closeWindows() {
		// Disposed frames no longer count as showing, so waitForDownloadWindow cannot pick up a
		// frame left by an earlier test.
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	@Test
	void startShowsTheSplashThenTheDownloadWindowWhoseCloseAsksFirst() throws Exception {
		A.main(new String[0]);
		// A SplashScreen must already be showing when the call returns, before the download frame
		// appears.
		assertTrue(List.of(Window.getWindows()).stream().anyMatch(w -> w instanceof SplashScreen && w.isShowing()));
		JFrame frame = waitForDownloadWindow();
		assertEquals("Download Utility 3.3", frame.getTitle());
		// Answering No must leave the frame open, which isDisplayable then confirms.
		assertEquals("Are you sure you want to close Download Utility?", closeAndAnswerNo(frame));
		assertTrue(frame.isDisplayable());
	}

	@Test
	void verifyShowsTheDetailsOrTellsWhatIsWrong() {
		DownloadDscJApplet applet = new DownloadDscJApplet();
		// The stub verifies application 1006 with passcode 1234, and details then shows the
		// applicant.
		assertNull(applet.verifyApplication("1006", "1234"));
		assertTrue(applet.details().contains("Name: Dev Patel"));
		// A failed check clears the earlier applicant, so details falls back to the empty string.
		assertEquals("Invalid passcode", applet.verifyApplication("1006", "9999"));
		assertEquals("", applet.details());

		// Nothing answers on port 9, so only the last call reaches the connection-failure branch;
		// the first two are refused before any call.
		ServiceApiCaller.setBaseUrl("http://localhost:9/");
		assertEquals("Please enter the application id", applet.verifyApplication("", "1234"));
		assertEquals("The application id must be a number", applet.verifyApplication("10x6", "1234"));
		assertTrue(applet.verifyApplication("1006", "1234").startsWith("Connection failed"));
	}

	@Test
	void detectOffersEachConnectedTokenOnce() {
		// Detection must list each connected supported token once, in this order.
		assertEquals(List.of("ePass2003", DEVICE), new DownloadDscJApplet().detectTokens());
	}

	@Test
	void downloadWritesTheKeyAndIssuedCertificateIntoTheToken() throws Exception {
		DownloadDscJApplet applet = verified("1001");
		// The wrong PIN is tried first, reaching the FailedLoginException branch, and then the
		// right one.
		assertEquals("The token password is wrong", applet.downloadToToken(DEVICE, "0000"));
		String told = applet.downloadToToken(DEVICE, Stubs.TOKEN_PIN);
		assertTrue(told.startsWith("The certificate is downloaded into the token. It is valid till "), told);

		KeyStore token = openToken();
		assertTrue(token.isKeyEntry("Asha Verma 1001"));
		// Two certificates: the issued one and the CA from the service's cachain.
		assertEquals(2, token.getCertificateChain("Asha Verma 1001").length);
		X509Certificate certificate = (X509Certificate) token.getCertificate("Asha Verma 1001");
		assertTrue(certificate.getSubjectX500Principal().getName().contains("CN=Asha Verma"));
		// Once downloaded, the service refuses a new verification of the same application.
		assertEquals("The certificate of this application is already downloaded", applet.verifyApplication("1001", "1234"));
	}

	@Test
	void v2CmDownloadSendsARequestWithTheDnOfTheUserObject() throws Exception {
		DownloadDscJApplet applet = verified("1002");
		assertTrue(applet.downloadToToken(DEVICE, Stubs.TOKEN_PIN).contains("valid till"));
		X509Certificate certificate = (X509Certificate) openToken().getCertificate("Ravi Kumar 1002");
		// The organisation of the v2Cm user object reaches the certificate subject with its comma
		// removed.
		assertTrue(certificate.getSubjectX500Principal().getName().contains("O=Kumar Traders Pvt"));
	}

	@Test
	void anAlreadyIssuedCertificateIsWrittenAndTheTokensAnswerTold() {
		DownloadDscJApplet applet = verified("1006");
		// Application 1006 takes the already-issued branch; the token refuses the write, and its
		// answer ends the message built by failed, which also sets the error flag.
		assertTrue(applet.downloadToToken(DEVICE, Stubs.TOKEN_PIN).endsWith("trusted certificates may only be set by token initialization application"));
		assertTrue(applet.isDownloadErrorExist());
	}

	@Test
	void pfxFilesOpenWithTheirPassword(@TempDir Path folder) throws Exception {
		File class1 = folder.resolve("class1.pfx").toFile();
		// Application 1004 uses the plain procedure and 1005 the v2Cm one, whose subject carries
		// C=IN from the user object.
		assertEquals("The certificate is saved as class1.pfx", verified("1004").downloadPfx(class1, "secret"));
		assertTrue(subjectInPfx(class1, "secret").contains("CN=Imran Shaikh"));

		File v2Cm = folder.resolve("v2cm.pfx").toFile();
		assertEquals("The certificate is saved as v2cm.pfx", verified("1005").downloadPfx(v2Cm, "secret2"));
		assertTrue(subjectInPfx(v2Cm, "secret2").contains("C=IN"));
	}

	@Test
	void aPairIsTwoDownloadsAndClosingSaysWhichIsPending() throws Exception {
		DownloadDscJFrame.main(new String[] { "local" });
		// The "local" argument is expected to point the service at the URL of the
		// service.base.url.dev property.
		assertEquals(ReadResourceUtil.getPropertyValue("service.base.url.dev"), ServiceApiCaller.getBaseUrl());
		JFrame frame = waitForDownloadWindow();
		DownloadDscJApplet applet = find(frame, DownloadDscJApplet.class);

		assertNull(applet.verifyApplication("1003", "1234"));
		// Trace: after verification comboDownloaded is 0, so closing names the signature
		// certificate; after one download it is 1 and the encryption certificate is named; after
		// two it is 2 and the plain question returns.
		assertEquals("Signature Certificate is still pending. Please download the same", closeAndAnswerNo(frame));
		assertTrue(applet.downloadToToken(DEVICE, Stubs.TOKEN_PIN).contains("valid till"));
		assertEquals("Encryption Certificate is still pending. Please download the same", closeAndAnswerNo(frame));
		assertTrue(applet.downloadToToken(DEVICE, Stubs.TOKEN_PIN).contains("valid till"));
		assertEquals(0, applet.getComboDownloadStatus());
		assertEquals("Are you sure you want to close Download Utility?", closeAndAnswerNo(frame));

		KeyStore token = openToken();
		// In the KeyUsage array index 1 is nonRepudiation and index 2 keyEncipherment, so the
		// first entry is the signature certificate and the one with the encryption suffix the
		// encryption certificate.
		assertTrue(((X509Certificate) token.getCertificate("Meera Nair 1003")).getKeyUsage()[1]);
		assertTrue(((X509Certificate) token.getCertificate("Meera Nair 1003 encryption")).getKeyUsage()[2]);
	}

	@Test
	void sampleCsrIsPrintedAsPem() throws Exception {
		// The class's main must print a CSR in PEM form.
		assertTrue(printedBy(() -> GetV2CmCsr.main(new String[0])).startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
	}

	@Test
	void serviceProbePrintsTheAnswerOfTheVerifyPath() throws Exception {
		ServiceApiCaller.setBaseUrl(null);
		// With the base URL cleared, the probe is expected to print the stub's answer to a verify
		// call.
		assertTrue(printedBy(() -> ServiceApiCaller.main(new String[0])).contains("\"message\":\"Invalid application id\""));
	}

	@Test
	void eachLogEntryIsALineOfTheLogFile() throws Exception {
		// Cleared here and set again by init, which is the setting the log check below runs under.
		MyLogger.isFileShldCreated = false;
		new DownloadDscJApplet().init();
		Path log = Path.of("dscdownload.log");
		MyLogger.log("first entry");
		// The count is taken after one entry so that the next single entry must add exactly one
		// line.
		long before = Files.lines(log).count();
		MyLogger.log("one more entry");
		List<String> lines = Files.readAllLines(log);
		assertEquals(before + 1, lines.size());
		// Each entry is written as one line of Base64 characters with optional padding.
		assertTrue(lines.get(lines.size() - 1).matches("[A-Za-z0-9+/]+=*"));
	}

	/**
	 * Every stub application used here verifies with passcode 1234.
	 */
	private static DownloadDscJApplet verified(String applicationId) {
		DownloadDscJApplet applet = new DownloadDscJApplet();
		assertNull(applet.verifyApplication(applicationId, "1234"));
		return applet;
	}

	/**
	 * Logs out right after loading, as downloadToToken does in its finally block.
	 */
	private static KeyStore openToken() throws Exception {
		PkcsLoader pkcsLoader = new PkcsLoader();
		KeyStore token = pkcsLoader.loadKeyStore(pkcsLoader.getEtokenProvider(), Stubs.TOKEN_PIN);
		pkcsLoader.logOutDevice();
		return token;
	}

	/**
	 * Loading fails with the wrong password; the first alias must hold a private key as well as
	 * the certificate.
	 */
	private static String subjectInPfx(File file, String password) throws Exception {
		KeyStore pfx = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(file)) {
			pfx.load(in, password.toCharArray());
		}
		String alias = pfx.aliases().nextElement();
		assertTrue(pfx.isKeyEntry(alias));
		return ((X509Certificate) pfx.getCertificate(alias)).getSubjectX500Principal().getName();
	}

	/**
	 * Like Runnable but allowed to throw, so mains that declare checked exceptions can be passed.
	 */
	interface Job {
		void run() throws Exception;
	}

	/**
	 * System.out is restored in the finally block, so a throwing job cannot leave later output
	 * captured.
	 */
	private static String printedBy(Job job) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	private static JFrame waitForDownloadWindow() throws InterruptedException {
		// Polls up to 100 times every 100 ms, about ten seconds, for the frame to show.
		for (int i = 0; i < 100; i++) {
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof DownloadDscJFrame && frame.isShowing()) {
					return (JFrame) frame;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("the download window did not open");
	}

	/** Closes the window as a user would, answers No to the dialog it shows, and returns what it said. */
	private static String closeAndAnswerNo(JFrame frame) throws Exception {
		// Dispatched through invokeLater so this thread goes on at once while the dialog that
		// closing opens stays up on the event thread.
		SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			for (Window window : Window.getWindows()) {
				JOptionPane pane = window.isShowing() ? find(window, JOptionPane.class) : null;
				if (pane != null) {
					// Setting the value on the event thread answers the dialog with No and lets
					// the close handler go on.
					SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.NO_OPTION));
					return String.valueOf(pane.getMessage());
				}
			}
		}
		throw new AssertionError("closing showed no dialog");
	}

	/**
	 * Searches depth first and returns the first component of the type, or null when there is
	 * none.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				return type.cast(component);
			}
			T found = component instanceof Container ? find((Container) component, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
