/*
 * On macOS only, registers Desktop handlers for file opening and the About menu item. An opened
 * file is stored on MainApplication for later use, and if the main panel already exists it is
 * opened at once and the window is brought to the front on the FX thread. The About item runs the
 * panel's About handler on the FX thread.
 */
package soltevan.calculator.util;

import java.awt.Desktop;
import java.awt.desktop.AboutEvent;

import javafx.application.Platform;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.MainPanel;

/**
 * Process Mac OS X's open files event
 */
public class Mac {

    public static void init() {
        if (!License.isMacOS()) {
            return;
        }
        System.out.println("Adding mac os x file handler...");
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        
        Desktop.getDesktop().setOpenFileHandler(e -> {
            System.out.println("OpenFileHandler()");
            // Only the first of the delivered files is kept.
            MainApplication.macOpeningFile = e.getFiles().get(0);
            if (MainPanel.getInstance() != null) {
                MainPanel.getInstance().openFile(MainApplication.macOpeningFile);
                Platform.runLater(MainApplication.getInstance()::showAndBringToFrontFx);
            }
        });
        Desktop.getDesktop().setAboutHandler((AboutEvent e) -> {
            
            Platform.runLater(() -> MainPanel.getInstance().handleHelpAbout());
        });

    }
}
