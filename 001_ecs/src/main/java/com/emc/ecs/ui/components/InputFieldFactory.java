/*
 * Builds Swing input controls in chosen colours: text and password fields placed inside a bordered
 * panel, and combo boxes styled directly. For the two field kinds the caller holds the returned
 * panel, and the panel's own "enabled" property change is passed on to the inner field along with
 * the matching enabled or disabled colours. For combo boxes the colours go to both the combo and
 * its editor component, and under the Metal look and feel the arrow button gets icons that swap on
 * mouse press and release and on enable changes.
 */
package com.emc.ecs.ui.components;

import com.emc.ecs.util.i18n.I18Ner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.plaf.metal.MetalComboBoxButton;

public class InputFieldFactory {

  /**
   * The width is a column count for the JTextField, which sets its preferred width, not a pixel
   * size.
   */
  public static JPanel createTextFieldWithBackground(int width, final Color background, final Color foreground,
                                                     final Color disabledBackground, final Color disabledForeground,
                                                     Color borderColor) {
    final JTextField field = new JTextField(width);
    field.setBackground(background);
    // With no border of its own, only the one-pixel line border of the wrapping panel shows around
    // the field.
    field.setBorder(null);
    field.setForeground(foreground);
    JPanel wrappingPanel = wrapField(field, borderColor);
    // JComponent.setEnabled fires "enabled" only when the value changes, so the panel, not the
    // field, is the thing to enable or disable; e.g. panel.setEnabled(false) swaps in
    // disabledForeground and disabledBackground and then disables the field.
    wrappingPanel.addPropertyChangeListener("enabled", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        field.setForeground((Boolean) evt.getNewValue() ? foreground : disabledForeground);
        field.setBackground((Boolean) evt.getNewValue() ? background : disabledBackground);
        field.setEnabled((Boolean) evt.getNewValue());
      }
    });
    return wrappingPanel;
  }

  /**
   * Same wiring as the text field variant, with a JPasswordField inside the wrapping panel.
   */
  @SuppressWarnings("UnusedDeclaration")
  public static JPanel createPasswordFieldWithBackground(int width, final Color background, final Color foreground,
                                                         final Color disabledBackground, final Color disabledForeground,
                                                         Color borderColor) {
    final JPasswordField field = new JPasswordField(width);
    field.setBackground(background);
    field.setBorder(null);
    field.setForeground(foreground);
    JPanel wrappingPanel = wrapField(field, borderColor);
    wrappingPanel.addPropertyChangeListener("enabled", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        field.setForeground((Boolean) evt.getNewValue() ? foreground : disabledForeground);
        field.setBackground((Boolean) evt.getNewValue() ? background : disabledBackground);
        field.setEnabled((Boolean) evt.getNewValue());
      }
    });
    return wrappingPanel;
  }
  
  /**
   * Reads the colours and icons by key from i18n; the "combobox-arrow-click" icon is passed both
   * as the pressed icon and as the disabled icon.
   */
  public static JComboBox createComboBoxWithBackground(I18Ner i18n, int width, boolean editable) {
    return createComboBoxWithBackground(width,
            i18n.getColor("dialog-font-and-field"),
            i18n.getColor("reg-font"),
            i18n.getColor("dialog-font-and-field-disabled"),
            i18n.getColor("reg-font-disabled"),
            i18n.getColor("input-field-border"),
            i18n.getIcon("combobox-arrow"),
            i18n.getIcon("combobox-arrow-click"),
            i18n.getIcon("combobox-arrow-click"),
            editable);
    }
  
  public static JComboBox createComboBoxWithBackground(int width, final Color background, final Color foreground,
                                                       final Color disabledBackground, final Color disabledForeground,
                                                       Color borderColor,
                                                       final Icon dropDown, final Icon dropDownClick, final Icon dropDownDisable,
                                                       boolean editable) {

    // The editor component is cast to JTextField, which relies on the default combo editor; it
    // exists even when the combo is not editable, so its column count still sets the combo's
    // width.
    final JComboBox combo = new JComboBox();
    ((JTextField) combo.getEditor().getEditorComponent()).setColumns(width);
    combo.setBackground(background);
    combo.setBorder(BorderFactory.createLineBorder(borderColor));
    ((JTextField) combo.getEditor().getEditorComponent()).setBorder(null);
    combo.getEditor().getEditorComponent().setBackground(background);
    combo.setForeground(foreground);
    combo.getEditor().getEditorComponent().setForeground(foreground);
    combo.setEditable(editable);
    // Listens on the combo itself, so only combo.setEnabled changes the colours of both the combo
    // and its editor.
    combo.addPropertyChangeListener("enabled", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        combo.setForeground((Boolean) evt.getNewValue() ? foreground : disabledForeground);
        combo.setBackground((Boolean) evt.getNewValue() ? background : disabledBackground);
        combo.getEditor().getEditorComponent().setForeground((Boolean) evt.getNewValue() ? foreground : disabledForeground);
        combo.getEditor().getEditorComponent().setBackground((Boolean) evt.getNewValue() ? background : disabledBackground);

        // Only the Metal arrow button is matched; under another look and feel no child matches and
        // the icons stay as they are.
        for (Component comp : combo.getComponents()) {
          if (comp instanceof MetalComboBoxButton) {
            // The arrow button is kept enabled whichever way the combo changes; only its icon
            // shows the state.
            comp.setEnabled(true);
            ((MetalComboBoxButton) comp).setComboIcon(((Boolean) evt.getNewValue()) ? dropDown : dropDownDisable);
          }
        }
      }
    });
    // Initial styling of the arrow button, done once when the combo is built.
    for (Component comp : combo.getComponents()) {
      if (comp instanceof MetalComboBoxButton) {
        final MetalComboBoxButton comboButton = (MetalComboBoxButton) comp;
        comboButton.setComboIcon(dropDown);
        comboButton.setBorderPainted(false);

        // Pressing shows the click icon and releasing restores the normal one; the other mouse
        // events are ignored.
        comboButton.addMouseListener(new MouseListener() {
          @Override
          public void mouseClicked(MouseEvent e) {
          }

          @Override
          public void mousePressed(MouseEvent e) {
            comboButton.setComboIcon(dropDownClick);
          }

          @Override
          public void mouseReleased(MouseEvent e) {
            comboButton.setComboIcon(dropDown);
          }

          @Override
          public void mouseEntered(MouseEvent e) {
          }

          @Override
          public void mouseExited(MouseEvent e) {
          }
        });
      }
    }
    return combo;
  }

  /**
   * Adding without a constraint puts the field in BorderLayout's centre, so it fills the panel
   * inside the one-pixel border.
   */
  private static JPanel wrapField(Component field, Color borderColor) {
    JPanel wrappingPanel = new JPanel(new BorderLayout());
    wrappingPanel.setBorder(BorderFactory.createLineBorder(borderColor, 1));
    wrappingPanel.add(field);
    return wrappingPanel;
  }
}
