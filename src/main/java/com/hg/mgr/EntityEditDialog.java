/*
 * Builds a form dialog for defining an entity from a name, an optional implementation source and a
 * column-definition editor, then turns those values into a "create entity" statement. The
 * constructor sets the connection and schema before calling buildLayout. buildSql joins the
 * schema, the name, an optional quoted implement clause and the definition text taken from the
 * column panel. An extra button queries the implementation source and loads its result fields into
 * the same column panel, so the user can start from existing attributes.
 */
package com.hg.mgr;

import com.talvezo.util.HgException;
import com.hg.data.RowSet;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

//编辑实体的对话框
public class EntityEditDialog extends BaseEditDialog{
    protected SchemaItem schema;
    protected com.hg.swing.FormField fieldItem;
    private ViewColumnPanel fieldEditor;
    
    public EntityEditDialog(SchemaItem schema,com.hg.swing.DbConnection con){
        connection = con;
        this.schema = schema;
        objectLabel = "实体";
        buildLayout();
    }
    protected String getObjectName(){
        return getValue("name");
    }
    /**
     * If ColumnAttrs cannot be constructed, the error is shown and the field is still built, with
     * a null component.
     */
    private com.hg.swing.FormField createFieldItem(){
    	ColumnAttrs cm = null;
			try
			{
				cm = new ColumnAttrs();
			}
			catch (HgException e)
			{
				com.hg.swing.ErrorDialog.show(null, e);
			}
    	com.hg.swing.FormField ret = new com.hg.swing.FormField("field","字段",cm);
    	ret.width = 100;
    	return ret;
    }
    /**
     * Needs initFields to have run, because only the field item created there wraps a
     * ViewColumnPanel that this cast accepts.
     */
    public String getFieldsSql(){
        return ((ViewColumnPanel)fieldItem.component).getDefinition();
    }
    public void initFields(){
        fieldItem = createFieldItem();
        items.add(new com.hg.swing.FormField("name","名称",new com.hg.swing.InputField()));
        items.add(new com.hg.swing.FormField("implement","实现",new com.hg.swing.InputField()));
        try
		{
			// On failure fieldEditor stays null, and the form field below is built around that
			// null component.
			fieldEditor = new ViewColumnPanel(); 
		}
		catch (HgException e)
		{
			com.hg.swing.ErrorDialog.show(e);
		}
        fieldItem = new com.hg.swing.FormField("field","字段",fieldEditor);
        fieldItem.width = 100;
        items.add(fieldItem);
    }
    public void setDialogSize(){
        setSize(400,360);
    }
    protected String buildSql(){
        StringBuffer ret = new StringBuffer("create entity ");
        ret.append(schema).append(".");
        ret.append(getValue("name"));
        // The implement clause is added only for a non-empty value. For schema S, name E and an
        // empty implement, the text so far is "create entity S.E", and the definition text is
        // appended directly with no separator.
        if (getValue("implement").length()>0){
            ret.append(" implement ").append(quoteValue("implement"));
        }
        ret.append(getFieldsSql());
        return ret.toString();
    }
    protected JPanel createButtonPanel(){
        JPanel pnl = super.createButtonPanel();
        JButton btn = new JButton("",com.hg.swing.Resource.getIcon("column"));
        btn.addActionListener(new com.hg.swing.ActionBase(this){
           public void actionPerformed(ActionEvent e){
                importAttributes();
            }
        });
        btn.setToolTipText("导入属性");
        pnl.add(btn);
        return pnl;
    }
    protected void importAttributes(){
    	  // Does nothing when implement is empty. The value is put into the query exactly as
    	  // typed, so it has to name something the connection can select from.
    	  if (getValue("implement").length()>0){
    	  	StringBuffer sb = new StringBuffer();
    	  	sb.append("select * from ").append(getValue("implement"));
    	  	try{
    	  	     RowSet rs = connection.query(sb.toString());
    	  	     // Only the field descriptions of the result are used, cloned from the row set,
    	  	     // and no data rows are kept.
    	  	     fieldEditor.loadColumns(rs.cloneFields());
    	  	}catch(Exception ex){
    	  		 com.hg.swing.ErrorDialog.show(null, ex);
    	  	}
    	  }
    }
}
