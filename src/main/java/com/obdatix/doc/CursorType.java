/*
 * Wraps an AWT Cursor in a small holder and keeps ten shared instances: eight resize directions,
 * move and default. Each instance is created once when the class loads and is read back through
 * getCursor.
 */
package com.obdatix.doc;

import java.awt.Cursor;

class CursorType {
	/**
	 * Set only by the constructor and never changed afterwards.
	 */
	private Cursor cursor;
	static CursorType nwCursor = new CursorType(new Cursor(Cursor.NW_RESIZE_CURSOR));
	static CursorType nCursor = new CursorType(new Cursor(Cursor.N_RESIZE_CURSOR));
	static CursorType neCursor = new CursorType(new Cursor(Cursor.NE_RESIZE_CURSOR));
	static CursorType eCursor = new CursorType(new Cursor(Cursor.E_RESIZE_CURSOR));
	static CursorType seCursor = new CursorType(new Cursor(Cursor.SE_RESIZE_CURSOR));
	static CursorType sCursor = new CursorType(new Cursor(Cursor.S_RESIZE_CURSOR));
	static CursorType swCursor = new CursorType(new Cursor(Cursor.SW_RESIZE_CURSOR));
	static CursorType wCursor = new CursorType(new Cursor(Cursor.W_RESIZE_CURSOR));
	static CursorType moveCursor = new CursorType(new Cursor(Cursor.MOVE_CURSOR));
	static CursorType defaultCursor = new CursorType(new Cursor(Cursor.DEFAULT_CURSOR));

	public Cursor getCursor() {
		return this.cursor;
	}

	public CursorType(Cursor cursor) {
		this.cursor = cursor;
	}
}
