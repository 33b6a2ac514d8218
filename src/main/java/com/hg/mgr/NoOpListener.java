package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.talvezo.util.HgException;

/**
 * Told of a cell edit in a RowSetTableModel before the row takes the new value; an
 * HgException cancels the edit. Does nothing unless a subclass overrides onChange.
 */
public class NoOpListener {
	public void onChange(Row row, Field field, Object value) throws HgException {
	}
}
