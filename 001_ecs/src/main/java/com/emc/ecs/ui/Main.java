/*
 * Starts the application by passing the command-line arguments to UIModule's entry point.
 */
package com.emc.ecs.ui;

import com.emc.ecs.ui.module.UIModule;

public class Main {
    public static void main(String[] args) {
        UIModule.main(args);
    }
}
