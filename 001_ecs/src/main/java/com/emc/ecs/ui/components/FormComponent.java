/*
 * Builds a two-column form of labels and input fields. Each create method builds an input through
 * InputFieldFactory with the colors given to the constructor, then addField pairs it with a
 * translated label by appending both to two parallel vectors. build must run after all create
 * calls, since it reads the vectors once to set up a GroupLayout, and fields created later are not
 * placed. disableAll flips the enabled state of every pair, and each label's listener recolors it
 * to match.
 */
package com.emc.ecs.ui.components;

import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class FormComponent extends JComponent {
    private I18Ner i18n;
    
    /**
     * labels and fields are parallel: entry i of one belongs with entry i of the other, and
     * addField appends exactly one to each.
     */
    private Vector<Component> labels = new Vector<Component>();
    private Vector<Component> fields = new Vector<Component>();
    private final Color background;
    private final Color inputFont;
    private final Color backgroundDisabled;
    private final Color fontDisabled;

    public FormComponent(I18Ner i18n, Color background, Color inputFont, Color backgroundDisabled, Color fontDisabled) {
        this.i18n = i18n;
        this.background = background;
        this.backgroundDisabled = backgroundDisabled;
        this.inputFont = inputFont;
        this.fontDisabled = fontDisabled;
    }

    /**
     * Horizontally, all labels share one parallel column and the fields a second column beside it.
     * Vertically, there is one baseline-aligned row per label/field pair, walked in step by both
     * iterators, so row order is creation order.
     */
    public void build() {
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(false);

        // Horizontal layout
        GroupLayout.SequentialGroup hGroup = layout.createSequentialGroup();
        GroupLayout.ParallelGroup labelsGroup = layout.createParallelGroup();
        for (Component label: labels) {
            labelsGroup.addComponent(label);            
        }
        hGroup.addGroup(labelsGroup);
        GroupLayout.ParallelGroup fieldsGroup = layout.createParallelGroup();
        for (Component field: fields) {
            fieldsGroup.addComponent(field);
        }
        hGroup.addGroup(fieldsGroup);
        layout.setHorizontalGroup(hGroup);

        GroupLayout.SequentialGroup vGroup = layout.createSequentialGroup();
        Iterator<Component> label = labels.iterator();
        Iterator<Component> field = fields.iterator();
        while (label.hasNext() && field.hasNext()) {
            GroupLayout.ParallelGroup rowGroup = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
            // Both components of a row are made non-opaque so the form's own background shows
            // through. The cast holds for the labels and for what the three create methods add.
            for (Component i: new Component[] {label.next(), field.next()}) {
                ((JComponent)i).setOpaque(false);
                rowGroup.addComponent(i);
            }
            vGroup.addGroup(rowGroup);
        }
        layout.setVerticalGroup(vGroup);
    }

    public JTextField createTextField(String labelText, String textFieldInitValue, int width, Color border) {
        // The factory returns a panel wrapping the input. The lines below rely on the text field
        // being the wrapper's first child, while the wrapper itself is what gets laid out.
        JPanel wrapper = InputFieldFactory.createTextFieldWithBackground(width, background, inputFont, backgroundDisabled, fontDisabled, border);
        addField(labelText, (JComponent) wrapper);
        ((JTextField)wrapper.getComponent(0)).setText(textFieldInitValue);
        return (JTextField)wrapper.getComponent(0);        
    }

    public JPasswordField createPasswordField(String labelText, String passwordFieldInitValue, int width, Color border) {
        JPanel wrapper = InputFieldFactory.createPasswordFieldWithBackground(width, background, inputFont, backgroundDisabled, fontDisabled, border);
        addField(labelText, (JComponent) wrapper);
        ((JPasswordField)wrapper.getComponent(0)).setText(passwordFieldInitValue);
        return (JPasswordField)wrapper.getComponent(0);        
    }

    public JComboBox createComboBoxField(String name, int width, Color borderColor, boolean editable) {
        // Unlike the text and password variants, the combo box itself is placed in the form. The
        // same pressed-arrow icon is passed for two arguments.
        final JComboBox field = InputFieldFactory.createComboBoxWithBackground(width, background, inputFont, backgroundDisabled, fontDisabled, borderColor, i18n.getIcon("combobox-arrow"), i18n.getIcon("combobox-arrow-click"), i18n.getIcon("combobox-arrow-click"),editable);
        addField(name, field);
        return field;        
    }

    private void addField(String labelText, Component field) {
        final JLabel label = new JLabel(i18n.x(labelText));
        label.setFont(i18n.getFont("login-font"));
        // Label text is drawn in the field background color. The listener below switches it to the
        // disabled background color when the label's enabled property becomes false, and back when
        // it becomes true.
        label.setForeground(background);
        label.addPropertyChangeListener("enabled", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
            label.setForeground((Boolean)evt.getNewValue() ? background : backgroundDisabled);
        }
        });

        labels.add(label);
        fields.add(field);
    }

    /**
     * The flag means disable: true disables every label and field, and false enables them. The
     * label listeners update label colors as a side effect.
     */
    public void disableAll(boolean b) {
        for (Component label: labels) {
            label.setEnabled(!b);
        }
        for (Component field: fields) {
            field.setEnabled(!b);
        }
    }

}
