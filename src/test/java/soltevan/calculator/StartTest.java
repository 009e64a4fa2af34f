package soltevan.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soltevan.calculator.math.FunctionManager;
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

        Path file = Files.writeString(dir.resolve("second.smc"), "7*6\n");
        // what a second start does: the running instance opens the file and answers false
        assertFalse(OneInstance.getInstance().register(MainApplication.class, new String[]{file.toString()}));
        assertEquals("42", TestApp.await(() -> FunctionManager.getInstance().getEqPanels().get(0).getEqResultText(), "42"));
        assertEquals("second.smc - Smart Math Calculator", TestApp.await(() -> TestApp.fx(stage::getTitle), "second.smc - Smart Math Calculator"));
    }

    @Test
    void aRecordThatNobodyAnswersCountsAsNoRunningInstance() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Preferences.userNodeForPackage(StartTest.class).node("one-instance").putInt(StartTest.class.getName() + ".port", port);
        assertTrue(OneInstance.getInstance().register(StartTest.class, new String[0]));
    }
}
