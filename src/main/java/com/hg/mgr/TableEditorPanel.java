/*
 * Builds a tabbed Swing editor for one database table that shows its data, columns, triggers,
 * indexes and its primary, unique, check and foreign-key constraints, and turns each edit or
 * toolbar action into SQL text run on the shared connection. createPanel builds every tab. The tab
 * builders store the column grid, each constraint grid and their count labels in fields that the
 * selection handlers and the reload methods read later, so those handlers depend on createPanel
 * having run. Each structural change runs one statement and then re-queries the matching sys.v_*
 * view through reloadColumns or reloadConstraints, so the grids always show what the database
 * reports. The schema item's schemaName (XML, HTML, JDBC or any other) decides which extra clauses
 * a column edit carries and which column dialog is built, while row reads, deletes and updates go
 * through queryRows, deleteRow and setValue.
 */
package com.hg.mgr;

import com.talvezo.util.HgException;
import com.talvezo.util.RowFilterUtil;
import com.talvezo.util.TextUtils;
import com.hg.data.ColumnDef;
import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.SqlText;
import com.hg.swing.ActionBase;
import com.hg.swing.DbConnection;
import com.hg.swing.ErrorDialog;
import com.hg.swing.RecordSetDialog;
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;
import com.hg.swing.StatusLabel;
import com.hg.swing.ToolAction;
import com.hg.swing.dialog.CrossAnalysisDialog;
import com.hg.swing.dialog.CrossAnalysisParams;
import com.hg.swing.dialog.CrossAnalysisRunner;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

/**
 * 表结构管理面板
 */
public class TableEditorPanel extends ObjectNode {

    /**
     * The schema item is kept because every statement built here qualifies the table name with it;
     * copyEnabled is the inherited flag, switched on for table nodes.
     */
    public TableEditorPanel(VDBMgr mgr,SchemaItem schema,String tableName,DbConnection conn){
        super(mgr, conn, tableName);
        this.schema=schema;
        copyEnabled=true;
    }

    /**
     * Builds the column tab: a toolbar of seven buttons, a grid over this table's rows of
     * sys.v_<schemaName>_table_column, and a count label. The grid model gets a listener that
     * turns each cell edit into an alter table ... modify statement, and reloadColumns re-reads
     * the view after every toolbar change. Sets columnTable and columnCountLabel, which the
     * toolbar handlers and reloadColumns need.
     */
    private JPanel createColumnPanel() throws HgException{
        JPanel columnPanel=new JPanel(new BorderLayout());

        JToolBar toolBar=new JToolBar();
        toolBar.setRollover(true);
        columnPanel.add(toolBar, BorderLayout.NORTH);

        // Opens the schema-specific column dialog through refreshDdl, then re-queries the column
        // list at once; if refreshDdl throws, the error is shown and the grid is not reloaded.
        JButton button=new JButton(Resource.getIcon("new"));
        button.setToolTipText("新建");
        button.addActionListener(new ActionBase(this){

            @Override
            public void actionPerformed(ActionEvent e){
                try{
                    ((TableEditorPanel)source).refreshDdl();
                    reloadColumns();
                }catch(HgException ex){
                    ErrorDialog.show(ex);
                }
            }

        });
        toolBar.add(button);

        button=new JButton(Resource.getIcon("add"));
        button.setToolTipText("添加");
        button.addActionListener(new ActionBase(this){

            @Override
            public void actionPerformed(ActionEvent e){
                try{
                    // A null reply means the prompt was cancelled, and then nothing happens. Text
                    // that is not an integer shows the parse error and leaves count at 0, so no
                    // column is added but the grid is still reloaded. Zero or a negative number is
                    // skipped the same way.
                    String s=JOptionPane.showInputDialog(null, "字段数量");
                    if(s!=null){
                        int count=0;
                        try{
                            count=Integer.parseInt(s);
                        }catch(Exception ex){
                            ErrorDialog.show(ex);
                        }
                        if(count>0){
                            ((TableEditorPanel)source).addColumns(count);
                        }
                        reloadColumns();
                    }
                }catch(HgException ex){
                    ErrorDialog.show(ex);
                }
            }

        });
        toolBar.add(button);

        button=new JButton(Resource.getIcon("delete"));
        button.setToolTipText("删除");
        button.addActionListener(new ActionBase(this){

            @Override
            public void actionPerformed(ActionEvent e){
                TableEditorPanel editor=(TableEditorPanel)source;
                JTable columnTable=editor.columnTable;
                // With no rows selected nothing happens. Each selected row is dropped by its own
                // statement, so a failed drop is shown and the loop goes on with the next row;
                // some columns can be dropped while others fail, and the summary message appears
                // either way.
                if(columnTable.getSelectedRows().length>0){
                    int result=JOptionPane.showConfirmDialog(null, "确实要删除吗?", "删除", JOptionPane.YES_NO_OPTION);
                    // 0 is JOptionPane.YES_OPTION; No or closing the dialog leaves the columns
                    // untouched.
                    if(result==0){
                        // The indexes point into the model's current row set, which is not
                        // replaced until reloadColumns runs after the loop, so each index still
                        // matches the row the user selected.
                        int[] selectedRows=columnTable.getSelectedRows();
                        RowSet columns=((RowSetTableModel)columnTable.getModel()).rowSet;
                        for(int i=0;i<selectedRows.length;i++){
                            try{
                                editor.dropColumn(columns.get(selectedRows[i]));
                            }catch(HgException ex){
                                ErrorDialog.show(ex);
                            }
                        }

                        JOptionPane.showMessageDialog(null, "删除完成");

                        reloadColumns();
                    }
                }
            }
        });
        toolBar.add(button);

        // The index, primary-key, unique-key and foreign-key buttons all act on the rows currently
        // selected in this column grid; see addIndex, addKeyConstraint and addForeignKey.
        button=new JButton(Resource.getIcon("index"));
        button.setToolTipText("创建索引");
        button.addActionListener(new ActionBase(this){

            @Override
            public void actionPerformed(ActionEvent e){
                addIndex();
            }
        });
        toolBar.add(button);

        button=new JButton(Resource.getIcon("pk"));
        button.setToolTipText("设为主键");
        button.addActionListener(new ActionBase(this){

            @Override
            public void actionPerformed(ActionEvent e){
                addKeyConstraint(true);
            }

        });
        toolBar.add(button);

        button=new JButton(Resource.getIcon("uk"));
        button.setToolTipText("设为唯一键");
        button.addActionListener(new ActionBase(this){

            @Override
            public void actionPerformed(ActionEvent e){
                addKeyConstraint(false);
            }

        });
        toolBar.add(button);

        button=new JButton(Resource.getIcon("fk"));
        button.setToolTipText("设为外键");
        button.addActionListener(new ActionBase(this){

            @Override
            public void actionPerformed(ActionEvent e){
                addForeignKey();
            }

        });
        toolBar.add(button);

        // reloadColumns runs this same query later, so the first grid and every refresh list the
        // same fields.
        RowSet columns=queryColumns();

        RowSetTableModel columnTableModel=new RowSetTableModel(columns);

        // Reads the dictionary comment of each column of the view behind this grid,
        // SYS.V_<schemaName>_TABLE_COLUMN, into a map keyed by column name and hands it to the
        // model; a repeated name keeps the last comment.
        RowSet comments=connection.query(
                "select column_name, column_comment from sys.v_dic_column where schema_name='SYS' and table_name='V_"
                        + schema.schemaName + "_TABLE_COLUMN'");
        HashMap cmtMap=new HashMap();
        for(int i=0;i<comments.size();i++){
            Row row=comments.get(i);
            cmtMap.put(row.getString("COLUMN_NAME"), row.getString("COLUMN_COMMENT"));
        }
        columnTableModel.comments=cmtMap;

        // Model columns 0, 1 and 3 are marked editable; which view fields these are depends on the
        // column order of the v_*_table_column view.
        columnTableModel.editableColumns=new int[]{0, 1, 3};

        // The model calls this for each edited cell with the row, the edited field and the new
        // value. A COMMENT edit becomes a comment on table_column statement. Any other edit
        // restates the whole column definition, taking the new value for the edited field and the
        // row's current values for every other part. The row is updated only after execute
        // returns.
        columnTableModel.listener=new NoOpListener(){

            public void onChange(Row row,Field f,Object value) throws HgException{
                if(f.name.equals("COMMENT")){
                    connection.execute("comment on table_column " + schema.name + "." + name + "." + row.get("COLUMN_NAME")
                            + " is " + SqlText.quote(value.toString()));
                    return;
                }

                // Example: renaming column A of type INT to B in an ordinary schema gives alter
                // table S.T modify A TO B INT; in a JDBC schema the text goes on with field_exp
                // and the quoted expression.
                StringBuffer sb=new StringBuffer("alter table ");
                sb.append(schema.name).append(".").append(name);
                sb.append(" modify ");
                sb.append(row.get("COLUMN_NAME"));
                sb.append(" TO ");
                // 字段名
                if(f.name.equals("COLUMN_NAME")){
                    sb.append(value);
                }else{
                    sb.append(row.get("COLUMN_NAME"));
                }
                sb.append(" ");

                // 类型
                if(f.name.equals("DATA_TYPE_NAME")){
                    sb.append(value);
                }else{
                    sb.append(row.get("DATA_TYPE_NAME"));
                }

                // XML and HTML columns also restate format, element and attribute. Element and
                // attribute pass through SqlText.quote, while format is appended as it is.
                if(schema.schemaName.equals("XML") || schema.schemaName.equals("HTML")){
                    sb.append(" format ");

                    if(f.name.equals("FORMAT")){
                        sb.append(value);
                    }else{
                        sb.append(row.get("FORMAT"));
                    }

                    sb.append(" element ");
                    if(f.name.equals("ELEMENT")){
                        sb.append(SqlText.quote((String)value));
                    }else{
                        sb.append(SqlText.quote((String)row.get("ELEMENT")));
                    }

                    sb.append(" attribute ");

                    if(f.name.equals("ATTRIBUTE")){
                        sb.append(SqlText.quote((String)value));
                    }else{
                        sb.append(SqlText.quote((String)row.get("ATTRIBUTE")));
                    }
                }else if(schema.schemaName.equals("JDBC")){
                    // 字段表达式
                    sb.append(" field_exp ");

                    if(f.name.equals("FIELD_EXP")){
                        sb.append(SqlText.quote((String)value));
                    }else{
                        sb.append(SqlText.quote((String)row.get("FIELD_EXP")));
                    }
                }

                // sequence
                if(row.getString("SEQUENCE_NAME", "").length()>0){
                    // Sequence and not-null are read from the row as it stands; an empty or
                    // missing SEQUENCE_NAME leaves the sequence clause out.
                    sb.append(" sequence ").append(row.getString("SEQUENCE_NAME"));
                }

                // 是否非空
                if(row.getString("NOTNULL", "").toLowerCase().equals("true")){
                    // NOTNULL matches the text true in any letter case; any other value, or a
                    // missing one, leaves the column nullable in the statement.
                    sb.append(" not null");
                }

                // If execute throws, the exception goes back to the model's caller and the next
                // line is skipped, so the row keeps its old value.
                connection.execute(sb.toString());

                row.set(f.name, value);
            }
        };
        // AUTO_RESIZE_OFF keeps each column at its own width and lets the grid scroll sideways
        // instead of squeezing all the fields into view.
        columnTable=new JTable(columnTableModel);
        columnTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        columnTable.setRowHeight(20);

        // View column 4 is edited through a data-type combo box, and for XML and HTML schemas view
        // column 5 gets the element-type choices. Both indexes assume the column order of the
        // v_*_table_column view.
        TableColumn tc=columnTable.getColumnModel().getColumn(4);
        tc.setCellEditor(new DefaultCellEditor(new DataTypeComboBox()));
        // XML元素类型选择
        if(schema.schemaName.equals("XML") || schema.schemaName.equals("HTML")){
            tc=columnTable.getColumnModel().getColumn(5);
            tc.setCellEditor(new DefaultCellEditor(XmlMappingTable.createElementTypeModel()));
        }

        JScrollPane scrollPane=new JScrollPane(columnTable);
        columnPanel.add(scrollPane, BorderLayout.CENTER);

        columnCountLabel=new StatusLabel("查询到" + columns.size() + "条");
        columnPanel.add(columnCountLabel, BorderLayout.SOUTH);

        return columnPanel;
    }

    /**
     * Count labels for the five constraint tabs. createConstraintPanel sets them and
     * reloadConstraints rewrites them.
     */
    private StatusLabel primaryKeyCountLabel,uniqueKeyCountLabel,checkCountLabel,foreignKeyCountLabel,referenceCountLabel;

    /**
     * Builds one constraint tab for a type code: P for primary key, U for unique, C for check, F
     * for foreign keys declared on this table, and R for foreign keys in other tables that
     * reference it. The code chooses the toolbar wiring, the sys view query and the dictionary
     * view used for comments. At the end the grid and label are stored in the matching fields for
     * dropConstraints, setConstraintsEnabled and reloadConstraints. Only check constraints get a
     * New button here; the other kinds are created from the column tab.
     */
    private JPanel createConstraintPanel(String type) throws HgException{
        JPanel panel=new JPanel(new BorderLayout());

        JToolBar toolBar=new JToolBar();
        toolBar.setRollover(true);
        panel.add(toolBar, BorderLayout.NORTH);

        if(type.equals("C")){
            JButton button=new JButton(Resource.getIcon("new"));
            button.setToolTipText("新建");
            button.addActionListener(new ActionBase(this){

                @Override
                public void actionPerformed(ActionEvent e){
                    try{
                        addCheckConstraint();
                    }catch(Exception ex){
                        ErrorDialog.show(ex);
                    }
                }

            });
            toolBar.add(button);
        }

        JButton button=new JButton(Resource.getIcon("delete"));
        button.setToolTipText("删除");
        JButton startButton=new JButton(Resource.getIcon("start"));
        startButton.setToolTipText("启用");
        JButton stopButton=new JButton(Resource.getIcon("stop"));
        stopButton.setToolTipText("停用");
        // Delete, enable and disable pass this tab's type code on to the shared handlers, so each
        // button acts only on its own tab's grid.
        if(type.equals("P")){
            button.addActionListener(new ActionBase(this){

                @Override
                public void actionPerformed(ActionEvent e){
                    dropConstraints("P");
                }

            });

            startButton.addActionListener(new ActionBase(this){

                @Override
                public void actionPerformed(ActionEvent e){
                    setConstraintsEnabled("P",true);
                }

            });

            stopButton.addActionListener(new ActionBase(this){

                @Override
                public void actionPerformed(ActionEvent e){
                    setConstraintsEnabled("P",false);
                }

            });
        }else if(type.equals("U")){
            button.addActionListener(new ActionBase(this){

                @Override
                public void actionPerformed(ActionEvent e){
                    dropConstraints("U");
                }

            });

            startButton.addActionListener(new ActionBase(this){

                @Override
                public void actionPerformed(ActionEvent e){
                    setConstraintsEnabled("U",true);
                }

            });

            stopButton.addActionListener(new ActionBase(this){

                @Override
                public void actionPerformed(ActionEvent e){
                    setConstraintsEnabled("U",false);
                }

            });
        }else if(type.equals("C")){
            button.addActionListener(new ActionBase(this){

                @Override
                public void actionPerformed(ActionEvent e){
                    dropConstraints("C");
                }

            });

            startButton.addActionListener(new ActionBase(this){

                @Override
                public void actionPerformed(ActionEvent e){
                    setConstraintsEnabled("C",true);
                }

            });

            stopButton.addActionListener(new ActionBase(this){

                @Override
                public void actionPerformed(ActionEvent e){
                    setConstraintsEnabled("C",false);
                }

            });
        }else if(type.equals("F")){// 外键, from 子表
            button.addActionListener(new ActionBase(this){

                @Override
                public void actionPerformed(ActionEvent e){
                    dropConstraints("F");
                }

            });

            startButton.addActionListener(new ActionBase(this){

                @Override
                public void actionPerformed(ActionEvent e){
                    setConstraintsEnabled("F",true);
                }

            });

            stopButton.addActionListener(new ActionBase(this){

                @Override
                public void actionPerformed(ActionEvent e){
                    setConstraintsEnabled("F",false);
                }

            });
        }else if(type.equals("R")){// 外键, from 父表
            button.addActionListener(new ActionBase(this){

                @Override
                public void actionPerformed(ActionEvent e){
                    dropConstraints("R");
                }

            });

            startButton.addActionListener(new ActionBase(this){

                @Override
                public void actionPerformed(ActionEvent e){
                    setConstraintsEnabled("R",true);
                }

            });

            stopButton.addActionListener(new ActionBase(this){

                @Override
                public void actionPerformed(ActionEvent e){
                    setConstraintsEnabled("R",false);
                }

            });
        }

        toolBar.add(button);
        toolBar.add(startButton);
        toolBar.add(stopButton);

        JTable table;
        RowSet constraints=null;
        // viewName names the SYS view whose dictionary comments describe this grid. F and R both
        // read V_TABLE_FOREIGNKEY.
        String viewName="V_TABLE_";
        // The first selected column is always the constraint name, and dropConstraints,
        // setConstraintsEnabled and the comment listener read it at position 0, so
        // reloadConstraints has to select the same lists.
        if(type.equals("P")){
            viewName+="PRIMARYKEY";

            constraints=connection.query("select pk_name,fields,enable,comment from sys.v_table_primarykey where schema_name='"
                    + schema + "' and table_name='" + name + "'");
        }else if(type.equals("U")){
            viewName+="UNIQUE";

            constraints=connection.query("select unique_name,fields,enable,comment from sys.v_table_unique where schema_name='"
                    + schema + "' and table_name='" + name + "'");
        }else if(type.equals("C")){
            viewName+="CHECK";

            constraints=connection.query("select check_name,condition,enable,comment from sys.v_table_check where schema_name='"
                    + schema + "' and table_name='" + name + "'");
        }else if(type.equals("F")){
            viewName+="FOREIGNKEY";

            constraints=connection.query(
                    "select fk_name,fields,ref_schema_name,ref_table_name,ref_fields,enable,comment from sys.v_table_foreignkey where schema_name='"
                            + schema + "' and table_name='" + name + "'");
        }else if(type.equals("R")){
            viewName+="FOREIGNKEY";

            // R filters on ref_schema_name and ref_table_name instead of the owning table, and its
            // rows also carry the child table's schema_name and table_name, which dropConstraints
            // and setConstraintsEnabled use to alter the referencing table.
            constraints=connection
                    .query("select fk_name,schema_name, table_name, fields,ref_fields,enable,comment from sys.v_table_foreignkey where ref_schema_name='"
                            + schema + "' and ref_table_name='" + name + "'");
        }

        RowSetTableModel tableModel=new RowSetTableModel(constraints);

        RowSet comments=connection.query(
                "select column_name, column_comment from sys.v_dic_column where schema_name='SYS' and table_name='"
                        + viewName + "'");
        HashMap cmtMap=new HashMap();
        for(int i=0;i<comments.size();i++){
            Row row=comments.get(i);
            cmtMap.put(row.getString("COLUMN_NAME"), row.getString("COLUMN_COMMENT"));
        }
        tableModel.comments=cmtMap;
        // Reference rows belong to other tables, so this grid is marked not editable.
        if(type.equals("R")){
            tableModel.editable=false;
        }

        // Only COMMENT edits run SQL; edits to any other field do nothing. The constraint kind
        // comes from the name field the row has. For example, a row with PK_NAME PK1 on table S.T
        // gives comment on KEY_PRIMARY S.T.PK1 is, followed by the quoted text. F and R rows both
        // have FK_NAME and map to KEY_FOREIGN.
        tableModel.listener=new NoOpListener(){

            public void onChange(Row row,Field f,Object value) throws HgException{
                if(f.name.equals("COMMENT")){
                    String type="";
                    if(row.fieldIndex("PK_NAME")>=0){
                        type="KEY_PRIMARY";
                    }else if(row.fieldIndex("UNIQUE_NAME")>=0){
                        type="KEY_UNIQUE";
                    }else if(row.fieldIndex("CHECK_NAME")>=0){
                        type="KEY_CHECK";
                    }else if(row.fieldIndex("FK_NAME")>=0){
                        type="KEY_FOREIGN";
                    }

                    connection.execute(
                            "comment on " + type + " " + schema.name + "." + name + "." + row.get(0) + " is " + SqlText.quote(value.toString()));
                    return;
                }
            }
        };
        table=new JTable(tableModel);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setRowHeight(20);
        JScrollPane scrollPane=new JScrollPane(table);
        panel.add(scrollPane, BorderLayout.CENTER);

        StatusLabel statusLabel=new StatusLabel("查询到" + constraints.size() + "条");
        panel.add(statusLabel, BorderLayout.SOUTH);

        // Stores this grid and label by type. Later handlers for the same type look them up here,
        // so createConstraintPanel must have run for a type before its buttons or
        // reloadConstraints are used.
        if(type.equals("P")){
            primaryKeyTable=table;
            primaryKeyCountLabel=statusLabel;
        }else if(type.equals("U")){
            uniqueKeyTable=table;
            uniqueKeyCountLabel=statusLabel;
        }else if(type.equals("C")){
            checkTable=table;
            checkCountLabel=statusLabel;
        }else if(type.equals("F")){
            foreignKeyTable=table;
            foreignKeyCountLabel=statusLabel;
        }else if(type.equals("R")){
            referenceTable=table;
            referenceCountLabel=statusLabel;
        }
        return panel;
    }

    private IndexPanel indexPanel;

    /**
     * Hands the index tab to IndexPanel, scoped to this table with indexKind 0, and keeps the
     * panel so that refreshIndexPanel can reload it after addIndex.
     */
    private Component createIndexPanel() throws HgException{
        indexPanel=new IndexPanel(manager, schema, connection);
        indexPanel.tableName=name;
        indexPanel.indexKind=0;
        return indexPanel.createPanel();
    }

    protected void refreshIndexPanel(){
        indexPanel.refresh();
    }

    /**
     * Asks for a name (default CK), lets the user build a condition in QueryDialog over this
     * table's columns, adds it as a check constraint and reloads the C tab. Cancelling either
     * dialog changes nothing. An empty condition throws HgException, which the New button's
     * handler shows.
     */
    protected void addCheckConstraint() throws HgException{
        Object defaultVal=null;
        String name=JOptionPane.showInputDialog(null, "校验名称", "CK");
        if(name!=null){
            // getColumnNames reloads the column list from the database, so the dialog offers the
            // current columns.
            QueryDialog dialog=new QueryDialog(connection, getPrefix(), "", getColumnNames(), getDefaultValues());
            dialog.setTitle("校验条件");
            dialog.setVisible(true);

            if(dialog.accepted){
                String sql=dialog.buildCondition();
                if(sql.length()<=0){
                    throw new HgException("校验条件不能为空");
                }
                // For example, name CK1 and condition A>0 give alter table S.T add constraint CK1
                // check (A>0).
                sql="alter table " + getPrefix() + " add constraint " + name + " check (" + dialog.buildCondition()
                        + ")";
                connection.execute(sql);

                reloadConstraints("C");
            }
        }
    }

    /**
     * Joins the names of the selected column-grid rows with commas, adds a primary-key or unique
     * constraint over them, and reloads the matching tab. The default unique name is UK_ plus the
     * names joined by underscores: selecting A and B offers UK_A_B and runs alter table S.T add
     * constraint UK_A_B unique (A,B). Cancelling the name prompt does nothing, and SQL errors are
     * shown without reloading.
     */
    protected void addKeyConstraint(boolean isPrimary){
        JTable columnTable=this.columnTable;
        if(columnTable.getSelectedRows().length>0){
            int[] selectedRows=columnTable.getSelectedRows();
            RowSet columns=((RowSetTableModel)columnTable.getModel()).rowSet;

            StringBuffer cols=new StringBuffer();
            for(int i=0;i<selectedRows.length;i++){
                if(i>0){
                    cols.append(",");
                }
                try{
                    cols.append(columns.get(selectedRows[i]).get("COLUMN_NAME"));
                }catch(HgException ex){
                    ErrorDialog.show(ex);
                }
            }
            Object defaultVal=null;
            String keyName=null;
            if(isPrimary){
                keyName=JOptionPane.showInputDialog(null, "主键名称", "PK");
            }else{
                keyName=JOptionPane.showInputDialog(null, "唯一键名称",
                        "UK_" + TextUtils.replace(cols.toString(), ",", "_"));
            }
            if(keyName!=null){
                StringBuffer sb=new StringBuffer("alter table ");
                sb.append(schema.name).append(".").append(name);
                sb.append(" add constraint ").append(keyName);
                if(isPrimary){
                    sb.append(" primary key (");
                }else{
                    sb.append(" unique (");
                }
                sb.append(cols.toString());
                sb.append(")");
                try{
                    connection.execute(sb.toString());

                    reloadConstraints(isPrimary ? "P" : "U");
                }catch(HgException ex){
                    ErrorDialog.show(ex);
                }
            }
        }else{
            JOptionPane.showMessageDialog(null, "请选择字段");
        }
    }

    /**
     * Creates an index over the selected columns with the default name INX_<table>_<columns>. For
     * example, columns A and B of table T in schema S give create index S.INX_T_A_B on T(A,B). On
     * success only the index tab is refreshed; with no selection the user is asked to pick fields.
     */
    protected void addIndex(){
        JTable columnTable=this.columnTable;
        if(columnTable.getSelectedRows().length>0){
            int[] selectedRows=columnTable.getSelectedRows();
            RowSet columns=((RowSetTableModel)columnTable.getModel()).rowSet;

            StringBuffer cols=new StringBuffer();
            for(int i=0;i<selectedRows.length;i++){
                if(i>0){
                    cols.append(",");
                }
                try{
                    cols.append(columns.get(selectedRows[i]).get("COLUMN_NAME"));
                }catch(HgException ex){
                    ErrorDialog.show(ex);
                }
            }
            Object defaultVal=null;

            String indexName=JOptionPane.showInputDialog(null, "索引名称",
                    "INX_" + name + "_" + TextUtils.replace(cols.toString(), ",", "_"));

            if(indexName!=null){
                StringBuffer sb=new StringBuffer("create index ");
                sb.append(schema.name).append(".").append(indexName);
                sb.append(" on ").append(name);
                sb.append("(");
                sb.append(cols.toString());
                sb.append(")");
                try{
                    connection.execute(sb.toString());

                    refreshIndexPanel();
                }catch(HgException ex){
                    ErrorDialog.show(ex);
                }
            }
        }else{
            JOptionPane.showMessageDialog(null, "请选择字段");
        }
    }

    /**
     * Adds a foreign key from the selected columns. The head of the statement, alter table S.T add
     * constraint FK_... foreign key (cols) references, is built first. CrossAnalysisDialog then
     * picks the target, CrossAnalysisRunner maps the selected fields onto it, and the runner's
     * result text is appended after references. Declining either dialog drops the half-built
     * statement without running anything; on success the F tab is reloaded.
     */
    protected void addForeignKey(){
        JTable columnTable=this.columnTable;
        if(columnTable.getSelectedRows().length>0){
            int[] selectedRows=columnTable.getSelectedRows();
            // 当前表选定字段
            RowSet columns=((RowSetTableModel)columnTable.getModel()).rowSet;

            StringBuffer cols=new StringBuffer();
            // Field objects for the selected columns, given to CrossAnalysisRunner together with
            // the chosen target and its fields.
            ArrayList selectedFields=new ArrayList();
            for(int i=0;i<selectedRows.length;i++){
                if(i>0){
                    cols.append(",");
                }
                try{
                    cols.append(columns.get(selectedRows[i]).get("COLUMN_NAME"));
                    selectedFields.add(new Field(columns.get(selectedRows[i]).getString("COLUMN_NAME")));
                }catch(HgException ex){
                    ErrorDialog.show(ex);
                }
            }

            String keyName=JOptionPane.showInputDialog(null, "外键名称",
                    "FK_" + TextUtils.replace(cols.toString(), ",", "_"));

            if(keyName!=null){
                StringBuffer sb=new StringBuffer("alter table ");
                sb.append(schema.name).append(".").append(name);
                sb.append(" add constraint ").append(keyName);
                sb.append(" foreign key (");
                sb.append(cols.toString());
                sb.append(") references ");
                // 参照表
                CrossAnalysisDialog dialog=new CrossAnalysisDialog(connection);
                dialog.setVisible(true);
                if(dialog.accepted){
                    CrossAnalysisParams params=dialog.getParams();
                    try{
                        CrossAnalysisRunner runner=new CrossAnalysisRunner(params.getTarget(),
                                params.getFields(), selectedFields);
                        runner.setVisible(true);
                        if(runner.accepted){
                            sb.append(runner.getResult());

                            connection.execute(sb.toString());

                            reloadConstraints("F");
                        }
                    }catch(HgException ex){
                        ErrorDialog.show(null, ex);
                    }
                }
            }
        }else{
            JOptionPane.showMessageDialog(null, "请选择字段");
        }
    }

    /**
     * Returns the table-level toolbar actions: batch delete and batch edit over the current
     * filter, commit, rollback, reloading the data file, and a view of the raw data table. Most of
     * them run one statement and then call refresh, and every one shows its errors in a dialog.
     */
    protected ArrayList getToolActions(){
        ArrayList toolActions=new ArrayList();

        toolActions.add(new ToolAction("批量删除", Resource.getIcon("batdel"), this){

            @Override
            public void actionPerformed(ActionEvent e){
                try{
                    int result=JOptionPane.showConfirmDialog(null, "确实要删除吗?", "批量删除", JOptionPane.YES_NO_OPTION);
                    if(result==0){
                        // The text from buildWhereClause is appended right after the table name,
                        // so the current filter limits the delete; refresh runs whether or not the
                        // delete was confirmed.
                        connection.execute("delete from " + getPrefix() + buildWhereClause());
                    }

                    refresh();
                }catch(HgException ex){
                    ErrorDialog.show(ex);
                }
            }

        });

        toolActions.add(new ToolAction("批量修改", Resource.getIcon("batedit"), this){

            @Override
            public void actionPerformed(ActionEvent e){
                try{
                    // refreshData opens the batch-edit dialog with the current filter; refresh
                    // then re-reads the grid.
                    refreshData();

                    refresh();
                }catch(HgException ex){
                    ErrorDialog.show(ex);
                }
            }

        });

        toolActions.add(new ToolAction("提交表", Resource.getIcon("commit"), this){

            @Override
            public void actionPerformed(ActionEvent e){
                try{
                    connection.execute("commit table " + getPrefix());

                    refresh();
                }catch(HgException ex){
                    ErrorDialog.show(ex);
                }
            }

        });

        toolActions.add(new ToolAction("回滚表", Resource.getIcon("rollback"), this){

            @Override
            public void actionPerformed(ActionEvent e){
                try{
                    connection.execute("rollback table " + getPrefix());

                    refresh();
                }catch(HgException ex){
                    ErrorDialog.show(ex);
                }
            }

        });

        toolActions.add(new ToolAction("重新装载数据文件", Resource.getIcon("reload"), this){

            @Override
            public void actionPerformed(ActionEvent e){
                try{
                    connection.execute("alter table " + getPrefix() + " reload");

                    refresh();
                }catch(HgException ex){
                    ErrorDialog.show(ex);
                }
            }

        });

        // 原始数据表的名称为表名后加一个$符号
        toolActions.add(new ToolAction("查看原始数据", Resource.getIcon("primary"), this){

            @Override
            public void actionPerformed(ActionEvent e){
                try{
                    String sql;

                    // A prefix that ends in @ keeps the @ after the $: S.T@ reads S.T$@, and S.T
                    // reads S.T$. The result is shown in a dialog, and the grid is not refreshed.
                    String tmpName=getPrefix();
                    if(tmpName.endsWith("@")){
                        tmpName=tmpName.substring(0, tmpName.length()-1);
                        sql="select * from " + tmpName + "$@";
                    }else{
                        sql="select * from " + tmpName + "$";
                    }
                    RowSet result=connection.query(sql);

                    RecordSetDialog.showRecordSet(result);
                }catch(HgException ex){
                    ErrorDialog.show(ex);
                }
            }

        });

        return toolActions;
    }

    /**
     * Batch-edit dialog, created on first use by initDataPanel and reused afterwards.
     */
    private RecordDialog dataPanel;

    /**
     * Builds the dialog only once, with the column list that ensureColumns loads at that moment.
     */
    private void initDataPanel() throws HgException{
        if(dataPanel==null){
            ensureColumns();

            dataPanel=new RecordDialog(schema.name, name, columns, connection, true);
        }
    }

    /**
     * Each call gives the dialog the current where clause, so the batch edit sees the filter in
     * use now rather than the one from its first opening.
     */
    protected void refreshData() throws HgException{
        initDataPanel();

        dataPanel.whereClause=buildWhereClause();
        dataPanel.showBatchEdit();
    }

    /**
     * Trigger tab, handed to TriggerPanel for this table with mode 0.
     */
    private Component createTriggerPanel() throws HgException{
        TriggerPanel triggerPanel=new TriggerPanel(manager, schema, connection);
        triggerPanel.tableName=name;
        triggerPanel.mode=0;

        return triggerPanel.createPanel();
    }

    /**
     * Builds all nine tabs in a fixed order and keeps the tab pane in the inherited component
     * field as well as returning it. The data tab comes from ObjectNode; if building it fails, the
     * error is shown and an empty panel takes its place so the structural tabs still open. The
     * later tab builders pass HgException out of this method, and they are the ones that set the
     * grid and label fields the handlers rely on.
     */
    public JComponent createPanel() throws HgException{
        JTabbedPane tabPanel=new JTabbedPane();
        JComponent dataPanel;

        try{
            // The click listener below is attached to the inherited table grid after
            // super.createPanel has built the data view.
            dataPanel=super.createPanel();

            // 单击URL地址时打开
            table.addMouseListener(new MouseListener(){
                public void mouseClicked(MouseEvent evt){
                    if(evt.getClickCount()==1){
                        String str;
                        try{
                            str=(String)table.getValueAt(table.getSelectedRow(), table.getSelectedColumn());

                            if(str!=null){
                                if(str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://") || str.toLowerCase().startsWith("ftp://")){
                                    try {
                                        // A malformed URI, or a platform without browse support,
                                        // throws here, and the error is shown instead of being
                                        // ignored.
                                        Desktop.getDesktop().browse(new URI(str));
                                    } catch (Exception x) {
                                        ErrorDialog.show(x);
                                    }
                                }
                            }
                        }catch(Exception ignore){
                        }
                    }
                }

                public void mousePressed(final MouseEvent evt){
                }

                public void mouseReleased(final MouseEvent evt){
                }

                public void mouseEntered(MouseEvent evt){
                }

                public void mouseExited(MouseEvent evt){
                }
            });
        }catch(Exception ex){
            ErrorDialog.show(null, ex);
            dataPanel=new JPanel();
        }

        tabPanel.addTab("数据", Resource.getIcon("data"), dataPanel);
        tabPanel.addTab("字段", Resource.getIcon("column"), createColumnPanel());
        tabPanel.addTab("触发器", Resource.getIcon("trigger"), createTriggerPanel());
        tabPanel.addTab("索引", Resource.getIcon("index"), createIndexPanel());
        tabPanel.addTab("主键", Resource.getIcon("pk"), createConstraintPanel("P"));
        tabPanel.addTab("唯一", Resource.getIcon("uk"), createConstraintPanel("U"));
        tabPanel.addTab("校验", Resource.getIcon("ck"), createConstraintPanel("C"));
        tabPanel.addTab("外键", Resource.getIcon("fk"), createConstraintPanel("F"));
        tabPanel.addTab("外键引用", Resource.getIcon("fk"), createConstraintPanel("R"));

        component=tabPanel;
        return tabPanel;
    }

    /**
     * Adds count placeholder columns named f<n>, numbered on from the grid's current row count.
     * For example, with 3 rows and count 2 it runs alter table S.T add f4,f5. All the names go
     * into one statement.
     */
    protected void addColumns(int count) throws HgException{
        StringBuffer sql=new StringBuffer("alter table ");
        sql.append(schema.name).append(".");
        sql.append(name).append(" add ");

        int size=columnTable.getRowCount();
        for(int i=0;i<count;i++){
            if(i>0){
                sql.append(",");
            }
            sql.append("f").append(size+i+1);
        }

        connection.execute(sql.toString());
    }

    /**
     * Drops one column by the COLUMN_NAME of a column-grid row. For example, column C gives alter
     * table <schema>.T drop C, where <schema> is the schema object's string form.
     */
    protected void dropColumn(Row row) throws HgException{
        StringBuffer buff=new StringBuffer("alter table ");
        buff.append(schema).append(".").append(name);
        buff.append(" drop ").append(row.getString("COLUMN_NAME"));

        connection.execute(buff.toString());
    }

    /**
     * Drops each selected constraint of a type with its own statement and reloads that tab once at
     * the end. With no selection nothing is asked or run. A failed drop is shown and the loop goes
     * on, and the completion message appears anyway.
     */
    protected void dropConstraints(String type){
        JTable table=null;
        if(type.equals("P")){
            table=primaryKeyTable;
        }else if(type.equals("U")){
            table=uniqueKeyTable;
        }else if(type.equals("C")){
            table=checkTable;
        }else if(type.equals("F")){
            table=foreignKeyTable;
        }else if(type.equals("R")){
            table=referenceTable;
        }
        if(table.getSelectedRows().length>0){
            int result=JOptionPane.showConfirmDialog(null, "确实要删除吗?", "删除", JOptionPane.YES_NO_OPTION);
            if(result==0){
                int[] selectedRows=table.getSelectedRows();
                RowSet constraints=((RowSetTableModel)table.getModel()).rowSet;

                StringBuffer sb;
                Row row;
                for(int i=0;i<selectedRows.length;i++){
                    try{
                        row=constraints.get(selectedRows[i]);
                        // An R row's constraint lives on the referencing table, so the statement
                        // targets the row's SCHEMA_NAME.TABLE_NAME and FK_NAME. For example, child
                        // table S2.C with FK1 gives alter table S2.C drop Constraint FK1.
                        if(type.equals("R")){
                            sb=new StringBuffer("alter table ");
                            sb.append(row.getString("SCHEMA_NAME")).append(".");
                            sb.append(row.getString("TABLE_NAME"));
                            sb.append(" drop Constraint ").append(row.getString("FK_NAME"));
                        }else{
                            sb=new StringBuffer("alter table ");
                            sb.append(schema).append(".").append(name);
                            sb.append(" drop Constraint ").append(row.get(0).toString()); // 项名在第一列
                        }

                        connection.execute(sb.toString());
                    }catch(HgException ex){
                        ErrorDialog.show(ex);
                    }
                }

                JOptionPane.showMessageDialog(null, "删除完成");

                reloadConstraints(type);
            }
        }
    }

    /**
     * Enables or disables each selected constraint of a type, picking the target table as
     * dropConstraints does. For example, PK1 on this table gives alter table S.T disable
     * constraint PK1. There is no confirmation step; an empty selection runs nothing but still
     * reloads the tab.
     */
    protected void setConstraintsEnabled(String type,boolean enabled){
        JTable table=null;
        if(type.equals("P")){
            table=primaryKeyTable;
        }else if(type.equals("U")){
            table=uniqueKeyTable;
        }else if(type.equals("C")){
            table=checkTable;
        }else if(type.equals("F")){
            table=foreignKeyTable;
        }else if(type.equals("R")){
            table=referenceTable;
        }

        int[] selectedRows=table.getSelectedRows();
        RowSet constraints=((RowSetTableModel)table.getModel()).rowSet;

        StringBuffer sql;
        Row row;
        for(int i=0;i<selectedRows.length;i++){
            try{
                row=constraints.get(selectedRows[i]);
                if(type.equals("R")){
                    sql=new StringBuffer("alter table ");
                    sql.append(row.getString("SCHEMA_NAME")).append(".");
                    sql.append(row.getString("TABLE_NAME"));
                    sql.append(enabled ? " enable" : " disable");
                    sql.append(" constraint ").append(row.getString("FK_NAME"));
                }else{
                    sql=new StringBuffer("alter table ");
                    sql.append(schema).append(".").append(name);
                    sql.append(enabled ? " enable" : " disable");
                    sql.append(" constraint ").append(row.get(0).toString()); // 项名在第一列
                }

                connection.execute(sql.toString());
            }catch(HgException ex){
                ErrorDialog.show(ex);
            }
        }

        reloadConstraints(type);
    }

    /**
     * Replaced by a new list on every loadColumns(true).
     */
    private ArrayList columns;// 列定义
    /**
     * Column-adding dialog chosen by schema kind in initDdlBuilder, created once and reused by
     * refreshDdl.
     */
    private AddColumnDialog ddlBuilder;

    private void initDdlBuilder(){
        if(ddlBuilder==null){
            // XML and HTML share one editor and JDBC has its own; every other schema kind gets the
            // plain AddColumnDialog. The choice is fixed the first time this runs.
            if(schema.schemaName.equals("XML") || schema.schemaName.equals("HTML")){
                ddlBuilder=new XmlColumnPanel(schema.name, name, connection);
            }else if(schema.schemaName.equals("JDBC")){
                ddlBuilder=new TableFieldEditor(schema.name, name, connection);
            }else{
                ddlBuilder=new AddColumnDialog(schema.name, name, connection);
            }
        }
    }

    /**
     * Opens the column dialog in its new-entry state; the New button handler reloads the grid
     * afterwards.
     */
    protected void refreshDdl() throws HgException{
        initDdlBuilder();
        ddlBuilder.openNew();
    }

    /**
     * Selects all columns of this table and appends where plus the inherited whereClause only when
     * it is non-empty. For example, the filter A>1 gives select * from <schema>.T where A>1.
     */
    public RowSet queryRows() throws HgException{
        StringBuffer sb=new StringBuffer("select * from ");
        sb.append(schema).append(".").append(name);
        if(whereClause.length()>0){
            sb.append(" where ").append(whereClause);
        }

        RowSet rows=connection.query(sb.toString());
        return rows;
    }

    /**
     * Deletes the row matched by the condition that RowFilterUtil.toWhereClause builds from the
     * given row's values.
     */
    public void deleteRow(Row row) throws HgException{
        StringBuffer sb=new StringBuffer("delete from ");
        sb.append(schema).append(".").append(name);
        sb.append(" where ").append(RowFilterUtil.toWhereClause(row, true));

        connection.execute(sb.toString());
    }

    /**
     * Writes one cell as update <schema>.T set <field> = <value> where <condition from the row>.
     * The column is named by the field's short name, and RowFilterUtil builds the condition from
     * the row's values.
     */
    public void setValue(Row row,Field f,Object value) throws HgException{
        StringBuffer ddl=new StringBuffer("update ");
        ddl.append(schema).append(".").append(name);
        // A null value is sent as SQL null. Any other value goes through String.valueOf before
        // quoting.
        ddl.append(" set ").append(f.getShortName()).append(" = ").append(value==null ? "null" : SqlText.quote(String.valueOf(value)));
        ddl.append(" where ").append(RowFilterUtil.toWhereClause(row, true));

        connection.execute(ddl.toString());
    }

    /**
     * Fills columns from sys.v_<schemaName>_table_column when the list is still null or refresh is
     * true; otherwise the cached list stays. Each entry carries the column's name and DATA_TYPE
     * code as a ColumnDef for the XML schema kind and as a plain Field for every other kind, HTML
     * included.
     */
    public void loadColumns(boolean refresh) throws HgException{
        // 未加载或要求刷新时读取
        if(columns==null || refresh){
            // A new list is assigned, so any reference to the list taken before this call keeps
            // the earlier entries.
            columns=new ArrayList();

            StringBuffer sb=new StringBuffer("select * from sys.v_");
            sb.append(schema.schemaName);
            sb.append("_table_column ");
            sb.append("where schema_name='").append(schema).append("'");
            sb.append(" and table_name='").append(name).append("'");
            RowSet desc=connection.query(sb.toString());

            for(int i=0;i<desc.size();i++){
                Row row=desc.get(i);

                Field f;
                if(schema.schemaName.equals("XML")){
                    f=new ColumnDef(row.getString("COLUMN_NAME"), row.getInt("DATA_TYPE"));
                }else{
                    f=new Field(row.getString("COLUMN_NAME"), row.getInt("DATA_TYPE"));
                }
                columns.add(f);
            }
        }
    }

    /**
     * Passes refresh as true, so it always reloads rather than reusing the cached list, and each
     * call runs one dictionary query.
     */
    public void ensureColumns() throws HgException{
        loadColumns(true);
    }

    /**
     * Makes one explorer child per column, each wrapping a TypedField with the column's name and
     * type code; the columns are reloaded on every call.
     */
    public ArrayList getChildNodes() throws HgException{
        ArrayList children=new ArrayList();

        loadColumns(true);
        for(int i=0;i<columns.size();i++){
            Field f=(Field)columns.get(i);
            ExplorerNode node=new ExplorerNode(new TypedField(manager, f.name, f.type, connection));
            children.add(node);
        }

        return children;
    }

    /**
     * Record dialog for entering new rows and editing rows, built once by initStructurePanel.
     */
    private RecordDialog structurePanel;

    /**
     * Opens the record dialog empty so that a new row can be entered.
     */
    @Override
    protected void onNew() throws HgException{
        initStructurePanel();
        structurePanel.openNew();
    }

    private void initStructurePanel() throws HgException{
        if(structurePanel==null){
            ensureColumns();

            structurePanel=new RecordDialog(schema.name, name, columns, connection);
        }
    }

    /**
     * Opens the same record dialog filled with the given row.
     */
    protected void applyRow(Row row) throws HgException{
        initStructurePanel();
        structurePanel.openWithRow(row);
    }

    /**
     * Returns the freshly reloaded list of Field objects, not plain strings; addCheckConstraint
     * passes it to QueryDialog.
     */
    public ArrayList getColumnNames() throws HgException{
        ensureColumns();
        return columns;
    }

    /**
     * Swaps a freshly queried row set into the column grid's model and updates the count label.
     * Assigning the field fires no model event, so updateUI forces the table to redraw; it also
     * runs after a failed query and then redraws the old rows. Needs columnTable to have been set
     * by createColumnPanel.
     */
    public void reloadColumns(){
        try{
            RowSet columns=queryColumns();
            ((RowSetTableModel)columnTable.getModel()).rowSet=columns;
            columnCountLabel.setText("查询到" + columns.size() + "条");
        }catch(HgException ex){
            ErrorDialog.show(null, ex);
        }

        columnTable.updateUI();
    }

    /**
     * Re-runs the query createConstraintPanel used for the given type and swaps the result into
     * that tab's grid and label. The select lists must stay the same as there, because the
     * constraint name is read from column 0 and the tab's comment map and listener were built for
     * these columns. Errors are shown and leave the tab unchanged, and an unknown type does
     * nothing.
     */
    public void reloadConstraints(String type){
        try{
            Object defaultVal=null;
            RowSet keys=null;
            if(type.equals("P")){
                keys=connection.query(
                        "select pk_name,fields,enable,comment from sys.v_table_primarykey where schema_name='" + schema
                                + "' and table_name='" + name + "'");
                ((RowSetTableModel)primaryKeyTable.getModel()).rowSet=keys;
                primaryKeyCountLabel.setText("查询到" + keys.size() + "条");
                primaryKeyTable.updateUI();
            }else if(type.equals("U")){
                keys=connection.query(
                        "select unique_name,fields,enable,comment from sys.v_table_unique where schema_name='" + schema
                                + "' and table_name='" + name + "'");
                ((RowSetTableModel)uniqueKeyTable.getModel()).rowSet=keys;
                uniqueKeyCountLabel.setText("查询到" + keys.size() + "条");
                uniqueKeyTable.updateUI();
            }else if(type.equals("C")){
                keys=connection.query(
                        "select check_name,condition,enable,comment from sys.v_table_check where schema_name='" + schema
                                + "' and table_name='" + name + "'");
                ((RowSetTableModel)checkTable.getModel()).rowSet=keys;
                checkCountLabel.setText("查询到" + keys.size() + "条");
                checkTable.updateUI();
            }else if(type.equals("F")){
                keys=connection.query(
                        "select fk_name,fields,ref_schema_name,ref_table_name,ref_fields,enable,comment from sys.v_table_foreignkey where schema_name='"
                                + schema + "' and table_name='" + name + "'");
                ((RowSetTableModel)foreignKeyTable.getModel()).rowSet=keys;
                foreignKeyCountLabel.setText("查询到" + keys.size() + "条");
                foreignKeyTable.updateUI();
            }else if(type.equals("R")){
                keys=connection
                        .query("select fk_name,schema_name, table_name, fields,ref_fields,enable,comment from sys.v_table_foreignkey where ref_schema_name='"
                                + schema + "' and ref_table_name='" + name + "'");
                ((RowSetTableModel)referenceTable.getModel()).rowSet=keys;
                referenceCountLabel.setText("查询到" + keys.size() + "条");
                referenceTable.updateUI();
            }
        }catch(HgException ex){
            ErrorDialog.show(null, ex);
        }
    }

    /**
     * Returns the raw column rows for the grid; loadColumns runs the same query but keeps only
     * Field objects.
     */
    private RowSet queryColumns() throws HgException{
        StringBuffer sb;
        RowSet columns;
        sb=new StringBuffer("select * from sys.");
        sb.append("v_").append(schema.schemaName).append("_table_column ");
        sb.append("where schema_name='").append(schema).append("'");
        sb.append(" and table_name='").append(name).append("'");

        columns=connection.query(sb.toString());

        return columns;
    }

    /**
     * Qualified table name used by most statements; for example, schema.name S and table T give
     * S.T.
     */
    protected String getPrefix(){
        return schema.name + "." + name;
    }

    ///////////////////////////////////////////////////////////////////// 数据

    public SchemaItem schema; // 模式
    /**
     * Set by createColumnPanel; the selection handlers index into its model's row set.
     */
    protected JTable columnTable; // 字段表
    /**
     * Constraint grids, one for each type code, set by createConstraintPanel and looked up by type
     * in dropConstraints, setConstraintsEnabled and reloadConstraints.
     */
    private JTable primaryKeyTable, // 主键表
            uniqueKeyTable, // 唯一键表
            checkTable, // 校验表
            foreignKeyTable, // 外键表
            referenceTable; // 参照表(外键父)

    /**
     * Row-count label under the column grid, rewritten by reloadColumns.
     */
    StatusLabel columnCountLabel;
}
