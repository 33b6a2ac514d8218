/*
 * Edits a table read from a web or file resource. Besides the inherited fields, it collects a URL
 * picked relative to the schema's description path, a charset, an XPath that selects record nodes,
 * and an XML mapping table used as the field list. buildSql emits create table with optional
 * quoted url, charset and row_xpath clauses. The extra button opens an XML tree view on the
 * resolved URL.
 */
package com.hg.mgr;

import com.hg.swing.ActionBase;
import com.hg.swing.CharsetComboBox;
import com.hg.swing.DbConnection;
import com.hg.swing.ErrorDialog;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.hg.swing.Resource;
import com.talvezo.util.HgException;
import com.talvezo.util.SysMgr;
import com.talvezo.util.UrlStream;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

public class WebTableEditor extends BaseImportDialog {
    public void initFields(){
        super.initFields();
        // The file selector is rooted at the real path of schema.description.
        FormField field = new FormField("url", "URL",new FileSelector(SysMgr.getRealPath(schema.description)));
        items.add(field);
        items.add(new FormField("charset", "字符集",new CharsetComboBox()));
        items.add(new FormField("row_xpath", "记录XPATH", new InputField()));
        XmlMappingTable mappingTable=null;
        try{
            mappingTable=new XmlMappingTable();
        }catch(HgException ex){
            // If creation fails, the error is shown and the field row is still added around a null
            // mapping table.
            ErrorDialog.show(ex);
        }
        fieldsItem=new FormField("field", "字段",mappingTable);
        fieldsItem.height=100;
        items.add(fieldsItem);
    }

    public void setDialogSize(){
        this.setSize(600,300);
    }

    public WebTableEditor(SchemaItem item, DbConnection con) {
        super(item,con);
     }

    protected String buildSql() {
        StringBuffer sb = new StringBuffer();
        sb.append("create table ");
        sb.append(schema).append(".");
        sb.append(this.getValue("name"));
        // Each clause is added only when its value is non-empty, and they always come in the order
        // url, charset, row_xpath.
        if (this.getValue("url").length() > 0) {
            sb.append(" url ").append(quoteValue("url"));
        }
        if (this.getValue("charset").length() > 0) {
            sb.append(" charset ").append(quoteValue("charset"));
        }
        if (this.getValue("row_xpath").length() > 0) {
            sb.append(" row_xpath ").append(quoteValue("row_xpath"));
        }
        sb.append(getFieldsSql());
        return sb.toString();
    }

    protected JPanel createButtonPanel(){
        JPanel panel = super.createButtonPanel();
        JButton btn=new JButton("",Resource.getIcon("tree"));
        btn.addActionListener(new ActionBase(this){
            public void actionPerformed(ActionEvent evt){
                try{
                    showXmlTree();
                }catch(HgException ex){
                    showError(ex);
                }
            }
        });
        btn.setToolTipText("查看XML树");
        panel.add(btn);
        return panel;
    }

    protected void showXmlTree() throws HgException{
        // The dialog from getInstance is refilled on each call with type HTML, the resolved URL
        // and this form's charset.
        XmlDomForm dlg = XmlDomForm.getInstance();
        dlg.setValue("type","HTML");
        dlg.setValue("url",resolveUrl());
        dlg.setValue("charset",getValue("charset"));
        dlg.setVisible(true);
    }

    protected String resolveUrl()throws HgException{
        String contextUrl=UrlStream.getBaseUrl(schema.description);
        // Example: base URL B from schema.description and url page.xml give the real path of
        // Bpage.xml. The two are joined as they stand, with no separator added.
        String url=SysMgr.getRealPath(contextUrl+getValue("url"));
        return url;
    }
}
