package com.hg.mgr;

import com.hg.swing.DbConnection;
import com.hg.swing.ErrorDialog;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.talvezo.util.HgException;

/**
 * The base of the dialogs that create a table in a schema of one kind. It offers the "name"
 * field, a column grid (fieldsItem, a ColumnAttrs unless a subclass sets another FieldTablePanel)
 * and its SQL column list; subclasses add their own fields and build the statement.
 */
public class BaseImportDialog extends BaseEditDialog {
	protected SchemaItem schema;
	/** The column grid; its component is a FieldTablePanel. */
	protected FormField fieldsItem;

	public BaseImportDialog(SchemaItem schema, DbConnection connection) {
		this.schema = schema;
		this.connection = connection;
		objectLabel = "表";
		try {
			fieldsItem = new FormField("field", "字段", new ColumnAttrs());
			fieldsItem.height = 80;
		} catch (HgException e) {
			ErrorDialog.show(e);
		}
		buildLayout();
	}

	protected void initFields() {
		items.add(new FormField("name", "名称", new InputField()));
	}

	protected String getObjectName() {
		return getValue("name");
	}

	/** The column list of the grid, e.g. " (A VARCHAR, B INT) ", or "" when it has no rows. */
	protected String getFieldsSql() {
		try {
			return ((FieldTablePanel) fieldsItem.component).toSqlColumns();
		} catch (HgException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
