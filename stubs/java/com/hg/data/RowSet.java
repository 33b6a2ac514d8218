/*
 * A small working replacement of the maker's data library (com.hg.data), which no package
 * registry serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.data;

import com.talvezo.util.HgException;

import java.util.ArrayList;
import java.util.List;

/**
 * An in-memory table: an ordered list of {@link Field} and an ordered list of {@link Row}.
 * Rows made here share the field list, so fields added to it later are seen by every row.
 * Field names are looked up ignoring case.
 */
public class RowSet {
	private final List fields;

	private final ArrayList rows = new ArrayList();

	public RowSet() {
		this(new ArrayList());
	}

	/**
	 * A table over the caller's field list, kept (not copied): fields the caller adds to it
	 * afterwards are columns of this table.
	 */
	public RowSet(List fields) {
		this.fields = fields;
	}

	public int size() {
		return rows.size();
	}

	public Row get(int index) throws HgException {
		checkIndex(index, rows.size() - 1);
		return (Row) rows.get(index);
	}

	/**
	 * The value at row, col.
	 */
	public Object getCellValue(int row, int col) throws HgException {
		return get(row).get(col);
	}

	public int fieldSize() {
		return fields.size();
	}

	public Field fieldAt(int index) {
		return (Field) fields.get(index);
	}

	/**
	 * The position of the field named name, ignoring case, or -1.
	 */
	public int fieldIndex(String name) {
		return Row.fieldIndex(fields, name);
	}

	/**
	 * A new list holding the same Field objects, for a new RowSet of the same shape.
	 */
	public ArrayList cloneFields() {
		return new ArrayList(fields);
	}

	/**
	 * Appends a new empty row and returns it.
	 */
	public Row add() throws HgException {
		return add(rows.size());
	}

	/**
	 * Inserts a new empty row at index (0..size) and returns it.
	 */
	public Row add(int index) throws HgException {
		Row row = new Row(fields);
		add(index, row);
		return row;
	}

	/**
	 * Appends row itself (not a copy).
	 */
	public void add(Row row) throws HgException {
		add(rows.size(), row);
	}

	/**
	 * Inserts row itself (not a copy) at index (0..size).
	 */
	public void add(int index, Row row) throws HgException {
		checkIndex(index, rows.size());
		rows.add(index, row);
	}

	public void remove(int index) {
		rows.remove(index);
	}

	/** Removes every row; the fields stay. */
	public void clear() {
		rows.clear();
	}

	private static void checkIndex(int index, int max) throws HgException {
		if (index < 0 || index > max) {
			throw new HgException("row index " + index + " out of range 0.." + max);
		}
	}
}
