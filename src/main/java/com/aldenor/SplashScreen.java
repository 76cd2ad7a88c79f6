/*
 * Shows a borderless window, centred on the screen, with three centred labels: the program name
 * and the version and revision date from VersionInfo. A single-shot 2000 ms Swing timer then
 * disposes it and calls DownloadDscJFrame.main to open the main window.
 */
package com.aldenor;

import com.aldenor.bo.VersionInfo;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;

/******************************************************************************
 * @description: Shows the program's name and version for a moment, then
 *               opens the main window.
 ******************************************************************************/
@SuppressWarnings("serial")
public class SplashScreen extends JWindow {
	public SplashScreen() {
		JPanel panel = new JPanel(new GridLayout(3, 1));
		panel.setBackground(Color.white);
		panel.setBorder(BorderFactory.createLineBorder(Color.gray));
		panel.add(new JLabel("Download Utility", JLabel.CENTER));
		panel.add(new JLabel("Version " + VersionInfo.VERSION, JLabel.CENTER));
		panel.add(new JLabel("Revised on " + VersionInfo.VERSION_REVISED_DATE, JLabel.CENTER));
		getContentPane().add(panel);
		setSize(320, 140);
		setLocationRelativeTo(null);
		setVisible(true);
		Timer timer = new Timer(2000, e -> {
			dispose();
			DownloadDscJFrame.main(new String[0]);
		});
		// Without this the timer would fire every two seconds and open another main window each
		// time.
		timer.setRepeats(false);
		timer.start();
	}
}
