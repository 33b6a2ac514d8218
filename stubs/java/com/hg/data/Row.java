/*
 * A small working replacement of the maker's data library (com.hg.data), which no package
 * registry serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One row of a {@link RowSet}: values by column position, with names looked up in the field
 * list, ignoring case. A value never set reads as null.
 */
public class Row {
	private final List fields;

	private final ArrayList values = new ArrayList();

	/**
	 * A row over the given field list; the list is shared, not copied.
	 */
	public Row(List fields) {
		this.fields = fields;
	}

	/**
	 * A row with one field per map key, holding the map's values.
	 */
	public Row(Map data) {
		this.fields = new ArrayList();
		for (Iterator it = data.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			fields.add(new Field(String.valueOf(e.getKey())));
			values.add(e.getValue());
		}
	}

	public int fieldSize() {
		return fields.size();
	}

	/**
	 * The position of the field named name, ignoring case, or -1.
	 */
	public int fieldIndex(String name) {
		return fieldIndex(fields, name);
	}

	static int fieldIndex(List fields, String name) {
		for (int i = 0; i < fields.size(); i++) {
			String n = ((Field) fields.get(i)).name;
			if (n == null ? name == null : n.equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	public Object get(int index) {
		return index < values.size() ? values.get(index) : null;
	}

	/**
	 * The value of the named field, or null when there is no such field.
	 */
	public Object get(String name) {
		int i = fieldIndex(name);
		return i < 0 ? null : get(i);
	}

	/**
	 * The value of the named field as text; "" when absent or null.
	 */
	public String getString(String name) {
		return getString(name, "");
	}

	public String getString(String name, String def) {
		Object o = get(name);
		return o == null ? def : o.toString();
	}

	/**
	 * The value of the named field as an int; 0 when absent or not a number.
	 */
	public int getInt(String name) {
		Object o = get(name);
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		try {
			return o == null ? 0 : (int) Double.parseDouble(o.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void set(int index, Object value) {
		if (index < 0 || index >= fields.size()) {
			throw new IndexOutOfBoundsException("field " + index + " of " + fields.size());
		}
		while (values.size() <= index) {
			values.add(null);
		}
		values.set(index, value);
	}

	/**
	 * Sets the named field (the first of that name, ignoring case).
	 *
	 * @throws IllegalArgumentException
	 *             when the row has no such field
	 */
	public void set(String name, Object value) {
		int i = fieldIndex(name);
		if (i < 0) {
			throw new IllegalArgumentException("no field " + name);
		}
		set(i, value);
	}

	/**
	 * Sets each field whose name is a key of data (ignoring case); other keys are skipped.
	 */
	public void setData(Map data) {
		for (Iterator it = data.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			int i = fieldIndex(String.valueOf(e.getKey()));
			if (i >= 0) {
				set(i, e.getValue());
			}
		}
	}

	/**
	 * A new map from field name to value, whose keys are looked up ignoring case. Of two fields
	 * with one name, the first is kept, as in {@link #get(String)}.
	 */
	public Map toMap() {
		Map map = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < fields.size(); i++) {
			String n = ((Field) fields.get(i)).name;
			if (n != null && !map.containsKey(n)) {
				map.put(n, get(i));
			}
		}
		return map;
	}
}
