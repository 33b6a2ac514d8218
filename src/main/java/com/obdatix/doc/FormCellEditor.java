package com.obdatix.doc;

import com.hg.swing.FormField;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * A table cell editor over a form field: the field's component edits the cell value as text.
 */
public class FormCellEditor extends AbstractCellEditor implements TableCellEditor {
	private FormField field;

	public FormCellEditor(FormField field) {
		this.field = field;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int column) {
		field.setValue(value == null ? "" : value.toString());
		return field.component;
	}

	public Object getCellEditorValue() {
		return field.getValue();
	}
}
