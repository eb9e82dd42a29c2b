/*
 * Text field panel with an optional right-hand label and a warning label, laid out in three
 * columns with 3 and 2 pixel gaps. Each document change runs the FieldValidator on the full text
 * and rebuilds the warning label from the returned causes, so the validator's callback fires on
 * every edit.
 */
package com.emc.ecs.ui.commands.common;

import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

import net.miginfocom.swing.MigLayout;

public class FieldWithWarning extends JPanel {
    private final I18Ner i18n;
    private final JTextField textField;
    private final JLabel rightLabel;
    private final WarningLabel warningLabel;
    private final FieldValidator validator;

    public FieldWithWarning(I18Ner i18n, int columns, String text, DocumentFilter documentFilter, final FieldValidator validator) {
        super(new MigLayout("insets 0", "[]3![]2![]"));
        setOpaque(false);
        textField = new JTextField();
        rightLabel = new JLabel(text);
        warningLabel = new WarningLabel(i18n, new WarningUtil(i18n));
        this.validator = validator;
        this.i18n = i18n;
        GuiConfigurator.configLabels(i18n, rightLabel);
        GuiConfigurator.configTextFields(i18n, columns, textField);
        ((AbstractDocument) textField.getDocument()).setDocumentFilter(documentFilter);
        textField.getDocument().addDocumentListener(new TextChangeAdapter() {
            @Override
            public void updateText(DocumentEvent e) {
                List<WarningUtil.WarningCause> warnings = validator.validate(textField.getText());
                // Old warnings are cleared before the new causes are toggled on, so causes from
                // earlier text do not linger.
                warningLabel.clear(false);
                for (WarningUtil.WarningCause warningCause : warnings) {
                    warningLabel.toggleWarning(warningCause, true);
                }
                // refreshUi is called only when no warning was toggled.
                if(warnings.size() == 0) {
                    warningLabel.refreshUi();
                }
            }
        });
        add(textField);
        // With null text the label is created but not added, so the warning label takes the second
        // column.
        if(text != null)
            add(rightLabel);
        add(warningLabel);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        // The warning label is left unchanged.
        rightLabel.setEnabled(enabled);
    }

    public String getText() {
        return textField.getText();
    }

    public void setWarningVisible(boolean visible){
        // Runs validation again, which also fires the callback. The label shows only if asked and
        // at least one warning remains.
        warningLabel.setVisible(visible && !validator.validate(textField.getText()).isEmpty());
    }

    public void setText(String text) {
        this.textField.setText(text);
    }

    public Document getDocument() {
        return textField.getDocument();
    }
}
