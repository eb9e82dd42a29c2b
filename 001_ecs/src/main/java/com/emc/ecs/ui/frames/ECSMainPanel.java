/*
 * Contract for a main content panel: it supplies a footer component and accepts a title customizer
 * and a navigation action customizer.
 */
package com.emc.ecs.ui.frames;

import com.emc.ecs.ui.components.ToggleAction;

import javax.swing.JComponent;

public interface ECSMainPanel extends ECSPanel {
    JComponent getFooterInjection();
    void setTitleCustomizer(ECSWindowManager.ITitleCustomizer titleCustomizer);
    void customize(NavActionCustomizer customizer);


    interface NavActionCustomizer {
        void set(ToggleAction refreshAction);
    }
}
