package com.emc.ecs.ui.util;

import java.awt.MouseInfo;
import java.awt.Point;

import javax.swing.JComponent;

public class MouseUtils
{
	/**
	 * Determines if the pointer of the mouse is positioned above the provided panel. The need for a buffer (offset) is to establish a pixel kerf
	 * around the edge of the panel; it is intended to prevent flicker effects when adjusting mouse movement between panels.
	 */
	public static boolean mouseIsOverDisplayPanel(JComponent displayPanel, int buffer)
	{
		try
		{
			// Current mouse coordinates
			int precisionBuffer = buffer;
			// The pointer is read once, so both coordinates come from the same position.
			Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
			int x = mouseLocation.x;
			int y = mouseLocation.y;

			// Top/leftmost corner of panel coordinates
			int panelX = displayPanel.getLocationOnScreen().x;
			int panelY = displayPanel.getLocationOnScreen().y;

			int panelWidth = displayPanel.getWidth();
			int panelHeight = displayPanel.getHeight();

			// Check for match, and return result
			return ((x >= panelX + precisionBuffer) && (x <= (panelX + panelWidth) - precisionBuffer) && (y >= panelY + precisionBuffer)
					&& (y <= (panelY + panelHeight) - precisionBuffer));
		} catch (Exception e)
		{
			//if that panel is invisible this might throw exception
			return false;
		}
	}
}
