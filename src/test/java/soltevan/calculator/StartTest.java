/*
 * Starts the shared test application once, then checks the single-instance start. The main window
 * has its three setup tabs. A second JVM sharing the user's home and preferences hands its file to
 * the running instance and exits. A port record that nobody answers counts as no running instance.
 */
package soltevan.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Util;
import soltevan.etc.oneinstance.OneInstance;

class StartTest {

    @BeforeAll
    static void start() {
        TestApp.start();
    }

    @Test
    void windowOpensAndASecondStartHandsItsFileToIt(@TempDir Path dir) throws Exception {
        Stage stage = MainApplication.getStage();
        List<String> tabs = TestApp.fx(() -> ((TabPane) stage.getScene().lookup("#setup")).getTabs().stream().map(Tab::getText).toList());
        assertEquals(List.of("Keypad", "Library", "Settings"), tabs);

        // The file holds 7*6, so row 0 of the running instance shows 42 once it has opened it.
        Path file = Files.writeString(dir.resolve("second.smc"), "7*6\n");
        Path log = Path.of(Util.getAppDataDir() + "Events.log");
        // The log read here is checked at the end with startsWith, so the second start may only
        // append to it.
        String logSoFar = Files.readString(log);
        // a second start with the same profile hands its file to this instance and ends
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Passing the same user.home and prefs userRoot lets the second JVM find the port the
        // first instance stored. Its output is discarded so it needs no reader.
        Process second = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + System.getProperty("user.home"),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                SmartMathCalculator.class.getName(), file.toString()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertTrue(second.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, second.exitValue());
        assertEquals("42", TestApp.await(() -> FunctionManager.getInstance().getEqPanels().get(0).getEqResultText(), "42"));
        assertEquals("second.smc - Smart Math Calculator", TestApp.await(() -> TestApp.fx(stage::getTitle), "second.smc - Smart Math Calculator"));
        assertTrue(Files.readString(log).startsWith(logSoFar));
    }

    @Test
    void aRecordThatNobodyAnswersCountsAsNoRunningInstance() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once leaves a port where nothing listens when
        // register connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Preferences.userNodeForPackage(StartTest.class).node("one-instance").putInt(StartTest.class.getName() + ".port", port);
        // The connect fails, so register opens its own listener and returns true.
        assertTrue(OneInstance.getInstance().register(StartTest.class, new String[0]));
    }
}
