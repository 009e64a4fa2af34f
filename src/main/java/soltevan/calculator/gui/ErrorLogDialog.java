package soltevan.calculator.gui;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import soltevan.calculator.MainApplication;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;

/**
 * Controller for the contact window and the error-log window: the user's message, with the log
 * where asked, goes by mail to support. Each showFx call loads a new window and a new controller.
 * The mail session takes its settings from the system properties, so -Dmail.smtp.host and
 * -Dmail.smtp.port choose the server.
 */
public class ErrorLogDialog {
    /** Printed into the log by MainApplication once start-up is done. */
    public static final String InitializationDone = "Initialization done.";

    private static final String SUPPORT_EMAIL = "support@vendor.example";

    private boolean includeLog;
    @FXML private TextField email = null;
    @FXML private TextArea message = null;
    @FXML private Label logLabel = null;
    @FXML private TextArea log = null;
    @FXML private Button send = null;

    public ErrorLogDialog() {

    }

    /**
     * Opens the window; with includeLog it shows the log and sends it with the message.
     */
    public static void showFx(boolean includeLog) {
        try {
            FXMLLoader loader = new FXMLLoader(ErrorLogDialog.class.getResource("ErrorLogDialog.fxml"));
            // FXML class names are resolved through the class loader that loaded JavaFX rather
            // than the thread's context class loader.
            loader.setClassLoader(FXMLLoader.class.getClassLoader());
            Parent root = loader.load();
            ErrorLogDialog dialog = loader.getController();
            // Set only after load(), so initialize() runs before this is known. Only handleSend
            // reads it.
            dialog.includeLog = includeLog;
            if (includeLog) {
                dialog.log.setText(Log.getLogString());
            } else {
                // When there is no log, the label and the log area are hidden together.
                Util.setVisible(false, dialog.logLabel, dialog.log);
            }
            Scene scene = new Scene(root);
            Stage stage = new Stage();
            stage.setTitle(includeLog ? "Send Error Log" : "Contact Us");
            stage.setScene(scene);
            stage.initOwner(MainApplication.getStage());
            stage.initStyle(StageStyle.UTILITY);
            Util.applyJMetro(scene);
            stage.show();
            // Focus is requested only after show(), once the field is in a showing window.
            dialog.message.requestFocus();
        }
        catch (Exception e) {
            Util.reportError(e);
        }
    }

    @FXML public void initialize() {
        // Prefills the address the last send stored in Config.
        email.setText(Config.getInstance().getEmail());
    }

    @FXML private void handleCancel() {
        send.getScene().getWindow().hide();
    }

    @FXML private void handleSend() {
        // Both fields are trimmed, so input that is only whitespace counts as empty.
        String from = email.getText().trim();
        String text = message.getText().trim();
        if (from.isEmpty()) {
            Util.showMessageDialogFx(Alert.AlertType.WARNING, "Please enter your email address.");
            return;
        }
        if (text.isEmpty()) {
            Util.showMessageDialogFx(Alert.AlertType.WARNING, "Please enter a message.");
            return;
        }
        // The address is stored before sending, so it is kept even if the mail fails.
        Config.getInstance().setEmail(from);
        String subject = License.productName() + " " + License.version + (includeLog ? " Error Log" : " Contact");
        // The controls are read here on the FX thread. The sending thread only sees these strings.
        String body = text + (includeLog ? "\n\n" + log.getText() : "");
        // Stops a second click from starting another mail. Only a failure enables the button
        // again.
        send.setDisable(true);

        // Sending waits on the network, so it runs off the FX thread.
        new Thread(() -> {
            try {
                Session session = Session.getInstance(System.getProperties());
                MimeMessage mail = new MimeMessage(session);
                mail.setFrom(new InternetAddress(from));
                mail.setRecipient(Message.RecipientType.TO, new InternetAddress(SUPPORT_EMAIL));
                mail.setSubject(subject);
                mail.setText(body, "UTF-8");
                Transport.send(mail);
                System.out.println("Mail sent: " + subject);
                // Recorded only after Transport.send has returned without throwing.
                Config.getInstance().setFeedbackGiven();
                // The window and dialogs may only be touched on the FX thread.
                Platform.runLater(() -> {
                    send.getScene().getWindow().hide();
                    Util.showMessageDialogFx(Alert.AlertType.INFORMATION, "Thank you! Your message has been sent.");
                });
            }
            catch (Exception e) {
                Util.reportError(e);
                // Enabled again so the user can retry.
                Platform.runLater(() -> send.setDisable(false));
            }
        }).start();
    }
}
