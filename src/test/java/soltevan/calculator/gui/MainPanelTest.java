package soltevan.calculator.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static soltevan.calculator.TestApp.answerDialog;
import static soltevan.calculator.TestApp.await;
import static soltevan.calculator.TestApp.currentRow;
import static soltevan.calculator.TestApp.fx;
import static soltevan.calculator.TestApp.fxRun;
import static soltevan.calculator.gui.GuiDriver.menuItem;
import static soltevan.calculator.gui.GuiDriver.node;
import static soltevan.calculator.gui.GuiDriver.shows;
import static soltevan.calculator.gui.GuiDriver.rows;
import static soltevan.calculator.gui.GuiDriver.texts;
import static soltevan.calculator.gui.GuiDriver.type;

import java.awt.Desktop;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soltevan.calculator.MainApplication;
import soltevan.calculator.TestApp;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;

/**
 * J8 files, J9 rows, J12 window and J16 About, through MainPanel.
 */
class MainPanelTest {
    private MainPanel panel;

    @BeforeEach
    void newSheet() {
        TestApp.newSheet();
        panel = MainPanel.getInstance();
    }

    /**
     * J8: rows are saved one a line, opened again, listed in the recent files and saved back.
     */
    @Test
    void saveOpenRecentSave(@TempDir Path dir) throws Exception {
        File file = dir.resolve("rows.smc").toFile();
        try {
            type(0, "a=5");
            shows(0, "5");
            type(1, "a*2");
            shows(1, "10");
            fx(() -> {
                panel.saveFile(file);
                return null;
            });
            assertEquals(List.of("a=5", "a*2", ""), Files.readAllLines(file.toPath()));

            TestApp.newSheet();
            fxRun(() -> panel.openFile(file));
            assertEquals(List.of("a=5", "a*2", ""), texts());
            shows(1, "10");
            Stage stage = MainApplication.getStage();
            assertEquals("rows.smc - Smart Math Calculator", await(() -> fx(stage::getTitle), "rows.smc - Smart Math Calculator"));
            MenuItem recent = menuItem("recentFile1");
            assertEquals("1. rows.smc", fx(recent::getText));

            type(0, "a=6");
            shows(1, "12");
            fxRun(panel::handleFileSave);
            assertEquals(List.of("a=6", "a*2", ""), Files.readAllLines(file.toPath()));

            TestApp.newSheet();
            fxRun(recent::fire);
            shows(1, "12");
        } finally {
            if (Config.getInstance().getFile(0).equals(file.getAbsolutePath())) {
                Config.getInstance().removeFile(0);
            }
        }
    }

    /**
     * J8: the autosave writes "Temp Saved.smc" within 10 s, and openTempFile brings it back.
     */
    @Test
    void autosaveRestores() {
        File temp = new File(Util.getAppDataDir() + "Temp Saved.smc");
        type(0, "b=7");
        shows(0, "7");
        type(1, "b+1");
        shows(1, "8");
        assertEquals("b=7\nb+1\n\n", await(() -> read(temp), "b=7\nb+1\n\n"));
        TestApp.newSheet();
        panel.openTempFile();
        shows(1, "8");
        assertEquals(List.of("b=7", "b+1", ""), texts());
    }

    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * J9: add, duplicate, remove, untick, reorder and arrow keys; the rows show at once what
     * each change gives.
     */
    @Test
    void editRows() throws Exception {
        type(0, "a=2");
        shows(0, "2");
        type(1, "a*3");
        shows(1, "6");
        EquationPanel first = rows().get(0);
        EquationPanel second = rows().get(1);

        fxRun(panel::handleEquationDuplicate);
        assertEquals(List.of("a=2", "a*3", "a*3", ""), texts());
        await(() -> currentRow() == rows().get(2), true);
        shows(2, "6");
        assertFalse(fx(((TextField) node("#longTextField"))::isVisible));
        fxRun(panel::handleEquationRemove);
        assertEquals(List.of("a=2", "a*3", ""), texts());
        fxRun(panel::handleEquationAdd);
        assertEquals(List.of("a=2", "a*3", "", ""), texts());
        await(() -> currentRow() == rows().get(3), true);
        fxRun(panel::handleEquationRemove);
        assertEquals(3, rows().size());
        // typing into the last row opens a new empty row
        type(2, "a");
        assertEquals(List.of("a=2", "a*3", "a", ""), await(GuiDriver::texts, List.of("a=2", "a*3", "a", "")));

        // untick one row: later rows lose what it defined
        fxRun(((CheckBox) first.lookup("#eqCheckBox"))::fire);
        assertFalse(first.isEqCheck());
        assertEquals("n/a", await(second::getEqResultText, "n/a"));
        // tick or untick all
        CheckBox all = fx(() -> (CheckBox) node(".tool-bar").lookup(".check-box"));
        for (int i = 0; i < 2; i++) {
            fxRun(all::fire);
            boolean ticked = fx(all::isSelected);
            rows().forEach(row -> assertEquals(ticked, row.isEqCheck()));
        }
        shows(1, "6");

        // drag the second row above the first
        drag(second, first);
        assertEquals(List.of("a*3", "a=2", "a", ""), texts());
        assertEquals(List.of(second, first), fx(() -> List.copyOf(first.getParent().getChildrenUnmodifiable()).subList(0, 2)));
        assertEquals("n/a", await(second::getEqResultText, "n/a"));

        // arrow keys move between rows
        key(first, KeyCode.UP);
        assertEquals(second, await(() -> currentRow(), second));
        key(second, KeyCode.DOWN);
        assertEquals(first, await(() -> currentRow(), first));

        // a row that no longer defines a name: the rows that used it follow
        shows(2, "2");
        type(1, "5");
        shows(2, "n/a");
    }

    /**
     * J9: text set into a row's field other than the current one goes to that field; the first
     * field's text, which the row computes and saves, stays.
     */
    @Test
    void setTextOfAnotherField() {
        type(0, "a=2");
        shows(0, "2");
        EquationPanel row = rows().get(0);
        fxRun(() -> row.setEqText(2, "a*3"));
        assertEquals("a*3", row.getEqText(2));
        assertEquals(List.of("a=2", ""), texts());
    }

    /**
     * Drags a row by its background with the mouse, as a user does.
     */
    private static void drag(EquationPanel source, EquationPanel target) throws InterruptedException {
        Robot robot = fx(Robot::new);
        Point2D from = fx(() -> source.localToScreen(3, source.getHeight() / 2));
        Point2D to = fx(() -> target.localToScreen(3, target.getHeight() / 2));
        fxRun(() -> {
            robot.mouseMove(from);
            robot.mousePress(MouseButton.PRIMARY);
        });
        for (int i = 1; i <= 10; i++) {
            Point2D at = from.interpolate(to, i / 10.0);
            Thread.sleep(50);
            fxRun(() -> robot.mouseMove(at));
        }
        Thread.sleep(50);
        fxRun(() -> robot.mouseRelease(MouseButton.PRIMARY));
    }

    private static void key(EquationPanel row, KeyCode code) {
        fxRun(() -> Event.fireEvent(row.lookup("#eqTextField1"), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code,
                false, false, false, false)));
    }

    /**
     * J12: always on top, hiding the settings and the theme's restart notice.
     */
    @Test
    void window() {
        Stage stage = MainApplication.getStage();
        ToggleButton onTop = node("#onTop");
        boolean was = Config.getInstance().isAlwaysOnTop();
        fxRun(onTop::fire);
        assertEquals(!was, fx(stage::isAlwaysOnTop));
        assertEquals(!was, Config.getInstance().isAlwaysOnTop());
        fxRun(onTop::fire);
        assertEquals(was, fx(stage::isAlwaysOnTop));

        Node setup = node("#setup");
        ToggleButton hide = fx(() -> (ToggleButton) node(".tool-bar").lookupAll(".toggle-button").stream()
                .filter(b -> b != onTop && !"refresh".equals(b.getId())).findFirst().orElseThrow());
        fxRun(hide::fire);
        assertFalse(fx(setup::isVisible));
        fxRun(hide::fire);
        assertTrue(fx(setup::isVisible));

        String[] themes = { "classic", "light", "dark" };
        int old = Config.getInstance().getTheme();
        try {
            for (int theme : new int[] { (old + 1) % 3, old }) {
                Platform.runLater(menuItem(themes[theme])::fire);
                assertEquals("This change requires a restart otherwise it may not function properly.\nPlease restart the program.",
                        answerDialog(ButtonType.OK));
                assertNull(GuiDriver.closeAlert());
                assertEquals(theme, Config.getInstance().getTheme());
            }
        } finally {
            Config.getInstance().setTheme(old);
        }
    }

    /**
     * J15: each Help link hands its page to the browser off the FX thread, which stays free while
     * the browser keeps the call waiting (here, while this test holds Desktop.getDesktop).
     */
    @Test
    void helpLinks() {
        List<Runnable> links = List.of(panel::handleHelpHelp, panel::handleHelpNew, panel::handleHelpProduct,
                panel::handleHelpContact, panel::handleHelpUpgrade, panel::handleHelpPrivacy);
        int logged = Log.getLogString().length();
        synchronized (Desktop.class) {
            links.forEach(TestApp::fxRun);
        }
        String site = "https://www.vendor.example/math-calculator/";
        assertEquals(List.of(site + "help.htm", site + "new.htm", site, "https://www.vendor.example/contact.htm",
                site + "compare.htm", "https://www.calc-vendor.example/graphing-calculator/privacy.htm"),
                Log.getLogString().substring(logged).lines().filter(l -> l.startsWith("Opening URL: ")).map(l -> l.substring(13)).toList());
        // no browser here: each ends in the error report
        for (int i = 0; i < links.size(); i++) {
            assertTrue(answerDialog(ButtonType.NO).endsWith("Would you like to send us the error log to help you with this problem?"));
        }
    }

    /**
     * J16: About shows the edition and version.
     */
    @Test
    void about() {
        Platform.runLater(panel::handleHelpAbout);
        String about = answerDialog(ButtonType.OK);
        assertTrue(about.startsWith("Smart Math Calculator\nVersion 9.2\n"), about);
        assertTrue(about.contains("\nFree Edition\n"), about);
    }
}
