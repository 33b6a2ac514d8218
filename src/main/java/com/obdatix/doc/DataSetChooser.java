package com.obdatix.doc;

import com.hg.swing.FormField;
import com.hg.swing.InputField;

import java.awt.BorderLayout;

import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * Dialog of a data set of the document (a named query: connection name and SQL, kept as a
 * CachedQuery); the twin of ConnectionDialog. showCreate makes a new rowSet, showEdit changes
 * rowSet in place.
 */
public class DataSetChooser extends InputDialog {
	public CachedQuery rowSet;
	private XDoc doc;

	public DataSetChooser(DocEditor owner) {
		items.add(new FormField("title", "名称", new InputField()));
		items.add(new FormField("conn", "连接", new InputField()));
		JTextArea sql = new JTextArea(8, 30);
		FormField sqlField = new FormField("sql", "SQL", sql);
		sqlField.height = 120;
		items.add(sqlField);
		CompletionKeyListener.attach(owner, (JTextComponent) findItem("sql").component);
		getContentPane().add(createTablePanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(420, 280);
		centerOnScreen();
	}

	/** Asks for a new data set of doc; accepted and rowSet tell the result. */
	public void showCreate(XDoc doc) {
		this.doc = doc;
		mode = 0;
		accepted = false;
		setTitle("创建数据集");
		setValue("title", "");
		setValue("conn", "");
		setValue("sql", "");
		setVisible(true);
	}

	/** Edits rowSet. */
	public void showEdit() {
		mode = 1;
		accepted = false;
		setTitle("编辑数据集");
		setValue("title", rowSet.title);
		setValue("conn", rowSet.getConn());
		setValue("sql", rowSet.getSql());
		setVisible(true);
	}

	public void confirm() {
		if (checkNotEmpty("title") || checkNotEmpty("sql")) {
			return;
		}
		if (mode == 0) {
			rowSet = new CachedQuery(doc, getValue("title"), getValue("conn"), getValue("sql"));
		} else {
			rowSet.set(getValue("title"), getValue("conn"), getValue("sql"));
		}
		super.confirm();
	}
}
