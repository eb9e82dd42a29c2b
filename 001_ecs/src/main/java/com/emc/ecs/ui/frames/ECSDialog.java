package com.emc.ecs.ui.frames;

import java.awt.Image;
import java.util.List;

import javax.swing.JDialog;

public class ECSDialog extends JDialog implements ECSWindowManager.ECSWindow {

	/**
	 * Shared by all dialogs; each new dialog takes the next id, shown by toString as e.g.
	 * "ECSDialog [kind] #3".
	 */
	private static int counter = 0;
	private final ECSWindowManager.WindowKind kind;
	private final int id;

	/**
	 * Creates a dialog with the given title.
	 * 
	 * @param title
	 *            - The title for the dialog
	 * @param kind
	 *            - The type of dialog being created
	 */
	public ECSDialog(String title, final ECSWindowManager.WindowKind kind) {
		super();
		this.kind = kind;
		id = counter++;
		this.setTitle(title);
	}

	@Override
	public String toString() {
		return String.format("%s [%s] #%d", this.getClass().getSimpleName(), kind, id);
	}

	@Override
	public ECSWindowManager.WindowKind getKind() {
		return this.kind;
	}

	@Override
	public int getId() {
		return this.id;
	}

	@Override
	public void setIconImages(List<? extends Image> icons) {
		super.setIconImages(icons);
	}
}
