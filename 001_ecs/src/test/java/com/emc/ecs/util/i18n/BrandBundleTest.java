/*
 * Loads the brand bundle and then the main bundle it names, and checks that the values the program
 * reads parse in the form it expects.
 */
package com.emc.ecs.util.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.net.URL;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * The brand and main bundles as the program's I18Ner reads them: colours through Color.decode,
 * numbers through Integer.parseInt, icons as file names under BRAND_IMAGES, texts as formats.
 */
public class BrandBundleTest {

	private final ResourceBundle brand = ResourceBundle.getBundle("com.emc.ecs.brand.brand");
	/**
	 * Field initializers run in order, so brand is loaded before its BRAND_NS key names the main
	 * bundle.
	 */
	private final ResourceBundle main = ResourceBundle.getBundle(brand.getString("BRAND_NS"));

	@Test
	public void brandPathsCarryTheirSeparators() {
		// Both slashes matter because the icon lookup below puts BRAND_IMAGES directly before a
		// file name. The leading "/" makes the classpath lookup absolute, and the trailing one
		// separates the file name.
		assertTrue(brand.getString("BRAND_IMAGES").startsWith("/"));
		assertTrue(brand.getString("BRAND_IMAGES").endsWith("/"));
		assertTrue(brand.getString("BRAND_PREF_DIRECTORY").startsWith("/"));
	}

	@Test
	public void startPathColoursAndNumbersParse() {
		for (String key : new String[] { "ecs-fg-color", "scroller-thumb-color", "scroller-track-color", "dialog-border",
				"button-idle-bgColor", "button-rollover-fgColor", "button-pressed-borderColor", "button-disabled-bgColor-dimmed" }) {
			assertNotNull(Color.decode(main.getString(key)), key);
		}
		for (String key : new String[] { "ecs-window-panel-width", "ecs-window-panel-height", "ecs-main-panel-width",
				"confirm-dialog-height", "backend-row-height-px", "beigel-mini-radius-outer" }) {
			assertTrue(Integer.parseInt(main.getString(key)) > 0, key);
		}
	}

	@Test
	public void windowAndButtonIconsAreImages() throws Exception {
		for (String key : new String[] { "icon1", "icon6", "dialog-close-idle", "nav-0-idle", "loading-animation" }) {
			URL url = getClass().getResource(brand.getString("BRAND_IMAGES") + main.getString(key));
			assertNotNull(url, key);
			// ImageIO.read returns null when no reader knows the format, so this checks that the
			// file decodes, not only that it exists.
			assertNotNull(ImageIO.read(url), key);
		}
	}

	@Test
	public void textsFormatTheValuesTheCodePasses() {
		assertEquals("12 IOPS", String.format(main.getString("iops"), 12.0));
		assertEquals("admin (Monitor)", String.format(main.getString("user-and-role"), "admin", "Monitor"));
		// Splitting on the literal {} must give two pieces, as "Every {} seconds" does. A label
		// ending in {} gives one piece, since split drops trailing empty strings.
		String[] pollingLabel = main.getString("pref-label-PollingInterval").split("\\{\\}");
		assertEquals(2, pollingLabel.length);
	}
}
