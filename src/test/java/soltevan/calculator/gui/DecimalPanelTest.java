/*
 * Sets the Settings tab's controls on the FX thread and checks the text the rows then show. Each
 * test starts from a new sheet with 10000/3 in row 0 and 10000/8 in row 1. The after-each step
 * puts Config and the panel back to defaults, so a setting one test changes does not carry into
 * the next.
 */
package soltevan.calculator.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static soltevan.calculator.TestApp.answerDialog;
import static soltevan.calculator.TestApp.fx;
import static soltevan.calculator.TestApp.fxRun;
import static soltevan.calculator.gui.GuiDriver.button;
import static soltevan.calculator.gui.GuiDriver.node;
import static soltevan.calculator.gui.GuiDriver.shows;
import static soltevan.calculator.gui.GuiDriver.type;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import soltevan.calculator.TestApp;
import soltevan.calculator.util.Config;

/**
 * J5: the Settings tab's controls change the results the rows show.
 */
class DecimalPanelTest {
    @BeforeEach
    void newSheet() {
        TestApp.newSheet();
        type(0, "10000/3");
        type(1, "10000/8");
        // With default formatting, 1250 shows as 1,250, so this check also proves the defaults
        // held before a test changes them.
        shows(1, "1,250");
    }

    /**
     * Puts back the defaults the tests start from, as Reset All does.
     */
    @AfterEach
    void restore() {
        // Both resets run in one FX task because they change what the controls and the rows read.
        fxRun(() -> {
            Config.getInstance().resetToDefault();
            MainPanel.getInstance().resetAllSettings();
        });
    }

    @Test
    void settingsChangeShownResults() {
        CheckBox limit = node("#limit");
        Spinner<Integer> places = node("#limitSpinner");
        // Turning on the limit gives 10000/3 ten decimal places; setting the spinner to 2 then
        // cuts it to 3,333.33.
        fxRun(limit::fire);
        shows(0, "3,333.3333333333");
        fxRun(() -> places.getValueFactory().setValue(2));
        shows(0, "3,333.33");
        // Fix pads to the limit, so 1,250 becomes 1,250.00.
        fxRun(((CheckBox) node("#fix"))::fire);
        shows(1, "1,250.00");

        ChoiceBox<String> format = node("#numberFormat");
        // Index 3 uses a dot to group and a comma for decimals, index 1 groups with a no-break
        // space, and index 0 is chosen again before grouping is switched off.
        fxRun(() -> format.getSelectionModel().select(3));
        shows(1, "1.250,00");
        fxRun(() -> format.getSelectionModel().select(1));
        shows(1, "1\u00A0250.00");
        fxRun(() -> format.getSelectionModel().select(0));
        fxRun(((CheckBox) node("#separator"))::fire);
        shows(1, "1250.00");

        // Always gives 1.25E3 at once. When keeps 1250.00 at first, and lowering the largest
        // exponent to 3 turns 1250 (exponent 3) into 1.25E3.
        fxRun(((RadioButton) node("#always"))::fire);
        shows(1, "1.25E3");
        fxRun(((RadioButton) node("#when"))::fire);
        shows(1, "1250.00");
        Spinner<Integer> maxE = node("#scientificSpinner");
        fxRun(() -> maxE.getValueFactory().setValue(3));
        shows(1, "1.25E3");
        fxRun(((RadioButton) node("#never"))::fire);
        shows(1, "1250.00");
    }

    /**
     * Double fixes the precision at 14; Apfloat computes to the set precision, which the Free
     * Edition stops at 100 with the offer to upgrade.
     */
    @Test
    void precisionAndMathLibrary() {
        type(0, "1/3");
        ChoiceBox<String> library = node("#mathLibrary");
        Spinner<Integer> precision = node("#precision");
        // Index 0 is the double library, which disables the precision spinner at 14, yet 1/3 still
        // prints 16 threes.
        fxRun(() -> library.getSelectionModel().select(0));
        assertTrue(fx(precision::isDisabled));
        assertEquals(14, fx(precision::getValue));
        shows(0, "0.3333333333333333");
        // Index 1 prints 1/3 with 40 threes, the precision the sheet starts with.
        fxRun(() -> library.getSelectionModel().select(1));
        shows(0, "0." + "3".repeat(40));

        // This uses runLater rather than fxRun because the dialog blocks the FX call; answerDialog
        // then presses No from the test thread.
        Platform.runLater(() -> precision.getValueFactory().setValue(100));
        assertEquals("Cannot increase the computational precision to more than 100 in Free Edition."
                + "\n\nWould you like to upgrade?", answerDialog(ButtonType.NO));
        // Incrementing at the cap leaves both the spinner and Config at 100, and 1/3 then shows
        // 100 threes.
        fxRun(precision::increment);
        assertEquals(100, fx(precision::getValue));
        assertEquals(100, Config.getInstance().getPrecision());
        shows(0, "0." + "3".repeat(100));
    }

    /**
     * Reset All puts the settings back, and the panel and the rows show them.
     */
    @Test
    void resetAll() {
        fxRun(((CheckBox) node("#separator"))::fire);
        shows(1, "1250");
        RadioButton inputHex = node("#inputHex");
        Spinner<Integer> inputBase = node("#inputBase");
        Spinner<Integer> outputBase = node("#outputBase");
        fxRun(inputHex::fire);
        fxRun(() -> outputBase.getValueFactory().setValue(26));
        // In hex, ff+1 is 256; in base 26 that is 9*26+22, and digit 22 prints as M, giving 9M.
        type(0, "ff+1");
        shows(0, "9M");
        // This goes through runLater so the confirmation dialog can be answered while it blocks
        // the FX thread.
        Platform.runLater(button(node("#setup"), "Reset All")::fire);
        assertTrue(answerDialog(ButtonType.OK).endsWith("Reset these options to default?"));
        shows(1, "1,250");
        assertTrue(fx(((CheckBox) node("#separator"))::isSelected));
        assertEquals(10, fx(inputBase::getValue));
        assertEquals(10, fx(outputBase::getValue));
        assertTrue(fx(((RadioButton) node("#outputDec"))::isSelected));
        // The bases are back to 10, so firing hex input again shows that output is decimal: ff+1
        // prints 256.
        fxRun(inputHex::fire);
        shows(0, "256");
    }

    /**
     * Reset All also puts back the angle unit and the precision the rows compute with.
     */
    @Test
    void resetAllAngleUnitAndPrecision() {
        Spinner<Integer> precision = node("#precision");
        fxRun(((RadioButton) node("#degree"))::fire);
        fxRun(() -> precision.getValueFactory().setValue(10));
        // In degrees sin(90) is exactly 1, and precision 10 gives 1/3 ten threes.
        type(0, "sin(90)");
        shows(0, "1");
        type(1, "1/3");
        shows(1, "0.3333333333");
        Platform.runLater(button(node("#setup"), "Reset All")::fire);
        assertTrue(answerDialog(ButtonType.OK).endsWith("Reset these options to default?"));
        // Back in radians at 40 digits, sin(90) is about 0.894, and 1/3 has 40 threes again.
        shows(0, "0.893996663600557890518269498404209880046");
        shows(1, "0." + "3".repeat(40));
        assertTrue(fx(((RadioButton) node("#radian"))::isSelected));
    }
}
