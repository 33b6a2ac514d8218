/*
 * Backs an explorer node for a database view and builds a tabbed editor with data, column, trigger
 * and index tabs. Row queries, deletes and updates build SQL from the schema, the view name and
 * the current filter. The column tab reads sys.v_view_column, labels its columns with comments
 * from sys.v_dic_column, and writes edits to COMMENT back as "comment on view_column". The view's
 * field list is cached in fields and reloaded before the row and batch RecordDialogs are first
 * created. Those dialogs are then kept and reused. The toolbar adds batch delete, batch edit and a
 * raw-data viewer.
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
import com.hg.swing.Resource;
import com.hg.swing.RowSetTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;

//视图编辑器
public class ViewEditor2 extends ObjectNode{
    /**
     * Schema of the view; its name is used in the qualified names built below.
     */
    public SchemaItem schema;
    /**
     * Assigned in createColumnPanel. createIndex and refreshColumns use it, so createPanel must
     * have run first.
     */
    protected JTable columnTable;
    /**
     * Assigned in createIndexPanel, and needed by refreshIndexes.
     */
    private IndexPanel indexPanel;
    /**
     * Shows the row count of the column tab and is updated by refreshColumns.
     */
    com.hg.swing.StatusLabel statusLabel5;
    /**
     * Created once, with the extra true flag. Its whereClause is reset before each batch edit.
     */
    private RecordDialog batchEditor;
    /**
     * Cached list of ColumnDef or Field objects. It is null until loadFields runs, and each reload
     * replaces it with a new list.
     */
    private ArrayList fields;
    private RecordDialog rowEditor;
    
    public ViewEditor2(VDBMgr manager,SchemaItem schema,String name,com.hg.swing.DbConnection connection) {
        super(manager,connection,name);
        this.schema = schema;
        copyEnabled = true;
    }
    /**
     * Builds the column tab: an index button, a table of the view's columns and a row-count label.
     */
    private JPanel createColumnPanel() throws HgException{
        JPanel ret = new JPanel(new BorderLayout());
        JToolBar bar = new JToolBar();
        bar.setRollover(true);
        ret.add(bar,BorderLayout.NORTH);
        JButton button = new JButton(com.hg.swing.Resource.getIcon("index"));
        button.setToolTipText("创建索引");
        button.addActionListener(new com.hg.swing.ActionBase(this){
        	public void actionPerformed(ActionEvent e){
        		createIndex();
        	}
        });
        
        bar.add(button);
        RowSet rows = queryColumnInfo();
        RowSetTableModel model = new RowSetTableModel(rows);
        // Maps each column name of the system view V_VIEW_COLUMN to its comment. The map is handed
        // to the table model with commentsEnabled set.
        RowSet rs = connection.query("select column_name, column_comment from sys.v_dic_column where schema_name='SYS' and table_name='V_VIEW_COLUMN'");
        HashMap comments = new HashMap();

        for (int i = 0; i < rs.size(); i++) {
            Row r = rs.get(i);
            comments.put(r.getString("COLUMN_NAME"), r.getString("COLUMN_COMMENT"));
        }
        
        model.comments = comments;
        model.commentsEnabled = true;

        // Following queryColumnInfo's select order, these indexes pick column_name, data_type and
        // data_type_name.
        int[] cols = { 0, 1, 2 };
        
        model.columnIndexes = cols;
        // Only changes to the COMMENT field are written back. Any other edit is ignored. Setting
        // column C of view S.V to x runs "comment on view_column S.V.C is " followed by the quoted
        // x.
        model.listener = new NoOpListener() {
            public void onChange(Row row, Field field, Object value) throws HgException {
                if (field.name.equals("COMMENT")) {
                    connection.execute("comment on view_column "+schema.name+"."+name+"."+row.get("COLUMN_NAME")+" is "+SqlText.quote(value.toString()));
                }
            }
        }; 

        columnTable = new JTable(model);
        
        columnTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        columnTable.setRowHeight(20);
        
        ret.add(new JScrollPane(columnTable),BorderLayout.CENTER);
        statusLabel5 = new com.hg.swing.StatusLabel("查询到"+rows.size()+"条");
        ret.add(statusLabel5,BorderLayout.SOUTH);
        
        return ret;
    }
    private Component createIndexPanel() throws HgException{
        indexPanel = new IndexPanel(manager,schema,connection);
        indexPanel.tableName = name;
        indexPanel.indexKind = 1;
        return indexPanel.createPanel();
    }
    protected void refreshIndexes(){
        indexPanel.refresh();
    }
    /**
     * Joins the selected column names with commas. It proposes an index name and runs "create
     * index" on the view, then refreshes the index tab if that succeeds.
     */
    protected void createIndex(){ 
    	
    	JTable table = this.columnTable;
    	if (table.getSelectedRows().length>0) 
    	{
    		int[] rows = table.getSelectedRows();
    		RowSetTableModel model = (RowSetTableModel) table.getModel();
    		RowSet rs = model.rowSet;
    		StringBuffer sb = new StringBuffer();
    		for (int i = 0; i < rows.length; i++) 
    		{ 
    			if (i > 0) 
    			{ 
    				sb.append(","); 
    			} 
    			
    			try{
    			   // A failed name lookup is reported and that column is left out of the list.
    			   sb.append(rs.get(rows[i]).get("COLUMN_NAME"));
    			}catch(HgException ex){
    				com.hg.swing.ErrorDialog.show(ex);
    			}
    		}
    		String indexName = null;
    		// For view V with columns A and B selected, the proposed name is INX_V_A_B. Cancelling
    		// the dialog returns null and nothing is executed.
    		indexName = JOptionPane.showInputDialog(null, "索引名称","INX_"+name+"_"+TextUtils.replace(sb.toString(),",","_"));
                if (indexName!=null){
                    StringBuffer string = new StringBuffer("create index "); 
                    string.append(schema.name+"."+indexName);
                    // The index name is qualified with the schema, but the view name is not. This
                    // gives, for example, "create index S.INX_V_A_B on V(A,B)".
                    string.append(" on ").append(name); 
                    string.append("("); 
                    string.append(sb.toString()); 
                    string.append(")"); 
                    try{
                        connection.execute(string.toString());
                        refreshIndexes();
                    }catch(HgException ex){ 
                        com.hg.swing.ErrorDialog.show(ex); 
                    } 
             }
    	} 
    	else 
    	{ 
    		JOptionPane.showMessageDialog(null,  "请选择字段");
    	} 
    }
    
    /**
     * Returns three toolbar actions: batch delete, batch edit and raw-data view.
     */
    protected ArrayList getToolActions(){
        ArrayList ret = new ArrayList();
        ret.add(new com.hg.swing.ToolAction("批量删除",com.hg.swing.Resource.getIcon("batdel"),this){
        	public void actionPerformed(ActionEvent e){
        		try{
                    // The refresh runs whether or not the user confirmed. The filter from
                    // buildWhereClause is appended directly after the qualified view name, with no
                    // separator.
                    if (JOptionPane.showConfirmDialog(null, "确实要删除吗?","批量删除",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION ){
                    	connection.execute("delete from "+getPrefix()+buildWhereClause());
                    }
                    refresh();
        		}catch(HgException ex){
        			com.hg.swing.ErrorDialog.show(ex);
        		}
        	}
        });
        ret.add(new com.hg.swing.ToolAction("批量修改",com.hg.swing.Resource.getIcon("batedit"),this){
        	public void actionPerformed(ActionEvent e){
        		try{
        			batchEdit();
        			refresh();
        		}catch(HgException ex){
        			com.hg.swing.ErrorDialog.show(ex);
        		}
        	}
        });
        
           ret.add(new com.hg.swing.ToolAction("查看原始数据",com.hg.swing.Resource.getIcon("primary"),this){
               public void actionPerformed(ActionEvent e){
                   try{
                    // Reads from the object whose name is the prefix followed by "$", for example
                    // S.V$, and shows the result in a dialog.
                    String prefix = getPrefix()+"$";
                    RowSet rs = connection.query("select * from "+prefix);
                    com.hg.swing.RecordSetDialog.showRecordSet(rs);
                }catch(HgException ex){
                    com.hg.swing.ErrorDialog.show(ex);
                }
               }
           }); 
           
        return ret;
    }
    /**
     * Fields are reloaded only when the editor is first created. Later column changes do not reach
     * the cached dialog.
     */
    private void ensureBatchEditor() throws HgException{
        if (batchEditor==null){
            reloadFields();
            batchEditor = new RecordDialog(schema.name,name,fields,connection,true);
        }
    }
    protected void batchEdit() throws HgException{
        ensureBatchEditor();
        // The batch editor gets the current filter each time, so it acts on the rows selected now.
        batchEditor.whereClause = buildWhereClause();
        batchEditor.showBatchEdit();
    }
    private Component createTriggerPanel() throws HgException{
        TriggerPanel triggerPanel = new TriggerPanel(manager,schema,connection);
        triggerPanel.tableName = name;
        // Sets the trigger panel to mode 1, which differs from the index panel's indexKind
        // setting.
        triggerPanel.mode = 1;
        return triggerPanel.createPanel();
    }
    /**
     * The data tab comes from the superclass. If building it fails, the error is shown and an
     * empty panel takes its place, so the other three tabs are still built.
     */
    public javax.swing.JComponent createPanel() throws HgException{
         
        JTabbedPane pane = new JTabbedPane();
         
        JComponent dataPanel;
        
        try {
            dataPanel = super.createPanel();
            
            table.addMouseListener(new MouseListener(){
                public void mouseClicked(MouseEvent e){
                    if (e.getClickCount() == 1) {
                         
                         try
                         {
                             // A cell that is not text makes this cast throw, and a click with no
                             // selection gives the index -1. Both exceptions land in the empty
                             // catch below and are dropped silently.
                             String str = (String) table.getValueAt(table.getSelectedRow(), table.getSelectedColumn());
                              
                             if (str != null && (str.toLowerCase().startsWith("http://") || str.toLowerCase().startsWith("https://") || str.toLowerCase().startsWith("ftp://")))
                             {
                                 // open the link without passing it through a shell
                                 try
                                 {
                                     java.awt.Desktop.getDesktop().browse(new java.net.URI(str));
                                 }
                                 catch (Exception x)
                                 {
                                     com.hg.swing.ErrorDialog.show(x);
                                 }
                             }
                         }
                         catch (Exception e1) {}
                        
                    }
                }
                
                public void mousePressed(MouseEvent e)
                { 
                } 

                public void mouseReleased(MouseEvent e)
                { 
                } 

                public void mouseEntered(MouseEvent e)
                { 
                } 

                public void mouseExited(MouseEvent e)
                { 
                } 
            });
        } 
        catch(Exception ex)
        {
            com.hg.swing.ErrorDialog.show(null, ex);
            dataPanel = new javax.swing.JPanel();
        } 
        pane.addTab("数据",Resource.getIcon("data"),dataPanel);
        pane.addTab("字段",Resource.getIcon("column"),createColumnPanel());
        pane.addTab("触发器",Resource.getIcon("trigger"),createTriggerPanel());
        
        pane.addTab("索引",Resource.getIcon("index"),createIndexPanel());
        // The tabbed pane is stored as this node's component and also returned.
        component = pane;
        return pane;
    }
    //查询数据行
    public RowSet queryRows() throws HgException{
        // The schema is appended in its string form, and the where clause is added only when the
        // filter is non-empty. With filter id>1, this gives "select * from <schema>.V where id>1".
        StringBuffer sb = new StringBuffer("select * from ");
        sb.append(schema).append(".").append(name);
        if (whereClause.length()>0){
            sb.append(" where ").append(whereClause);
        }
        return connection.query(sb.toString());
    }
    //删除一行
    public void deleteRow(Row row) throws HgException{
        // The row is matched by the condition that RowFilterUtil builds from it, with the true
        // flag.
        connection.execute("delete from "+schema+"."+name+" where "+RowFilterUtil.toWhereClause(row,true));
    }
    //设置一个字段的值
    public void setValue(Row row,Field field,Object value) throws HgException{
        String fn = field.getShortName();
        
        // A null value is written as a database NULL; other values are escaped as text.
        connection.execute("update "+schema+"."+name+" set "+fn+" = "+(value==null?"null":SqlText.quote(String.valueOf(value)))+" where "+RowFilterUtil.toWhereClause(row,true));
    }
    /**
     * Loads the field list on the first call, or when force is set. Otherwise the cached list is
     * kept.
     */
    public void loadFields(boolean force) throws HgException{
        if (fields==null||force){
            fields = new ArrayList();
            RowSet rs = connection.query("select * from sys.v_view_column where schema_name='"+schema+"' and view_name='"+name+"'");
            for (int i=0;i<rs.size();i++){
                Row row = rs.get(i);
                // Views in a schema whose schemaName is XML get ColumnDef entries, and all other
                // views get plain Field entries. Both keep the column name and the integer data
                // type.
                if (schema.schemaName.equals("XML")){
                    fields.add(new ColumnDef(row.getString("COLUMN_NAME"),row.getInt("DATA_TYPE")));
                }else{
                    fields.add(new Field(row.getString("COLUMN_NAME"),row.getInt("DATA_TYPE")));
                }
            }
        }
    }
    public void reloadFields() throws HgException{
        loadFields(true);
    }
    /**
     * Always reloads the fields, then returns one ExplorerNode per column, each wrapping a
     * TypedField with that column's name and type.
     */
    public ArrayList getChildNodes() throws HgException{
        ArrayList ret = new ArrayList();
        loadFields(true);
        for (int i=0;i<fields.size();i++){
            Field field = (Field)fields.get(i);
            ret.add(new ExplorerNode(new TypedField(manager,field.name,field.type,connection)));
        }
        return ret;
    }
    protected void onNew() throws HgException{
    	ensureRowEditor();
    	rowEditor.openNew();
    }
        /**
         * Unlike the batch editor, the row editor is built without the extra flag. Like the batch
         * editor, it reloads the fields only on first creation.
         */
        private void ensureRowEditor() throws HgException
        {
            if (rowEditor==null)
            {
                reloadFields();
                rowEditor = new RecordDialog(schema.name,name,fields,connection);
            }
        }
        protected void applyRow(Row row) throws HgException{
            ensureRowEditor();
            rowEditor.openWithRow(row);
        }
        /**
         * Reloads the fields and returns the cached list itself. A later reload assigns a new
         * list, so callers keep the old one.
         */
        public ArrayList getColumnNames() throws HgException
        {
            reloadFields();
            return fields;
        }
        /**
         * Replaces the column table's row set and status count. updateUI runs even when the query
         * fails, and in that case the old rows are shown again.
         */
        public void refreshColumns(){
            try{
                RowSet data = queryColumnInfo();
        
                RowSetTableModel model = (RowSetTableModel) columnTable.getModel();
                model.rowSet = data;
            
                statusLabel5.setText("查询到"+data.size()+"条");
            }catch(HgException ex){    
                com.hg.swing.ErrorDialog.show(null,ex);
            } 
            columnTable.updateUI();
        }
        /**
         * The order of this select list fixes the column indexes used for columnIndexes.
         */
        private RowSet queryColumnInfo() throws HgException{  
            return connection.query("select column_name,data_type,data_type_name,comment from sys.v_view_column where schema_name='"+schema+"' and view_name='"+name+"'");
        }
        /**
         * Gives the schema-qualified view name, such as S.V, used by the batch delete and raw-data
         * actions.
         */
        protected String getPrefix(){
            return schema.name+"."+name;
        }
}
