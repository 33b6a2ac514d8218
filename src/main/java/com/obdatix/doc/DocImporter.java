/*
 * Loads XML data into an editor's document from the address typed in the editor, then redraws the
 * editor's tree. importDocument asks before replacing existing data, reads either through a
 * "POJO:" route or through a database session, and offers to turn a schema root into plain XML. It
 * reports any exception in an error dialog. reloadDocument re-reads with a session the caller
 * supplies, and only when the address has changed.
 */
package com.obdatix.doc;

import com.talvezo.util.HgException;
import com.talvezo.util.SchemaConverter;
import com.hg.sql.SqlSession;
import com.hg.swing.ErrorDialog;

import java.util.HashMap;

import javax.swing.JOptionPane;

import org.dom4j.Element;

public class DocImporter {
  protected static void importDocument(XmlEditPane editor) {
    try {
      if (editor.getAddressText().length() > 0) {
        if (editor.doc.xdata == null) {
        } else if (editor.doc.xdata != null) {
          if (JOptionPane.showConfirmDialog(editor, "导入将覆盖现有的，是否继续?", "导入", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            return;
        }
        // The session is opened before the POJO prefix is checked, so it is opened for both
        // routes; the finally block closes it and ignores any error from closing.
        SqlSession qw = DocEngine.openConnection(editor.doc);
        try {
          // The new address is stored before loading, so it stays on the document even if the load
          // fails.
          editor.doc.xdataUrl = editor.getAddressText();
          if (editor.doc.xdataUrl.toUpperCase().startsWith("POJO:")) {
            editor.doc.setParamVals(new HashMap<>());
            // A connected connector is used first; otherwise the data is loaded locally.
            if (DocLoader.connector != null && DocLoader.connector.isConnected()) {
              // The prefix is matched in any case and substring(5) drops its five characters, so
              // "pojo:orders" passes "orders" with an empty parameter map.
              editor.doc.xdata = DocLoader.connector.getPojo(editor.doc.xdataUrl.substring(5), editor.doc.paramVals);
            } else {
              editor.doc.xdata = DocEngine.loadPojoXData(editor.doc.xdataUrl.substring(5), editor.doc.paramVals);
            }
          } else {
            editor.doc.readXData(qw);
          }
          Element root = editor.doc.xdata.getRootElement();
          // Only roots named xs:schema or xsd:schema are offered for conversion, and only a yes
          // answer converts them.
          if ((root.getQualifiedName().equals("xs:schema") || root.getQualifiedName().equals("xsd:schema"))
              && JOptionPane.showConfirmDialog(editor, "该XML可能是XML Schema，是否转换为普通XML?", "导入", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            SchemaConverter converter = new SchemaConverter(editor.doc.xdata);
            editor.doc.xdata = converter.convert();
          }
          editor.setDoc(editor.doc);
          editor.refreshTree();

          JOptionPane.showMessageDialog(editor, "导入完毕，请选择结点，拖拽到编辑器中！");
        } finally {
          try {
            qw.close();
          } catch (Exception e) {
          }
        }
      } else {
        JOptionPane.showMessageDialog(editor, "请输入地址");
      }
    } catch (Exception e) {
      ErrorDialog.show(e);
    }
  }

  public static void reloadDocument(XmlEditPane editor, SqlSession qw) throws HgException {
    // An equal address skips both the read and the refresh; exceptions go to the caller.
    if (!editor.getAddressText().equals(editor.doc.xdataUrl)) {
      editor.doc.xdataUrl = editor.getAddressText();
      editor.doc.readXData(qw);
      editor.refreshTree();
    }
  }

}
