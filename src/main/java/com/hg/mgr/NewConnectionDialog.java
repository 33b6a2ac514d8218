/*
 * Collects the settings for a database connection and stores them as a new row in the given
 * DataStore. The constructor builds the fields and the panels and sizes and centres the dialog.
 * When the serverUrl property is set, it also presets HTTP as the type and fills in the host and
 * port. Confirming calls createConnection. That method refuses a name that already exists;
 * otherwise it inserts every field value and hides the dialog.
 */
package com.hg.mgr;

import com.hg.sql.DataStore;
import com.hg.sql.SqlCondition;
import com.hg.swing.ComboItem;
import com.hg.swing.EditableComboBox;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.talvezo.util.ErrorLog;
import com.talvezo.util.HgException;
import com.talvezo.util.SysMgr;

import java.awt.BorderLayout;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JPasswordField;

public class NewConnectionDialog extends SqlStringFormatter {
	protected DataStore dbConnection;

	/**
	 * Static, so a combo can be built without a dialog. Each item pairs the code stored in the
	 * TYPE field (LOC, NET, NETS, HTTP) with the label that is shown.
	 */
	public static EditableComboBox buildConnTypeCombo() {
		EditableComboBox connTypes = new EditableComboBox();
		connTypes.addItem(new ComboItem("LOC", "本地"));
		connTypes.addItem(new ComboItem("NET", "网络"));
		connTypes.addItem(new ComboItem("NETS", "安全网络"));
		connTypes.addItem(new ComboItem("HTTP", "HTTP"));
		return connTypes;
	}

	public void addFormFields() {
		items.add(new FormField("NAME", "名称", new InputField("HG")));
		items.add(new FormField("TYPE", "类型", buildConnTypeCombo()));
		items.add(new FormField("USER", "用户", new InputField("HG")));
		items.add(new FormField("PASSWORD", "口令", new JPasswordField("HG")));
		items.add(new FormField("INST", "数据库", new InputField("HG")));
		items.add(new FormField("HOST", "服务器", new InputField("localhost")));
		items.add(new FormField("PORT", "端口", new InputField("1980")));
		items.add(new FormField("CERT", "证书", new InputField()));
	}

	public void setDialogSize() {
		setSize(200, 290);
	}

	public void confirm() {
		createConnection();
	}

	public NewConnectionDialog(DataStore dbConnection) {
		this.dbConnection = dbConnection;
		addFormFields();
		getContentPane().add(createTablePanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

		setDialogSize();
		centerOnScreen();
		String url = SysMgr.getProperty("serverUrl", "");
		if (url.length() > 0) {
			setValue("TYPE", "HTTP");
			try {
				URL host = new URL(url);
				setValue("HOST", host.getHost() + host.getFile() + "/jdbc");
				setValue("PORT", String.valueOf(host.getPort() > 0 ? host.getPort()
						: 80));
			} catch (Exception e) {
				// an invalid server URL leaves the default host and port
			}
		}

		setTitle("新建数据库连接");
		setModal(true);
	}

	protected void createConnection() {
		try {
			// Looks up existing connections whose NAME equals the quoted form value. A size of 0
			// means the name is free.
			if (dbConnection.select(null, null, "",
					new SqlCondition(null, "NAME=" + quoteValue("NAME"))).size() == 0) {
				HashMap values = new HashMap();
				// Every form field is copied, keyed by its field name, so the inserted row has one
				// entry per field.
				for (int i = 0; i < items.size(); i++) {
					FormField field = (FormField) items.get(i);
					values.put(field.name, getValue(field.name));
				}

				dbConnection.insert(null, values);
				setVisible(false);
			} else {
				showError(new Exception("连接" + getValue("NAME") + "已经存在"));
			}

		} catch (Exception e) {
			// A failed lookup or insert is logged with its stack trace and shown to the user, and
			// the dialog stays open.
			ErrorLog.log(HgException.getStackTraceMsg(e));
			showError(e);
		}
	}
}
