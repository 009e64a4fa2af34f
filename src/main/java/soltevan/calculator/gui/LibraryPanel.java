/*
 * Drives three linked list views of the function library, where the chosen category filters
 * subcategories and functions, and the chosen subcategory filters functions. The category and
 * subcategory lists begin with an "All" row that removes that filter, while the function list has
 * none. Selection handlers share a lock flag so that a selection changed inside one handler does
 * not start another one partway through. Add and info buttons open LibraryDialog, which calls back
 * into populateListView, getListGUI and preview after a save, and remove deletes the selected
 * entry and saves.
 */
package soltevan.calculator.gui;

import java.util.Comparator;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;

import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;
import soltevan.calculator.util.Util;

public class LibraryPanel {

    /**
     * Set true when row 0, the "All" row, is the selected category.
     */
    protected boolean allCategorySelected = true;
    /**
     * Re-entry guard: each handler returns at once while it is set, and each one clears it before
     * it returns.
     */
    private boolean lock = false;
    private final String all = "All";

    @FXML
    private TitledPane previewTitle;
    @FXML
    private ListView<String> category;
    @FXML
    private ListView<String> subcategory;
    @FXML
    private ListView<String> function;

    @FXML
    private Button functionRemove;

    @FXML
    private Button functionInfo;

    @FXML
    private Button categoryRemove;

    @FXML
    private Button categoryInfo;

    @FXML
    private Button subcategoryRemove;

    @FXML
    private Button subcategoryInfo;

    @FXML
    private TextArea previewText;

    private static LibraryPanel instance;
    public LibraryPanel() {
        LibraryPanel.instance = this;
    }

    public static LibraryPanel getInstance() {
        return instance;
    }

    @FXML
    private void initialize() {
        initFunctions();
    }

    /**
     * Choosing a category rebuilds the subcategory list, which selects "All", so the function list
     * that follows is filtered by category alone.
     */
    @FXML
    private void handleCategory() {
        if (lock) {
            return;
        }

        lock = true;
        try {
            allCategorySelected = category.getSelectionModel().getSelectedIndex() == 0;
            populateListView(LibraryDB.LIST_SUBCATEGORY);
            populateListView(LibraryDB.LIST_FUNCTIONS);
            preview(LibraryDB.LIST_CATEGORY);
        }
        catch (Exception e) {
            Util.reportError(e);
        }

        lock = false;
    }

    @FXML
    private void handleSubcategory() {
        if (lock) {
            return;
        }

        lock = true;
        try {
            String selected = subcategory.getSelectionModel().getSelectedItem();
            // A specific subcategory also selects its parent category, e.g. choosing "Trig" under
            // "Geometry" selects "Geometry" and then lists only functions in Geometry/Trig.
            if (selected != null && !selected.equals(all)) {
                lock = true;
                category.getSelectionModel().select(LibraryDB.getInstance().get(LibraryDB.LIST_SUBCATEGORY, selected)
                        .getCategory());
                lock = false;
            }

            populateListView(LibraryDB.LIST_FUNCTIONS);
            preview(LibraryDB.LIST_SUBCATEGORY);
        }
        catch (Exception e) {
            Util.reportError(e);
        }

        lock = false;
    }

    @FXML
    private void handleFunction(MouseEvent event) {
        if (lock) {
            return;
        }

        lock = true;
        try {
            String selected = function.getSelectionModel().getSelectedItem();
            // This early return skips the lock reset at the end of the method, so the lock is
            // cleared here first.
            if (selected == null) {
                lock = false;
                return;
            }

            // A single click previews the function and syncs the category and subcategory rows to
            // it; a double click inserts the name up to and including '(' into the current
            // equation panel, e.g. "sin(x)" inserts "sin(". JavaFX sends a click count of 1 before
            // the count of 2, so a double click previews before inserting.
            if (event.getClickCount() == 1) {
                LibraryInfo info = LibraryDB.getInstance().get(LibraryDB.LIST_FUNCTIONS, selected);

                category.getSelectionModel().select(info.getCategory());
                subcategory.getSelectionModel().select(info.getSubcategory());

                functionInfo.setDisable(false);
                functionRemove.setDisable(false);

                preview(LibraryDB.LIST_FUNCTIONS);
            }
            else {
                EquationPanel eqPanel = FunctionManager.getInstance().getCurrentEqPanel();
                if (eqPanel != null) {
                    String insert = selected;
                    int index = insert.indexOf('(');
                    if (index != -1) {
                        insert = insert.substring(0, index+1);
                    }

                    eqPanel.insertTextFx(insert);
                }
            }
        }
        catch (Exception e) {
            Util.reportError(e);
        }

        lock = false;
    }


    /**
     * Population is deferred with runLater so it runs after initialize returns; the category list
     * is filled first because the other two read its selection.
     */
    private void initFunctions() {
        Platform.runLater(() -> {
            populateListView(LibraryDB.LIST_CATEGORY);
            populateListView(LibraryDB.LIST_SUBCATEGORY);
            populateListView(LibraryDB.LIST_FUNCTIONS);
        });
    }

    /**
     * The comparisons rely on LIST_CATEGORY < LIST_SUBCATEGORY < LIST_FUNCTIONS: the category
     * filter applies to subcategories and functions, and the subcategory filter only to functions.
     * Index 0 means "All", so it adds no filter; e.g. category "Geometry" with subcategory "All"
     * lists every Geometry function.
     */
    void populateListView(int type) {
        String category = null, subcategory = null;

        // Info and remove are disabled while "All" is selected, since that row is not a stored
        // entry.
        categoryInfo.setDisable(all.equals(this.category.getSelectionModel().getSelectedItem()));
        subcategoryInfo.setDisable(all.equals(this.subcategory.getSelectionModel().getSelectedItem()));
        categoryRemove.setDisable(all.equals(this.category.getSelectionModel().getSelectedItem()));
        subcategoryRemove.setDisable(all.equals(this.subcategory.getSelectionModel().getSelectedItem()));

        if (type > LibraryDB.LIST_CATEGORY && this.category.getSelectionModel().getSelectedIndex() > 0) {
            category = this.category.getSelectionModel().getSelectedItem();
        }

        if (type > LibraryDB.LIST_SUBCATEGORY && this.subcategory.getSelectionModel().getSelectedIndex() > 0) {
            subcategory = this.subcategory.getSelectionModel().getSelectedItem();
            if (category == null) {
                category = this.category.getSelectionModel().getSelectedItem();
            }
        }

        ListView<String> listView = getListGUI(type);
        ObservableList<String> list = listView.getItems();

        list.clear();
        if (type != LibraryDB.LIST_FUNCTIONS) {
            list.add(all);
        }

        for (LibraryInfo item : LibraryDB.getInstance().getList(type)) {
            if (category != null && (!category.equals(item.getCategory()) ||
                (subcategory != null && !subcategory.equals(item.getSubcategory())))) {
                continue;
            }

            list.add(item.toString());
        }

        // "All" stays first, ahead of any name that sorts before it, such as "Algebra".
        FXCollections.sort(list, Comparator.comparing((String name) -> !name.equals(all))
                .thenComparing(String.CASE_INSENSITIVE_ORDER));

        // Category and subcategory lists reset to "All" after a rebuild; the function list is left
        // with no selection, so its info and remove buttons are disabled until a function is
        // clicked.
        if (type < LibraryDB.LIST_FUNCTIONS) {
            listView.getSelectionModel().select(0);
        }
        else {
            functionInfo.setDisable(true);
            functionRemove.setDisable(true);
        }
    }

    @FXML
    private void handleFunctionAdd() {
        LibraryDialog.getInstanceFx().showFx(LibraryDialog.Type.FUNCTION, category, subcategory,
                null);
    }

    @FXML
    private void handleFunctionRemove() {
        remove(function, LibraryDB.LIST_FUNCTIONS);
    }

    @FXML
    private void handleFunctionInfo() {
        LibraryDialog.getInstanceFx().showFx(LibraryDialog.Type.FUNCTION, category, subcategory,
                function.getSelectionModel().getSelectedItem());
    }

    @FXML
    private void handleCategoryAdd() {
        LibraryDialog.getInstanceFx().showFx(LibraryDialog.Type.CATEGORY, category, subcategory,
                null);
    }

    @FXML
    private void handleCategoryRemove() {
        remove(category, LibraryDB.LIST_CATEGORY);
    }

    @FXML
    private void handleCategoryInfo() {
        LibraryDialog.getInstanceFx().showFx(LibraryDialog.Type.CATEGORY, category, subcategory,
                category.getSelectionModel().getSelectedItem());
    }

    @FXML
    private void handleSubcategoryAdd() {
        LibraryDialog.getInstanceFx().showFx(LibraryDialog.Type.SUBCATEGORY,
                category, subcategory, null);
    }

    @FXML
    private void handleSubcategoryRemove() {
        remove(subcategory, LibraryDB.LIST_SUBCATEGORY);
    }

    @FXML
    private void handleSubcategoryInfo() {
        LibraryDialog.getInstanceFx().showFx(LibraryDialog.Type.SUBCATEGORY, category,
                subcategory, subcategory.getSelectionModel().getSelectedItem());
    }

    /**
     * Removes the entry from LibraryDB and the same row from the view, then saves; other lists are
     * not rebuilt. With no selection the index is -1, and the resulting exception goes to
     * Util.reportError.
     */
    private void remove(ListView<String> listView, int type) {
        try {
            int index = listView.getSelectionModel().getSelectedIndex();
            LibraryDB.getInstance().remove(type, listView.getSelectionModel().getSelectedItem());
            listView.getItems().remove(index);
            LibraryDB.save();
        }
        catch (Exception e) {
            Util.reportError(e);
        }
    }

    /**
     * Shows the selected entry's path as the title and its description and functions as the text,
     * with a newline between them only when the description is not empty, e.g. "Area
     * formulas\nA(r)=pi*r^2"; a missing entry or "All" clears the preview.
     */
    void preview(int type) {
        LibraryInfo info = LibraryDB.getInstance().get(type,
                getListGUI(type).getSelectionModel().getSelectedItem());
        if (info == null || info.toString().equals(all)) {
            previewTitle.setText(all);
            previewText.setText("");
        }
        else {
            previewTitle.setText(info.toPathString());
            String previewStr = info.getDescription() + (info.getDescription().isEmpty() ?
                    "" : "\n") + info.getFunctions();
            previewText.setText(previewStr);
            // Moves the caret to the start so a long preview opens at its first line.
            previewText.selectPositionCaret(0);
        }
    }

    /**
     * Maps a LibraryDB list index to its view; any index other than category or subcategory gives
     * the function list.
     */
    ListView<String> getListGUI(int type) {
        if (type == LibraryDB.LIST_CATEGORY) {
            return category;
        }

        if (type == LibraryDB.LIST_SUBCATEGORY) {
            return subcategory;
        }

        return function;
    }
}
