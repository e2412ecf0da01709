package com.e2e.stingray.installer.base.views;

import com.e2e.stingray.installer.base.Installer;

import javax.swing.JOptionPane;

/**
 * Shows a fatal installer error, on the console for the command-line installer or in a dialog,
 * and ends the program.
 */
public class ErrorMessage {

    public static void showErrorAndExit(String message) {
        if (Installer.isCli) {
            System.err.println(message);
        } else {
            JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
        }
        System.exit(1);
    }
}
