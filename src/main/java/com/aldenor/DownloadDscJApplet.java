/*
 * Runs the one screen on which a user verifies an application with the certificate service, finds
 * the connected tokens and then downloads the certificate into a token keystore or as a PFX file.
 * Every button hands its job to inBackground, which runs it on a SwingWorker thread behind a
 * loader dialog, shows the result through tell on the event thread and then calls refresh to set
 * the buttons and the details text. verifyApplication fills the shared fields application,
 * subscriber, comboCertificates and comboDownloaded. Both download methods refuse to run until
 * subscriber is set, advance comboDownloaded on success and report later failures through failed.
 */
package com.aldenor;

import com.aldenor.bo.DownloadHelper;
import com.aldenor.bo.FindConnectedTokenManually;
import com.aldenor.bo.GenerateCSR;
import com.aldenor.bo.PkcsLoader;
import com.aldenor.model.Subscriber;
import com.aldenor.util.Base64Encoder;
import com.aldenor.util.LoaderUtil;
import com.aldenor.util.MyLogger;
import com.aldenor.util.ReadResourceUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.security.auth.login.FailedLoginException;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.json.JSONArray;
import org.json.JSONObject;

/******************************************************************************
 * @description: The download screen: verifies the application, detects the
 *               connected token and downloads the certificate onto it or as a
 *               PFX file.
 ******************************************************************************/
@SuppressWarnings({ "serial", "removal" })
public class DownloadDscJApplet extends JApplet {
	private final DownloadHelper downloadHelper = new DownloadHelper();
	private JSONObject application = null;
	private Subscriber subscriber = null;
	// True when the service marks the application as a pair, a signature and an encryption
	// certificate downloaded one after the other.
	private boolean comboCertificates = false;
	// Counts downloads within a pair: 0 means the signature certificate is due, 1 the encryption
	// certificate, and 2 or more none.
	private int comboDownloaded = 0;
	// Set by failed and cleared only by a successful verification, so it tells whether any
	// download since then went wrong.
	private boolean downloadErrorExist = false;

	private final JTextField applicationIdField = new JTextField(10);
	private final JPasswordField passcodeField = new JPasswordField(10);
	private final JTextArea detailsArea = new JTextArea(11, 44);
	private final JButton detectButton = new JButton("Detect Token");
	private final JComboBox<String> deviceBox = new JComboBox<String>();
	private final JPasswordField tokenPasswordField = new JPasswordField(10);
	private final JButton tokenButton = new JButton("Download to Token");
	private final JPasswordField pfxPasswordField = new JPasswordField(10);
	private final JButton pfxButton = new JButton("Download PFX");

	@Override
	public void init() {
		MyLogger.isFileShldCreated = true;
		JButton verifyButton = new JButton("Verify");
		verifyButton.addActionListener(e -> inBackground(
				() -> verifyApplication(applicationIdField.getText().trim(), new String(passcodeField.getPassword())),
				this::tell));
		detectButton.addActionListener(e -> inBackground(this::detectTokens, devices -> {
			// The model is replaced on every detection, so a token removed since the last one
			// drops out of the list.
			deviceBox.setModel(new DefaultComboBoxModel<String>(devices.toArray(new String[0])));
			if (devices.isEmpty()) {
				tell("No supported token is connected. Please connect the token and detect again.");
			}
		}));
		tokenButton.addActionListener(e -> {
			// Null when detection has not run or found nothing, since the box then has no items.
			String deviceName = (String) deviceBox.getSelectedItem();
			if (deviceName == null) {
				tell("Please detect the token and select it");
				return;
			}
			inBackground(() -> downloadToToken(deviceName, new String(tokenPasswordField.getPassword())), this::tell);
		});
		pfxButton.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser();
			// The PFX button is enabled only after a verification that set subscriber, so there is
			// a common name here to seed the suggested file name.
			chooser.setSelectedFile(new File(subscriber.getCommonName() + ".pfx"));
			if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				inBackground(() -> downloadPfx(file, new String(pfxPasswordField.getPassword())), this::tell);
			}
		});
		detailsArea.setEditable(false);
		// The prototype fixes the width of the box before any device is listed.
		deviceBox.setPrototypeDisplayValue("eTokenPro/Safenet");

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBackground(Color.white);
		panel.add(row(new JLabel("Application Id"), applicationIdField, new JLabel("Passcode"), passcodeField, verifyButton));
		panel.add(new JScrollPane(detailsArea));
		panel.add(row(detectButton, deviceBox));
		panel.add(row(new JLabel("Token Password"), tokenPasswordField, tokenButton));
		panel.add(row(new JLabel("PFX Password"), pfxPasswordField, pfxButton));
		getContentPane().add(panel, BorderLayout.CENTER);
		// Runs before any verification, so the details text is empty and all three download
		// buttons start disabled.
		refresh();
	}

	public boolean isComboCertificates() {
		return comboCertificates;
	}

	public boolean isDownloadErrorExist() {
		return downloadErrorExist;
	}

	/**
	 * 1: the encryption certificate is pending, 2: the signature certificate is pending, else none.
	 */
	public int getComboDownloadStatus() {
		// Example: after both downloads of a pair comboDownloaded is 2, which maps to 0; this
		// mapping does not look at comboCertificates.
		if (comboDownloaded == 0) {
			return 2;
		}
		return comboDownloaded == 1 ? 1 : 0;
	}

	/**
	 * Checks the application with the service; null when it is verified, else what to tell.
	 */
	String verifyApplication(String applicationId, String passcode) {
		// Cleared first so a failed check leaves no earlier applicant behind and details shows
		// nothing; comboDownloaded and downloadErrorExist are reset only on success.
		application = null;
		subscriber = null;
		comboCertificates = false;
		if (applicationId.isEmpty()) {
			return "Please enter the application id";
		}
		// At most nine digits keeps Integer.valueOf below overflow, since 999999999 is less than
		// 2147483647, and input such as "10x6" is turned away before any call to the service.
		if (!applicationId.matches("\\d{1,9}")) {
			return "The application id must be a number";
		}
		Subscriber applicant = new Subscriber();
		applicant.setAppliationId(Integer.valueOf(applicationId));
		applicant.setPassCode(passcode);
		JSONObject response = downloadHelper.verifiyDetails(applicant);
		if (response == null) {
			return "The answer of the service could not be read";
		}
		if (!"success".equals(response.optString("status"))) {
			// A non-null connissue field marks a failed connection and takes precedence over the
			// service's own message.
			if (!response.isNull("connissue")) {
				return "Connection failed: the certificate service can't be reached. Please check the internet connection.";
			}
			// Falls back to a generic text when the answer carries no message.
			return response.optString("message", "The application could not be verified");
		}
		subscriber = downloadHelper.getApplicationDetails(response);
		application = response;
		comboCertificates = response.optBoolean("comboCertificate");
		// An application whose certificate purpose is encryption starts at 1, so its next download
		// gets the encryption alias.
		comboDownloaded = "encryption".equals(response.optString("certPurpose")) ? 1 : 0;
		downloadErrorExist = false;
		return null;
	}

	List<String> detectTokens() {
		// The supported device names come from the list at the usbtoken.list.url property and are
		// then narrowed to the tokens actually connected.
		List<String> supported = new PkcsLoader().getDeviceList(ReadResourceUtil.getPropertyValue("usbtoken.list.url"));
		return FindConnectedTokenManually.connectedToken(supported);
	}

	String downloadToToken(String deviceName, String tokenPassword) {
		if (subscriber == null) {
			return "Please verify the application first";
		}
		PkcsLoader pkcsLoader = new PkcsLoader();
		try {
			Provider provider = FindConnectedTokenManually.getProvider(deviceName, pkcsLoader);
			KeyStore ks = null;
			try {
				ks = pkcsLoader.loadKeyStore(provider, tokenPassword);
			} catch (Exception e) {
				MyLogger.log("token login failed:" + e.getMessage());
				// The cause chain is walked in full, so a FailedLoginException wrapped in other
				// exceptions still gives the wrong-password message rather than the generic one.
				for (Throwable cause = e; cause != null; cause = cause.getCause()) {
					if (cause instanceof FailedLoginException) {
						return "The token password is wrong";
					}
				}
				return "The token could not be opened: " + e.getMessage();
			}
			Integer applicationId = subscriber.getAppliationId();
			// optInt yields 0 when the answer lacks the field, which selects the request without a
			// CSR below.
			Integer isV2CmProcedure = application.optInt("isV2CmProcedure");
			String rootName = application.optString("rootname");
			// Example: common name "X" with application 1003 gives "X 1003", and the second
			// certificate of a pair gives "X 1003 encryption", so both entries can sit on one
			// token.
			String alias = subscriber.getCommonName() + " " + applicationId + (comboDownloaded == 1 ? " encryption" : "");
			X509Certificate certificate = null;
			String result = null;
			// When the service already holds an issued certificate, it is written as it is and no
			// new key pair is made on the token.
			JSONObject existing = downloadHelper.checkIfAlreadyIssued(applicationId);
			if (existing != null && "success".equals(existing.optString("status"))) {
				certificate = toCertificate(existing.getString("certificate"));
				result = downloadHelper.writeCertificateExisting(ks, tokenPassword, certificate, alias, toChain(existing), deviceName);
			} else {
				// The key pair is generated through the token's own provider, whose private key is
				// the one written with the certificate below.
				GenerateCSR keyPair = GenerateCSR.getInstance(provider);
				String csr = "";
				// Only the v2Cm procedure sends a CSR, signed with the new private key; otherwise
				// csr stays empty and the service gets just the Base64 public key.
				if (isV2CmProcedure == 1) {
					String v2CmUserCN = downloadHelper.getv2CmUserObjDetails(application.getJSONObject("v2CmUser"));
					csr = GetV2CmCsr.GenerateV2CmCSR(v2CmUserCN, subscriber.getEmail(), keyPair.getPublicKey(), keyPair.getPrivateKey());
				}
				JSONObject issued = downloadHelper.sendCSR(csr, Base64Encoder.encode(keyPair.getEnocdedPublicKey()), applicationId, deviceName, rootName, isV2CmProcedure);
				if (issued == null || !"success".equals(issued.optString("status"))) {
					return failed("The certificate was not issued: " + (issued == null ? "the service did not answer" : issued.optString("message")));
				}
				certificate = toCertificate(issued.getString("certificate"));
				result = downloadHelper.writeCertificate(ks, tokenPassword, keyPair.getPrivateKey(), certificate, alias, toChain(issued), deviceName);
			}
			if (!"success".equals(result)) {
				return failed("The certificate could not be written into the token: " + result);
			}
			String updated = downloadHelper.updatePasscode(applicationId.toString(), certificate.getSerialNumber(), deviceName, isV2CmProcedure, rootName);
			// An answer that does not start with a brace is reported as it is, without being
			// parsed as JSON.
			if (!updated.startsWith("{") || !"success".equals(new JSONObject(updated).optString("status"))) {
				// The certificate is already on the token at this point, so the message says so
				// rather than calling the download failed.
				return failed("The certificate is in the token, but the service could not be told: " + updated);
			}
			// Counted only after the service has been told, so the next download of a pair moves
			// on to the encryption certificate.
			comboDownloaded++;
			return "The certificate is downloaded into the token. It is valid till " + pkcsLoader.getExpiryDate(alias, ks);
		} catch (Exception e) {
			MyLogger.log("exception @downloadToToken:" + e.getMessage());
			return failed("The download failed: " + e.getMessage());
		} finally {
			// Runs on every exit once the loader exists, including the early returns for a wrong
			// password or an unissued certificate.
			pkcsLoader.logOutDevice();
		}
	}

	String downloadPfx(File file, String pfxPassword) {
		if (subscriber == null) {
			return "Please verify the application first";
		}
		if (pfxPassword.isEmpty()) {
			return "Please enter the PFX password";
		}
		try {
			// The password is stored on the subscriber, which is the object downloadPFXFile
			// receives.
			subscriber.setPfxPassword(pfxPassword);
			Integer isV2CmProcedure = application.optInt("isV2CmProcedure");
			String v2CmUserCN = "";
			String encodedCsr = "";
			String encodedPrivateKey = "";
			// For v2Cm a key pair is made in software and both the CSR and the Base64 private key
			// go to downloadPFXFile; for other procedures the three strings stay empty.
			if (isV2CmProcedure == 1) {
				GenerateCSR keyPair = GenerateCSR.getInstance();
				v2CmUserCN = downloadHelper.getv2CmUserObjDetails(application.getJSONObject("v2CmUser"));
				encodedCsr = GetV2CmCsr.GenerateV2CmCSR(v2CmUserCN, subscriber.getEmail(), keyPair.getPublicKey(), keyPair.getPrivateKey());
				encodedPrivateKey = Base64Encoder.encode(keyPair.getPrivateKey().getEncoded());
			}
			String result = downloadHelper.downloadPFXFile(subscriber, file, subscriber.getCertClass(), application.optString("rootname"), isV2CmProcedure, encodedCsr, encodedPrivateKey, v2CmUserCN);
			if (!"success".equals(result)) {
				return failed("The PFX file could not be downloaded: " + result);
			}
			comboDownloaded++;
			return "The certificate is saved as " + file.getName();
		} catch (Exception e) {
			MyLogger.log("exception @downloadPfx:" + e.getMessage());
			return failed("The download failed: " + e.getMessage());
		}
	}

	// Every failure after verification passes through here, so downloadErrorExist turns true while
	// the message goes on unchanged.
	private String failed(String message) {
		downloadErrorExist = true;
		return message;
	}

	private X509Certificate toCertificate(String encoded) throws Exception {
		// The service sends each certificate as Base64 text, which is decoded to bytes before
		// X.509 parsing.
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64Encoder.decode(encoded)));
	}

	private Certificate[] toChain(JSONObject answer) throws Exception {
		// Null rather than an empty array when the answer has no cachain; the certificates keep
		// the order of the JSON array.
		JSONArray encoded = answer.optJSONArray("cachain");
		if (encoded == null) {
			return null;
		}
		Certificate[] caChain = new Certificate[encoded.length()];
		for (int i = 0; i < caChain.length; i++) {
			caChain[i] = toCertificate(encoded.getString(i));
		}
		return caChain;
	}

	/**
	 * Runs a job off the event thread with the spinner shown, then hands its result on.
	 */
	private <T> void inBackground(Callable<T> job, Consumer<T> done) {
		// The loader is made on the calling thread, the event thread when a button was clicked.
		JDialog loader = new LoaderUtil().getLoader(this);
		new SwingWorker<T, Void>() {
			@Override
			protected T doInBackground() throws Exception {
				return job.call();
			}

			@Override
			protected void done() {
				// done runs on the event thread, so hiding the loader and the dialogs of tell
				// happen there.
				loader.setVisible(false);
				loader.dispose();
				try {
					// get rethrows a failure of the job wrapped in an ExecutionException, which is
					// logged and told to the user instead of being lost.
					done.accept(get());
				} catch (Exception e) {
					MyLogger.log("exception in background job:" + e.getMessage());
					tell("Something went wrong: " + e.getMessage());
				}
				// Runs after success and failure alike, so the buttons and details always follow
				// the state the job left.
				refresh();
			}
		}.execute();
		// The worker is started before the loader is shown, so the job is already running while
		// the loader is up.
		loader.setVisible(true);
	}

	private void tell(String message) {
		// A null message means nothing to report, as after a successful verification.
		if (message != null) {
			JOptionPane.showMessageDialog(this, message, "Download Utility", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	private void refresh() {
		boolean verified = subscriber != null;
		// Short-circuits on an unverified screen, where application is still null and
		// isPfxDownload cannot be asked.
		boolean pfx = verified && isPfxDownload();
		// The token jobs and the PFX job exclude each other: the download type of the application
		// decides which buttons are on.
		detectButton.setEnabled(verified && !pfx);
		tokenButton.setEnabled(verified && !pfx);
		pfxButton.setEnabled(pfx);
		detailsArea.setText(details());
	}

	/**
	 * The applicant's details shown once the application is verified.
	 */
	String details() {
		if (subscriber == null) {
			return "";
		}
		// For the due line, comboDownloaded 0 shows Signature, 1 Encryption, and 2 or more none,
		// with Math.min keeping the index inside the three-element array.
		return "Name: " + subscriber.getCommonName() + "\nEmail: " + subscriber.getEmail() + "\nMobile: " + subscriber.getMobile()
				+ "\nSubscriber type: " + subscriber.getSubscriberType() + "\nOrganisation: " + subscriber.getOrgName()
				+ "\nCertificate class: " + subscriber.getCertClass() + "\nCertificate type: " + subscriber.getCertType()
				+ "\nValidity: " + subscriber.getValidity() + "\nDownload: "
				+ (isPfxDownload() ? "as a PFX file" : "into the token")
				+ (comboCertificates ? "\nCertificate due: " + new String[] { "Signature", "Encryption", "none" }[Math.min(comboDownloaded, 2)] : "");
	}

	private boolean isPfxDownload() {
		// Needs application to be set; every caller checks subscriber first, and verifyApplication
		// sets both together.
		return "PFX".equalsIgnoreCase(application.optString("downloadType"));
	}

	private static JPanel row(Component... components) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		row.setBackground(Color.white);
		for (Component component : components) {
			row.add(component);
		}
		return row;
	}
}
