package soltevan.calculator.gui.event;

/**
 * What happened in an equation row, as reported to MainPanel.eqContainerChanged.
 */
public enum DialogEvent {
    /**
     * MainPanel.eqContainerChanged decides what each event triggers.
     */
    GAINED_FOCUS,
    CHECK_MARK,
    ENTER_PRESSED,
    KEY_PRESSED
}
