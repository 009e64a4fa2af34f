/*
 * Drives the Library tab's three lists, category, subcategory and function, by selecting an item
 * and firing a click event with a click count. LibraryDialog is driven by setting its fields
 * directly. Effects are checked in the in-memory LibraryDB, in Functions.cfg read back from disk,
 * and in row results. Each test starts from a new sheet with "All" chosen. Tests that add entries
 * remove them in finally, save, and repopulate the panel's list, so later tests see the library as
 * before.
 */
package soltevan.calculator.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static soltevan.calculator.TestApp.answerDialog;
import static soltevan.calculator.TestApp.await;
import static soltevan.calculator.TestApp.fx;
import static soltevan.calculator.TestApp.fxRun;
import static soltevan.calculator.gui.GuiDriver.button;
import static soltevan.calculator.gui.GuiDriver.node;
import static soltevan.calculator.gui.GuiDriver.shows;
import static soltevan.calculator.gui.GuiDriver.rows;
import static soltevan.calculator.gui.GuiDriver.type;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import soltevan.calculator.TestApp;
import soltevan.calculator.gui.LibraryDialog.Type;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;
import soltevan.calculator.util.Util;

/**
 * J7: the Library tab lists, previews and inserts entries; LibraryDialog adds, edits and removes
 * them, kept in Functions.cfg.
 */
class LibraryTest {
    private ListView<String> category;
    private ListView<String> subcategory;
    private ListView<String> function;

    @BeforeEach
    void newSheet() {
        TestApp.newSheet();
        // The lists are looked up again after each new sheet, from the main window's scene.
        category = node("#category");
        subcategory = node("#subcategory");
        function = node("#function");
        // Choosing "All" makes the function list hold every entry, which the tests rely on to find
        // SpeedOfLight.
        click(category, "All", 1);
    }

    private static void click(ListView<String> list, String item, int clicks) {
        fxRun(() -> {
            // The selection is set first and the click follows, marked still since its press as a
            // real click is, with the given click count.
            list.getSelectionModel().select(item);
            Event.fireEvent(list, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY,
                    clicks, false, false, false, false, false, false, false, false, false, true, null));
        });
    }

    /**
     * A click previews, a double-click inserts into the row; Info opens a category for editing.
     */
    @Test
    void previewInsertAndInfo() {
        click(function, "SpeedOfLight", 1);
        assertEquals("Physics > Constants > SpeedOfLight", fx(((TitledPane) node("#previewTitle"))::getText));
        assertEquals("Speed of light in a vacuum.\nSpeedOfLight=299792458", fx(((TextArea) node("#previewText"))::getText));
        // Previewing a function also selects its subcategory.
        assertEquals("Constants", fx(subcategory.getSelectionModel()::getSelectedItem));
        // A double-click inserts the name into row 0. The row computes 299792458 and shows it with
        // digit grouping.
        click(function, "SpeedOfLight", 2);
        shows(0, "299,792,458");
        assertEquals("SpeedOfLight", rows().get(0).getEqText(1));

        // The test sits in the dialog's package, so it reads and sets the dialog's fields
        // directly.
        LibraryDialog dialog = fx(LibraryDialog::getInstanceFx);
        click(category, "Physics", 1);
        // Info opens the dialog in edit mode for the selected category.
        fxRun(((Button) node("#categoryInfo"))::fire);
        Stage stage = fx(() -> (Stage) dialog.nameTextField.getScene().getWindow());
        assertEquals("Edit Category", fx(stage::getTitle));
        assertEquals("Physics", fx(dialog.nameTextField::getText));
        fxRun(button(stage.getScene().getRoot(), "Cancel")::fire);
    }

    @Test
    void addEditRemoveFunction() throws Exception {
        LibraryDialog dialog = fx(LibraryDialog::getInstanceFx);
        try {
            fxRun(() -> {
                // The list selections are set before showFx, and the dialog's category box is
                // checked to show "Mathematics".
                category.getSelectionModel().select("Mathematics");
                subcategory.getSelectionModel().select("All");
                dialog.showFx(Type.FUNCTION, category, subcategory, null);
            });
            Stage stage = fx(() -> (Stage) dialog.nameTextField.getScene().getWindow());
            Parent root = stage.getScene().getRoot();
            assertEquals("New Function", fx(stage::getTitle));
            assertEquals("Mathematics", fx(dialog.categoryComboBox::getValue));
            // The derived name keeps the parameter list: "twice(x)=2*x" gives "twice(x)", while
            // the path below ends in "twice".
            enter(dialog, "twice(x)=2*x");
            assertEquals("twice(x)", fx(dialog.nameTextField::getText));
            fxRun(button(root, "OK")::fire);
            assertFalse(fx(stage::isShowing));
            // Reading Functions.cfg from disk shows that OK saved the new function, not just kept
            // it in memory.
            assertEquals("Mathematics > All > twice", saved("twice").toPathString());
            type(0, "twice(21)");
            shows(0, "42");

            fxRun(() -> dialog.showFx(Type.FUNCTION, category, subcategory, "twice"));
            assertEquals("Edit Function", fx(stage::getTitle));
            enter(dialog, "twice(x)=3*x");
            fxRun(button(root, "OK")::fire);
            assertEquals("twice(x)=3*x", saved("twice").getFunctions());
            // A recompute is run before the new definition is checked in the row: 3*21 = 63.
            fxRun(MainPanel.getInstance()::recompute);
            shows(0, "63");

            // a name already in the library is refused
            fxRun(() -> dialog.showFx(Type.FUNCTION, category, subcategory, null));
            enter(dialog, "g=1");
            // runLater rather than fxRun: the OK handler opens an alert that does not return until
            // answered, and answerDialog answers it.
            Platform.runLater(button(root, "OK")::fire);
            assertEquals("Function 'g' already exists in Physics > Constants > g", answerDialog(ButtonType.OK));
            // After the refusal, Cancel closes the dialog and adds nothing.
            fxRun(button(root, "Cancel")::fire);

            // an edit refused for a name in use, or for a definition that does not parse, keeps
            // the function as it was
            fxRun(() -> dialog.showFx(Type.FUNCTION, category, subcategory, "twice"));
            enter(dialog, "g=1");
            Platform.runLater(button(root, "OK")::fire);
            assertEquals("Function 'g' already exists in Physics > Constants > g", answerDialog(ButtonType.OK));
            // The refused edit leaves the in-memory definition as it was.
            assertEquals("twice(x)=3*x", fx(() -> functions("twice")));
            // A definition with a dangling operator, to be refused for not parsing.
            enter(dialog, "twice(x)=3*");
            Platform.runLater(button(root, "OK")::fire);
            assertTrue(answerDialog(ButtonType.NO).contains("Missing right side"));
            // the dialog takes the focus back, as a click on it does; no window manager runs here
            fxRun(stage::requestFocus);
            fxRun(button(root, "Cancel")::fire);
            assertEquals("twice(x)=3*x", fx(() -> functions("twice")));

            // Removing needs the function selected in the list first.
            click(function, "twice", 1);
            fxRun(((Button) node("#functionRemove"))::fire);
            assertFalse(fx(() -> function.getItems().contains("twice")));
            assertNull(saved("twice"));
            fxRun(MainPanel.getInstance()::recompute);
            // Without the function, row 0 no longer computes 63.
            assertTrue(await(() -> !"63".equals(rows().get(0).getEqResultText()), true));
        } finally {
            // Runs even after a failure: removes "twice" in memory, writes the file, and refreshes
            // the function list.
            LibraryDB.getInstance().remove(LibraryDB.LIST_FUNCTIONS, "twice");
            LibraryDB.save();
            fxRun(() -> LibraryPanel.getInstance().populateListView(LibraryDB.LIST_FUNCTIONS));
        }
    }

    /**
     * "All" stays the first category, and selects all, also beside a category that sorts before
     * it.
     */
    @Test
    void categoryBeforeAll() {
        LibraryDialog dialog = fx(LibraryDialog::getInstanceFx);
        try {
            // "Algebra" sorts before "All", since 'g' comes before 'l', so a plain sort would put
            // it first.
            fxRun(() -> dialog.showFx(Type.CATEGORY, category, subcategory, null));
            fxRun(() -> dialog.nameTextField.setText("Algebra"));
            fxRun(button(dialog.nameTextField.getScene().getRoot(), "OK")::fire);
            assertEquals("All", fx(() -> category.getItems().get(0)));
            click(category, "All", 1);
            assertTrue(fx(() -> function.getItems().contains("SpeedOfLight")));
            click(category, "Algebra", 1);
            // The new category holds no functions, so choosing it empties the function list.
            assertEquals(List.of(), fx(() -> List.copyOf(function.getItems())));
        } finally {
            LibraryDB.getInstance().remove(LibraryDB.LIST_CATEGORY, "Algebra");
            LibraryDB.save();
            fxRun(() -> LibraryPanel.getInstance().populateListView(LibraryDB.LIST_CATEGORY));
            click(category, "All", 1);
        }
    }

    /**
     * The panel fills its lists on the FX thread.
     */
    @Test
    void listsFilledOnFxThread() throws Exception {
        // A thread-safe list, because the listener may record from any thread while the test
        // thread reads it.
        List<Boolean> onFx = new CopyOnWriteArrayList<>();
        ListChangeListener<String> listener = change -> onFx.add(Platform.isFxApplicationThread());
        // initialize is not accessible from the test, so reflection calls it.
        Method initialize = LibraryPanel.class.getDeclaredMethod("initialize");
        initialize.setAccessible(true);
        fx(() -> {
            // The listener is added before initialize runs, so it sees every change to the
            // category items.
            category.getItems().addListener(listener);
            return initialize.invoke(LibraryPanel.getInstance());
        });
        // Changes may come after initialize returns, so the test waits until at least one is
        // recorded.
        assertFalse(await(onFx::isEmpty, false));
        fxRun(() -> category.getItems().removeListener(listener));
        // Any change recorded off the FX thread leaves a false in the list.
        assertFalse(onFx.contains(false));
    }

    /**
     * Types the definition as a user does: the key release derives the name.
     */
    private static void enter(LibraryDialog dialog, String definition) {
        fxRun(() -> {
            dialog.functionsTextArea.setText(definition);
            // setText alone fires no key event, so a key release is fired after it, as the dialog
            // derives the name on release.
            Event.fireEvent(dialog.functionsTextArea, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.X,
                    false, false, false, false));
        });
    }

    /**
     * The definitions of the function as the library holds it now, or null.
     */
    private static String functions(String name) {
        // Reads the in-memory library, not the file.
        LibraryInfo info = LibraryDB.getInstance().getFunction(name);
        return info == null ? null : info.getFunctions();
    }

    /**
     * The function as Functions.cfg holds it.
     */
    private static LibraryInfo saved(String name) throws Exception {
        // Loads Functions.cfg from the app data directory, so assertions see what was written to
        // disk.
        File file = new File(Util.getAppDataDir() + "Functions.cfg");
        return ((LibraryDB) Util.loadObject(file)).getFunction(name);
    }

    /**
     * A Functions.cfg from before the shortcuts loads with no shortcut list; a shortcut set then
     * is kept in the saved library.
     */
    @Test
    void aLibraryFromAnOlderFileKeepsANewShortcut() throws Exception {
        LibraryDB current = LibraryDB.getInstance();
        Field shortcuts = LibraryDB.class.getDeclaredField("functionShortcuts");
        Field instance = LibraryDB.class.getDeclaredField("instance");
        shortcuts.setAccessible(true);
        instance.setAccessible(true);
        // The current shortcut list is kept, to be put back in finally.
        Object kept = shortcuts.get(current);
        try {
            // A null list stands for a file written before shortcuts existed; save writes the file
            // that way.
            shortcuts.set(current, null);
            LibraryDB.save();
            // Clearing the singleton makes the next getInstance load the library from the file.
            instance.set(null, null);
            // Setting a shortcut on the loaded library, whose list is null, must create the list.
            LibraryDB.getInstance().setFunctionShortcut("mod", 0, 1);
            // Cleared again, so the assertion reads a library loaded from the file again and sees
            // the shortcut only if it was saved.
            instance.set(null, null);
            assertEquals("mod", LibraryDB.getInstance().getFunctionShortcut(0, 1));
        } finally {
            // Restores the original list and instance and writes them back to the file.
            shortcuts.set(current, kept);
            instance.set(null, current);
            LibraryDB.save();
        }
    }
}
