package soltevan.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static soltevan.calculator.TestApp.answerDialog;
import static soltevan.calculator.TestApp.await;
import static soltevan.calculator.TestApp.fx;
import static soltevan.calculator.TestApp.fxRun;

import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import soltevan.calculator.gui.GuiDriver;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;

/**
 * J18: the update notice when the window is activated, and the store-review prompt.
 */
class MainApplicationTest {
    /** Where Config keeps the used days, which it only counts up. */
    private final Preferences prefs = Preferences.userNodeForPackage(MainApplication.class);

    @BeforeAll
    static void start() {
        TestApp.start();
    }

    /**
     * An older stored version shows the update notice once; the current one shows none (an
     * alert would keep fx from returning).
     */
    @Test
    void updateNotice() {
        Config.getInstance().setTrialVersion(9.1f);
        Platform.runLater(MainApplication.getInstance()::windowActivated);
        assertEquals("Congratulations!\nYour calculator is updated from v9.1 to v9.2", answerDialog(ButtonType.OK));
        assertEquals(9.2f, await(Config.getInstance()::getTrialVersion, 9.2f));
        fxRun(MainApplication.getInstance()::windowActivated);
    }

    /**
     * The prompt shows from the fifth used day, and "Never" stops it.
     */
    @Test
    void reviewPrompt() {
        Config config = Config.getInstance();
        int days = config.getUsedDays();
        boolean enabled = config.isPromptReviewEnabled();
        try {
            config.setPromptReviewEnabled(true);
            prefs.putInt("days", 4);
            fxRun(License::promptAppStoreReviewFx);
            prefs.putInt("days", 5);
            Platform.runLater(License::promptAppStoreReviewFx);
            assertTrue(GuiDriver.answer("Never").startsWith("Rate this app in "));
            assertFalse(await(config::isPromptReviewEnabled, false));
            fxRun(License::promptAppStoreReviewFx);
        } finally {
            prefs.putInt("days", days);
            config.setPromptReviewEnabled(enabled);
        }
    }
}
