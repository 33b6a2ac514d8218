/*
 * Dialog that defines a table backed by an XML source: a URL relative to the schema's location, a
 * charset, table and row element names, a row XPath and field mappings. buildSql writes only the
 * options that are filled in. A toolbar button shows the XML tree of the chosen source in the
 * shared XmlDomForm.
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

/**
 * XML表管理
 */
public class XmlEntityMgr extends BaseImportDialog {

    public XmlEntityMgr ( SchemaItem item, DbConnection conn ) {
        super(item, conn);
    }
    
    public void initFields() {
        super.initFields();
        // The file selector starts from the real path of the schema's description.
        items.add(new FormField("url", "URL", new FileSelector(SysMgr.getRealPath(schema.description))));
        items.add(new FormField("charset", "字符集", new CharsetComboBox()));
        items.add(new FormField("tableel", "表元素", new InputField("table")));
        items.add(new FormField("rowel", "记录元素", new InputField("row")));
        items.add(new FormField("row_xpath", "记录XPATH", new InputField("data/table/row")));
        // If the mapping table cannot be built, the error is shown and the field is still added
        // with a null component.
        XmlMappingTable table = null;
        try {
            table = new XmlMappingTable();
        } catch ( HgException ex ) { ErrorDialog.show(null, ex); }
        fieldsItem = new FormField("field", "字段", table);
        fieldsItem.height = 100;
        items.add(fieldsItem);
    }
    
    public void setDialogSize() { this.setSize(580, 365); }
    
    /**
     * Each option is written only when non-empty, quoted by quoteValue. Name t with only url a.xml
     * filled gives "create table S.t url " followed by the quoted URL and the field mappings.
     */
    protected String buildSql() {
        StringBuffer sql = new StringBuffer("create table ");
        sql.append(schema).append(".");
        sql.append(this.getValue("name"));
        if ( getValue("url").length() > 0 )
            sql.append(" url ").append(quoteValue("url"));
        if ( getValue("charset").length() > 0 )
            sql.append(" charset ").append(quoteValue("charset"));
        if ( getValue("tableel").length() > 0 )
            sql.append(" tableel ").append(quoteValue("tableel"));
        if ( getValue("rowel").length() > 0 )
            sql.append(" rowel ").append(quoteValue("rowel"));
        if ( getValue("row_xpath").length() > 0 )
            sql.append(" row_xpath ").append(quoteValue("row_xpath"));
        sql.append(getFieldsSql());
        return sql.toString();
    }
    
    protected JPanel createButtonPanel() {
        JPanel panel = super.createButtonPanel();
        JButton btn = new JButton("", Resource.getIcon("tree"));
        btn.addActionListener(new ActionBase(this) { 
            public void actionPerformed(ActionEvent evt) {
                try {
                    showXmlTree();
                } catch ( HgException ex ) { showError(ex); }
                }
            });
        btn.setToolTipText("查看XML树");
        panel.add(btn);
        return panel;
    }
    
    /**
     * Fills the shared form with type XML, the resolved URL and the charset, then shows it.
     */
    protected void showXmlTree() throws HgException {
        XmlDomForm dom = XmlDomForm.getInstance();
        dom.setValue("type", "XML");
        dom.setValue("url", getFullUrl());
        dom.setValue("charset", getValue("charset"));
        dom.setVisible(true);
    }
    
    /**
     * The base URL from the schema's description and the url field are joined without a separator
     * before getRealPath resolves the result.
     */
    protected String getFullUrl() throws HgException {
        String base = UrlStream.getBaseUrl(schema.description);
        return SysMgr.getRealPath(base + this.getValue("url"));
    }
}
