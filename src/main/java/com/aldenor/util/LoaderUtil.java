/*
 * Builds a borderless, modal wait dialog that shows an animated spinner image loaded from the
 * classpath. The dialog is centred over either a frame or the window that holds an applet. Both
 * methods build the same dialog and differ only in owner and centring component.
 */
package com.aldenor.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class LoaderUtil
{

	public JDialog getLoader(Frame frame)
	{
		JDialog waitDialog = new JDialog(frame);
		JPanel spinnerPanel = new JPanel(new BorderLayout());
		spinnerPanel.setBackground(Color.WHITE);
		spinnerPanel.add(
				new JLabel(new ImageIcon(this.getClass().getResource("/spin.gif"))),
				BorderLayout.CENTER);
		waitDialog.setUndecorated(true);
		waitDialog.getContentPane().add(spinnerPanel);
		// Pack before centring so the final size is used to place the dialog.
		waitDialog.pack();
		waitDialog.setLocationRelativeTo(frame);
		waitDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		// Because the dialog is modal, setVisible(true) blocks the caller until other code hides
		// or disposes it, and the user cannot close it.
		waitDialog.setModal(true);
		return waitDialog;
	}

	public JDialog getLoader(JApplet applet)
	{
		JDialog waitDialog = new JDialog(SwingUtilities.windowForComponent(applet));
		JPanel spinnerPanel = new JPanel(new BorderLayout());
		spinnerPanel.setBackground(Color.WHITE);
		spinnerPanel.add(
				new JLabel(new ImageIcon(this.getClass().getResource("/spin.gif"))),
				BorderLayout.CENTER);
		waitDialog.setUndecorated(true);
		waitDialog.getContentPane().add(spinnerPanel);
		waitDialog.pack();
		waitDialog.setLocationRelativeTo(applet);
		waitDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		waitDialog.setModal(true);
		return waitDialog;
	}
}
