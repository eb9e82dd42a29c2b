package com.emc.ecs.ui.events;

/**
 * A mouse action on a cell of the backend table.
 */
public class BackendTableEvent {

	public static enum Kind {
		Click
	}

	private final Kind kind;
	private final int row;

	/**
	 * The column is given by the table but not kept: rows are toggled as a whole.
	 */
	public BackendTableEvent(Kind kind, int row, int column) {
		this.kind = kind;
		this.row = row;
	}

	public Kind getKind() {
		return kind;
	}

	public int getRow() {
		return row;
	}
}
