/*
 * Collects argument values for a stored procedure call and builds the call text. The table panel
 * queries the procedure's parameter names in order and shows one row per parameter, each with a
 * value and an expression flag. A failed query is kept in error instead of being thrown.
 * showIfHasParams then rethrows that error, shows the modal dialog, or skips the dialog when there
 * are no parameters, and getCallText turns the rows into schema.proc(arg, ...).
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.SqlText;
import com.hg.swing.CheckBoxRenderer;
import com.hg.swing.DbConnection;
import com.hg.swing.RowSetTableModel;
import com.talvezo.util.HgException;
import com.talvezo.util.NumberParser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class ProcParamsDialog extends SqlStringFormatter{
    DbConnection connection;
    String schemaName;
    String procName;

    boolean noParams=false;
    HgException error;

    JTable paramTable;

    public ProcParamsDialog(DbConnection connection,String schemaName,String procName){
        this.connection=connection;
        this.schemaName=schemaName;
        this.procName=procName;
        getContentPane().add(new JScrollPane(createTablePanel()),BorderLayout.CENTER);
        JPanel pnlTable = createTablePanel();
        pnlTable.setBorder(BorderFactory.createEtchedBorder());
        getContentPane().add(pnlTable, BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        setSize(400,300);
        centerOnScreen();
        setTitle("输入参数");
        setModal(true);
    }

    protected JPanel createTablePanel(){
        JPanel panel=new JPanel();
        panel.setLayout(new BorderLayout());

        // Three columns: NAME (0), VALUE (1) and EXP (2), the flag column.
        ArrayList fields=new ArrayList();
        fields.add(new Field("NAME"));
        fields.add(new Field("VALUE"));
        fields.add(new Field("EXP"));
        HashMap labels=new HashMap();
        labels.put("NAME","参数名");
        labels.put("VALUE", "参数值");
        labels.put("EXP", "表达式");

        RowSet rs=new RowSet(fields);
        try{
            RowSet rs2 = this.connection.query("select param_name from sys.v_proc_param where schema_name = '"+
                                             schemaName + "' and proc_name = '" + procName +
                                             "' order by order");
            // noParams is set only when the query succeeds and returns zero rows. If the query
            // fails, noParams stays false and error is set instead.
            if(rs2.size() == 0) {
                this.noParams = true;
            }
            for(int i = 0; i < rs2.size(); i++) {
                Row row=rs.add();
                row.set(0,rs2.getCellValue(i,0));
                // Each row starts with EXP false, so its value is quoted in getCallText by
                // default.
                row.set(2,"false");
            }
        }catch(Exception ex){
            error=new HgException(ex);
        }

        RowSetTableModel model=new RowSetTableModel(rs);
        model.comments=labels;
        // A one-element array whose single entry defaults to 0, the NAME column.
        model.readOnlyColumns=new int[1];

        paramTable = new JTable(model);
        paramTable.setRowHeight(20);
        paramTable.setCellSelectionEnabled(true);

        paramTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable aTable, Object aValue,
                                                       boolean isSelected,boolean hasFocus,int row, int column) {
              // Draws each name as a button labelled with the name and a colon, e.g. p1:.
              return new JButton((String)aValue+":");
            }
          });

        TableColumn column=paramTable.getColumnModel().getColumn(2);
        column.setCellEditor(new DefaultCellEditor(new JCheckBox()));
        column.setCellRenderer(new CheckBoxRenderer());
        column.setPreferredWidth(40);

        panel.add(new JScrollPane(paramTable), BorderLayout.CENTER);

        return panel;
    }

    public String getCallText(){
        StringBuffer sb=new StringBuffer();
        sb.append(schemaName).append(".").append(procName);
        sb.append("(");
        // Reads the row set behind the table model, one argument per row, in query order.
        RowSet rs=((RowSetTableModel)paramTable.getModel()).rowSet;
        try{
            for(int i=0;i<rs.size();i++){
                Row r=rs.get(i);
                // Example: row p1 with value 5 and EXP off, and row p2 with value now() and EXP
                // on, give s.proc(, then 5 quoted, then a comma and space, then now() and ).
                if(i>0){
                    sb.append(", ");
                }
                // an expression is passed as written, a plain value is quoted
                if(NumberParser.parseBoolean(r.get(2),false)){
                    sb.append(r.get(1));
                }else{
                    // getString is given an empty string as its fallback for VALUE, so a row with
                    // no value still produces a quoted argument.
                    sb.append(SqlText.quote(r.getString("VALUE","")));
                }
            }
            sb.append(")");
        }catch(HgException ex){

        }
        return sb.toString();
    }

    /**
     * When there are no parameters, the dialog is never shown and accepted is set to true
     * directly. Callers can then treat it as confirmed. A failed parameter query is thrown here.
     */
    public void showIfHasParams() throws HgException{
        if(error!=null){
            throw error;
        }
        if(!noParams){
            // setModal(true) in the constructor makes this call block until the dialog closes.
            super.setVisible(true);
        }else{
            accepted=true;
        }
    }
}
