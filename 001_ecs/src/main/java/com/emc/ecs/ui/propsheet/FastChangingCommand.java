/*
 * Base class for commands of frequently updated properties. execute queues the rendering runnable
 * on the Swing event thread and records the update time. isPropertyAged compares that time with a
 * caller's now and delta, so subclasses can mark stale components.
 */
package com.emc.ecs.ui.propsheet;

import com.emc.ecs.api.net.gen.Property;
import com.emc.ecs.model.matrix.IMatrixRow;
import com.emc.ecs.ui.util.GuiChangingCommand;

import java.util.HashMap;

import javax.swing.SwingUtilities;

public abstract class  FastChangingCommand extends GuiChangingCommand<Object, PropSheetPanel> {

    public static final String AGED = "AGED";
    protected long date;
    
    
    public void execute(IMatrixRow row, Property property, Object e, HashMap<String, Object> oldValues, PropSheetPanel panel, long date) {
        SwingUtilities.invokeLater(actualCommand(e, oldValues, panel));
        this.date = date;
    }
    
    public abstract void setAged (PropSheetPanel panel, long now, long delta);
    
    protected boolean isPropertyAged(long now, long delta) { 
        // Example: date 1000, now 1600 and delta 500 give true.
        return (now - this.date) > delta;
    }

}
