/*
 * Holds a name and two ints; toString returns only the name, for display.
 */
package com.obdatix.doc;

public class NamedItem {
	public String name;
	public int kind;
	public int index;

	public NamedItem(String name, int kind, int index) {
		this.name = name;
		this.kind = kind;
		this.index = index;
	}

	public String toString() {
		return name;
	}
}
