/*
 * Runs Mac.init, then launches MainApplication with the command-line arguments.
 */
package soltevan.calculator;

import javafx.application.Application;

import soltevan.calculator.util.Mac;

public class SmartMathCalculator {

  public static void main(String[] args) {
    Mac.init();
    Application.launch(MainApplication.class, args);
  }
}
