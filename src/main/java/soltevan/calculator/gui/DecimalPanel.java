/*
 * Controller for the number-display settings pane: it copies Config into the controls and writes
 * user changes back, then reformats the output and recomputes. initialize fills the choice boxes,
 * sets the spinner ranges and loads values through updateFx before attaching the listeners. The
 * lock flag is raised while code itself sets control values, and the math-library and precision
 * handlers ignore changes made under it. Most handlers compare the new value with Config, store it
 * only when it differs, and call commit, which rebuilds the decimal formatter and recalculates all
 * functions. An input or output base other than 10 disables the decimal options.
 */
package soltevan.calculator.gui;

import java.text.DecimalFormatSymbols;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class DecimalPanel {
    /**
     * Set by the constructor when FXML creates the controller; MainApplication reads it to refresh
     * the pane and to fix its size after show.
     */
    private static DecimalPanel instance;

    /**
     * True while updateFx or applyMathLibraryChangeFx set control values. Only handleMathLibrary
     * and handlePrecision check it, so the other listeners still react to those changes.
     */
    private boolean lock = false;
    
    @FXML private ChoiceBox<String> mathLibrary;
    @FXML private ChoiceBox<String> numberFormat;

    @FXML private Spinner<Integer> precision, limitSpinner, scientificSpinner, inputBase, outputBase;

    @FXML private RadioButton never, always, when;
    @FXML private CheckBox separator, limit, fix, multiInstance;
    @FXML private RadioButton inputHex, inputDec, inputOct, inputBin, outputHex, outputDec,
            outputOct, outputBin;

    public DecimalPanel() {
        instance = this;
    }
    public static DecimalPanel getInstance() {
        return instance;
    }

    @FXML
    private void initialize() {
        // The item order defines the mapping: index 0 is the double library and index 1 is
        // apfloat, while Config stores the index plus one.
        mathLibrary.getItems().addAll("Double (Fast)", "Apfloat (High Precision)");
        // Config stores the number format as this item's index, 0 to 3, and updateLanguageFx maps
        // the formatter's symbols back to the same indices.
        numberFormat.getItems().addAll("5,000,000.01", "5 000 000.01", "5 000 000,01", "5.000.000,01");

        // Precision runs from 1 to the license maximum, and handlePrecision resets that maximum
        // from License on every change.
        SpinnerValueFactory.IntegerSpinnerValueFactory precisionValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, License.getMaxPrecision());
        precision.setValueFactory(precisionValueFactory);

        limitSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, Integer.MAX_VALUE));
        scientificSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, Integer.MAX_VALUE));

        // The base spinners may be absent from the loaded FXML, so they are guarded here and when
        // their listeners are attached. Their starting value of 3 is replaced by updateBaseFx.
        if (inputBase != null) {
            inputBase.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(2, 26, 3));
            outputBase.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(2, 26, 3));
        }

        // Values are loaded before the listeners below are attached, so this first fill neither
        // writes to Config nor commits.
        updateFx();

        mathLibrary.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
            handleMathLibrary();
        });

        numberFormat.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
            handleNumberFormat();
        });

        precision.valueProperty().addListener((observable, oldValue, newValue) -> {
            handlePrecision(newValue, precisionValueFactory);
        });

        limitSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            handleLimitSpinner(newValue);
        });

        scientificSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
            handleScientific(newValue);
        });

        if (inputBase != null) {
            inputBase.valueProperty().addListener((observable, oldValue, newValue) -> {
                handleInputBase(newValue);
            });

            outputBase.valueProperty().addListener((observable, oldValue, newValue) -> {
                handleOutputBase(newValue);
            });

            // Called after the base listeners exist. A spinner fires only when its value changes,
            // so because it starts at 3, a stored base of 16 fires the listener, which stores the
            // base and selects the hex button.
            updateBaseFx();
        }
    }

    /**
     * Shows Config's input and output base; the spinners' listeners select the matching buttons.
     */
    public void updateBaseFx() {
        inputBase.getValueFactory().setValue(Config.getInstance().getInputBase());
        outputBase.getValueFactory().setValue(Config.getInstance().getOutputBase());
    }

    /**
     * Copies every setting from Config into the controls while lock is set. If either base is not
     * 10, every decimal-format control is disabled; for example, input base 16 with output base 10
     * still disables them.
     */
    public void updateFx() {
        lock = true;
        Config config = Config.getInstance();
        boolean disableDecimal = config.getInputBase() != 10 || config.getOutputBase() != 10;

        // Config's math library value starts at 1, while the choice box index starts at 0.
        mathLibrary.getSelectionModel().select(Config.getInstance().getMathLibrary() - 1);
        mathLibrary.setDisable(disableDecimal);

        boolean isDoubleLib = Config.getInstance().getMathLibrary() == Config.MATH_LIBRARY_DOUBLE;
        // With the double library the spinner shows a fixed 14, and the stored precision in Config
        // is left unchanged.
        precision.getValueFactory().setValue(isDoubleLib ? 14 : config.getPrecision());
        precision.setDisable(isDoubleLib || disableDecimal);

        limitSpinner.getValueFactory().setValue(config.getDecimalPlaces());
        limitSpinner.setDisable(!config.isLimitDecimalPlaces());
        // This second call sets the final state: disabled when limiting is off or a base other
        // than 10 is active.
        limitSpinner.setDisable(!config.isLimitDecimalPlaces() || disableDecimal);

        scientificSpinner.getValueFactory().setValue(Config.getInstance().getScientificMaxE());
        // The maximum-exponent spinner is enabled only in the 'when' scientific mode.
        scientificSpinner.setDisable(config.getShowScientific() != Util.SCIENTIFIC_WHEN || disableDecimal);

        separator.setSelected(config.isComma());
        separator.setDisable(disableDecimal);

        limit.setSelected(config.isLimitDecimalPlaces());
        limit.setDisable(disableDecimal);

        fix.setSelected(config.isFixDecimalPlaces());
        fix.setDisable(disableDecimal);

        never.setSelected(config.getShowScientific() == Util.SCIENTIFIC_NEVER);
        never.setDisable(disableDecimal);

        always.setSelected(config.getShowScientific() == Util.SCIENTIFIC_ALWAYS);
        always.setDisable(disableDecimal);

        when.setSelected(config.getShowScientific() == Util.SCIENTIFIC_WHEN);
        when.setDisable(disableDecimal);

        numberFormat.getSelectionModel().select(Config.getInstance().getNumberFormat());
        numberFormat.setDisable(disableDecimal);

        // The multiple-instance checkbox is refreshed only when License.isGC3 returns true.
        if (License.isGC3()) {
            multiInstance.setSelected(config.isMultipleInstance());
        }
        lock = false;
    }

    /**
     * Each scientific-mode handler sets the spinner state, but writes Config and commits only when
     * the mode actually changes, so clicking the current mode again recalculates nothing.
     */
    @FXML
    private void handleScientificNever() {
        scientificSpinner.setDisable(true);
        int showScientific = Util.SCIENTIFIC_NEVER;
        if (Config.getInstance().getShowScientific() != showScientific) {
            Config.getInstance().setShowScientific(showScientific);
            commit();
        }
    }

    @FXML
    private void handleScientificAlways() {
        scientificSpinner.setDisable(true);
        int showScientific = Util.SCIENTIFIC_ALWAYS;
        if (Config.getInstance().getShowScientific() != showScientific) {
            Config.getInstance().setShowScientific(showScientific);
            commit();
        }
    }

    @FXML
    private void handleScientificWhen() {
        scientificSpinner.setDisable(!when.isSelected());
        int showScientific = Util.SCIENTIFIC_WHEN;
        if (Config.getInstance().getShowScientific() != showScientific) {
            Config.getInstance().setShowScientific(showScientific);
            commit();
        }
    }

    @FXML
    private void handleSeparator() {
        boolean selected = separator.isSelected();
        if (Config.getInstance().isComma() != selected) {
            Config.getInstance().setComma(selected);
            commit();
        }
    }

    /**
     * Enables or disables the spinner and the fix checkbox together with the limit box, before
     * comparing against Config.
     */
    @FXML
    private void handleLimitCheckBox() {
        boolean selected = limit.isSelected();
        limitSpinner.setDisable(!selected);
        fix.setDisable(!selected);
        if (Config.getInstance().isLimitDecimalPlaces() != selected) {
            Config.getInstance().setLimitDecimalPlaces(selected);
            commit();
        }
    }

    @FXML
    private void handleFix() {
        boolean selected = fix.isSelected();
        if (Config.getInstance().isFixDecimalPlaces() != selected) {
            Config.getInstance().setFixDecimalPlaces(selected);
            commit();
        }
    }

    /**
     * Returns early under lock, so a selection made by updateFx or applyMathLibraryChangeFx does
     * not rewrite Config or recompute.
     */
    @FXML
    private void handleMathLibrary() {
        if (lock) return;
        applyMathLibraryChangeFx();
        commit();
    }

    /**
     * The factory maximum is reset from License before the value is checked. Reaching exactly the
     * maximum schedules the limited-edition message on a separate thread, which sleeps half a
     * second and hands the message back to the FX thread. With a maximum of 100, for example,
     * choosing 100 stores 100 and shows the message, and any larger value is cut to 100.
     */
    @FXML
    private void handlePrecision(int newPrecision, SpinnerValueFactory.IntegerSpinnerValueFactory precisionValueFactory) {
        if (lock) return;
        precisionValueFactory.setMax(License.getMaxPrecision());
        if (newPrecision == License.getMaxPrecision()) {
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Platform.runLater(() -> License.isLimitedEditionFx(
                        "Cannot increase the computational precision to more than " +
                                License.getMaxPrecision() + " in " + License.getEdition() + "."
                ));
            }).start();
        }
        if (newPrecision > License.getMaxPrecision()) newPrecision = License.getMaxPrecision();
        if (newPrecision != Config.getInstance().getPrecision()) {
            Config.getInstance().setPrecision(newPrecision);
            // applyMathLibraryChangeFx rewrites the spinner under lock and then calls
            // Config.updateMathLibrary, so the newly stored precision reaches the math library.
            applyMathLibraryChangeFx();
            commit();
        }
    }

    /**
     * Unlike the math-library and precision handlers, this one does not check lock, so a value set
     * by updateFx is also stored and committed.
     */
    @FXML
    private void handleLimitSpinner(int value) {
        Config.getInstance().setDecimalPlaces(value);
        commit();
    }
    @FXML
    private void handleScientific(int value) {
        Config.getInstance().setScientificMaxE(value);
        commit();
    }

    @FXML
    private void handleResetAll() {
        Util.resetAllSettingsFx();
    }

    /**
     * Stores the selected index as the format; updateLanguageFx then rebuilds the formatter and
     * reselects the entry that matches its symbols.
     */
    @FXML
    private void handleNumberFormat() {
        Config.getInstance().setNumberFormat(numberFormat.getSelectionModel().getSelectedIndex());
        updateLanguageFx();
    }

    @FXML
    private void handleMultiInstance() {
        // Only saved here; MainApplication reads it when another launch arrives and during the
        // single-instance check at startup.
        Config.getInstance().setMultipleInstance(multiInstance.isSelected());
    }

    /**
     * The radio handlers only set the spinner, and the spinner's listener then stores the base,
     * updates the buttons and commits.
     */
    @FXML
    private void handleInputHex() {
        inputBase.getValueFactory().setValue(16);
    }

    @FXML
    private void handleInputDec() {
        inputBase.getValueFactory().setValue(10);
    }

    @FXML
    private void handleInputOct() {
        inputBase.getValueFactory().setValue(8);
    }

    @FXML
    private void handleInputBin() {
        inputBase.getValueFactory().setValue(2);
    }

    @FXML
    private void handleIOutputHex() {
        outputBase.getValueFactory().setValue(16);
    }
    
    @FXML
    private void handleIOutputDec() {
        outputBase.getValueFactory().setValue(10);
    }
    
    @FXML
    private void handleIOutputOct() {
        outputBase.getValueFactory().setValue(8);
    }
    
    @FXML
    private void handleIOutputBin() {
        outputBase.getValueFactory().setValue(2);
    }

    /**
     * Selects the radio button that matches the base; for bases such as 3 or 26 all four stay
     * unselected. updateFx then enables or disables the decimal options for the new base.
     */
    private void handleInputBase(int base) {
        Config.getInstance().setInputBase(base);
        inputBin.setSelected(base == 2);
        inputOct.setSelected(base == 8);
        inputDec.setSelected(base == 10);
        inputHex.setSelected(base == 16);
        updateFx();
        commit();
    }

    private void handleOutputBase(int base) {
        Config.getInstance().setOutputBase(base);
        outputBin.setSelected(base == 2);
        outputOct.setSelected(base == 8);
        outputDec.setSelected(base == 10);
        outputHex.setSelected(base == 16);
        updateFx();
        commit();
    }

    private void updateLanguageFx() {
        Util.updateDecimalFormatter();
        DecimalFormatSymbols symbols = Util.getFormatter().getDecimalFormatSymbols();
        int formatIndex;
        if (symbols.getDecimalSeparator() == '.' && symbols.getGroupingSeparator() == '\u00A0') {
            formatIndex = 1;
        } else if (symbols.getDecimalSeparator() == ',' && symbols.getGroupingSeparator() == '\u00A0') {
            formatIndex = 2;
        } else if (symbols.getDecimalSeparator() == ',' && symbols.getGroupingSeparator() == '.') {
            formatIndex = 3;
        } else {
            formatIndex = 0;
        }
        numberFormat.getSelectionModel().select(formatIndex);
        MainPanel.getInstance().recompute();
    }

    /**
     * Index 0 is the double library. The spinner is set while lock is raised, so handlePrecision
     * does not take the 14 as a user change. Config receives the index plus one, so selecting
     * apfloat at index 1 stores 2.
     */
    private void applyMathLibraryChangeFx() {
        boolean isDoubleLibrary = mathLibrary.getSelectionModel().getSelectedIndex() == 0;
        precision.setDisable(isDoubleLibrary);
        lock = true;
        if(isDoubleLibrary){
            precision.getValueFactory().setValue(14);
        } else {
            precision.getValueFactory().setValue(Config.getInstance().getPrecision());
        }
        lock = false;
        Config.getInstance().setMathLibrary(mathLibrary.getSelectionModel().getSelectedIndex()+1);
        Config.getInstance().updateMathLibrary();
    }

    /**
     * Rebuilds the formatter before recalculating, so every result is shown with the new settings.
     */
    private void commit() {
        Util.updateDecimalFormatter();
        FunctionManager.getInstance().calculateAll(true, false, false);
    }

    /**
     * Pins the preferred width to the value computed now, after show, so later layouts use this
     * fixed width.
     */
    public void fixSizeFx() {
        numberFormat.setPrefWidth(numberFormat.prefWidth(-1));
    }
}
