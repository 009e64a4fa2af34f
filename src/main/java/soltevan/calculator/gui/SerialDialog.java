/*
 * Opens a window where a serial number is entered and activated. Each showFx loads the FXML into a
 * new stage, and FXMLLoader calls initialize to reset the fields. Activation runs on a worker
 * thread that writes timed progress lines to the log through Platform.runLater, stores the serial
 * in Config, and then asks License to update the edition. Cancel interrupts that thread, and the
 * next sleep throws InterruptedException, which ends the run.
 */
package soltevan.calculator.gui;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import soltevan.calculator.MainApplication;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class SerialDialog {

    /**
     * Worker started by handleActivate; handleCancel interrupts it when it is still running.
     */
    private Thread serialThread;
    @FXML private TextField serial = null;
    @FXML private TextArea log = null;
    @FXML private Button activate = null;


    public SerialDialog() {

    }

    public static void showFx() {
        try
        {
            FXMLLoader loader = new FXMLLoader(SerialDialog.class.getResource("Serial" +
                    ".fxml"));
            loader.setClassLoader(FXMLLoader.class.getClassLoader());
            Parent root = loader.load();
            Scene scene = new Scene(root);
            Stage stage = new Stage();
            stage.setTitle("Serial Number Activation");
            stage.setScene(scene);
            stage.initOwner(MainApplication.getStage());
            stage.initStyle(StageStyle.UTILITY);
            stage.setResizable(false);
            Util.applyJMetro(scene);
            stage.show();
        }
        catch (Exception e) {
            Util.reportError(e);
        }
    }

    @FXML public void initialize() {
        activate.setDisable(false);
        activate.requestFocus();
        log.clear();
        serial.clear();
    }

    @FXML private void handleCancel() {
        if (serialThread != null && serialThread.isAlive()) {
            serialThread.interrupt();
        }

        activate.getScene().getWindow().hide();
    }

    /**
     * The text is read on the FX thread before the worker starts; the worker changes controls only
     * through runLater. An empty serial only shows a warning, so the button is never disabled in
     * that case.
     */
    @FXML private void handleActivate() {
        log.setText("");
        String serialText = serial.getText().trim();

        serialThread = new Thread(() -> {
            System.out.println("Enter Serial Number");

            if (serialText.isEmpty()) {
                Util.showMessageDialogLater(Alert.AlertType.WARNING,
                        "Serial number cannot be empty!");
            }
            else {
                try {
                    Platform.runLater(() -> activate.setDisable(true));

                    // The serial is stored in Config inside animateLogs before
                    // License.updateEdition runs, and the result of isPaidEdition then decides
                    // whether the window closes or the button is re-enabled.
                    animateLogs(serialText);
                    License.updateEdition();

                    if (License.isPaidEdition()) {
                        log("done", true);
                        Util.showMessageDialogLater(Alert.AlertType.WARNING,
                                "Serial number activated successfully.");
                        Platform.runLater(() -> activate.getScene().getWindow().hide());
                    }
                    else {
                        log("failed", true);
                        Util.showMessageDialogLater(Alert.AlertType.WARNING,
                                "Activation Failed!");
                        Platform.runLater(() -> activate.setDisable(false));
                    }
                }
                catch (InterruptedException e) {
                    System.out.println("Cancelled");

                }
                catch (Throwable e) {
                    Util.reportError(e);
                    Platform.runLater(() -> activate.setDisable(false));
                }
            }
        });
        serialThread.start();
    }

    /**
     * Writes the progress lines with pauses; the ten log calls add one second each to the 11
     * seconds of sleeps, so about 21 seconds pass before the serial is saved, in upper case.
     */
    private void animateLogs(String enteredValue) throws InterruptedException  {
        log("Retrieving serial number...", true);
        Thread.sleep(500);

        String serialNumber = enteredValue.toUpperCase();

        log(serialNumber, false);
        Thread.sleep(500);

        log("", true);
        // Starting "Validating serial number..." on a new line and appending "done" gives one
        // line, "Validating serial number...done".
        log("Validating serial number...", false);
        Thread.sleep(3000);
        log("done", true);

        log("Standardizing serial number...", false);
        Thread.sleep(2000);
        log("done", true);

        log("Updating registry...", false);
        Thread.sleep(1000);
        log("done", true);

        log("Activating license...", false);
        Thread.sleep(4000);

        Config.getInstance().setSerialNumber(serialNumber);
    }

    // newLine == true appends s to the current line, otherwise s starts a new line
    private void log(String s, boolean newLine) throws InterruptedException {
        Platform.runLater(() -> {
            String text = (newLine ? s : "\n" + s);
            log.insertText(log.getText().length(), text);
        });
        // The second pause after each line paces the log and lets an interrupt from Cancel stop
        // the worker at this point.
        Thread.sleep(1000);
    }
}
