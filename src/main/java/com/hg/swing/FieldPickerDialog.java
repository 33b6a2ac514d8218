package com.hg.swing;

import com.hg.data.ColumnDef;
import com.hg.data.Field;
import com.hg.swing.dialog.CrossAnalysisParams;
import com.hg.swing.tree.NodeFieldUtil;
import com.talvezo.util.HgException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.dom4j.Element;

/**
 * The visual query builder: pick a source on the left and fields on the right, and the query
 * text below follows; it can be edited by hand before confirming. The sources are the tables and
 * views of the database, if one is given (not null), then the element paths of the XML data given
 * to {@link #setXData}, queried as xs('/path'); or the one source given to {@link #setQuery}.
 * <p>
 * Picked fields give "select f1, f2 from SOURCE". With none picked, a database source gives
 * "select * from SOURCE" and an XML source the whole-row form "from SOURCE". An XML column is
 * read with xv('./NAME') under its plain name.
 */
public class FieldPickerDialog extends BaseDialog {
  /** The database queried, or null for XML data. */
  public DbConnection connectionSource;

  /** The source list; hidden when the caller fixes the source with setQuery. */
  public JComponent hiddenPopup;

  final JList sourceList = new JList();
  final JList fieldList = new JList();
  private final JTextArea sqlArea = new JTextArea(5, 40);
  private String from;
  private boolean tableSource;

  /** The tables and views of the database; none without one. */
  private Object[] tables = new Object[0];

  /** The element found first for each path of the XML data. */
  private final Map xmlPaths = new LinkedHashMap();

  public FieldPickerDialog(DbConnection connection) {
    connectionSource = connection;
    setModal(true);
    setTitle("查询设计");
    hiddenPopup = new JScrollPane(sourceList);
    hiddenPopup.setPreferredSize(new Dimension(200, 260));
    sourceList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
          sourceChanged();
        }
      }
    });
    fieldList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
          updateSql();
        }
      }
    });
    fieldList.setCellRenderer(new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(JList list, Object value, int index,
          boolean selected, boolean focused) {
        return super.getListCellRendererComponent(list, ((Field) value).name, index, selected, focused);
      }
    });
    if (connection != null) {
      try {
        tables = CrossAnalysisParams.list(connection).toArray();
        sourceList.setListData(tables);
      }
      catch (HgException e) {
        ErrorDialog.show(e);
      }
    }
    sqlArea.setLineWrap(true);
    JPanel lists = new JPanel(new BorderLayout(4, 4));
    lists.add(hiddenPopup, BorderLayout.WEST);
    lists.add(new JScrollPane(fieldList), BorderLayout.CENTER);
    JPanel bottom = new JPanel(new BorderLayout());
    bottom.add(new JScrollPane(sqlArea), BorderLayout.CENTER);
    bottom.add(createButtonPanel(), BorderLayout.SOUTH);
    getContentPane().add(lists, BorderLayout.CENTER);
    getContentPane().add(bottom, BorderLayout.SOUTH);
    setSize(520, 460);
    centerOnScreen();
  }

  /**
   * Offers the element paths under root as sources after the tables, replacing those of earlier
   * XML data; null offers the tables alone.
   */
  public void setXData(Element root) {
    xmlPaths.clear();
    if (root != null) {
      collectPaths(root, "/" + root.getName());
    }
    ArrayList sources = new ArrayList(Arrays.asList(tables));
    sources.addAll(xmlPaths.keySet());
    sourceList.setListData(sources.toArray());
  }

  private void collectPaths(Element element, String path) {
    if (!xmlPaths.containsKey(path)) {
      xmlPaths.put(path, element);
    }
    for (Iterator it = element.elementIterator(); it.hasNext();) {
      Element child = (Element) it.next();
      collectPaths(child, path + "/" + child.getName());
    }
  }

  /**
   * Sets an XML source: fromExpr with the given fields ({@link Field}), none picked yet.
   */
  public void setQuery(String fromExpr, ArrayList fields) {
    setSource(fromExpr, fields, false);
  }

  private void setSource(String fromExpr, List fields, boolean table) {
    from = fromExpr;
    tableSource = table;
    fieldList.setListData(fields.toArray());
    updateSql();
  }

  public void setSql(String sql) {
    sqlArea.setText(sql);
  }

  /** The query text as it stands in the dialog. */
  public String getSql() {
    return sqlArea.getText();
  }

  private void sourceChanged() {
    Object source = sourceList.getSelectedValue();
    if (source == null) {
      return;
    }
    if (source instanceof CrossAnalysisParams) {
      try {
        setSource(((CrossAnalysisParams) source).getTarget(), ((CrossAnalysisParams) source).getFields(), true);
      }
      catch (HgException e) {
        ErrorDialog.show(this, e);
      }
    }
    else {
      String path = (String) source;
      setQuery("xs('" + path.replace("'", "''") + "')",
          NodeFieldUtil.toFieldList((Element) xmlPaths.get(path)));
    }
  }

  private void updateSql() {
    if (from == null) {
      return;
    }
    List picked = fieldList.getSelectedValuesList();
    StringBuffer sql = new StringBuffer();
    if (!picked.isEmpty()) {
      sql.append("select ");
      for (int i = 0; i < picked.size(); i++) {
        if (i > 0) {
          sql.append(", ");
        }
        sql.append(selectItem((Field) picked.get(i)));
      }
      sql.append(" ");
    }
    else if (tableSource) {
      sql.append("select * ");
    }
    setSql(sql.append("from ").append(from).toString());
  }

  private static String selectItem(Field field) {
    if (!(field instanceof ColumnDef)) {
      return field.name;
    }
    String alias = (String) ((ColumnDef) field).aliases.get(NodeFieldUtil.ALIAS);
    String value = field.name.equals("/") ? "xv()" : "xv('./" + field.name.replace("'", "''") + "')";
    return alias == null ? value : value + " " + alias;
  }
}
