package com.emc.ecs.ui.components;

/**
 * Identification of UI Components 
 *
 */
public enum ECSPanelProperty {

    /* MdmMain Attributes */
    Title,
    UserLabel,
    MenuPanel,

    /* SideBar Components */
    Alerts,
    AlertsTitle,
    AlertsRed,
    AlertsOrange,
    AlertsYellow,

    /* TitleBar Components */
    TitleBarLabel, 
    TitleBar,

    /**
     * Marks a component that carries no specific identification.
     */
    None,
}
