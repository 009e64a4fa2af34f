package soltevan.calculator.gui;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.input.MouseEvent;

import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;

/**
 * Controller of the Keypad tab: keys that insert into the current row, the angle unit, fraction
 * and basic/advanced settings, and the list of the variables and functions the rows define.
 */
public class Keyboard {
    /**
     * Holds the last controller that was constructed. It stays null until the FXML has been
     * loaded.
     */
    private static Keyboard instance;

    @FXML private Node functions, options;
    @FXML private RadioButton degree, radian, grad;
    @FXML private CheckBox fraction, advanced;
    @FXML private ListView<String> varList;

    public Keyboard() {
        instance = this;
    }
    public static Keyboard getInstance() {
        return instance;
    }

    @FXML
    private void initialize() {
        updateFx();
    }

    /**
     * Shows Config's values. On the basic keypad Config gives radian and no fraction mode, so this
     * runs again after a keypad change to show the values that then apply.
     */
    void updateFx() {
        Config config = Config.getInstance();
        degree.setSelected(config.getAngleUnit() == Evaluator.ANGLE_DEGREE);
        radian.setSelected(config.getAngleUnit() == Evaluator.ANGLE_RADIAN);
        grad.setSelected(config.getAngleUnit() == Evaluator.ANGLE_GRADIAN);
        fraction.setSelected(config.isFraction());
        advanced.setSelected(config.isAdvancedKeypad());
        // The basic keypad hides the function keys and the unit and fraction controls.
        functions.setVisible(advanced.isSelected());
        // A node that is not managed takes no layout space, so the hidden controls leave no gap.
        functions.setManaged(advanced.isSelected());
        options.setVisible(advanced.isSelected());
        options.setManaged(advanced.isSelected());
    }

    /**
     * A key inserts its userData if it has one (such as "sin(" for sin), else its text; "←"
     * deletes.
     */
    @FXML
    private void handleKey(ActionEvent event) {
        Button key = (Button) event.getSource();
        // userData must be a String; any other type throws ClassCastException here.
        insertFx(key.getUserData() != null ? (String) key.getUserData() : key.getText());
    }

    @FXML
    private void handleVarList(MouseEvent event) {
        String name = varList.getSelectionModel().getSelectedItem();
        // Only a double click inserts. The selection is null when no item is selected.
        if (event.getClickCount() == 2 && name != null) {
            insertFx(name);
        }
    }

    /**
     * Inserts into the current row and gives the row the focus back.
     */
    private void insertFx(String txt) {
        EquationPanel eqPanel = FunctionManager.getInstance().getCurrentEqPanel();
        // With no current row, the key does nothing.
        if (eqPanel != null) {
            eqPanel.insertTextFx(txt);
            FunctionManager.getInstance().focusCurrentEqPanel();
        }
    }

    @FXML
    private void handleAngleUnit() {
        // If neither degree nor gradian is selected, radian applies.
        Config.getInstance().setAngleUnit(degree.isSelected() ? Evaluator.ANGLE_DEGREE : grad.isSelected() ? Evaluator.ANGLE_GRADIAN : Evaluator.ANGLE_RADIAN);
        MainPanel.getInstance().recompute();
    }

    @FXML
    private void handleFraction() {
        // setFraction reinstalls the math library itself.
        Config.getInstance().setFraction(fraction.isSelected());
        MainPanel.getInstance().recompute();
    }

    @FXML
    private void handleAdvanced() {
        Config.getInstance().setAdvancedKeypad(advanced.isSelected());
        // The keypad decides whether fraction mode applies, and so which library is installed.
        Config.getInstance().updateMathLibrary();
        // Runs after updateMathLibrary, so it shows the settings that now apply, and recompute
        // then uses the new library.
        updateFx();
        MainPanel.getInstance().recompute();
    }

    /**
     * Called on the compute thread after each computation: the names are read there and shown on
     * the FX thread. "~" (the previous result) is left out.
     */
    public void updateVarList() {
        // Copies the keys, so removing "~" leaves the variable table untouched.
        List<String> names = new ArrayList<>(Evaluator.getInstance().getVarTable().keySet());
        names.remove("~");
        // A variable and a function with the same name are both listed.
        names.addAll(Evaluator.getInstance().getFuncTable().keySet());
        names.sort(String.CASE_INSENSITIVE_ORDER);
        // The FX thread gets this finished list, not the live tables.
        Platform.runLater(() -> varList.getItems().setAll(names));
    }
}
