package com.emc.ecs.ui.util;

import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A convenience wrapper that does execute() in the right thread.
 */
public abstract class GuiChangingCommand<T, P extends JComponent>
{
	/**
	 * actualCommand runs right away on the caller's thread. Only the Runnable it returns waits for
	 * the event-dispatch thread, so this can return before the change is done.
	 */
	public void execute(T value, HashMap<String, Object> oldValues, P panel)
	{
		SwingUtilities.invokeLater(actualCommand(value, oldValues, panel));
	}

	protected abstract Runnable actualCommand(T value, HashMap<String, Object> oldValues, P panel);
}
