/*
 * A JavaFX grid row for editing one equation, made of up to three component fields (x, y, z when
 * parametric), a result field, a colour swatch and optional slider controls with min, max and
 * animation. Edits are cached in the text array and sent to MainPanel.eqContainerChanged. Most
 * public setters post their control updates through Platform.runLater. One static overlay field
 * mirrors the current panel's active field when its text is too wide, and forwards its own events
 * to FunctionManager's current panel. The static lock flag makes listeners ignore changes made by
 * code, and caret positions are saved per field and restored after focus moves.
 */
package soltevan.calculator.gui;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

/**
 * A setting panel for an equation.
 *
 */
public class EquationPanel extends GridPane {

  /**
   * Panel whose fields carry the highlight style, so updateHighlightedTextFieldsFx can unhighlight
   * it before another panel highlights itself.
   */
  private static EquationPanel lastEquationPanel;

  /**
   * Set when a drag starts and cleared on release; a non-null value means a row drag is in
   * progress.
   */
  private static EquationPanel dragSource;
  /**
   * Last panel entered during the drag, so staying over the same panel does not move rows again.
   */
  private static EquationPanel dragTarget;

  /**
   * Overlay shared by every panel; its listeners act on FunctionManager's current panel, not on
   * the panel that installed it.
   */
  private static TextField longTextField;
  /**
   * Set while showStandalone copies text into the overlay, so the overlay's text listener does not
   * write that text back.
   */
  private static boolean lockLongTextField = false;

  /**
   * Static, so while any panel holds it, the text, caret, checkbox, slider and min/max focus
   * listeners of all panels ignore changes.
   */
  private static boolean lock = false;

  /**
   * Cached text of components 1 to 3 at index minus one; getEqText turns a null slot into an empty
   * string.
   */
  private final String[] text = new String[] { "", "", "" };
  /**
   * Tooltip text per component, with the same indexing; an empty string means no tooltip.
   */
  private final String[] textTooltip = new String[] { "", "", "" };
  /**
   * Saved caret per component, written by saveCaret and read by loadCaretFx when focus returns.
   */
  private final int[] caretPosition = new int[] { 0, 0, 0 };

  /**
   * Slider positions are mapped as 0 to SLIDER_MAX; position 50 maps to the midpoint between min
   * and max.
   */
  private final double SLIDER_MAX = 100;

  /**
   * Set by setColors; one entry gives a solid fill, none gives grey, more give a gradient.
   */
  private List<Color> colors;
  /**
   * Texts inserted by Ctrl+1, Ctrl+2 and Ctrl+3, in that order.
   */
  private String[] varKeys = new String[0];
  private String[] graphVariables;

  /**
   * The active component field; it starts as field 1 and changes only in handleFocus.
   * getCurrentIndex reads its identity.
   */
  private TextField eqTextField;
  private String eqResultText;
  /**
   * Last valid min/max text, used to skip unchanged commits and to restore the field after invalid
   * input.
   */
  private String prevMinMaxText = "";
  private String minText;
  private String maxText;
  /**
   * Animation position from 0 to SLIDER_MAX, kept apart from the slider control and seeded when
   * animation is switched on.
   */
  private double sliderValue;
  /**
   * System.nanoTime of the previous animation step, used for time-based stepping.
   */
  private long time;
  /**
   * Animation direction: +1 moves up, -1 moves down.
   */
  private int increment = 1;
  /**
   * Caret position before the latest recorded change, used by the arrow-key handling.
   */
  private int oldCaretPosition;
  /**
   * Chooses a vertical gradient (true) or a horizontal one (false).
   */
  private boolean isColorAlongZAxis = false;
  private boolean isEqCheck;
  private boolean isAnim;
  private boolean clearOldCaretPosition;

  @FXML
  private CheckBox eqCheckBox;

  @FXML
  private TextField eqTextField1;
  @FXML
  private TextField eqTextField2;
  @FXML
  private TextField eqTextField3;
  @FXML
  private TextField eqResultTextField;

  @FXML
  private Label xLabel;
  @FXML
  private Label yLabel;
  @FXML
  private Label zLabel;
  @FXML
  private Label xEqual;
  @FXML
  private Label yEqual;
  @FXML
  private Label zEqual;

  @FXML
  private Circle eqColorPanel;

  @FXML
  private TextField minTextField;
  @FXML
  private TextField maxTextField;
  @FXML
  private Button left;
  @FXML
  private Button right;
  @FXML
  private Slider slider;
  @FXML
  private ToggleButton animButton;
  @FXML
  private Button copyButton;

  /**
   * Installs the overlay and wires its listeners; a null argument is ignored and keeps any earlier
   * overlay. Each listener looks up the current panel when the event fires, so the overlay serves
   * whichever panel is current.
   */
  public static void setLongTextField(TextField textField) {
    if (textField == null) {
      return;
    }
    longTextField = textField;
    longTextField.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue,
        Boolean focused) -> {
      // On losing focus, the overlay's caret is copied into the current panel's active field and
      // the overlay hides.
      if (!focused) {
        FunctionManager.getInstance().getCurrentEqPanel().getEqTextField(-1).positionCaret(longTextField.getCaretPosition());
        longTextField.setVisible(false);
      }
    });
    longTextField.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
      // Skipped while showStandalone fills the overlay; otherwise a user edit is written into the
      // panel's active field and announced.
      if (!lockLongTextField) {
        EquationPanel eqPanel = FunctionManager.getInstance().getCurrentEqPanel();
        eqPanel.setEqTextFx(newValue);
        // Announced on a new thread, the same way handleTextField does it.
        new Thread(() -> MainPanel.getInstance().eqContainerChanged(eqPanel, DialogEvent.KEY_PRESSED)).start();
      }
    });
    longTextField.setOnKeyPressed(e -> FunctionManager.getInstance().getCurrentEqPanel().handleKeyPressed(e));
    longTextField.caretPositionProperty().addListener((observable, oldValue, newValue) -> FunctionManager.getInstance().getCurrentEqPanel()
        .handleCaretPosition(observable, oldValue, newValue));
    longTextField.setOnMouseClicked((MouseEvent e) -> FunctionManager.getInstance().getCurrentEqPanel().handleMouseClick(e));
  }

  @FXML
  private void handleKeyPressed(KeyEvent e) {
    // Ctrl+R inserts √, and Ctrl+1 to Ctrl+3 insert the matching varKeys entry when it exists. Any
    // other Ctrl key is ignored here.
    if (e.isControlDown()) {
      switch (e.getCode()) {
        case R:
          insertTextFx("√");
          break;
        case DIGIT1:
          if (varKeys.length > 0) {
            insertTextFx(varKeys[0]);
          }
          break;
        case DIGIT2:
          if (varKeys.length > 1) {
            insertTextFx(varKeys[1]);
          }
          break;
        case DIGIT3:
          if (varKeys.length > 2) {
            insertTextFx(varKeys[2]);
          }
          break;
        default:
          break;
      }
    }
    // While lock is set, the caret and text listeners fired by the focus moves below do nothing,
    // so the saved carets are not overwritten.
    lock = true;
    if (e.getCode() == KeyCode.UP) {
      // Stores oldCaretPosition as this field's caret, so coming back restores the caret from
      // before the latest change.
      saveCaret(false, oldCaretPosition);
      // UP goes from field 3 to 2 and from 2 to 1. From field 1 it goes to the last visible field
      // of the previous panel; on the first panel it restores the caret in place.
      if (eqTextField == eqTextField3) {
        eqTextField2.requestFocus();
      } else if (eqTextField == eqTextField2) {
        eqTextField1.requestFocus();
      } else {
        ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
        int index = eqPanels.indexOf(this);
        if (index > 0) {
          EquationPanel prevEqPanel = eqPanels.get(index - 1);
          if (prevEqPanel.getEqTextField(3).isVisible()) {
            prevEqPanel.getEqTextField(3).requestFocus();
          } else if (prevEqPanel.getEqTextField(2).isVisible()) {
            prevEqPanel.getEqTextField(2).requestFocus();
          } else {
            prevEqPanel.getEqTextField(1).requestFocus();
          }
        } else {
          loadCaretFx();
        }
      }
      // Consumed so the arrow key does not propagate further.
      e.consume();
    } else if (e.getCode() == KeyCode.DOWN) {
      saveCaret(false, oldCaretPosition);
      // DOWN goes only to a visible next component. From the last visible one it goes to field 1
      // of the next panel; on the last panel it restores the caret.
      if (eqTextField == eqTextField1 && eqTextField2.isVisible()) {
        eqTextField2.requestFocus();
      } else if (eqTextField == eqTextField2 && eqTextField3.isVisible()) {
        eqTextField3.requestFocus();
      } else {
        ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
        int index = eqPanels.indexOf(this);
        if (index < eqPanels.size() - 1) {
          EquationPanel nextEqPanel = eqPanels.get(index + 1);
          nextEqPanel.getEqTextField(1).requestFocus();
        } else {
          loadCaretFx();
        }
      }
      e.consume();
    } else {
      // Any other key records the current caret as both the saved and the old position.
      saveCaret(true, ((TextField) e.getSource()).getCaretPosition());
    }
    lock = false;
  }

  @FXML
  private void handleMouseClick(MouseEvent e) {
    saveCaret(true, ((TextField) e.getSource()).getCaretPosition());
  }

  public EquationPanel(String equation) {
    // An enabled panel with only the first component set and no min or max.
    this(true, equation, null, null, null, null);
  }

  public EquationPanel(boolean enable, String equation1, String equation2, String equation3, String min, String max) {
    // The FXML must be loaded first, because it fills the @FXML fields used below. Any argument
    // may be null.
    Util.loadFXML(this, "EquationPanel.fxml");

    // Field 1 starts active, so getCurrentIndex returns 1 until another field gains focus.
    eqTextField = eqTextField1;

    eqCheckBox.setSelected(enable);
    eqTextField1.setText(equation1);
    eqTextField2.setText(equation2);
    eqTextField3.setText(equation3);
    minTextField.setText(min);
    maxTextField.setText(max);

    isEqCheck = enable;
    text[0] = equation1;
    text[1] = equation2;
    text[2] = equation3;
    minText = min;
    maxText = max;

    // All optional controls start hidden; setParametric, setSliderMode and setColorVisible reveal
    // them later.
    Util.setVisible(false, eqColorPanel, minTextField, maxTextField, left, right, slider, animButton, eqTextField2,
        eqTextField3, xLabel, yLabel, zLabel, xEqual, yEqual, zEqual);

    // Binding managed to visible makes hidden controls take no space in the grid.
    bindManagedVisibilityFx(eqColorPanel);
    bindManagedVisibilityFx(xLabel);
    bindManagedVisibilityFx(yLabel);
    bindManagedVisibilityFx(zLabel);
    bindManagedVisibilityFx(xEqual);
    bindManagedVisibilityFx(yEqual);
    bindManagedVisibilityFx(zEqual);
    bindManagedVisibilityFx(eqTextField2);
    bindManagedVisibilityFx(eqTextField3);
    bindManagedVisibilityFx(eqResultTextField);
    bindManagedVisibilityFx(copyButton);
    bindManagedVisibilityFx(minTextField);
    bindManagedVisibilityFx(maxTextField);
    bindManagedVisibilityFx(left);
    bindManagedVisibilityFx(right);
    bindManagedVisibilityFx(slider);
    bindManagedVisibilityFx(animButton);

    // handleCheckBox returns early under lock, so the setSelected call inside setEqEnabledFx does
    // not notify MainPanel.
    eqCheckBox.selectedProperty().addListener(
        (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> handleCheckBox());

    // Only the top margin changes, to 5 px above fields 2 and 3; the other sides keep their FXML
    // values.
    Insets margin = GridPane.getMargin(eqTextField2);
    int top = 5;
    GridPane.setMargin(eqTextField2, new Insets(top, margin.getRight(), margin.getBottom(), margin.getLeft()));
    GridPane.setMargin(eqTextField3, new Insets(top, margin.getRight(), margin.getBottom(), margin.getLeft()));

    // All three fields share one handler, which stores the text under the active field's index.
    eqTextField1.textProperty().addListener(
        (ObservableValue<? extends String> observable, String oldValue, String newValue) -> handleTextField(newValue));
    eqTextField2.textProperty().addListener(
        (ObservableValue<? extends String> observable, String oldValue, String newValue) -> handleTextField(newValue));
    eqTextField3.textProperty().addListener(
        (ObservableValue<? extends String> observable, String oldValue, String newValue) -> handleTextField(newValue));

    eqTextField1.caretPositionProperty().addListener(
        (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> handleCaretPosition(
            observable, oldValue, newValue));
    eqTextField2.caretPositionProperty().addListener(
        (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> handleCaretPosition(
            observable, oldValue, newValue));
    eqTextField3.caretPositionProperty().addListener(
        (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> handleCaretPosition(
            observable, oldValue, newValue));

    eqTextField1.setOnMouseClicked((MouseEvent e) -> handleMouseClick(e));
    eqTextField2.setOnMouseClicked((MouseEvent e) -> handleMouseClick(e));
    eqTextField3.setOnMouseClicked((MouseEvent e) -> handleMouseClick(e));

    // Component and min/max focus all go to handleFocus; focusing min or max makes field 1 the
    // active field.
    eqTextField1.focusedProperty().addListener(
        (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean focused) -> handleFocus(focused));
    eqTextField2.focusedProperty().addListener(
        (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean focused) -> handleFocus(focused));
    eqTextField3.focusedProperty().addListener(
        (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean focused) -> handleFocus(focused));

    // These min/max focus listeners join the commit listeners added below.
    minTextField.focusedProperty().addListener(
        (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean focused) -> handleFocus(focused));
    maxTextField.focusedProperty().addListener(
        (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean focused) -> handleFocus(focused));

    // Moving the slider rewrites field 1 as name=value through handleSlider.
    slider.valueProperty().addListener(s -> handleSlider());

    // On gaining focus the min/max text is checked and selected; on losing focus it is committed.
    minTextField.focusedProperty().addListener(
        (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean focused) -> commitMinMaxLostFocusFx(
            minTextField, focused));
    maxTextField.focusedProperty().addListener(
        (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean focused) -> commitMinMaxLostFocusFx(
            maxTextField, focused));

    // One context menu shared by all three fields. Copy Text copies the active field's text to the
    // system clipboard.
    MenuItem copyItem = new MenuItem("Copy Text");
    MenuItem duplicateItem = new MenuItem("Duplicate");
    copyItem.setOnAction((ActionEvent e) -> {
      ClipboardContent content = new ClipboardContent();
      content.putString(eqTextField.getText());
      Clipboard.getSystemClipboard().setContent(content);
    });
    duplicateItem.setOnAction((ActionEvent e) -> MainPanel.getInstance().handleEquationDuplicate());
    ContextMenu menu = new ContextMenu(copyItem, duplicateItem);
    eqTextField1.setContextMenu(menu);
    eqTextField2.setContextMenu(menu);
    eqTextField3.setContextMenu(menu);

    // setEqEnabledFx holds lock, so this initial setSelected does not send a CHECK_MARK event.
    setEqEnabledFx(enable);
  }

  private void bindManagedVisibilityFx(Node node) {
    node.managedProperty().bind(node.visibleProperty());
  }

  private void handleTextField(String v) {
    // Programmatic writes (setEqText, setEqTextFx, animateSlider) hold lock and are not announced
    // again.
    if (lock) {
      return;
    }
    // Stored, then the overlay is re-evaluated, then MainPanel is notified off the FX thread.
    text[getCurrentIndex() - 1] = v;
    showStandalone();
    new Thread(() -> MainPanel.getInstance().eqContainerChanged(this, DialogEvent.KEY_PRESSED)).start();
  }

  private void handleCaretPosition(@SuppressWarnings("unused") ObservableValue<? extends Number> observable,
      @SuppressWarnings("unused") Number oldValue, Number newValue) {
    // A caret is saved only from user-driven moves, in the focused active field or overlay, and
    // never under lock.
    if (!lock && (getEqTextField(-1).isFocused() || longTextField != null && longTextField.isFocused())) {
      saveCaret(false, newValue.intValue());
      if (clearOldCaretPosition) {
        oldCaretPosition = newValue.intValue();
      }
    }
    // Reset after every caret event, whether or not it was used.
    clearOldCaretPosition = false;
  }

  private void handleFocus(boolean focused) {
    // Focus changes during file loading are ignored.
    if (MainPanel.getInstance().isFileLoading()) {
      return;
    }
    if (focused) {
      final TextField focusedTextField;
      // Field 2 or 3 becomes active if it holds focus; otherwise field 1 does, even when min or
      // max gained focus.
      if (eqTextField2.focusedProperty().get()) {
        focusedTextField = eqTextField2;
      } else if (eqTextField3.focusedProperty().get()) {
        focusedTextField = eqTextField3;
      } else {
        focusedTextField = eqTextField1;
      }
      updateHighlightedTextFieldsFx();
      // Focusing a field ends any row drag and triggers the recompute in handleDragReleased.
      handleDragReleased();
      EquationPanel currentEqPanel = FunctionManager.getInstance().getCurrentEqPanel();
      // Compared before eqTextField and MainPanel are updated, so the overlay is re-checked only
      // when the focused field differs from the current panel's active field.
      boolean showLongTextField = currentEqPanel == null || currentEqPanel.getEqTextField(-1) != focusedTextField;
      eqTextField = focusedTextField;
      MainPanel.getInstance().eqContainerChanged(this, DialogEvent.GAINED_FOCUS);
      if (showLongTextField) {
        showStandalone();
      }
      // With no visible overlay, the caret is restored after this event; showStandalone schedules
      // its own restore.
      if (longTextField == null || !longTextField.isVisible()) {
        Platform.runLater(this::loadCaretFx);
      }
    }
  }

  @FXML
  private void handleTextFieldAction() {
    // Enter in a component field is reported as ENTER_PRESSED.
    MainPanel.getInstance().eqContainerChanged(this, DialogEvent.ENTER_PRESSED);
  }

  @FXML
  private void handleCheckBox() {
    // Ignores checkbox changes made by setEqEnabledFx or by other code holding lock.
    if (lock) {
      return;
    }
    isEqCheck = eqCheckBox.isSelected();
    setEqEnabledFx(isEqCheck);
    // Focus is cleared after the toggle, then MainPanel is told of the change.
    Util.clearFocusFx();
    MainPanel.getInstance().eqContainerChanged(this, DialogEvent.CHECK_MARK);
  }

  public boolean isEqCheck() {
    return isEqCheck;
  }

  public void setEqCheckBoxFx(boolean enable) {
    // Fires handleCheckBox unless lock is held, which updates isEqCheck and the enabled state.
    eqCheckBox.setSelected(enable);
  }

  public boolean isEqTextFieldCurrent(int equationIndex) {
    // An index outside 1 to 3 selects the active field, so it returns true.
    return eqTextField == getEqTextField(equationIndex);
  }

  public String getEqText(int equationIndex) {
    // equationIndex must be 1 to 3; a null slot reads as an empty string.
    String txt = text[equationIndex - 1];
    return txt == null ? "" : txt;
  }

  public String getEqTextCurrent() {
    return getEqText(getCurrentIndex());
  }

  public String getEqTextTooltipCurrent() {
    return textTooltip[getCurrentIndex() - 1];
  }

  private int getCurrentIndex() {
    // Chosen by the identity of the active field: 3, 2, or 1 by default.
    if (eqTextField == eqTextField3) {
      return 3;
    } else if (eqTextField == eqTextField2) {
      return 2;
    }
    return 1;
  }

  private void updateHighlightedTextFieldsFx() {
    // The previous panel (possibly this one) is unhighlighted first; this panel is highlighted
    // only if its checkbox is selected.
    if (lastEquationPanel != null) {
      lastEquationPanel.setTextBackgroundFx(false);
    }
    if (eqCheckBox.isSelected()) {
      setTextBackgroundFx(true);
    }
    lastEquationPanel = this;
  }

  public static void clearHighlightedTextFields() {
    // Runs on the FX thread and forgets the panel, so a later highlight does not try to
    // unhighlight it.
    Platform.runLater(() -> {
      if (lastEquationPanel != null) {
        lastEquationPanel.setTextBackgroundFx(false);
        lastEquationPanel = null;
      }
    });
  }

  void insertTextFx(String txt) {
    // When the active field lacks focus, the caret moves to the end, so the text is appended.
    if (MainApplication.getStage().getScene().getFocusOwner() != eqTextField) {
      eqTextField.positionCaret(eqTextField.getText().length());
    }
    // "←" deletes the character before the caret instead of inserting.
    if (txt.equals("←")) {
      eqTextField.deletePreviousChar();
    } else {
      eqTextField.insertText(eqTextField.getCaretPosition(), txt);
    }
  }

  public String getEqResultText() {
    return eqResultText;
  }

  public void setEqResult(String txt) {
    // The cache updates at once for callers off the FX thread; the control and tooltip update
    // later, with the caret at 0 to show the start of the result.
    eqResultText = txt;
    Platform.runLater(() -> {
      eqResultTextField.setText(txt);
      eqResultTextField.positionCaret(0);
      eqResultTextField.setTooltip(new Tooltip(txt));
    });
  }

  public void setResultVisible(boolean b) {
    Platform.runLater(() -> {
      eqResultTextField.setVisible(b);
      copyButton.setVisible(b);
    });
  }

  public void setColorVisible(boolean b) {
    Platform.runLater(() -> {
      eqColorPanel.setVisible(b);
      // The layout pass runs before the overlay is repositioned, so its position reflects the
      // swatch change.
      layout();
      updateLongTextFieldLayoutFx();
    });
  }

  private void updateEqPanelColor() {
    final Paint paint;
    // colors must have been set by setColors before this runs.
    if (colors.size() == 1) {
      paint = colors.get(0);
    } else {
      final double startX = 0;
      double startY = 0;
      double endX = 0;
      final double endY = 0;
      // On the z axis the gradient runs from bottom (0,1) to top (0,0); otherwise it runs left to
      // right, in units of the circle's bounds.
      if (isColorAlongZAxis) {
        startY = 1;
      } else {
        endX = 1;
      }
      if (colors.isEmpty()) {
        paint = Color.GREY;
      } else {
        final Stop[] stops = new Stop[colors.size()];
        // Two colours sit at 0.3 and 0.7. With more, the ends sit at 0.2 and 0.8 and middle stops
        // use 0.5 + sign(d)·d², d = (i − n/2)/n. For four colours (n = 3) that gives 0.472 and
        // 0.528; for three colours the middle stop is 0.5.
        if (colors.size() == 2) {
          stops[0] = new Stop(0.3f, colors.get(0));
          stops[1] = new Stop(0.7f, colors.get(1));
        } else {
          stops[0] = new Stop(0.2f, colors.get(0));
          int n = stops.length - 1;
          for (int i = 1; i < n; ++i) {
            double d = (i - n / 2.0) / n;
            stops[i] = new Stop((float) (0.5 + Math.signum(d) * (d * d)), colors.get(i));
          }
          stops[n] = new Stop(0.8f, colors.get(n));
        }
        paint = new LinearGradient(startX, startY, endX, endY, true, CycleMethod.NO_CYCLE, stops);
      }
    }
    // The paint is built on the caller's thread and applied on the FX thread.
    Platform.runLater(() -> eqColorPanel.setFill(paint));
  }

  public void setColors(List<Color> colors, boolean zAxis) {
    // The list reference is kept as given and read later by updateEqPanelColor.
    this.colors = colors;
    this.isColorAlongZAxis = zAxis;
    updateEqPanelColor();
  }

  public void setParametric(boolean parametric, boolean mode3D) {
    Platform.runLater(() -> {
      // When set, graphVariables needs at least two names; a third labels z.
      if (graphVariables != null) {
        xLabel.setText(graphVariables[0]);
        yLabel.setText(graphVariables[1]);
      }
      if (graphVariables != null && graphVariables.length > 2) {
        zLabel.setText(graphVariables[2]);
      }

      // Parametric mode shows x and y rows; the z row also needs 3D mode.
      xLabel.setVisible(parametric);
      yLabel.setVisible(parametric);
      zLabel.setVisible(parametric && mode3D);
      xEqual.setVisible(parametric);
      yEqual.setVisible(parametric);
      zEqual.setVisible(parametric && mode3D);
      eqTextField2.setVisible(parametric);
      eqTextField3.setVisible(parametric && mode3D);
    });
  }

  public void setSliderMode(boolean sliderMode) {
    Platform.runLater(() -> {
      minTextField.setVisible(sliderMode);
      maxTextField.setVisible(sliderMode);
      left.setVisible(sliderMode);
      right.setVisible(sliderMode);
      slider.setVisible(sliderMode);
      animButton.setVisible(sliderMode);
      // Turning slider mode on hides the swatch, the x label and the result; turning it off does
      // not show them again.
      eqColorPanel.setVisible(eqColorPanel.isVisible() && !sliderMode);
      xLabel.setVisible(xLabel.isVisible() && !sliderMode);
      eqResultTextField.setVisible(eqResultTextField.isVisible() && !sliderMode);
    });
  }

  public void setTextBackgroundFx(boolean focused) {
    Util.addRemoveStyleClass(focused, eqTextField1, "equationPanelYellow");
    // Fields other than field 1 are styled only when License.isGC3 returns true.
    if (License.isGC3()) {
      Util.addRemoveStyleClass(focused, eqTextField2, "equationPanelYellow");
      Util.addRemoveStyleClass(focused, eqTextField3, "equationPanelYellow");
      Util.addRemoveStyleClass(focused, minTextField, "equationPanelYellow");
      Util.addRemoveStyleClass(focused, maxTextField, "equationPanelYellow");
    }
  }

  public void setGraphVariables(String[] graphVariables) {
    this.graphVariables = graphVariables;
  }

  public void setVariablesKeys(String[] varKeys) {
    this.varKeys = varKeys;
  }

  public void setEqEnabledFx(boolean enabled) {
    // lock stops handleCheckBox from reacting to the setSelected call below.
    lock = true;
    eqCheckBox.setSelected(enabled);
    eqTextField1.setDisable(!enabled);
    eqTextField2.setDisable(!enabled);
    eqTextField3.setDisable(!enabled);
    eqResultTextField.setDisable(!enabled);
    minTextField.setDisable(!enabled);
    maxTextField.setDisable(!enabled);
    left.setDisable(!enabled);
    right.setDisable(!enabled);
    slider.setDisable(!enabled);
    animButton.setDisable(!enabled);
    lock = false;
  }

  @FXML
  private void handleLeft() {
    // The slider's value listener then rewrites field 1.
    slider.decrement();
  }

  @FXML
  private void handleRight() {
    slider.increment();
  }

  private void handleSlider() {
    if (lock) {
      return;
    }
    // Field 1 is set only when its text would change, which avoids a redundant text event.
    String eqText = convertSliderToVariable(slider.getValue());
    if (!eqTextField1.getText().equals(eqText)) {
      eqTextField1.setText(eqText);
    }
  }

  @FXML
  private void handleMinMax(@SuppressWarnings("unused") ActionEvent e) {
    // Enter in min or max commits the focused one and shows a warning on invalid input.
    commitMinMaxChangeFx(true);
  }

  public String getMinText() {
    return minText;
  }

  public void setMinText(String text) {
    // Only the control changes here; minText changes when commitMinMaxChangeFx accepts the text.
    Platform.runLater(() -> minTextField.setText(text));
  }

  public String getMaxText() {
    return maxText;
  }

  public void setMaxText(String text) {
    Platform.runLater(() -> maxTextField.setText(text));
  }

  public boolean isAnimButton() {
    return isAnim;
  }

  public void setAnimButton(boolean selected) {
    Platform.runLater(() -> animButton.setSelected(selected));
  }

  @FXML
  private void handleAnim() {
    // Switching on commits any pending min/max edit without a popup, starts the animation from the
    // slider's position and notifies MainPanel. Switching off only clears the flag.
    isAnim = animButton.isSelected();
    if (isAnim) {
      commitMinMaxChangeFx(false);
      sliderValue = slider.getValue();
      MainPanel.getInstance().eqContainerChanged(this, DialogEvent.KEY_PRESSED);
    }
  }

  @FXML
  private void handleCopy() {
    // Selects the whole result so copy takes all of it.
    eqResultTextField.selectAll();
    eqResultTextField.copy();
  }

  @FXML
  private void handleDragDetected() {
    // startFullDrag lets other rows receive MouseDragEvents; the source row is tinted and the
    // cursor changes.
    startFullDrag();
    setStyle("-fx-background-color: #ffffa0;");
    MainApplication.getStage().getScene().setCursor(Cursor.CLOSED_HAND);
    dragSource = this;
  }

  @FXML
  private void handleDragEntered(MouseDragEvent event) {
    if (this == dragTarget) {
      return;
    }
    // Assumes row positions in the parent pane match FunctionManager's panel list; rotateNodes
    // applies the same move to both.
    Pane root = (Pane) getParent();
    Node draggingNode = (Node) event.getGestureSource();
    int indexOfDraggingNode = root.getChildren().indexOf(draggingNode);
    int indexOfDropTarget = root.getChildren().indexOf(this);
    rotateNodes(indexOfDraggingNode, indexOfDropTarget);
    dragTarget = this;
  }

  @FXML
  private void handleDragReleased() {
    // Does nothing unless a drag is in progress. It is also called from handleFocus.
    if (dragSource != null) {
      dragSource.setStyle("");
      MainApplication.getStage().getScene().setCursor(Cursor.DEFAULT);
      dragSource = null;
      dragTarget = null;
      // the rows are computed in their new order
      MainPanel.getInstance().recompute();
    }
  }

  private void rotateNodes(int indexOfDraggingNode, int indexOfDropTarget) {
    // A move, not a swap: moving index 0 to 2 turns [A, B, C] into [B, C, A]. A negative index
    // skips both lists.
    if (indexOfDraggingNode >= 0 && indexOfDropTarget >= 0) {
      List<Node> children = ((Pane) getParent()).getChildren();
      Node node = children.remove(indexOfDraggingNode);
      children.add(indexOfDropTarget, node);
      List<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
      EquationPanel panel = eqPanels.remove(indexOfDraggingNode);
      eqPanels.add(indexOfDropTarget, panel);
    }
  }

  public void setSliderValue(double value) {
    lock = true;
    try {
      // Maps a value onto 0 to SLIDER_MAX: min 0, max 10, value 2.5 gives 25, truncated to an int.
      // Text that cannot be parsed is caught and printed.
      double min = Util.createNumberBig(minText).doubleValue();
      double max = Util.createNumberBig(maxText).doubleValue();
      int sliderValue = (int) (SLIDER_MAX * (value - min) / (max - min));
      if (sliderValue != slider.getValue()) {
        // The outer lock covers only this thread, so the FX update takes lock again.
        Platform.runLater(() -> {
          lock = true;
          slider.setValue(sliderValue);
          lock = false;
        });
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    lock = false;
  }

  public String animateSlider(int steps, boolean autoReverse) {
    final double SLIDER_MIN = 0;

    // At 0 the motion goes up. At SLIDER_MAX it reverses if autoReverse is set, otherwise it
    // restarts from 0. Exact comparisons work because clamping below sets these exact values.
    if (sliderValue == SLIDER_MIN) {
      increment = 1;
    } else if (sliderValue == SLIDER_MAX) {
      if (autoReverse) {
        increment = -1;
      } else {
        increment = 1;
        sliderValue = SLIDER_MIN;
      }
    }

    long newTime = System.nanoTime();
    final double inc;
    if (steps == 0) {
      // With steps 0 the step is one unit per 20 ms since the last call, at least 1: 50 ms gives
      // 2. Otherwise each call moves SLIDER_MAX/steps; steps 40 gives 2.5.
      inc = (int) (increment * Math.max(1, (newTime - time) / 20000000));
    } else {
      inc = increment * SLIDER_MAX / steps;
    }
    time = newTime;

    sliderValue += inc;

    if (sliderValue < SLIDER_MIN) {
      sliderValue = SLIDER_MIN;
    } else if (sliderValue > SLIDER_MAX) {
      sliderValue = SLIDER_MAX;
    }

    // The text is returned at once; the slider, field 1 and text[0] update later on the FX thread,
    // and only when the text changes.
    String eqText = convertSliderToVariable(sliderValue);
    if (!getEqText(1).equals(eqText)) {
      Platform.runLater(() -> {
        lock = true;
        slider.setValue(sliderValue);
        eqTextField1.setText(eqText);
        text[0] = eqText;
        lock = false;
      });
    }
    return eqText;
  }

  protected String convertSliderToVariable(double sliderValue) {
    // value = slider/SLIDER_MAX · (max − min) + min, using the configured MathContext. Min −5, max
    // 5 and slider 30 give −2.
    BigDecimal min = Util.createNumberBig(minText);
    BigDecimal max = Util.createNumberBig(maxText);
    MathContext mc = Config.getInstance().getMathContext();
    BigDecimal diff = max.subtract(min, mc);
    BigDecimal value = BigDecimal.valueOf(sliderValue).divide(BigDecimal.valueOf(SLIDER_MAX), mc).multiply(diff, mc).add(min, mc);

    // The name is field 1's text before '=', trimmed, and falls back to "a" when it is not a valid
    // variable name. "k = 3" becomes "k=-2", and "3" becomes "a=-2".
    String text = getEqText(1);
    StringBuilder result = new StringBuilder();
    int indexOfEq = text.indexOf('=');
    if (indexOfEq != -1) {
      result.append(text.substring(0, indexOfEq).trim());
    }
    if (!MathExpression.isValidVarName(result.toString())) {
      result.replace(0, result.length(), "a");
    }
    result.append('=').append(Util.roundCalResult(Evaluator.getInstance().getMath().createNumber(value)));
    return result.toString();
  }

  public void commitMinMaxChangeFx(TextField textField, boolean popError) {
    String text = textField.getText();
    // Runs when popError is set, or when min or max text differs from the last valid text.
    if (popError || !text.equals(prevMinMaxText) && (textField == minTextField || textField == maxTextField)) {
      try {
        Evaluator.getInstance().getMath().createNumber(text);// test parse number
        prevMinMaxText = text;
        if (textField == minTextField) {
          minText = minTextField.getText();
        } else {
          // Any field other than min is stored as max; callers pass only min or max.
          maxText = maxTextField.getText();
        }
        MainPanel.getInstance().eqContainerChanged(this, DialogEvent.KEY_PRESSED);
      } catch (Exception e) {
        if (popError) {
          // lock makes the min/max focus listeners ignore focus changes while the warning is
          // shown.
          lock = true;
          Util.reportWarningAndWaitFx("Invalid number: " + text);
          lock = false;
        } else {
          // Without a popup, invalid text reverts to the last valid value.
          textField.setText(prevMinMaxText);
        }
      }
    }
  }

  public void commitMinMaxLostFocusFx(TextField minMaxTextField, boolean gainedFocus) {
    if (lock) {
      return;
    }
    // On gaining focus, valid text becomes the baseline for change checks and is selected. Invalid
    // text leaves the baseline as it was.
    if (gainedFocus) {
      try {
        String text = minMaxTextField.getText();
        Evaluator.getInstance().getMath().createNumber(text); // test parse number
        prevMinMaxText = text;
        minMaxTextField.selectAll();
      } catch (Exception e) {
      }
    } else {
      commitMinMaxChangeFx(minMaxTextField, false);
    }
  }

  public void commitMinMaxChangeFx(boolean popError) {
    // Commits whichever of min or max has focus; if neither has, nothing happens.
    if (minTextField.focusedProperty().get()) {
      commitMinMaxChangeFx(minTextField, popError);
    } else if (maxTextField.focusedProperty().get()) {
      commitMinMaxChangeFx(maxTextField, popError);
    }
  }

  public void setEqText(int i, String s) {
    // The cache updates at once; the control updates later under lock so the change is not
    // announced, with the caret at the end.
    text[i - 1] = s;
    Platform.runLater(() -> {
      lock = true;
      TextField textField = getEqTextField(i);
      textField.setText(s);
      textField.positionCaret(Integer.MAX_VALUE);
      lock = false;
    });
  }

  private void setEqTextFx(String s) {
    // Used by the overlay; lock stops handleTextField, and the overlay listener notifies MainPanel
    // itself.
    lock = true;
    TextField textField = getEqTextField(getCurrentIndex());
    textField.setText(s);
    textField.positionCaret(Integer.MAX_VALUE);
    text[getCurrentIndex() - 1] = s;
    lock = false;
  }

  public void requestFocusEqText(int i) {
    Platform.runLater(() -> getEqTextField(i).requestFocus());
  }

  public void requestFocusEqTextCurrent() {
    Platform.runLater(() -> eqTextField.requestFocus());
  }

  private TextField getEqTextField(int i) {
    TextField textField;
    switch (i) {
      case 1:
        textField = eqTextField1;
        break;
      case 2:
        textField = eqTextField2;
        break;
      case 3:
        textField = eqTextField3;
        break;

      // Any index other than 1 to 3 (callers pass -1) gives the active field.
      default:
        textField = eqTextField;
        break;
    }
    return textField;
  }

  public void setEqTooltip(int equationIndex, String txt, boolean red) {
    // A null text removes the tooltip and caches an empty string; red colours the field's text.
    textTooltip[equationIndex - 1] = txt == null ? "" : txt;
    Platform.runLater(() -> {
      TextField textField = getEqTextField(equationIndex);
      if (txt == null) {
        textField.setTooltip(null);
      } else {
        textField.setTooltip(new Tooltip(txt));
      }
      textField.setStyle(red ? "-fx-text-fill: red;" : "");
    });
  }

  /**
   * The overlay shows only when the text is wider than 90% of the field, and never in slider mode
   * or before the field is laid out. For a 200 pixel field, text wider than 180 pixels opens it.
   */
  private void showStandalone() {
    // Without an overlay, or in slider mode, nothing changes, not even the overlay's visibility.
    if (longTextField == null || slider.isVisible()) {
      return;
    }

    String text = eqTextField.getText();
    Text textFx = new Text(text);
    textFx.setFont(eqTextField.getFont());
    // Width 0 means the field is not laid out yet; in that case the overlay is hidden.
    if (eqTextField.getWidth() == 0 || textFx.getLayoutBounds().getWidth() <= eqTextField.getWidth() * 0.9) {
      longTextField.setVisible(false);
      return;
    }

    longTextField.setVisible(true);
    updateLongTextFieldLayoutFx();
    // lockLongTextField stops the overlay listener from writing the text back.
    lockLongTextField = true;
    longTextField.setText(text);
    lockLongTextField = false;
    // The caret is restored after the pending layout, inside the overlay.
    Platform.runLater(this::loadCaretFx);
  }

  public void updateLongTextFieldLayoutFx() {
    // Only the current panel positions the overlay, over its active field, in coordinates of the
    // overlay's grandparent.
    if (longTextField.isVisible() && FunctionManager.getInstance().getCurrentEqPanel() == this) {
      Node stackPane = longTextField.getParent().getParent();
      Point2D pointStackPane = stackPane.localToScreen(0, 0);
      Point2D pointTextField = eqTextField.localToScreen(0, 0);
      Point2D d = pointTextField.subtract(pointStackPane);
      longTextField.setLayoutX(d.getX());
      longTextField.setLayoutY(d.getY());
      // The width reaches 90% of the stage width: a 1000 px stage with the field at scene x 150
      // gives 750.
      longTextField.setPrefWidth(MainApplication.getStage().getWidth() * 0.9
          - eqTextField.localToScene(eqTextField.getBoundsInLocal()).getMinX());
    }
  }

  private void saveCaret(boolean clearOld, int caret) {
    int i = getCurrentIndex() - 1;
    // With clearOld, the old caret equals the new one; without it, the old caret is the previously
    // saved value for this field.
    if (clearOld) {
      oldCaretPosition = caret;
    } else {
      oldCaretPosition = caretPosition[i];
    }
    caretPosition[i] = caret;
  }

  private void loadCaretFx() {
    lock = true;
    // The overlay gets the caret when visible; focus is not taken away from min or max.
    TextField textField = longTextField != null && longTextField.isVisible() ? longTextField : getEqTextField(-1);
    if (!minTextField.isFocused() && !maxTextField.isFocused()) {
      textField.requestFocus();
    }
    int i = getCurrentIndex() - 1;
    int caret = caretPosition[i];
    textField.positionCaret(caret);
    // lock stops the caret listener from saving this move, so oldCaretPosition is synced by hand.
    oldCaretPosition = caret;
    lock = false;
  }

}
