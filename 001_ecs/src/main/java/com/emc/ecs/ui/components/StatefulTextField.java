package com.emc.ecs.ui.components;

import com.emc.ecs.ui.commands.common.TextChangeAdapter;
import com.emc.ecs.ui.commands.common.Util;
import com.emc.ecs.ui.commands.common.WarningUtil;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Dimension;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DocumentFilter;

import net.miginfocom.swing.MigLayout;

/**
 * A text field with a state icon next to it that shows progress, success, failure or warnings.
 */
public class StatefulTextField extends JPanel {

  private final JTextField textField;
  private final I18Ner i18n;
  private final StateIcon stateIcon;

  private final boolean bigIcons;

  public StatefulTextField(I18Ner i18n, int textColumns, boolean enabled, boolean iconOnLeft, boolean bigIcons) {
    this(i18n, textColumns, enabled, iconOnLeft, false, bigIcons);
  }
  public StatefulTextField(I18Ner i18n, int textColumns, boolean enabled, boolean iconOnLeft, boolean redWarnings, boolean bigIcons) {
    // Two cells with 3-pixel gaps, one for the field and one for the state icon.
    super(new MigLayout("ins 0", "[]3![]3!"));
    setOpaque(false);
    this.i18n = i18n;
    this.bigIcons = bigIcons;
    textField = new JTextField();
    // With zero or fewer columns the field keeps its default width, and setText then skips
    // ellipsizing.
    if (textColumns > 0) {
      textField.setColumns(textColumns);
    }
    textField.setEnabled(enabled);
    textField.setForeground(i18n.getColor("ecs-fg-color"));
    // The disabled text colour matches the normal one, so disabling the field during progress
    // keeps the text readable.
    textField.setDisabledTextColor(i18n.getColor("ecs-fg-color"));
    textField.setOpaque(false);
    stateIcon = new StateIcon(i18n, redWarnings, bigIcons);
    initPanel(iconOnLeft);
  }

  @Override
  public void setToolTipText(String text) {
    textField.setToolTipText(text);
    stateIcon.setToolTipText(text);
  }

  private void initPanel(boolean iconOnLeft) {
    GuiConfigurator.configTextFields(i18n, new JTextField[]{textField});
    if (iconOnLeft) {
      // hidemode 3 makes a hidden state icon take no space.
      add(stateIcon, "hidemode 3");
      add(textField);
    } else {
      add(textField);
      add(stateIcon, "hidemode 3");
    }
  }

  /**
   * Shows the success or the failure icon.
   */
  public void setFinished(boolean success) {
    stateIcon.setFinished(success);
  }

  /**
   * Removes the state icon.
   */
  public void clearIcon() {
    stateIcon.clearIconAndRevalidate();
  }

  /**
   * Disables the text field and shows the progress icon.
   *
   * @param start -- whether to start or stop icon
   */
  public void setProgress(boolean start) {
    if (bigIcons) {
      // Reserves 25x25 for the big icon.
      stateIcon.setMinimumSize(new Dimension(25, 25));
    }
    // The field stays disabled after progress; setFinished does not re-enable it, but
    // setTextFieldEnabled does.
    textField.setEnabled(false);
    stateIcon.setProgress(start);

    revalidate();
    repaint();
  }

  /**
   * Neither super.setEnabled nor the text field is touched here.
   */
  @Override
  /**
   * completely passes on the setEnabled to state icon.
   */
  public void setEnabled(boolean enabled) {
    stateIcon.setEnabled(enabled);
  }
  
  /**
   * Disables the text field and shows the rotating progress icon.
   */
  public void setProgress() {
    setProgress(true);
  }

  /**
   * Toggles a warning cause on the state icon.
   */
  public void toggleWarning(WarningUtil.WarningCause warningCause, boolean warn) {
    stateIcon.toggleWarning(warningCause, warn);
  }

  public void setText(String text) {
    // Example: with 10 columns, a longer text is shortened by Util.ellipsize, and the full text
    // goes to the tooltip. The caret at 0 shows the start of the text.
    textField.setText(textField.getColumns() == 0 ? text : Util.ellipsize(text, textField.getColumns()));
    textField.setToolTipText(text);
    textField.setCaretPosition(0);
  }

  public String getText() {
    return textField.getText();
  }

  public void addTextChangeListener(TextChangeAdapter textChangeAdapter) {
    textField.getDocument().addDocumentListener(textChangeAdapter);
  }

  @Override
  public synchronized void addMouseListener(MouseListener l) {
    super.addMouseListener(l);

    textField.addMouseListener(l);
    stateIcon.addMouseListener(l);
  }

  /**
   * The cast assumes the field's document is an AbstractDocument.
   */
  public void setDocumentFilter(DocumentFilter documentFilter) {
    ((AbstractDocument) textField.getDocument()).setDocumentFilter(documentFilter);
  }

  /**
   * Enables or disables only the text field, leaving the state icon as it is.
   */
  public void setTextFieldEnabled(boolean enabled) {
    textField.setEnabled(enabled);
  }
}
