/*
 * Launches the download utility. main picks the service base URL from the first argument,
 * initialises the applet, places it in a fixed-size window, and starts it last. Closing the window
 * goes through a listener that asks the applet whether certificate downloads are still pending
 * before the process may exit.
 */
package com.aldenor;

import com.aldenor.bo.ServiceApiCaller;
import com.aldenor.bo.VersionInfo;
import com.aldenor.util.MyLogger;
import com.aldenor.util.ReadResourceUtil;

import java.awt.Color;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public class DownloadDscJFrame extends JFrame{
/**
 * Sets the window icon from an image resource at the classpath root.
 */
public DownloadDscJFrame() throws HeadlessException {
setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/fav_2_8_17.png")));
}
public static void main(String[] args) {
	String env=null;
	// With no argument the production URL is used. Otherwise the argument is matched
	// case-insensitively: "local" maps to the dev property, and any unrecognised value, such as a
	// full URL, becomes the base URL itself.
	if(args.length<1) {
		ServiceApiCaller.setBaseUrl(ReadResourceUtil.getPropertyValue("service.base.url.prod"));
		env="prod";
		MyLogger.log("profile (\"env\"):"+env);
	}else {
		 env=args[0];
		MyLogger.log("profile (\"env args[0]\"):"+env);
		
		if(env.equalsIgnoreCase("test"))
			ServiceApiCaller.setBaseUrl(ReadResourceUtil.getPropertyValue("service.base.url.test"));
		else if(env.equalsIgnoreCase("local"))
			ServiceApiCaller.setBaseUrl(ReadResourceUtil.getPropertyValue("service.base.url.dev"));
		else if(env.equalsIgnoreCase("uat"))
			ServiceApiCaller.setBaseUrl(ReadResourceUtil.getPropertyValue("service.base.url.uat"));
		else if(env.equalsIgnoreCase("preprod"))
			ServiceApiCaller.setBaseUrl(ReadResourceUtil.getPropertyValue("service.base.url.preprod"));
		else if(env.equalsIgnoreCase("prod"))
			ServiceApiCaller.setBaseUrl(ReadResourceUtil.getPropertyValue("service.base.url.prod"));
		else
			ServiceApiCaller.setBaseUrl(env);
	}
	// init() runs before the applet is added and the frame packed, while start() waits until the
	// close listener below is attached.
	DownloadDscJApplet applet = new DownloadDscJApplet();
	applet.init();
	DownloadDscJFrame frame = new DownloadDscJFrame();
	 frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
     frame.add(applet);
     frame.pack();
	 frame.setLocationRelativeTo(null); 
	 frame.setVisible(true);
	 frame.setResizable(false);
	 frame.getContentPane().setBackground(Color.white);
	 frame.setTitle("Download Utility " + VersionInfo.VERSION);
	 // Override the close operation
     frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

     // Add a WindowListener to capture close event
     frame.addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e) {
        	 // The pending check runs only when isComboCertificates() is true and
        	 // isDownloadErrorExist() is false. Status 1 or 2 blocks closing with an error dialog,
        	 // and any other status falls through to the yes/no confirmation.
        	 if(applet.isComboCertificates() && !applet.isDownloadErrorExist() ) {
        		 int res=applet.getComboDownloadStatus();
        		 String msg1="Encryption Certificate is still pending. Please download the same";
				 String msg2="Signature Certificate is still pending. Please download the same";
        		
        		 switch (res) {
		 		case 1:
		 			JOptionPane.showMessageDialog(frame, msg1, "Error Message", JOptionPane.ERROR_MESSAGE);
					break;
		 		case 2:
		 			JOptionPane.showMessageDialog(frame, msg2, "Error Message", JOptionPane.ERROR_MESSAGE);
					break;
		 		default:
		 			int confirm = JOptionPane.showConfirmDialog(frame, "Are you sure you want to close Download Utility?", "Close Window?",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
		             // Only an explicit Yes exits. No, or dismissing the dialog, leaves the window
		             // open because the default close operation was set to do nothing.
		             if (confirm == JOptionPane.YES_OPTION) {
		                   System.exit(0);
		             }
		             break;
		 		}
        	 }else {
        		 int confirm = JOptionPane.showConfirmDialog(frame, "Are you sure you want to close Download Utility?", "Close Window?",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE); 
		         if (confirm == JOptionPane.YES_OPTION) {
		              System.exit(0);
		         }
        	 }
         }
     });
     applet.start();
}
}
