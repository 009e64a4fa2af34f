/**
 * Declares the calculator module: its JavaFX, apfloat, mail, desktop and preferences dependencies,
 * its exported packages, and two packages opened for reflective access.
 */
module SmartMathCalculator {
    requires org.jfxtras.styles.jmetro;
    requires org.apfloat;
    requires java.desktop;
    requires java.prefs;
    requires java.mail;
    requires javafx.controls;
    requires javafx.fxml;
    requires javafx.swing;

    exports soltevan.calculator.util;
    exports soltevan.calculator.gui;
    exports soltevan.calculator.math;
    exports soltevan.calculator;
    exports soltevan.calculator.gui.event;

    opens soltevan.calculator;
    opens soltevan.calculator.gui;
}
