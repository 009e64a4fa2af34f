/*
 * Shows one modal window for adding or editing a library category, subcategory or function, and
 * writes the result to LibraryDB. LibraryPanel gets the shared controller through getInstanceFx,
 * which loads the FXML once and sets up the stage, and then calls showFx, which fills the fields
 * from the existing entry or from the panel's current selections and the current graph. handleOk
 * checks the name, looks for a clash, parses any function text, then saves and refreshes
 * LibraryPanel's lists. Each Type's ordinal is used as the LibraryDB list index, so the order of
 * the constants decides which list each type reads and writes.
 */
package soltevan.calculator.gui;

import java.awt.HeadlessException;
import java.io.IOException;
import java.util.Iterator;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;

import soltevan.calculator.MainApplication;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FuncInfo;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;
import soltevan.calculator.util.Util;

public class LibraryDialog {

    public enum Type {
        CATEGORY,
        SUBCATEGORY,
        FUNCTION
    }

    private final Stage stage = new Stage();
    /**
     * Entry being edited, or null when the dialog was opened to add a new one; handleOk uses this
     * to choose between edit and add.
     */
    private LibraryInfo info;
    private Type type;

    @FXML Label categoryLabel;
    @FXML Label subcategoryLabel;
    @FXML Label functionLabel;
    @FXML TextField nameTextField;
    @FXML TextArea functionsTextArea;
    @FXML TextArea descriptionTextArea;
    @FXML ChoiceBox<String> categoryComboBox;
    @FXML ChoiceBox<String> subcategoryComboBox;

    /**
     * Set by the constructor when FXMLLoader creates the controller, so there is one dialog shared
     * by every caller after the first load.
     */
    private static LibraryDialog instance;
    public LibraryDialog() {
        LibraryDialog.instance = this;
    }

    /**
     * The function argument names the entry to edit; when LibraryDB finds no entry for it, as when
     * the panel passes null for an add, the form starts empty and is prefilled from the current
     * selections.
     */
    public void showFx(Type type, ListView<String> category, ListView<String> subcategory,
                       String function) {
        this.type = type;
        info = LibraryDB.getInstance().get(type.ordinal(), function);

        try {

            // The choice boxes are cleared on every call because the same dialog is reused, and
            // the panel's lists may have changed since it was last shown.
            categoryComboBox.getItems().clear();

            // A category has no parent, so its dialog hides the category chooser; subcategories
            // pick a category, and functions pick both.
            if (type != Type.CATEGORY) {
                ObservableList<String> model = category.getItems();
                for (String name : model) {
                    categoryComboBox.getItems().add(name);
                }
            }

            Util.setVisible(type != Type.CATEGORY, categoryComboBox);
            Util.setVisible(type != Type.CATEGORY, categoryLabel);

            subcategoryComboBox.getItems().clear();

            if (type == Type.FUNCTION) {
                ObservableList<String> model = subcategory.getItems();
                for (String name : model) {
                    subcategoryComboBox.getItems().add(name);
                }
            }

            Util.setVisible(type == Type.FUNCTION, subcategoryComboBox);
            Util.setVisible(type == Type.FUNCTION, subcategoryLabel);

            if (info != null) {
                nameTextField.setText(info.getName());
                functionsTextArea.setText(info.getFunctions());
                descriptionTextArea.setText(info.getDescription());
                // Selecting a value that is not among the items leaves the choice box without a
                // match, which happens when the entry's category has been filtered out of the
                // panel's list.
                categoryComboBox.getSelectionModel().select(info.getCategory());
                subcategoryComboBox.getSelectionModel().select(info.getSubcategory());
            }
            else {
                nameTextField.setText("");
                functionsTextArea.setText("");
                descriptionTextArea.setText("");

                String selectedCategory = category.getSelectionModel().getSelectedItem();
                String subCategory  = subcategory.getSelectionModel().getSelectedItem();

                // A new function is prefilled from equation 1 of the current graph when that
                // equation defines a function; all definitions stored under that name in the
                // evaluator's table are joined one per line, or the equation's own text is used
                // when the table has none.
                if (type == Type.FUNCTION) {
                    Function graph = FunctionManager.getInstance().getCurrentGraph();

                    if (graph != null) {
                        MathExpression equation = graph.getEquation(1);

                        if (equation != null && equation.isFunction()) {
                            nameTextField.setText(equation.getName());
                            FuncInfo functions = Evaluator.getInstance().getFuncTable().get(equation.getName());

                            StringBuilder txt = new StringBuilder();
                            if (functions == null) {
                                txt = new StringBuilder(equation.getEquationStr());
                            }
                            else {
                                Iterator<MathExpression> iterator = functions.getFunctions()
                                        .iterator();
                                while (iterator.hasNext()) {
                                    txt.append(iterator.next().getEquationStr());
                                    if (iterator.hasNext()) {
                                        txt.append("\n");
                                    }
                                }
                            }

                            functionsTextArea.setText(txt.toString());
                        }
                    }

                    // With "All" chosen as category but a specific subcategory chosen, the
                    // category is taken from that subcategory's entry, so a new function under
                    // subcategory "Trig" whose category is "Geometry" starts with "Geometry"
                    // selected.
                    String categoryStr = selectedCategory;
                    if (categoryStr.equals("All") && !subCategory.equals("All")) {
                        categoryStr = LibraryDB.getInstance().get(LibraryDB.LIST_SUBCATEGORY, subCategory).getCategory();
                    }

                    categoryComboBox.getSelectionModel().select(categoryStr);
                }
                else {
                    categoryComboBox.getSelectionModel().select(selectedCategory);
                }

                subcategoryComboBox.getSelectionModel().select(subCategory);
            }

            // A function's name is taken from its definition text by handleFunctionTyped, so the
            // name field is locked for functions and only editable for categories and
            // subcategories.
            nameTextField.setDisable(type == Type.FUNCTION);

            Util.setVisible(type == Type.FUNCTION, functionLabel);
            Util.setVisible(type == Type.FUNCTION, functionsTextArea);

            if(info != null) {
                stage.setTitle("Edit " + getTitle(type));
            }
            else {
                stage.setTitle("New " + getTitle(type));
            }

            // The stage is positioned after show because its height is only known once it is
            // displayed; the window's bottom is aligned with the bottom of the category list, e.g.
            // list bottom at screen y 700 and window height 400 gives y = 300.
            instance.stage.show();
            instance.stage.setY(category.localToScreen(category.getBoundsInLocal())
                    .getMaxY() - instance.stage.getHeight());
        } catch (Exception e) {
            Util.reportError(e);
        }
    }

    /**
     * Loads the FXML only on the first call; initOwner and initModality may only be set before a
     * stage is first shown, so they run here once and never on later calls.
     */
    public static LibraryDialog getInstanceFx() {
        if(instance == null) {
            try {
                // loading the FXML creates the controller, whose constructor sets instance
                FXMLLoader loader = new FXMLLoader(LibraryDialog.class
                        .getResource("LibraryDialog.fxml"));
                loader.setClassLoader(FXMLLoader.class.getClassLoader());
                Parent root = loader.load();
                Scene scene = new Scene(root);
                Util.applyJMetro(scene);
                instance.stage.setScene(scene);
                instance.stage.initOwner(MainApplication.getStage());
                instance.stage.initModality(Modality.WINDOW_MODAL);
                instance.stage.setResizable(false);
            }
            catch (IOException e) {
                Util.reportError(e);
            }
        }

        return instance;
    }

    /**
     * Keeps the name field in step with the typed definition by using the text before the first
     * '=', e.g. "f(x)=x^2" gives "f(x)"; with no '=' the whole text becomes the name.
     */
    @FXML
    private void handleFunctionTyped() {
        String text = functionsTextArea.getText();
        int end = text.length();

        int equalsIndex = text.indexOf('=');
        if (equalsIndex != -1) {
            end = equalsIndex;
        }

        nameTextField.setText(text.substring(0, end));
    }

    /**
     * Builds a new LibraryInfo from the form, and on success replaces the edited entry, refreshes
     * and selects it in LibraryPanel, updates the preview, saves the database and closes the
     * window.
     */
    @FXML
    private void handleOk() {
        String nameStr = nameTextField.getText().trim();

        if (nameStr.isEmpty() ) {
            Util.showMessageDialogFx(Alert.AlertType.WARNING, "Missing name!");
            return;
        }

        // "All" is refused in any letter case because LibraryPanel uses that text for the row that
        // shows every entry.
        if (nameStr.equalsIgnoreCase("All")) {
            Util.showMessageDialogFx(Alert.AlertType.WARNING,  "Cannot name " +
                    "a category or function 'All'!");
            return;
        }

        try {
            LibraryInfo info;

            if (type == Type.CATEGORY) {
                info = new LibraryInfo(nameStr, descriptionTextArea.getText());
            }
            else if (type == Type.SUBCATEGORY) {
                info = new LibraryInfo(nameStr, descriptionTextArea.getText(),
                        categoryComboBox.getSelectionModel().getSelectedItem());
            }
            else {
                // For functions the entry is built from the definition text rather than the name
                // field, which is derived from that text anyway.
                info = new LibraryInfo(functionsTextArea.getText(), descriptionTextArea.getText(),
                        categoryComboBox.getSelectionModel().getSelectedItem(),
                        subcategoryComboBox.getSelectionModel().getSelectedItem());
            }

            // The entry being edited is removed before the duplicate check. Otherwise keeping the
            // same name would report a clash with the entry itself. Each return before the save
            // puts it back.
            boolean edit = this.info != null;
            if (edit) {
                LibraryDB.getInstance().remove(type.ordinal(), this.info.toString());
            }

            // Both branches run the same contains check; the function and subcategory case looks
            // up the clashing entry so the warning can show its path.
            if (type == Type.CATEGORY) {
                if(LibraryDB.getInstance().contains(type.ordinal(), info)) {
                    if (edit) {
                        LibraryDB.getInstance().add(type.ordinal(), this.info);
                    }
                    Util.showAlertAndWaitFx(Alert.AlertType.WARNING, stage,
                            getTitle(type) + " '" + info.getName() + "' already exists!");
                    return;
                }
            }
            else {
                if(LibraryDB.getInstance().contains(type.ordinal(), info)) {
                    LibraryInfo existingInfo = LibraryDB.getInstance()
                            .get(type.ordinal(), info.getName());
                    if (edit) {
                        LibraryDB.getInstance().add(type.ordinal(), this.info);
                    }
                    Util.showAlertAndWaitFx(Alert.AlertType.WARNING, stage,
                            getTitle(type) + " '" + existingInfo.getName() +
                            "' already exists in " + existingInfo.toPathString());
                    return;
                }
            }

            // Each definition line is parsed, and variables are also evaluated; any exception puts
            // the edited entry back and stops before the save, so a bad definition leaves the
            // database unchanged.
            if (this.type == Type.FUNCTION) {
                try {
                    for (String f : info.getFunctionsAsArray()) {
                        MathExpression expression = new MathExpression(f);

                        if (info.isVariable()) {
                            Evaluator.getInstance().evaluate(expression, false);
                        }
                    }
                }
                catch (Exception err) {
                    if (edit) {
                        LibraryDB.getInstance().add(type.ordinal(), this.info);
                    }

                    Util.reportError(err);
                    return;
                }
            }

            LibraryDB.getInstance().add(type.ordinal(), info);
            LibraryPanel.getInstance().populateListView(type.ordinal());
            LibraryPanel.getInstance().getListGUI(type.ordinal()).getSelectionModel()
                    .select(info.toString());
            LibraryPanel.getInstance().preview(type.ordinal());
            LibraryDB.save();
            stage.close();
        }
        catch (HeadlessException e) {
            Util.reportError(e);
        }
    }

    @FXML
    private void handleCancel() {
        stage.close();
    }

    /**
     * Any type other than CATEGORY or SUBCATEGORY falls to the default, so FUNCTION needs no case
     * of its own.
     */
    private String getTitle(Type type) {
        String s;
        switch (type) {
            case CATEGORY:
                s = "Category";
                break;
            case SUBCATEGORY:
                s = "Subcategory";
                break;
            default:
                s = "Function";
                break;
        }
        return s;
    }
}
