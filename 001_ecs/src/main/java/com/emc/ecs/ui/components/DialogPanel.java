/*
 * Base for panels that the window manager shows as dialogs: it sets a rounded border, a background
 * color, a title and a nominal size, and leaves exit to subclasses. The stored width and height
 * feed the minimum size and getMaxInnerWidth. A title customizer receives the title as soon as it
 * is attached.
 */
package com.emc.ecs.ui.components;

import com.emc.ecs.ui.components.borders.RoundedBorder;
import com.emc.ecs.ui.frames.ECSPanel;
import com.emc.ecs.ui.frames.ECSWindowManager;
import com.emc.ecs.util.i18n.I18Ner;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class DialogPanel extends JPanel implements ECSPanel {
    protected final I18Ner i18n;
    private final int width;
    private final int height;
    protected ECSWindowManager.ITitleCustomizer titleCustomizer;
    protected String title;

    public DialogPanel(I18Ner i18n, String title, int width, int height) {
        // The fixed zero gap (0!) between the first two rows makes them sit flush.
        super(new MigLayout("insets 0", "", "[]0![]"));

        this.i18n = i18n;
        this.width = width;
        this.height = height;
        this.title = title;
        setBorder(new RoundedBorder(i18n.getColor("dialog-inner-border"), 1, 8, 0, 0, false));
        setBackground(i18n.getColor("dialog-background"));
        // The minimum height is the nominal height minus DIFF_HEIGHT_BETWEEN_PANEL_AND_CONTAINER;
        // for example, a height of 300 gives 253.
        setMinimumSize(new Dimension(width, height - DIFF_HEIGHT_BETWEEN_PANEL_AND_CONTAINER));
    }

    /**
     * Casts the current border, so this only works while the RoundedBorder set in the constructor
     * is still in place.
     */
    protected void changeBorderColor(Color color) {
        ((RoundedBorder) getBorder()).setColor(color);
    }

    public abstract void exit();

    public void setTitleCustomizer(ECSWindowManager.ITitleCustomizer titleCustomizer) {
        this.titleCustomizer = titleCustomizer;
        // Pushes the current title to the customizer immediately, so it shows without waiting for
        // a later change.
        titleCustomizer.setTitle(getTitle());
    }

    public String getTitle() {
        return title;
    }

    protected int getMaxInnerWidth() {
        // The inner width keeps 10 pixels back from the nominal width; for example, 400 gives 390.
        return width - 10;
    }

    /**
     * Height difference between the dialog panel and its container.
     */
    public static final int DIFF_HEIGHT_BETWEEN_PANEL_AND_CONTAINER = 47;
}
