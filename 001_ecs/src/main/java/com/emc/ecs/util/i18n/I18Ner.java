package com.emc.ecs.util.i18n;

import java.awt.Color;
import java.awt.Font;

import javax.swing.ImageIcon;

/**
 * Texts, colours, fonts and icons of the program, looked up by key in the brand's bundle.
 */
public interface I18Ner {

	/** The text of the key; a missing key gives the key itself. */
	String x(String key);

	/** The text of the enum constant's name; result codes come from the codes bundle. */
	String x(Enum key);

	/** The key's text used as a String.format pattern. */
	String x(String key, Object... args);

	String formatAmount(long size);

	String formatIops(double size);

	String formatRate(long size);

	Color getColor(String key);

	Font getFont(String key);

	/** The image whose file name is the key's text; null when there is no such image. */
	ImageIcon getIcon(String key);
}
