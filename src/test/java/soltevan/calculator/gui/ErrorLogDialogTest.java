/*
 * Tests the error-log window against a separate Java process that listens on a free local port,
 * with the mail.smtp host and port properties pointing at it. A daemon thread copies everything
 * that process prints into a shared buffer. The tests search that buffer for the mail markers it
 * prints. window() finds the open error-log window by its #send node, and send() fills the form,
 * presses Send and returns the alert's text. Both tests close the window in finally, so a failure
 * leaves nothing showing.
 */
package soltevan.calculator.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import soltevan.calculator.TestApp;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Util;

class ErrorLogDialogTest {
    /**
     * A StringBuffer, because the reader thread appends to it while test threads search it.
     */
    private static final StringBuffer received = new StringBuffer();
    private static Process server;

    @BeforeAll
    static void start() throws IOException {
        TestApp.start();
        int port;
        // Port 0 lets the system pick a free port; the socket is closed so the child process can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the child with the same JDK as the tests; a .java file given to the launcher runs
        // from source.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Standard error is merged in, so start-up errors also land in the buffer.
        server = new ProcessBuilder(java, "stubs/SmtpStandIn.java", "" + port).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> server.inputReader().lines().forEach(line -> received.append(line).append('\n')));
        // A daemon thread, so a child that never closes its output cannot keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Waits for the "listening" line, so no mail is sent before the child accepts connections.
        assertEquals(true, TestApp.await(() -> received.indexOf("listening") >= 0, true));
        System.setProperty("mail.smtp.host", "localhost");
        System.setProperty("mail.smtp.port", "" + port);
    }

    @AfterAll
    static void stop() {
        server.destroy();
        System.clearProperty("mail.smtp.host");
        System.clearProperty("mail.smtp.port");
    }

    /** The showing error-log / contact window, or null. */
    private static Scene window() {
        // Matching on the #send node skips the main window and alerts; the lookup runs on the FX
        // thread.
        return TestApp.fx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().lookup("#send") != null)
                .map(Window::getScene).findFirst().orElse(null));
    }

    private static String send(Scene scene, String email, String message) {
        TestApp.fxRun(() -> {
            ((TextInputControl) scene.lookup("#email")).setText(email);
            ((TextInputControl) scene.lookup("#message")).setText(message);
        });
        // not waited for: the press may open an alert that waits for its answer
        Platform.runLater(((Button) scene.lookup("#send"))::fire);
        return TestApp.answerDialog(ButtonType.OK);
    }

    @Test
    void errorLogWindowMailsMessageAndLogButNotWithoutEmail() {
        // A successful send stores the typed address in Config, so the old one is kept and
        // restored in finally.
        String email = Config.getInstance().getEmail();
        try {
            TestApp.fxRun(() -> ErrorLogDialog.showFx(true));
            assertEquals(true, TestApp.await(() -> window() != null, true));
            Scene scene = window();

            // A blank address is refused with an alert that mentions the email, and no "=== Mail"
            // marker reaches the buffer.
            assertTrue(send(scene, " ", "Row 3 hangs").contains("email"));
            assertEquals(-1, received.indexOf("=== Mail"));

            assertTrue(send(scene, "user@example.com", "Row 3 hangs").startsWith("Thank you"));
            // Mail arrives asynchronously, so the test waits for the end marker before reading the
            // buffer.
            assertEquals(true, TestApp.await(() -> received.indexOf("=== End of mail") >= 0, true));
            String mail = received.substring(received.indexOf("=== Mail"));
            assertTrue(mail.startsWith("=== Mail from <user@example.com> to <support@vendor.example>"), mail);
            assertTrue(mail.contains("Subject: Smart Math Calculator 9.2 Error Log"), mail);
            // the message, then the log
            int message = mail.indexOf("Row 3 hangs");
            assertTrue(message > 0 && mail.indexOf(ErrorLogDialog.InitializationDone, message) > 0, mail);
            // The first and last marker positions match, so exactly one mail was received.
            assertEquals(mail.indexOf("=== Mail"), mail.lastIndexOf("=== Mail"));
            assertEquals("user@example.com", Config.getInstance().getEmail());
            // The window closes after a successful send; await returns null once no window
            // matches.
            assertEquals(null, TestApp.await(ErrorLogDialogTest::window, null));
        } finally {
            Config.getInstance().setEmail(email);
            closeWindow();
        }
    }

    @Test
    void errorReportOffersTheErrorLogWindow() {
        try {
            Util.reportError("x");
            // Answering YES to the error alert is what opens the error-log window.
            assertTrue(TestApp.answerDialog(ButtonType.YES).startsWith("x\n\nWould you like to send us the error log"));
            assertEquals(true, TestApp.await(() -> window() != null, true));
            Stage stage = (Stage) window().getWindow();
            assertEquals("Send Error Log", TestApp.fx(stage::getTitle));
        } finally {
            closeWindow();
        }
    }

    private static void closeWindow() {
        // Does nothing when no error-log window shows.
        Scene scene = window();
        if (scene != null) {
            TestApp.fxRun(() -> scene.getWindow().hide());
        }
    }
}
