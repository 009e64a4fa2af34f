/*
 * Drives the serial dialog through the running main window: a key event opens it, the test fills
 * and fires its controls on the FX thread and answers each alert with OK. It then checks that a
 * refused serial changes neither the license state nor the stored serial number.
 */
package soltevan.calculator.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static soltevan.calculator.TestApp.answerDialog;
import static soltevan.calculator.TestApp.await;
import static soltevan.calculator.TestApp.fx;
import static soltevan.calculator.TestApp.fxRun;
import static soltevan.calculator.gui.GuiDriver.button;
import static soltevan.calculator.gui.GuiDriver.node;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;

import soltevan.calculator.MainApplication;
import soltevan.calculator.TestApp;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;

/**
 * J13: Ctrl+Shift+S opens the serial dialog; an empty or invalid serial is refused and the Free
 * Edition stays. The activation animation takes about 20 s.
 */
class SerialDialogTest {
    @Test
    void invalidSerialRefused() {
        TestApp.start();
        Parent main = MainApplication.getStage().getScene().getRoot();
        // The event is fired straight at the root on the FX thread; the two true flags are
        // KeyEvent's shift and control modifiers.
        fxRun(() -> Event.fireEvent(main, new KeyEvent(KeyEvent.KEY_PRESSED, "S", "S", KeyCode.S, true, true, false, false)));
        Parent dialog = fx(GuiDriver.window("Serial Number Activation").getScene()::getRoot);
        Button activate = node(dialog, "#activate");
        // The finally block cancels the dialog even when an assertion fails, so it isn't left open
        // for later tests.
        try {
            fxRun(activate::fire);
            assertEquals("Serial number cannot be empty!", answerDialog(ButtonType.OK));

            fxRun(() -> {
                ((TextField) dialog.lookup("#serial")).setText("ABC");
                activate.fire();
            });
            TextArea log = node(dialog, "#log");
            // The failure alert only follows once the log shows that activation has started, so
            // the test waits for that line first.
            await(() -> fx(log::getText).contains("Activating license..."), true);
            assertEquals("Activation Failed!", answerDialog(ButtonType.OK));
            assertTrue(fx(log::getText).endsWith("failed"));
            assertFalse(fx(activate::isDisabled));
            assertTrue(License.isFreeEdition());
            assertEquals("", Config.getInstance().getSerialNumber());
        } finally {
            // runLater queues the Cancel press without waiting for it to run.
            Platform.runLater(button(dialog, "Cancel")::fire);
        }
    }
}
