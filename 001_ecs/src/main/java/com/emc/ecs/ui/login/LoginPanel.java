package com.emc.ecs.ui.login;

import com.emc.ecs.ui.commands.common.CommonUiConfigurator;
import com.emc.ecs.ui.components.DialogPanel;
import com.emc.ecs.ui.components.FormComponent;
import com.emc.ecs.ui.components.StatusBar;
import com.emc.ecs.ui.components.borders.RoundedBorder;
import com.emc.ecs.ui.frames.ECSPanel;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.ui.util.GuiConfigurator;
import com.emc.ecs.util.i18n.I18Ner;
import com.google.inject.Inject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.RoundRectangle2D;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

/**
 * Login panel
 */
public class LoginPanel extends DialogPanel implements ECSPanel {
    private final JLabel hostsExplainText;
    private JComboBox host;
    private JTextField user;
    private JPasswordField password;
    private JButton connectButton;
    private JButton cancelButton;
    private JButton languagesButton;
    /**
     * Null until setLanguagesList runs, and the languages button action uses it, so that call must
     * come before the button is clicked.
     */
    private JDialog languageDialog;
    /**
     * Content panel of the language popup, set in createLanguagePanel; setSelectedLanguage and
     * unselectLanguage add components to it and remove them.
     */
    private JPanel languagePanel;
    private StatusBar statusBar;
    private FormComponent inputForm;
    private final LoginController controller;
    /**
     * Size handed to the DialogPanel constructor: 396 wide and 425 high.
     */
    public static final Dimension dimension = new Dimension(396, 425);

    @Inject
    public LoginPanel(final I18Ner i18n, final LoginController inputController) {
        super(i18n, i18n.x("login-title-name"), dimension.width, dimension.height);
        controller = inputController;

        setBorder(new RoundedBorder(i18n.getColor("dialog-inner-border"), 1, 8, 0, 0, false));
        setBackground(i18n.getColor("dialog-background"));

        // logo
        add(createLogo(), "wrap, c, w " + getMaxInnerWidth() + "!, gaptop 19!");

        // hosts explanation
        hostsExplainText = new JLabel(i18n.x("HOST_EXPLAIN_MESSAGE"));
        hostsExplainText.setForeground(i18n.getColor("dialog-font-and-field"));
        hostsExplainText.setFont(i18n.getFont("login-font"));
        // hidemode 3 makes the label take no space once setAutoLogin hides it.
        add(hostsExplainText, "wrap, c, w 292!, gaptop 14!, hidemode 3");

        // input fields;
        inputForm = new FormComponent(i18n,
                i18n.getColor("dialog-font-and-field"),
                i18n.getColor("reg-font"),
                i18n.getColor("dialog-font-and-field-disabled"),
                i18n.getColor("reg-font-disabled"));
        // Fields must be created on inputForm before build() so the built form includes them.
        createHostsField();
        createUserAndPasswordFields();
        inputForm.build();
        add(inputForm, "wrap, c, w 292!, gaptop 14!, hidemode 3");

        // Buttons
        createButtons();
        add(languagesButton, "wrap, r, gapright 47!, gapbottom 5!");

        // Set default button to connect, and escape button to cancel
        LoginPanel panel = this;
        // getRootPane() is null until the panel sits in a window, so the Enter and Escape bindings
        // are installed from a hierarchy listener. It runs on each hierarchy change and overwrites
        // the same bindings each time.
        addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                // Wait for panel to be created by WM
                if (panel != null && panel.getRootPane() != null) {
                    panel.getRootPane().setDefaultButton(connectButton);
                    panel.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                            .put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
                    panel.getRootPane().getActionMap().put("ESC", new AbstractAction() {
                        @Override public void actionPerformed(ActionEvent e) {
                            // Escape goes through doClick, so it runs the cancel button's own
                            // action, and a disabled cancel button ignores it.
                            cancelButton.doClick();
                        }
                    });
                }
            }
        });

        // Build login status bar
        statusBar = new StatusBar(i18n.getColor("dialog-font-and-field"));
        statusBar.setBackground(i18n.getColor("dialog-background"));
        statusBar.setForeground(i18n.getColor("dialog-font-and-field"));
        add(statusBar, "wrap, c, gapbottom 5!, h 35!");

        // connect and cancel buttons
        add(connectButton, "split 2, c, gapbottom 10!");
        add(cancelButton, "wrap, l, gapbottom 10!");

        // Build copyrights lable
        JLabel copyrights = new JLabel(i18n.x("COPYRIGHTS"));
        copyrights.setForeground(i18n.getColor("dialog-font-and-field"));
        copyrights.setFont(i18n.getFont("copyright-font"));
        add(copyrights, "wrap, c, gapbottom 11!");

        // register controller to view
        inputController.setPanel(this);
    }

    private void createHostsField() {
        host = inputForm.createComboBoxField("LOGIN_HOST", 8, i18n.getColor("input-field-border"), true);
        // Swing fires item events for both the deselected and the newly selected item, so
        // selectedHostChanged can run twice for one change.
        host.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                controller.selectedHostChanged();
            }
        });
        ((JTextComponent) host.getEditor().getEditorComponent()).getDocument().addDocumentListener(createDocListener());
        // Minimum, preferred and maximum sizes are equal, fixing the combo at 162x18 on Windows
        // and 154x18 elsewhere.
        host.setMinimumSize(new Dimension(ECSWindowManager.isWindows() ? 162 : 154, 18));
        host.setPreferredSize(new Dimension(ECSWindowManager.isWindows() ? 162 : 154, 18));
        host.setMaximumSize(new Dimension(ECSWindowManager.isWindows() ? 162 : 154, 18));
    }

    private void createUserAndPasswordFields() {
        user = inputForm.createTextField("LOGIN_USER", "", 12, i18n.getColor("input-field-border"));
        user.getDocument().addDocumentListener(createDocListener());
        password = inputForm.createPasswordField("LOGIN_PASSWORD", "", 12, i18n.getColor("input-field-border"));
        password.getDocument().addDocumentListener(createDocListener());
    }

    /**
     * The same listener type is attached to the host editor, user and password documents. Every
     * insert, remove or attribute change calls controller.inputChanged() and then passes the
     * current password text, which may be empty, to CommonUiConfigurator.savePassword, whichever
     * field changed.
     */
    private DocumentListener createDocListener() {
        return new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                controller.inputChanged();
                CommonUiConfigurator.savePassword(String.valueOf(password.getPassword()));
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                controller.inputChanged();
                CommonUiConfigurator.savePassword(String.valueOf(password.getPassword()));
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                controller.inputChanged();
                CommonUiConfigurator.savePassword(String.valueOf(password.getPassword()));
            }
        };
    }

    private void createButtons() {
        connectButton = new JButton();
        GuiConfigurator.configColored(i18n, connectButton, controller.getConnectAction(), i18n.x("LOGIN_CONNECT"));
        cancelButton = new JButton();
        GuiConfigurator.configColored(i18n, cancelButton, controller.getCancelAction(), i18n.x("LOGIN_CANCEL"));

        // languages selection button + dialog
        languagesButton = createRoundedIconButton(i18n.getIcon("ic_lang.png"), i18n.getIcon("ic_lang_mo.png"), i18n.getIcon("ic_lang_click.png"));
        languagesButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                languageDialog.setVisible(true);
                languageDialog.setEnabled(true);
                // The popup opens 1px to the right of the button with its bottom edge level with
                // the button's. For example, a 30x30 button at screen (300, 400) and a dialog 70
                // high give (331, 360).
                languageDialog.setLocation(languagesButton.getLocationOnScreen().x + languagesButton.getWidth() + 1,
                        languagesButton.getLocationOnScreen().y + languagesButton.getHeight() - languageDialog.getHeight());
            }
        });
    }

    private JComponent createLogo() {
        ImageIcon icon = i18n.getIcon("logo-icon-new");
        JLabel label = new JLabel(icon);
        label.setOpaque(false);
        return label;
    }

    private JButton createRoundedIconButton(ImageIcon icon, ImageIcon roIcon, ImageIcon pressedIcon) {
        // Black 1px rounded border with zero padding.
        JButton button = createRoundedButton(Color.BLACK, 0, 0, false);
        button.setIcon(icon);
        button.setRolloverIcon(roIcon);
        button.setPressedIcon(pressedIcon);
        // Selected and pressed states share one icon.
        button.setSelectedIcon(pressedIcon);
        return button;
    }

    private JButton createRoundedButton(Color color, int verticalPad, int horizontalPad, boolean calcPadding) {
        JButton button = new JButton();
        button.setForeground(i18n.getColor("reg-font"));
        button.setBorder(new RoundedBorder(color, 1, 8, verticalPad, horizontalPad, calcPadding));
        button.setBackground(i18n.getColor("button-background-color"));
        button.setFocusPainted(false);
        return button;
    }

    public void enableConnectButton(boolean b) {
        connectButton.setEnabled(b);
    }

    public void enableCancelButton(boolean b) {
        cancelButton.setEnabled(b);
    }

    public String getSelectedHost() {
        // The cast assumes String items. Null after setHostsModel until a host is picked or typed.
        return (String) host.getModel().getSelectedItem();
    }

    public String getUserName() {
        // The user name is trimmed, but getPassword returns the password untrimmed.
        return user.getText().trim();
    }

    public char[] getPassword() {
        return password.getPassword();
    }

    public void setHostsModel(String[] hosts) {
        host.setModel(new DefaultComboBoxModel<String>(hosts));
        // Index -1 clears the selection, so no host is chosen by default.
        host.setSelectedIndex(-1);
    }

    public void setLanguagesList(List<String> languages) {
        // Each call builds a new dialog and replaces languagePanel, so markers added to an earlier
        // panel are not carried over.
        languageDialog = createLanguagePanel(languages);
    }

    public void setUsername(String user) {
        this.user.setText(user);
    }

    public void disableInput(boolean b) {
        inputForm.disableAll(b);
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }

    private JDialog createLanguagePanel(List<String> supportedLanguages) {
        // One "[]" row constraint per language, e.g. three languages give "[][][]". Column 0 is
        // fixed at 20px for the selection icon and column 1 holds the names.
        String numOfRows = "";
        for (int i = 0; i < supportedLanguages.size(); i++) {
            numOfRows += "[]";
        }
        final JDialog dialog = new JDialog();
        final JPanel panel = new JPanel(new MigLayout("", "[20!][]", numOfRows));
        panel.setBackground(i18n.getColor("language-dialog"));
        panel.setBorder(new RoundedBorder(i18n.getColor("dialog-border"), 1, 8, 0, 0, false));
        int i = 0;
        for (String language : supportedLanguages) {
            final JLabel label = new JLabel(language);
            label.setForeground(i18n.getColor("reg-font"));
            // Row i follows list order, which is the row index setSelectedLanguage uses for its
            // marker.
            panel.add(label, "cell 1 " + i++);
            label.addMouseListener(new MouseListener() {
                @Override
                public void mouseClicked(MouseEvent e) {
                }

                @Override
                public void mousePressed(MouseEvent e) {
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    // A choice is reported on mouse release, with the label's text as the
                    // language.
                    controller.languageSelected(label.getText());
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                }

                @Override
                public void mouseExited(MouseEvent e) {
                }
            });
        }
        dialog.add(panel);
        dialog.setVisible(false);
        dialog.setEnabled(false);
        dialog.setUndecorated(true);
        // Height is 20px per row plus 10, e.g. three languages give 70; width is fixed at 100.
        dialog.setSize(100, 20 * supportedLanguages.size() + 10); // 20 px per language row
        // Add focus listener so dialog will disappear when losing focus
        dialog.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                dialog.setEnabled(false);
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        // The rounded shape takes the dialog's size from setSize above, so that call must come
        // first. Window.setShape also requires the undecorated dialog set earlier.
        dialog.setShape(
                new RoundRectangle2D.Double(0, 0, dialog.getWidth(), dialog.getHeight(), 7, 7));

        languagePanel = panel;
        return dialog;
    }

    public void setSelectedLanguage(int numInList) {
        // Adds the marker icon in column 0 of row numInList; setLanguagesList must have run first.
        languagePanel.add(new JLabel(i18n.getIcon("language-selected")), "cell 0 " + numInList);
        languagePanel.invalidate();
        languagePanel.revalidate();
    }

    public void unselectLanguage(int numInList) {
        languagePanel.remove(languagePanel.getComponents().length - 1);
        languagePanel.invalidate();
        languagePanel.revalidate();
        // Repaint so the removed component no longer shows.
        languagePanel.repaint();
    }

    public void hideLanguagesButton() {
        languagesButton.setVisible(false);
    }

    @Override
    public void shutdown() {
        // Unsubscribes the controller from its bus so it gets no events once the panel is shut
        // down.
        controller.bus.unsubscribe(controller);
    }

    public void setPassword(String password) {
        this.password.setText(password);
    }

    @Override
    public void exit() {

    }

    /**
     * With a null pass, host "h" and port "9443" select "h:9443", the host combo is locked and the
     * user is filled, leaving the password to the user. Otherwise the form, buttons and hint are
     * hidden, the fields are filled and controller.loginPressed() is called only after all three
     * are set.
     */
    public void setAutoLogin(String host, String port, String user, String pass) {
        if (pass == null) {
            this.host.getModel().setSelectedItem(host + ":" + port);
            this.host.setEnabled(false);
            this.user.setText(user);
        } else {
            inputForm.setVisible(false);
            connectButton.setVisible(false);
            cancelButton.setVisible(false);
            hostsExplainText.setVisible(false);
            // Keeps the minimum width and caps the height at 250 for the reduced auto-login view.
            setMaximumSize(new Dimension((int) getMinimumSize().getWidth(), 250));
            this.host.getModel().setSelectedItem(host + ":" + port);
            this.password.setText(pass);
            this.user.setText(user);
            controller.loginPressed();
        }
    }
}
