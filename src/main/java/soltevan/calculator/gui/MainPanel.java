/*
 * Controls the main calculator window: it keeps FunctionManager's list of equation rows in step
 * with the on-screen column eqContainerPanel, sends row events on to recomputation, and handles
 * the file, theme, help and print menus. Documents are UTF-8 text with one equation per line;
 * saveFile writes them and openFile reads them back. A single-thread scheduled executor also
 * writes the rows to a temp file every 10 seconds, and openTempFile loads that file on a
 * background thread. List changes take effect at once on the calling thread, while the matching
 * node changes are queued with Platform.runLater, so the list can run ahead of what is visible.
 * isFileLoading mutes row events during a load, and insertBlankEquation keeps an empty row at the
 * end unless doNotInsertBlank holds it back.
 */
package soltevan.calculator.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StreamCorruptedException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class MainPanel {
	/**
	 * Set by the constructor, so getInstance returns the most recently built controller and
	 * returns null until FXML has created one.
	 */
	protected static MainPanel instance;
	/**
	 * Current document, or null when untitled; it drives the window title, the initial name in the
	 * chooser and the target of a plain save.
	 */
	protected File file;
	/**
	 * Set by newFile and cleared at the end of a load; eqContainerChanged ignores every row event
	 * while it is true.
	 */
	protected boolean isFileLoading = false;
	/**
	 * Pixels added to each measured print column width in getMaxColumnWidth.
	 */
	private static final int DEFAULT_COLUMN_PADDING = 5;
	/**
	 * Created on first use by initFileChooserFx and reused, so its filters and starting folder are
	 * reset on every call.
	 */
	private FileChooser fileChooser;
	/**
	 * Stays null until startSaveTempFileThread runs; stopSaveTempFileThread checks for that.
	 */
	private ScheduledExecutorService saveThread;
	/**
	 * Number of upcoming insertBlankEquation calls that must not add a row; removeEquation sets it
	 * to 2, and it is decremented only when a blank row would otherwise be added.
	 */
	private int doNotInsertBlank = 0;
	@FXML
	protected ToggleButton refresh;
	@FXML
	protected TextField longTextField;
	@FXML
	protected TabPane setup;
	@FXML
	private ToggleButton onTop;
	@FXML
	private VBox eqContainerPanel;
	@FXML
	protected TextArea resultTextArea;
	@FXML
	private ProgressBar progressBar;
	@FXML
	private Label statusLabel;
	@FXML
	private SeparatorMenuItem recentFileSeparator;
	@FXML
	private MenuItem recentFile1;
	@FXML
	private MenuItem recentFile2;
	@FXML
	private MenuItem recentFile3;
	@FXML
	private MenuItem recentFile4;
	@FXML
	private MenuItem exit;
	@FXML
	private RadioMenuItem classic;
	@FXML
	private RadioMenuItem light;
	@FXML
	private RadioMenuItem dark;

	public static MainPanel getInstance() {
		return instance;
	}

	public MainPanel() {
		instance = this;
	}

	/**
	 * Returns null when the dialog is cancelled; otherwise the folder of the first chosen file
	 * becomes the remembered path in Config.
	 */
	public List<File> showFileChooserMultiFx(String extension, String description) {
		String dotExtension = "." + extension;
		initFileChooserFx(description, dotExtension);
		fileChooser.setInitialFileName("");
		List<File> selectedFiles = fileChooser.showOpenMultipleDialog(MainApplication.getStage());
		if (selectedFiles != null) {
			Config.getInstance().setPath(selectedFiles.get(0).getParent());
		}
		return selectedFiles;
	}

	/**
	 * Shows an open or save dialog limited to one extension, prefilled with the current file's
	 * name; returns null on cancel.
	 */
	public File showFileChooserFx(boolean isSaveDialog, String extension, String description) {
		String dotExtension = "." + extension;
		initFileChooserFx(description, dotExtension);

		if (file == null) {
			fileChooser.setInitialFileName("");
		} else {
			fileChooser.setInitialFileName(file.getName());
		}

		// add extension?
		if (file != null) {
			// The extension test ignores case. A current name with some other extension loses it,
			// e.g. "notes.txt" becomes "notes", so the chooser's filter can supply the right one;
			// a name with no dot keeps the full name.
			String fileName = file.getName();
			if (!fileName.toLowerCase().endsWith(dotExtension)) {
				int lastIndexOfDot = fileName.lastIndexOf('.');
				if (lastIndexOfDot != -1) {
					fileName = fileName.substring(0, lastIndexOfDot);
					fileChooser.setInitialFileName(fileName);
				}
			}
		}

		Stage stage = MainApplication.getStage();
		File selectedFile = isSaveDialog ? fileChooser.showSaveDialog(stage) : fileChooser.showOpenDialog(stage);
		if (selectedFile != null) {
			// The folder is remembered for both open and save dialogs.
			Config.getInstance().setPath(selectedFile.getParent());
			// On Linux the save dialog can return a name without the filter's extension, so it is
			// appended, e.g. "/home/u/sheet" with extension "abc" becomes "/home/u/sheet.abc";
			// this test is case-sensitive.
			if (License.isLinuxOS() && isSaveDialog) {
				if (!selectedFile.toString().endsWith(dotExtension)) {
					return new File(selectedFile + dotExtension);
				}
			}
		}
		return selectedFile;
	}

	/**
	 * Starts in the remembered folder only if it still exists; otherwise the initial directory is
	 * null and the chooser uses its own default. The filter list is replaced by a single "*" +
	 * dotExtension entry, e.g. "*.abc".
	 */
	private void initFileChooserFx(String description, String dotExtension) {
		if (fileChooser == null) {
			fileChooser = new FileChooser();
		}
		String pathname = Config.getInstance().getPath();
		if (pathname == null) {
			fileChooser.setInitialDirectory(null);
		} else {
			File path = new File(pathname);
			if (path.exists()) {
				fileChooser.setInitialDirectory(path);
			} else {
				fileChooser.setInitialDirectory(null);
			}
		}
		fileChooser.getExtensionFilters().clear();
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(description, "*" + dotExtension));
	}

	@FXML
	protected void initialize() {
		updateRecentFilesMenusFx();

		Config config = Config.getInstance();
		classic.setSelected(config.isThemeClassic());
		light.setSelected(config.isThemeLight());
		dark.setSelected(config.isThemeDark());

		// The always-on-top state is restored only in the edition for which License.isSMC is true.
		if (License.isSMC()) {
			onTop.setSelected(config.isAlwaysOnTop());
		}

		// Setup Tabs
		try {
			// A tab that fails to load is reported, and the rest of the setup still runs.
			initTabsFx();
		} catch (IOException e) {
			Util.reportError(e);
		}

		// when tab changes then setup.getSelectionModel().getSelectedItem() is the new Tab
		// listen to it
		setup.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// Any tab switch sends keyboard focus back to the current equation row.
			FunctionManager.getInstance().focusCurrentEqPanel();
		});

		// EquationPanel gets this field through a static setter, so all rows share one field.
		EquationPanel.setLongTextField(longTextField);
		if (License.isMacOS()) {
			exit.setText("Quit");
		}

	}

	/**
	 * Loads the three tabs in order from FXML files beside this class; an IOException stops at the
	 * failing tab, so the tabs after it are never added. The "Settings" tab comes from
	 * Decimal.fxml.
	 */
	protected void initTabsFx() throws IOException {
		setup.getTabs().add(new Tab("Keypad", new FXMLLoader(MainPanel.class.getResource("Keypad.fxml")).load()));
		setup.getTabs().add(new Tab("Library", new FXMLLoader(MainPanel.class.getResource("Library.fxml")).load()));
		setup.getTabs().add(new Tab("Settings", new FXMLLoader(MainPanel.class.getResource("Decimal.fxml")).load()));
	}

	/**
	 * Creates a row with the given text, places it after afterEqPanel (the current row when that
	 * is null) and registers a Function for it with FunctionManager.
	 */
	public void insertEquation(String txt, EquationPanel afterEqPanel, boolean setFocus) {
		EquationPanel eqPanel = new EquationPanel(txt);
		insertEquation(eqPanel, true, afterEqPanel);

		// Always compute new Equation Panels even if they can't compute
		// like var declarations (a=2)
		Function func = new Function(eqPanel);
		FunctionManager.getInstance().add(eqPanel, func);

		// Focus is optional so a file load can focus only its first row.
		if (setFocus) {
			eqPanel.requestFocusEqTextCurrent();
		}
	}

	/**
	 * Unregisters the current row from FunctionManager, removes the panel that FunctionManager
	 * then reports as current from the list and the view, and always ends with a recompute.
	 */
	public void removeEquation() {
		FunctionManager.getInstance().remove(FunctionManager.getInstance().getCurrentEqPanel());
		removeEquation(FunctionManager.getInstance().getCurrentEqPanel());
		List<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
		// A sheet is never left without rows: when it empties, a fresh blank row is added with
		// focus.
		if (eqPanels.isEmpty()) {
			insertEquation("", null, true);
		} else if (!eqPanels.get(eqPanels.size() - 1).getEqTextCurrent().trim().isEmpty()) {
			// The removed row was the blank last one: this stops insertBlankEquation from adding it
			// back during the next two focus and edit events that follow this removal.
			doNotInsertBlank = 2;
		}
		recompute();
	}

	/**
	 * Finds the anchor's index (the current row when currentEqPanel is null, 0 when not found) and
	 * adds one when inserting after it. Example: with [A,B,C] and anchor B, after=true gives index
	 * 2, between B and C, while after=false gives 1, above B.
	 */
	public void insertEquation(EquationPanel eqPanel, boolean after, EquationPanel currentEqPanel) {
		// insert it after the current
		ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
		int i = eqPanels.indexOf(currentEqPanel == null ? FunctionManager.getInstance().getCurrentEqPanel() : currentEqPanel);
		if (i == -1) {
			i = 0;
		}

		if (after) {
			i++;
		}

		// if index is large than size
		final int insertIndex = i;
		// An index at or past the end appends; this is the path taken when the list is empty.
		if (insertIndex >= eqPanels.size()) {
			// append to end
			eqPanels.add(eqPanel);
			// Only the node change waits for the FX thread; the list already holds the panel, so
			// callers see it in getEqPanels before it appears on screen.
			Platform.runLater(() -> {
				eqContainerPanel.getChildren().add(eqPanel);
			});
		} else {
			// insert at index
			eqPanels.add(i, eqPanel);
			Platform.runLater(() -> {
				// insertIndex is an effectively final copy for the lambda. The same index is valid
				// for the children only because they mirror the list order.
				eqContainerPanel.getChildren().add(insertIndex, eqPanel);
			});
		}
	}

	/**
	 * A null row is ignored.
	 */
	public void removeEquation(EquationPanel currentEqPanel) {
		if (currentEqPanel == null) {
			return;
		}
		ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
		// The index is taken before removal so focus moves to the row that slides into its place,
		// or to the new last row. Example: removing C from [A,B,C] gives index 2, then min(2,1)=1,
		// so B gets focus.
		int i = eqPanels.indexOf(currentEqPanel);
		eqPanels.remove(currentEqPanel);
		Platform.runLater(() -> {
			eqContainerPanel.getChildren().remove(currentEqPanel);
		});

		if (!eqPanels.isEmpty()) {
			i = Math.min(i, eqPanels.size() - 1);
			eqPanels.get(i).requestFocusEqTextCurrent();
		}
	}

	/**
	 * Each child is cast to EquationPanel, so the container must hold nothing else.
	 */
	public void selectEquationsFx(boolean selected) {
		for (Node eq : eqContainerPanel.getChildren()) {
			((EquationPanel) eq).setEqCheckBoxFx(selected);
		}
	}

	/**
	 * The list is emptied at once and the visible rows later on the FX thread.
	 */
	public void removeAllEquations() {
		Platform.runLater(() -> {
			eqContainerPanel.getChildren().clear();
		});
		FunctionManager.getInstance().getEqPanels().clear();
	}

	/**
	 * Reads the names that the target's equation 1 introduces, and for each name with no row whose
	 * trimmed text starts with "name=", inserts a "name=" row above the target.
	 */
	public void addEquationVariables(EquationPanel targetEqPanel) {
		// FunctionManager must hold a Function for the target; when equation 1 is null nothing is
		// added.
		MathExpression equation = FunctionManager.getInstance().get(targetEqPanel).getEquation(1);
		if (equation == null) {
			return;
		}
		ArrayList<String> vars = equation.getNewExpressionNames();
		for (String var : vars) {
			boolean found = false;
			// expression exists?
			for (int j = 0; !found && j < FunctionManager.getInstance().getEqPanels().size(); j++) {
				EquationPanel eqPanel = FunctionManager.getInstance().getEqPanels().get(j);
				// remove spaces and tabs
				String s = eqPanel.getEqTextCurrent().trim();
				if (s.startsWith(var + "=")) {
					found = true;
				}
			}
			if (!found) {
				// after=false places the new row directly above the target. Example: target
				// "y=a*x+b" naming a and b, with an "a=2" row present, gets only "b=" inserted.
				insertEquation(new EquationPanel(var + "="), false, targetEqPanel);
			}
			// Printed for every name, whether or not a row was added.
			System.out.println("inserting new var or func: " + var);
		}
	}

	public void addEquationVariables() {
		// use copy instead of original due to concurrency problems
		// adding equations while this is running
		for (EquationPanel eqPanel : new ArrayList<>(FunctionManager.getInstance().getEqPanels())) {
			// Each call scans the live list, so rows added for one panel count as existing when
			// later panels are checked.
			addEquationVariables(eqPanel);
		}
	}

	public void toggleRefreshFx(boolean selected) {
		refresh.setSelected(selected);
	}

	public void recompute() {
		// Same call as the CHECK_MARK branch of eqContainerChanged.
		FunctionManager.getInstance().calculateAll(true, false, false);
	}

	/**
	 * With addOneEquation false, as openFile uses it, the file is kept, no row is added and
	 * isFileLoading stays true until the caller's load finishes.
	 */
	public void newFile(boolean addOneEquation) {
		isFileLoading = true;
		if (addOneEquation) {
			file = null;
		}
		removeAllEquations();
		FunctionManager.getInstance().clear();
		// With no current row, the next insertEquation with a null anchor resolves to index -1,
		// then 0, then 1 after the increment, and appends to the empty list.
		FunctionManager.getInstance().setCurrentEqPanel(null);
		Platform.runLater(() -> {
			resultTextArea.setText("");
		});

		if (addOneEquation) {
			insertEquation("", null, true);
			isFileLoading = false;
		}
	}

	@FXML
	public void handleThemeClassic() {
		// Stores theme 0 here; the light and dark handlers store 1 and 2.
		Config.getInstance().setTheme(0);
		Util.restartApplication();
		Util.applyJMetro(MainApplication.getStage().getScene());
	}

	@FXML
	public void handleThemeLight() {
		Config.getInstance().setTheme(1);
		Util.restartApplication();
		Util.applyJMetro(MainApplication.getStage().getScene());
	}

	@FXML
	public void handleThemeDark() {
		Config.getInstance().setTheme(2);
		Util.restartApplication();
		Util.applyJMetro(MainApplication.getStage().getScene());
	}

	@FXML
	public void handleEquationEnableAll(ActionEvent event) {
		// The event source must be a CheckBox; its state is copied to every row.
		selectEquationsFx(((CheckBox) event.getSource()).isSelected());
	}

	@FXML
	public void handleFileNew() {
		try {
			// Only YES clears the sheet; any exception also leaves the document untitled.
			if (ButtonType.YES == Util.showAlertAndWaitFx(Alert.AlertType.CONFIRMATION, "Creating new file...Are you sure?", ButtonType.YES, ButtonType.NO)) {
				newFile(true);
				updateTitle();
				recompute();
			}
		} catch (Exception e) {
			file = null;
			Util.reportError(e);
		}
	}

	@FXML
	public void handleFileOpen() {
		try {
			// The chooser is limited to the product's extension; cancelling does nothing.
			File selectedFile = showFileChooserFx(false, License.fileExtension(), License.productName());
			if (selectedFile != null) {
				openFile(selectedFile);
			}
		} catch (Exception e) {
			file = null;
			Util.reportError(e);
		}
	}

	@FXML
	public void handleFileSave() {
		saveFileFx(false);
	}

	@FXML
	public void handleFileSaveAs() {
		saveFileFx(true);
	}

	@FXML
	public void handleEquationRemove() {
		removeEquation();
	}

	@FXML
	public void handleEquationAdd() {
		insertEquation("", null, true);
	}

	@FXML
	public void handleEquationDuplicate() {
		// Needs a current row; its text is copied into a new row inserted directly after it.
		insertEquation(FunctionManager.getInstance().getCurrentEqPanel().getEqTextCurrent(), null, true);
		recompute();
	}

	@FXML
	public void handleRefresh() {
		// The toggle works as run and stop: selecting it recomputes, and clearing it cancels
		// ComputeThread.
		if (refresh.isSelected()) {
			recompute();
		} else {
			cancel();
		}
	}

	@FXML
	private void handleHideSetup(ActionEvent e) {
		Util.setVisible(((ToggleButton) e.getSource()).isSelected(), setup);
	}

	@FXML
	private void handleOnTop() {
		// Stored in Config so initialize can restore it, and applied to the stage at once.
		Config.getInstance().setAlwaysOnTop(onTop.isSelected());
		MainApplication.getStage().setAlwaysOnTop(onTop.isSelected());
	}

	@FXML
	private void handleContact() {
		ErrorLogDialog.showFx(false);
	}

	@FXML
	public void handleHelpNew() {
		License.showWhatsNewBlog();
	}

	@FXML
	public void handleHelpHelp() {
		License.showHelp();
	}

	@FXML
	public void handleHelpProduct() {
		License.showProductPage();
	}

	@FXML
	public void handleHelpContact() {
		License.showContact();
	}

	@FXML
	public void handleHelpError() {
		ErrorLogDialog.showFx(true);
	}

	@FXML
	public void handleHelpUpgrade() {
		License.purchase();
	}

	@FXML
	public void handleHelpSerial() {
		SerialDialog.showFx();
	}

	@FXML
	public void handleHelpPrivacy() {
		License.openURL("https://www.calc-vendor.example/graphing-calculator/privacy.htm");
    }

	@FXML
	public void handleHelpAbout() {
		// The serial line is left out when Config returns an empty serial, and the store line is
		// added only when Util.APPSTORE is set.
		String edition = License.getEdition();
		String serialNumber = Config.getInstance().getSerialNumber();
		String about = 
		License.productName() + "\n" + 
		"Version 9.2" + 
		(serialNumber.isEmpty() ? "" : "\n" + serialNumber) + 
		(Util.APPSTORE ? "\n(Appstore)" : "") + 
		"\n" + edition + "\n" + 
		"www.calc-vendor.example" + "\n" + 
		"Copyright (c) 2007-2023" + "\n" + 
		"Sample Software Ltd - J. Doe";
		Util.showMessageDialogFx(Alert.AlertType.INFORMATION, about);
	}

	/**
	 * Any failure while loading is reported and replaced by a new untitled sheet; computing is
	 * then enabled and a recompute runs in both cases.
	 */
	public void openFile(File file) {
		try {
			openFile(file, true);
		} catch (Exception e) {
			this.file = null;
			Util.reportError(e);
			newFile(true);
		}
		ComputeThread.setEnabled(true);
		recompute();
	}

	public void openFile(File file, boolean setCurrentFile) throws IOException {
		System.out.println("Opening file: " + file + " ...");
		// Cleared first so the title shows no name while the rows load.
		this.file = null;
		newFile(false);
		MainPanel.getInstance().updateTitle();
		FileInputStream fis = new FileInputStream(file);
		Reader in = new InputStreamReader(fis, StandardCharsets.UTF_8);

		ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
		// Reads one char at a time; each '\n' closes a row, so "a=2\nb=3\n" gives rows "a=2" and
		// "b=3". A '\r' is not treated as a separator and stays in the row text.
		int c = in.read();
		StringBuilder s = new StringBuilder();
		boolean focusNextEq = true;
		try {
			while (c != -1) {
				if (c == '\n') {
					// add equation panel
					insertEquation(s.toString(), eqPanels.isEmpty() ? null : eqPanels.get(eqPanels.size() - 1), focusNextEq);
					focusNextEq = false;
					s = new StringBuilder();
				} else {
					s = s.append((char) c);
				}
				c = in.read();
			}
			in.close();

			// make sure there is at least one equation; a last line without '\n' is a row too
			if (eqPanels.isEmpty() && s.toString().trim().isEmpty()) {
				// An empty file, or one with only whitespace after its last '\n' and no rows
				// before it, still gets one blank row. Example: "a=2\nb=3" ends with s = "b=3",
				// which the next branch adds.
				insertEquation("", null, true);
			} else if (!s.toString().trim().isEmpty()) {
				// add equation panel
				insertEquation(s.toString(), eqPanels.isEmpty() ? null : eqPanels.get(eqPanels.size() - 1), focusNextEq);
			}

			// openTempFile passes false, so the temp file never becomes the title or a recent-file
			// entry.
			if (setCurrentFile) {
				this.file = file;
				Config.getInstance().addFile(this.file.getAbsolutePath());
				Platform.runLater(() -> {
					MainPanel.getInstance().updateRecentFilesMenusFx();
				});
				MainPanel.getInstance().updateTitle();
			}
		} catch (StreamCorruptedException e) {
			// Rethrown unchecked with a format message, which the single-argument openFile
			// reports.
			throw new RuntimeException("Invalid format.\nThis program can only open smc files that were saved by Smart Math Calculator.");
		} finally {
			// Cleared even on failure so row events are handled again.
			isFileLoading = false;
		}
		// Reached only after a successful load.
		focusFirstEnabledEqPanel();
	}

	/**
	 * Makes sure the blank trailing row exists, then makes the first checked row current and
	 * focuses it.
	 */
	protected void focusFirstEnabledEqPanel() {
		insertBlankEquation();
		ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
		for (EquationPanel eqPanel : eqPanels) {
			if (eqPanel.isEqCheck()) {
				FunctionManager.getInstance().setCurrentEqPanel(eqPanel);
				eqPanel.requestFocusEqTextCurrent();
				break;
			}
		}
		// If no row is checked, the first row becomes current without a focus request.
		if (FunctionManager.getInstance().getCurrentEqPanel() == null && !eqPanels.isEmpty()) {
			// focus first anyway
			FunctionManager.getInstance().setCurrentEqPanel(eqPanels.get(0));
		}
	}

	protected void updateCurrentEquationGUI() {

	}

	public void saveFileFx(boolean saveAs) {
		boolean saved = false;
		// The chooser is needed for Save As, an untitled sheet, or a file that cannot be written.
		boolean showFileChooser = saveAs || file == null || !file.canWrite();
		// After a chooser, a failed save is reported and the chooser opens again; without one, the
		// first failure ends the attempt. Cancelling the chooser always returns without saving.
		while (!saved) {
			if (showFileChooser) {
				File selectedFile = showFileChooserFx(true, License.fileExtension(), License.productName());
				if (selectedFile == null) {
					return;
				}
				// file is replaced before the save is tried, so it names the chosen path even if
				// writing then fails.
				file = selectedFile;
			}
			try {
				saveFile(file);
				saved = true;
				Config.getInstance().addFile(file.getAbsolutePath());
				MainPanel.getInstance().updateRecentFilesMenusFx();
				updateTitle();
			} catch (Exception e) {
				saved = false;
				Util.reportError(e);
				if (!showFileChooser) {
					return;
				}
			}
		}
	}

	public void saveFile(File file) throws IOException {
		if (Util.DEBUG) {
			System.out.println("Saving file: " + file + " ...");
		}
		StringBuilder s = new StringBuilder();
		// Each row is written as its text followed by '\n'. This matches openFile, which splits on
		// '\n'.
		// A copy is iterated, since the autosave thread runs this while rows are added or removed.
		for (EquationPanel eqPanel : new ArrayList<>(FunctionManager.getInstance().getEqPanels())) {
			s.append(eqPanel.getEqText(1)).append("\n");
		}
		// The whole text is built before the file is opened, so the file is truncated only after
		// every row has been read.
		FileOutputStream fos = new FileOutputStream(file);
		Writer out = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
		out.write(s.toString());
		out.close();
	}

	public TextArea getResultTextArea() {
		return resultTextArea;
	}

	/**
	 * Shows the result of the current function in the main text area,
	 * updated on the JavaFX application thread.
	 */
	public void updateMainResult() {
		// The current graph is looked up when the runnable runs, not when this is called, and the
		// caret goes to the start so the first lines show.
		Platform.runLater(() -> {
			Function currentGraph = FunctionManager.getInstance().getCurrentGraph();
			if (currentGraph != null) {
				resultTextArea.setText(currentGraph.getResultStr());
				resultTextArea.positionCaret(0);
			} else {
				resultTextArea.clear();
			}
		});
	}

	public void eqContainerChanged(EquationPanel eqPanel, DialogEvent event) {
		// During a load every event is dropped, including the blank-row check.
		if (isFileLoading) {
			return;
		}

		// Every handled event first ensures the trailing blank row.
		insertBlankEquation();

		switch (event) {
		case GAINED_FOCUS:
			// The result area is refreshed only when focus moves to a different row.
			if (FunctionManager.getInstance().getCurrentEqPanel() != eqPanel) {
				FunctionManager.getInstance().setCurrentEqPanel(eqPanel);
				updateMainResult();
			}
			break;

		case CHECK_MARK:
			FunctionManager.getInstance().calculateAll(true, false, false);
			break;

		case ENTER_PRESSED:
		case KEY_PRESSED:
			// The third flag is true only for Enter; other key presses pass false.
			FunctionManager.getInstance().calculateAll(false, false, event == DialogEvent.ENTER_PRESSED);
			break;

		default:
			// nothing
			break;
		}
	}

	public void startSaveTempFileThread() {
		// A single background thread runs saveTempFile 10 seconds after start and every 10 seconds
		// after that.
		saveThread = Executors.newSingleThreadScheduledExecutor();
		saveThread.scheduleAtFixedRate(this::saveTempFile, 10, 10, TimeUnit.SECONDS);
	}

	public void stopSaveTempFileThread() {
		if (saveThread != null) {
			// shutdown stops further runs; the final save happens only if the running task
			// finishes within 10 seconds, and an interrupt prints the trace and skips it.
			saveThread.shutdown();
			boolean success;
			try {
				success = saveThread.awaitTermination(10, TimeUnit.SECONDS);
				if (success) {
					// If all tasks completed successfully, perform the save operation
					saveTempFile();
				}
			} catch (InterruptedException e) {
				// Handle the exception
				e.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized on this instance, the same lock insertBlankEquation uses, so a temp save and a
	 * blank-row insert never run at the same time. Errors are only printed.
	 */
	private synchronized void saveTempFile() {
		try {
			String tmpFile = Util.getAppDataDir() + "Temp Saved." + License.fileExtension();
			File file = new File(tmpFile);
			saveFile(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void openTempFile() {
		// Runs on a new thread; a missing file or any Throwable during loading leaves a new blank
		// sheet, and computing is enabled and rerun in every case.
		new Thread(() -> {
			try {
				String tmpFile = Util.getAppDataDir() + "Temp Saved." + License.fileExtension();
				File file = new File(tmpFile);
				if (file.exists()) {
					openFile(file, false);
				} else {
					System.out.println("Temp File does not exist: " + tmpFile);
					newFile(true);
				}
			} catch (Throwable e) {
				e.printStackTrace();
				newFile(true);
			}
			ComputeThread.setEnabled(true);
			recompute();
			return;
		}).start();
	}

	@FXML
	private void handleFilePrintEquations() {
		ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
		int n = eqPanels.size();
		// One table row per equation: its text in column 0 and its result text in column 1.
		Object[][] data = new Object[n][2];
		for (int i = 0; i < n; i++) {
			data[i][0] = eqPanels.get(i).getEqTextCurrent();
			data[i][1] = eqPanels.get(i).getEqResultText();
		}

		try {
			JTable table = new JTable(new DefaultTableModel(data, new String[] { "a", "b"}));

			// A large initial size is given before the columns are measured and the table is
			// shrunk to fit.
			table.setSize(2000, 2000);
			autoResizeTable(table);
			PrinterJob job = PrinterJob.getPrinterJob();
			// Printing happens only if the user confirms the print dialog.
			if (job.printDialog()) {
				Util.printTable(table, job, null);
			}
		} catch (Exception e1) {
			Util.reportError(e1);
		}
	}

	/**
	 * Sizes each column to its widest header or cell plus padding. Example: widths 120 and 80 with
	 * a cell spacing width of 1 make the header 201 wide, while the table is set to 200 by 100. A
	 * table with no columns is left alone.
	 */
	private static void autoResizeTable(JTable aTable) {
		int columnCount = aTable.getColumnCount();
		int tableWidth = 0;

		// Set the table width.
		Dimension cellSpacing = aTable.getIntercellSpacing();
		if (columnCount > 0) {
			int[] columnWidth = new int[columnCount];
			// Compute the width of the column headers.
			for (int i = 0; i < columnCount; i++) {
				columnWidth[i] = getMaxColumnWidth(aTable, i);
				tableWidth += columnWidth[i];
			}

			// Add room for the inter-cell spacing between the columns.
			tableWidth += (columnCount - 1) * cellSpacing.width;

			// Force the table header to conform to the preferred width
			// of the header components.
			JTableHeader tableHeader = aTable.getTableHeader();
			Dimension headerDim = tableHeader.getPreferredSize();
			headerDim.width = tableWidth;
			tableHeader.setPreferredSize(headerDim);

			TableColumnModel tableColumnModel = aTable.getColumnModel();
			int totalWidth = 0;
			for (int i = 0; i < columnCount; i++) {
				// Set each table column to the desired width.
				TableColumn tableColumn = tableColumnModel.getColumn(i);
				tableColumn.setWidth(columnWidth[i]);
				totalWidth += columnWidth[i];
			}

			aTable.setSize(totalWidth, 100);
			aTable.invalidate();
			aTable.repaint();
		}
	}

	private static int getMaxColumnWidth(JTable aTable, int columnNo) {
		TableColumn column = aTable.getColumnModel().getColumn(columnNo);
		int maxWidth = 0;

		// Get the column header rendered width
		TableCellRenderer headerRenderer = column.getHeaderRenderer();
		// A custom header renderer is measured through the component it returns: text components
		// by string width, other components by preferred width.
		if (headerRenderer != null) {
			Component comp = headerRenderer.getTableCellRendererComponent(aTable, column.getHeaderValue(), false,
					false, 0, columnNo);
			if (comp instanceof javax.swing.text.JTextComponent) {
				javax.swing.text.JTextComponent jtextComp = (javax.swing.text.JTextComponent) comp;
				String text = jtextComp.getText();
				Font font = jtextComp.getFont();
				FontMetrics fontMetrics = jtextComp.getFontMetrics(font);
				maxWidth = SwingUtilities.computeStringWidth(fontMetrics, text);
			} else {
				maxWidth = comp.getPreferredSize().width;
			}
		} else {
			// Check if column header is String 
			// casting JComponent or any other type will throw ClassCastException
			try {
				// A header value that is not a String leaves the header width at 0.
				String headerText = (String) column.getHeaderValue();
				JLabel defaultLabel = new JLabel(headerText);
				Font font = defaultLabel.getFont();
				FontMetrics fontMetrics = defaultLabel.getFontMetrics(font);
				maxWidth = SwingUtilities.computeStringWidth(fontMetrics, headerText);
			} catch (ClassCastException e) {
				// Do nothing
			}
		}

		// Get maximum width of column data
		for (int i = 0; i < aTable.getRowCount(); i++) {
			// Each cell is rendered with its own renderer and measured the same way as the header,
			// keeping the largest width.
			TableCellRenderer tableCellRenderer = aTable.getCellRenderer(i, columnNo);
			Component comp = tableCellRenderer.getTableCellRendererComponent(aTable, aTable.getValueAt(i, columnNo),
					false, false, i, columnNo);
			if (comp instanceof javax.swing.text.JTextComponent) {
				javax.swing.text.JTextComponent jtextComp = (javax.swing.text.JTextComponent) comp;
				String text = jtextComp.getText();
				Font font = jtextComp.getFont();
				FontMetrics fontMetrics = jtextComp.getFontMetrics(font);
				int textWidth = SwingUtilities.computeStringWidth(fontMetrics, text);
				maxWidth = Math.max(maxWidth, textWidth);
			} else {
				int cellWidth = comp.getPreferredSize().width;
				maxWidth = Math.max(maxWidth, cellWidth);
			}
		}

		// Example: a widest cell of 95 pixels returns 100.
		return maxWidth + DEFAULT_COLUMN_PADDING;
	}

	public void exitFx() {
		System.out.println("Initiating exit...");
		// Both cancel flags are set before the JVM is ended.
		BigMath.setCancel(true);
		ComputeThread.cancel();
		// The review prompt appears only in the store build of the edition for which License.isGC3
		// is true.
		if (Util.APPSTORE && License.isGC3()) {
			License.promptAppStoreReviewFx();
		}
		System.exit(0);
	}

	/**
	 * Appends a blank row after the last row when the list is empty or the last row has non-blank
	 * text; while doNotInsertBlank is positive it uses up one count instead. Example:
	 * ["a=2","b=3"] gains "", and ["a=2",""] is left as it is.
	 */
	public synchronized void insertBlankEquation() {
		List<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
		EquationPanel lastEqPanel = eqPanels.isEmpty() ? null : eqPanels.get(eqPanels.size() - 1);
		// A null text on the last row counts like a blank one, so no row is added after it.
		String lastEqText = lastEqPanel == null ? "" : lastEqPanel.getEqTextCurrent();
		// always keep one empty row open
		if (eqPanels.isEmpty() || (lastEqText != null && !lastEqText.trim().isEmpty())) {
			// do nothing for doNotInsertBlank times
			// This is needed during removal of an equation
			if (doNotInsertBlank > 0) {
				doNotInsertBlank--;
			} else {
				insertEquation("", lastEqPanel, false);
			}
		}
	}

	/**
	 * progressMax is the total step count, progressValue the steps done so far, and progressTime
	 * when the bar was last updated.
	 */
	private int progressMax;
	private int progressValue;
	private long progressTime;

	/**
	 * Resets the counters; the time is stamped now and again when the FX thread applies the reset.
	 */
	public void initProgressBar(boolean visible, String label, int maxValue) {
		progressMax = maxValue;
		progressValue = 0;

		progressTime = System.currentTimeMillis();
		Platform.runLater(() -> {
			statusLabel.setText(label);
			progressBar.setVisible(visible);
			progressBar.setProgress(0);
			progressTime = System.currentTimeMillis();
		});
	}

	/**
	 * Counts one step and moves the bar only when the new fraction is more than 0.01 above the
	 * bar's shown value and over 100 ms have passed. Example: with max 1000, step 15 gives 0.015
	 * against a shown 0, so the bar is set if the time test passes.
	 */
	public void progress() {
		progressValue++;
		final double value = (double) progressValue / progressMax;
		// only update every 1% and at most every 100 ms
		if (value - progressBar.progressProperty().get() > 0.01) {
			if (System.currentTimeMillis() - progressTime > 100) {
				progressTime = System.currentTimeMillis();
				Platform.runLater(() -> {
					progressBar.setProgress(value);
					progressTime = System.currentTimeMillis();
				});
			}
		}
	}

	/**
	 * The title is "name - product", or just the product name when untitled; file is read when the
	 * runnable runs.
	 */
	public void updateTitle() {
		if (MainApplication.getInstance() != null) {
			Platform.runLater(() -> {
				MainApplication.getStage().setTitle((file == null ? "" : file.getName() + " - ") + License.productName());
			});
		}
	}

	public void cancel() {
		ComputeThread.cancel();
	}

	/**
	 * @return the isFileLoading
	 */
	public boolean isFileLoading() {
		return isFileLoading;
	}

	public void setStatus(String status, boolean append) {
		Platform.runLater(() -> {
			// Appending adds to the label text as it is when the FX thread runs this.
			statusLabel.setText(append ? statusLabel.getText() + status : status);
		});
	}

	public void updateRecentFilesMenusFx() {
		if (License.isMacOS()) {
			// has its own menu
			return;
		}
		// Recent files are filled in order. The first empty slot ends the list and hides the items
		// from there on; an empty first slot hides the separator too.
		if (Config.getInstance().getFile(0).isEmpty()) {
			// no recent files
			recentFileSeparator.setVisible(false);
			recentFile1.setVisible(false);
			return;
		}
		MenuItem[] recentFileMenuItems = { recentFile1, recentFile2, recentFile3, recentFile4 };
		recentFileSeparator.setVisible(true);
		// Four slots map to the four menu items.
		for (int i = 0; i < 4; i++) {
			// Copied into an effectively final local for the click handler.
			int fileIndex = i;
			String filePath = Config.getInstance().getFile(i);
			if (filePath.isEmpty()) {
				// no more recent files
				for (int j = i; j < 4; j++) {
					recentFileMenuItems[j].setVisible(false);
				}
				return;
			}
			File file = new File(filePath);
			MenuItem fileShortcutMenu = recentFileMenuItems[i];
			// The label shows the position and only the file name, e.g. "1. sheet.abc".
			fileShortcutMenu.setText((i + 1) + ". " + file.getName());
			fileShortcutMenu.setVisible(true);
			fileShortcutMenu.setOnAction((event) -> {
				// A missing file is removed from the list and the menu rebuilt; openFile still
				// runs, reports the failure and starts a new sheet.
				if (!file.exists()) {
					Config.getInstance().removeFile(fileIndex);
					updateRecentFilesMenusFx();
				}
				openFile(file);
			});
		}
	}

	/**
	 * Shows the settings Config was reset to, and the results they give.
	 */
	public void resetAllSettings() {
		// The formatter is refreshed before the panels and the recompute that follow it.
		Util.updateDecimalFormatter();
		DecimalPanel.getInstance().updateFx();
		DecimalPanel.getInstance().updateBaseFx();
		Keyboard.getInstance().updateFx();
		recompute();
	}

}
