/*
 * Presents one database directory as a browsable node. It lists the directory's entries through
 * the dir() table function, makes a child node for each sub-directory and each table, and turns
 * toolbar actions and cell edits into alter, drop, comment and grant statements on the shared
 * connection. The path field is built once in the constructor and is the key that every statement
 * uses. Dialogs collect the items to add, the grantees and new directories. Adding items and
 * renaming reload the node afterwards through refresh.
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.SqlText;
import com.hg.swing.DbConnection;
import com.hg.swing.ErrorDialog;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.swing.ToolAction;
import com.hg.swing.dialog.CrossAnalysisDialog;
import com.hg.swing.dialog.CrossAnalysisParams;
import com.talvezo.util.HgException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;

public class DirectoryNode extends ObjectNode {
	/**
	 * Created on the first onNew call by ensurePrivView and reused after that, so it stays bound
	 * to the path this node had at that moment.
	 */
	public CreateDirectoryDialog dirPrivView;
	public DirectoryItemEditor sqlFormatter;
	public String path;

	public DirectoryNode(VDBMgr manager, DbConnection connection,
			String name, String parentDir) {
		super(manager, connection, name.length() == 0 ? "目录" : name);
		// Joins the parent path and the name with a slash. For example, parentDir "/data" and name
		// "sales" give "/data/sales", and an empty parent with an empty name gives "/".
		// String.valueOf turns a null parentDir into the text "null".
		this.path = new StringBuffer(String.valueOf(parentDir)).append("/").append(name)
				.toString();

		queryEnabled = false;
	}

	public int[] getColumnWidths() {
		return new int[] { 1, 2 };
	}

	protected ArrayList getToolActions() {
		ArrayList actions = new ArrayList();
		actions.add(new ToolAction("添加项", Resource.getIcon("add"), this) {
			public void actionPerformed(ActionEvent e) {
				CrossAnalysisDialog dialog = new CrossAnalysisDialog(connection,
						false);
				dialog.setVisible(true);

				// Nothing runs unless the dialog was accepted.
				if (dialog.accepted) {
					ArrayList params = dialog.getSelectedParams();
					StringBuffer sql = new StringBuffer(
							"alter directory ");
					sql.append(path);
					sql.append(" add item ");
					CrossAnalysisParams param;
					// Each chosen item gets its own "alter directory <path> add item <name> for
					// <target>" statement. A failure shows an error and the loop goes on to the
					// next item, and the node refreshes once after the whole loop.
					for (int i = 0; i < params.size(); i++) {
						try {
							param = (CrossAnalysisParams) params.get(i);
							connection.execute(new StringBuffer(sql.toString())
									.append(param.name).append(" for ")
									.append(param.getTarget())
									.toString());
						} catch (Exception ex) {
							ErrorDialog.show(ex);
						}
					}

					refresh();
				}
			}
		});

		actions.add(new ToolAction("授创建目录权", Resource.getIcon("pnew"), this) {
			public void actionPerformed(ActionEvent e) {
				grantPrivilege("CREATE_DIRECTORY");
			}
		});

		actions.add(new ToolAction("授删除目录权", Resource.getIcon("pdel"), this) {
			public void actionPerformed(ActionEvent e) {
				grantPrivilege("DROP_DIRECTORY");
			}
		});
		
		actions.add(new ToolAction("授修改目录权", Resource.getIcon("pedit"), this) {
			public void actionPerformed(ActionEvent e) {
				grantPrivilege("ALTER_DIRECTORY");
			}
		});

		actions.add(new ToolAction("授查询目录权", Resource.getIcon("plist"), this) {
			public void actionPerformed(ActionEvent e) {
				grantPrivilege("LIST_DIRECTORY");
			}
		});

		return actions;
	}

	/**
	 * Shows every user and role in one list, with TAR_TYPE set to USER or ROLE. It grants the
	 * privilege to each chosen grantee on each selected row of this node's table whose TYPE is
	 * DIR, naming the sub-directory by its quoted full path. Rows of any other type are skipped.
	 * The try encloses both loops, so the first failed grant stops the grants that remain and
	 * shows the error.
	 */
	protected void grantPrivilege(String privilege) {
		try {
			RowSelectDialog dialog = new RowSelectDialog(this.connection,
					"select 'USER' tar_type, user_name tar_name from sys.v_user union all select 'ROLE', role_name from sys.v_role");
			dialog.setVisible(true);
			if (dialog.accepted) {
				// grant to every chosen user or role on every selected sub-directory
				int[] rowsNdx = dialog.table.getSelectedRows();
				for (int i = 0; i < rowsNdx.length; i++) {
					// This table's selection is read again for every grantee, so each grantee gets
					// the same set of sub-directories.
					int[] selectedRows = table.getSelectedRows();
					RowSet model = ((RowSetTableModel) table.getModel()).rowSet;
					for (int j = 0; j < selectedRows.length; j++) {
						Row row = model.get(selectedRows[j]);
						if (row.getString("TYPE").equals("DIR")) {
							connection.execute(new StringBuffer("grant ")
									.append(privilege).append(" to ").append(
											dialog.rows.get(rowsNdx[i])
													.getString("TAR_TYPE")).append(" ")
									.append(dialog.rows.get(rowsNdx[i])
											.getString("TAR_NAME")).append(" on append NAME=")
									.append(SqlText.quote(path + "/" + row.getString("NAME")))
									.toString());
						}
					}
				}
			}
			
		} catch (Exception ex) {
			ErrorDialog.show(ex);
		}
	}

	/**
	 * Runs the same query as queryRows. DIR rows become DirectoryNode children with this path as
	 * their parent, and every other row becomes a TableDataPanel addressed by path + "/" + NAME.
	 */
	public ArrayList getChildNodes() throws HgException {
		RowSet rows = connection.query("select * from dir(" + SqlText.quote(path)
				+ ") order by name");
		ArrayList nodes = new ArrayList();
		for (int i = 0; i < rows.size(); i++) {
			Row row = rows.get(i);
			if (row.getString("TYPE").equals("DIR")) {
				nodes.add(new ExplorerNode(new DirectoryNode(manager,
						connection, row.getString("NAME"), path)));
			} else {
				nodes.add(new ExplorerNode(new TableDataPanel(manager,
						row.getString("NAME"), new StringBuffer(path)
								.append("/").append(row.getString("NAME"))
								.toString(), connection)));
			}
		}

		return nodes;
	}

	public RowSet queryRows() throws HgException {
		return connection.query("select * from dir(" + SqlText.quote(path)
				+ ") order by name");
	}

	/**
	 * A sub-directory is dropped by its full path. Any other entry is only detached from this
	 * directory by name with "drop item".
	 */
	public void deleteRow(Row row) throws HgException {
		if (row.getString("TYPE").equals("DIR")) {
			connection.execute(new StringBuffer("drop directory ")
					.append(path).append("/").append(
							row.getString("NAME")).toString());
		} else {
			connection
					.execute(new StringBuffer("alter directory ")
							.append(path).append(" drop item ").append(
									row.getString("NAME")).toString());
		}
	}

	private void ensurePrivView() {
		if (this.dirPrivView == null) {
			this.dirPrivView = new CreateDirectoryDialog(connection, path);
		}
	}

	protected void onNew() {
		ensurePrivView();
		dirPrivView.openNew();

	}

	/**
	 * Returns an empty list.
	 */
	public ArrayList getColumnNames() throws HgException {
		ArrayList columns = new ArrayList();

		return columns;
	}

	/**
	 * Maps the column keys to the display labels shown for them.
	 */
	public HashMap getDefaultValues() {
		HashMap map = new HashMap();
		map.put("NAME", "名称");
		map.put("TYPE", "类型");
		map.put("FOR", "目标");

		return map;
	}

	/**
	 * A COMMENT edit sets the sub-directory's comment to the quoted value. An edit to any other
	 * field renames the sub-directory to the value, which is appended unquoted. Only the rename
	 * branch calls refresh.
	 */
	public void setValue(Row row, Field field, Object value)
			throws HgException {
		if (field.name.equals("COMMENT")) {
			connection.execute(new StringBuffer("comment on directory ").append(
					this.path).append("/").append(row.getString("NAME"))
					.append(" is ").append(SqlText.quote(value.toString()))
					.toString());
		} else {
			connection.execute(new StringBuffer("alter directory ").append(
					this.path).append("/").append(
					row.getString("NAME")).append(" rename ").append(value)
					.toString());
			refresh();
		}
	}
}
