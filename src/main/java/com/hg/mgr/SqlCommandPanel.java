/*
 * An interactive SQL console: an editor sits above a result area in a vertical split, with a
 * toolbar of actions and a combo box of past commands. runCommand is the hub. It executes the
 * editor's selection or whole text and shows a row result as a table, or as an XML tree when the
 * only column is XML. It then reports counts and elapsed time and records the command in history.
 * Most toolbar actions open a dialog that rewrites or prefixes the editor text and then call
 * runCommand again, and some read resultSet. createPanel builds the editor, table, split pane and
 * status label, so it must run before any action or history selection.
 */
package com.hg.mgr;

import com.hg.data.RowSet;
import com.hg.mgr.builder.ViewBuilderDialog;
import com.hg.mgr.debug.DebugFrame;
import com.hg.swing.ActionBase;
import com.hg.swing.DbConnection;
import com.hg.swing.EditableComboBox;
import com.hg.swing.ErrorDialog;
import com.hg.swing.FieldPickerDialog;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.swing.StatusLabel;
import com.hg.swing.ToolAction;
import com.hg.swing.XmlTreePanel;
import com.hg.swing.dialog.CrossAnalysisDialog;
import com.hg.swing.dialog.CrossAnalysisParams;
import com.hg.swing.dialog.CrossAnalysisRunner;
import com.talvezo.util.HgException;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.dom4j.DocumentHelper;

public class SqlCommandPanel extends ObjectNode {
    SqlEditorPane sqlEditor;
    JScrollPane tableScroll;
    JPanel emptyPanel = new JPanel();
    XmlTreePanel xmlView;
    ChartPanel chartPanel;
    JSplitPane splitPane;
    JTable resultTable;
    SaveAsDialog tableEditor;
    private StatusLabel statusLabel4;
    EditableComboBox historyBox = new EditableComboBox();
    JDialog chartDialog;
    FieldPickerDialog queryDesigner;
    CrossAnalysisDialog crossDialog;
    /**
     * Rows of the latest run that returned a result; runCommand sets it to null first, so it is
     * null after a failure or a statement without rows.
     */
    private RowSet resultSet;
	private DebugFrame formatter;

    /**
     * 构造函数
     * @param mgr 管理窗口
     * @param conn 数据库连接
     */
    public SqlCommandPanel(VDBMgr mgr, DbConnection conn) {
        super(mgr, conn, "SQL命令", true);
        addEnabled = false;
        resetHistory();
        // The listener is added after resetHistory, so filling the sentinel entry here does not
        // reach it; it uses sqlEditor, which exists only after createPanel.
        historyBox.addActionListener(new ActionBase(this) {
            public void actionPerformed(ActionEvent e) {
                // Index 0 is the clearing sentinel and every higher index holds a past command; -1
                // (no selection) does nothing.
                if (historyBox.getSelectedIndex() > 0) {
                    sqlEditor.setText((String)historyBox.getSelectedItem());
                    sqlEditor.highlight();
                } else if (historyBox.getSelectedIndex() == 0) {
                    resetHistory();
                }
            }
        });
        this.xmlView = new XmlTreePanel();
    }
    final void resetHistory() {
        historyBox.removeAllItems();
        historyBox.addItem("----清空----");
    }
    public JComponent createPanel() throws HgException {
        JPanel main = new JPanel();
        main.setLayout(new BorderLayout());

        JToolBar tool = new JToolBar();
        tool.setRollover(true);
        ToolAction act = new ToolAction("执行", Resource.getIcon("run"), this) {
            public void actionPerformed(ActionEvent e) {
                runCommand();
            }
        };
        tool.add(act);
        // WHEN_IN_FOCUSED_WINDOW lets F9 run the command wherever the focus is inside this window,
        // not only in the editor.
        main.registerKeyboardAction(act, KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        tool.add(new ToolAction("调试", Resource.getIcon("debug"), this) {
            public void actionPerformed(ActionEvent e) {
                debugCommand();
            }
        });
        tool.add(new ToolAction("格式化", Resource.getIcon("format"), this) {
            public void actionPerformed(ActionEvent e) {
                sqlEditor.highlight();
            }
        });
        tool.add(new ToolAction("存为视图", Resource.getIcon("view"), this) {
            public void actionPerformed(ActionEvent e) {
                saveAsView();
            }
        });
        tool.add(new ToolAction("存为表", Resource.getIcon("table"), this) {
            public void actionPerformed(ActionEvent e) {
                saveAsTable();
            }
        });
        tool.add(new ToolAction("插入表中", Resource.getIcon("intable"), this) {
            public void actionPerformed(ActionEvent e) {
                insertIntoTable();
            }
        });
        tool.add(new ToolAction("存为存储过程", Resource.getIcon("procedure"), this) {
            public void actionPerformed(ActionEvent e) {
                saveAsProcedure();
            }
        });
        tool.add(new ToolAction("启用任务", Resource.getIcon("task"), this) {
            public void actionPerformed(ActionEvent e) {
                enableTask();
            }
        });
        tool.add(new ToolAction("旋转", Resource.getIcon("invert"), this) {
            public void actionPerformed(ActionEvent e) {
                applyInvert();
            }
        });
        tool.add(new ToolAction("交叉分析", Resource.getIcon("cross"), this) {
            public void actionPerformed(ActionEvent e) {
                applyCrossAnalysis();
            }
        });
        tool.add(new ToolAction("查询设计", Resource.getIcon("qrybld"), this) {
            public void actionPerformed(ActionEvent e) {
                openQueryDesigner();
            }
        });
        tool.add(new ToolAction("图表", Resource.getIcon("chart"), this) {
            public void actionPerformed(ActionEvent e) {
                showChart();
            }
        });
        tool.add(historyBox);
        main.add(tool, BorderLayout.NORTH);

        // 中间
        splitPane = new JSplitPane();
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        main.add(splitPane, BorderLayout.CENTER);

        sqlEditor = new SqlEditorPane();
        sqlEditor.setFont(new Font("宋体", Font.PLAIN, 12));
        JScrollPane editorScroll = new JScrollPane(sqlEditor);
        editorScroll.setBorder(BorderFactory.createEmptyBorder());
        // In a vertical split the "left" constraint puts the editor on top and "right" puts
        // results below; the divider starts 150 pixels down.
        splitPane.add(editorScroll, "left");
        splitPane.setDividerLocation(150);

        resultTable = new JTable();
        resultTable.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 1) {
                    try {
                        // Any failure here, such as no selected cell (index -1) or a non-String
                        // value, falls into the empty outer catch, so such a click does nothing.
                        String s = (String)resultTable.getValueAt(resultTable.getSelectedRow(), resultTable.getSelectedColumn());
                        // The scheme test ignores case, and only these three prefixes qualify.
                        if (s!=null && (s.toLowerCase().startsWith("http://") || s.toLowerCase().startsWith("https://") || s.toLowerCase().startsWith("ftp://"))) {
                            // 用系统默认程序打开链接, 不经过命令行解释
                            try {
                                Desktop.getDesktop().browse(new URI(s));
                            } catch (Exception x) {
                                ErrorDialog.show(x);
                            }
                        }
                    } catch (Exception ee) {
                    }
                }
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });
        tableScroll = new JScrollPane(resultTable);
        // With auto-resize off, columns keep their own widths and the table scrolls horizontally
        // instead of squeezing wide results.
        resultTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        resultTable.setRowHeight(20);
        tableScroll.setBorder(BorderFactory.createEmptyBorder());
        splitPane.add(tableScroll, "right");

        statusLabel4 = new StatusLabel("");
        main.add(statusLabel4, BorderLayout.SOUTH);

        chartPanel = new ChartPanel();

        this.component = main;
        return main;
    }

    protected void showChart() {
        // The dialog is built once and reused; being modal, setVisible blocks until the user
        // closes it.
        if (chartDialog == null) {
            chartDialog = new JDialog();
            chartDialog.setTitle("图表");
            chartDialog.setSize(800, 600);
            Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
            // Centers the dialog: on a 1920x1080 screen it lands at (560, 240).
            int left = (size.width - chartDialog.getWidth()) / 2;
            int top = (size.height - chartDialog.getHeight()) / 2;
            chartDialog.setLocation(left, top);
            chartDialog.setContentPane(chartPanel);
            chartDialog.setModal(true);
        }
        // Reads the connection's latest result each time, so the chart reflects the most recent
        // execution.
        chartPanel.setRowSet(connection.lastResult);
        chartDialog.setVisible(true);
    }

    /**
     * 设置状态信息.
     * @param msg 状态信息
     */
    public void setStatus(String msg) {
        // An empty message is replaced by a single space so the label keeps its text height
        // instead of collapsing; a null message throws.
        if (msg.length() > 0) {
            statusLabel4.setText(msg);
        } else {
            statusLabel4.setText(" ");
        }
    }
    /**
     * 旋转.
     *
     */
    final void applyInvert() {
        String sql = sqlEditor.getText();
        if (hasCommandText()) {
            // The continuation indent is 15 spaces, the width of "  from invert((", so select a,
            // newline, from t becomes the wrapped query with from t aligned under select a.
            sqlEditor.setText(new StringBuffer("select *\n  from invert((").append(sql.replaceAll("\n", "\n               ")).append("))").toString());
            sqlEditor.highlight();
            runCommand();
        }
    }
    /**
     * 交叉分析.
     */
    final void applyCrossAnalysis() {
        // The query runs first so resultSet holds its fields; if it failed or returned no rows,
        // nothing further happens.
        runCommand();
        if (resultSet != null) {
            ViewBuilderDialog dlg = new ViewBuilderDialog(sqlEditor.getText(), resultSet.cloneFields());
            dlg.setVisible(true);
            // accepted is read as soon as setVisible returns; the built SQL replaces the editor
            // text and is run at once.
            if (dlg.accepted) {
                sqlEditor.setText(dlg.buildSql());
                sqlEditor.highlight();
                runCommand();
            }
        }
    }
    /**
     * 查询设计.
     *
     */
    final void openQueryDesigner() {
        // Created once per panel and reused on later openings.
        if (queryDesigner == null) {
            queryDesigner = new FieldPickerDialog(connection);
        }
        queryDesigner.setVisible(true);
        if (queryDesigner.accepted) {
            sqlEditor.setText(queryDesigner.getSql());
            sqlEditor.highlight();
            runCommand();
        }
    }
    /**
     * 保存为存储过程
     */
    protected void saveAsProcedure() {
        if (hasCommandText()) {
            ProcedureEditor dlg = new ProcedureEditor(connection);
            // The editor text is passed as the procedure's source; the accepted result replaces
            // the editor text but, unlike the other save actions, is not run.
            dlg.setValue("source", sqlEditor.getText());
            dlg.setTitle("存为存储过程");
            dlg.setVisible(true);
            if (dlg.accepted) {
                sqlEditor.setText(dlg.buildSql());
                sqlEditor.highlight();
            }
        }
    }
    /**
     * 启动任务.
     */
    protected void enableTask() {
        if (hasCommandText()) {
            ScheduleTaskDialog dlg = new ScheduleTaskDialog(connection, sqlEditor.getText());
            dlg.openNew();
        }
    }
    /**
     * 创建插入表的命令.
     *
     */
    protected void insertIntoTable() {
        // Runs the current query to capture its field list; without a row result the dialog never
        // opens.
        runCommand();
        if (resultSet != null) {
            if (crossDialog == null) {
                crossDialog = new CrossAnalysisDialog(connection);
            }
            crossDialog.setVisible(true);
            if (crossDialog.accepted) {
                CrossAnalysisParams cross = crossDialog.getParams();
                try {
                    // The runner gets the dialog's chosen target and fields plus a copy of the
                    // result's fields; its text is put before the original query and the whole is
                    // run.
                    CrossAnalysisRunner dlg = new CrossAnalysisRunner(cross.getTarget(), cross.getFields(), resultSet.cloneFields());
                    dlg.setVisible(true);
                    if (dlg.accepted) {
                        sqlEditor.setText(new StringBuffer(String.valueOf(dlg.getResultText())).append("\n").append(sqlEditor.getText()).toString());
                        sqlEditor.highlight();
                        runCommand();
                    }
                } catch (HgException e) {
                    ErrorDialog.show(e);
                }
            }
        }
    }

    private void ensureTableEditor() throws HgException {
        if (tableEditor == null) {
            tableEditor = new SaveAsDialog(connection);
            tableEditor.setModal(true);
        }
        // The name is cleared on every call so a previous save's name does not carry into the next
        // table or view.
        tableEditor.setValue("name", "");
    }
    /**
     * 创建表.
     */
    protected void saveAsTable() {
        if (hasCommandText()) {
            try {
                ensureTableEditor();
                // The same dialog serves tables and views; setKind picks which statement buildSql
                // produces.
                tableEditor.setKind("TABLE");
                tableEditor.setVisible(true);
                if (tableEditor.accepted) {
                    // The generated statement is placed ahead of the query, and the combined text
                    // is run as one command.
                    sqlEditor.setText(new StringBuffer(String.valueOf(tableEditor.buildSql())).append("\n").append(sqlEditor.getText()).toString());
                    sqlEditor.highlight();
                    runCommand();
                }
            } catch (HgException e) {
                ErrorDialog.show(e);
            }
        }
    }
    /**
     * 创建视图.
     */
    protected void saveAsView() {
        if (hasCommandText()) {
            try {
                ensureTableEditor();
                tableEditor.setKind("VIEW");
                tableEditor.setVisible(true);
                if (tableEditor.accepted) {
                    sqlEditor.setText(new StringBuffer(String.valueOf(tableEditor.buildSql())).append("\n").append(sqlEditor.getText()).toString());
                    sqlEditor.highlight();
                    runCommand();
                }
            } catch (HgException e) {
                ErrorDialog.show(e);
            }
        }
    }
    private DebugFrame getFormatter() throws HgException {
        // A new DebugFrame is made on each call; the field keeps only the most recent one.
        formatter = new DebugFrame(connection);
        return formatter;
    }

    /**
     * 调试命令.
     */
    public void debugCommand() {
        if (hasCommandText()) {
            try {
                getFormatter().debugSql(sqlEditor.getText());
            } catch (HgException e1) {
                ErrorDialog.show(e1);
            }
        }
    }

    /**
     * 运行命令.
     */
    public void runCommand() {
        String command;
        // Cleared up front so callers such as applyCrossAnalysis can tell from null that this run
        // produced no rows.
        resultSet = null;
        // A selection takes priority, so only the highlighted text runs; hasCommandText still
        // checks the whole editor.
        if (sqlEditor.getSelectedText() != null) {
            command = sqlEditor.getSelectedText();
        } else {
            command = sqlEditor.getText();
        }
        if (hasCommandText()) {
            long t1 = System.currentTimeMillis();
            try {
                connection.execute(command);
                // Elapsed time covers only execute, not building the table or XML view.
                long t2 = System.currentTimeMillis();
                StringBuffer message = new StringBuffer();
                resultSet = null;
                // The divider position is saved before the lower component is swapped and restored
                // afterwards, so the split keeps the user's size.
                int divPos = splitPane.getDividerLocation();
                if (connection.lastResult != null) {
                    resultSet = connection.lastResult;
                    // A result whose only column is named XML is parsed from its first cell and
                    // shown as a tree; any other result goes into a fresh table model.
                    if (resultSet.fieldSize() == 1 && resultSet.fieldAt(0).name.equals("XML")) {
                        xmlView.setDocument(DocumentHelper.parseText((String)resultSet.getCellValue(0, 0)));
                        splitPane.setRightComponent(xmlView);
                    } else {
                        RowSetTableModel model = new RowSetTableModel(connection.lastResult);
                        resultTable.setModel(model);
                        splitPane.setRightComponent(tableScroll);
                    }
                    message.append(new StringBuffer("查询到").append(connection.lastResult.size()).toString()).append("条记录");
                } else if (connection.getUpdateCount() > -1) {
                    splitPane.setRightComponent(emptyPanel);
                    message.append("执行完成,影响").append(connection.getUpdateCount()).append("条记录");
                } else {
                    splitPane.setRightComponent(emptyPanel);
                    message.append("执行完成");
                }
                splitPane.setDividerLocation(divPos);
                message.append(",耗时").append(t2 - t1).append("毫秒");
                setStatus(message.toString());
                // Reached only when nothing above threw, so failed commands are never added to
                // history.
                addToHistory(command);
            } catch (Exception e) {
                ErrorDialog.show(e);
            }
        }
    }
    /**
     * 把命令加入输入历史.
     * @param command 命令
     */
    private void addToHistory(String command) {
        boolean found = false;
        // Exact text comparison: commands that differ only in whitespace become separate entries,
        // and repeats of an identical command are skipped.
        for (int i=0; i<historyBox.getItemCount(); ++i) {
            if (historyBox.getItemAt(i).equals(command)) {
                found = true;
                break;
            }
        }
        if (!found) {
            historyBox.addItem(command);
        }
    }

    private boolean hasCommandText() {
        // Any non-empty text passes, whitespace included; on empty text a modal error with no
        // parent window is shown and false is returned.
        if (sqlEditor.getText().length() > 0) {
            return true;
        } else {
            JOptionPane.showMessageDialog(null, "命令不能为空", "错误", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
}
