/*
 * Supplies a FieldTablePanel with two extra columns, SEQUENCE and NOTNULL, their display titles,
 * and a per-row SQL suffix built from those two values; getDescription returns the panel's SQL
 * column text.
 */
package com.hg.mgr;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.swing.ErrorDialog;
import com.talvezo.util.HgException;
import com.talvezo.util.NumberParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Column list with sequence and not-null attributes
 * 
 */
public class ColumnAttrs extends FieldTablePanel {

  public ColumnAttrs() throws HgException {
    
  }

  @Override
  protected String namePrefix() {
    return "F";
  }
  
  @Override
  protected HashMap columnLabels() {
    HashMap titles = new HashMap();
    titles.put("SEQUENCE", "序列");
    titles.put("NOTNULL", "非空");
    return titles;
  }

  @Override
  protected ArrayList extraColumns() {
    ArrayList columns = new ArrayList();
    columns.add(new Field("SEQUENCE"));
    columns.add(new Field("NOTNULL"));
    return columns;
  }

  /**
   * Appends " sequence X" when SEQUENCE is non-empty and " not null" when NOTNULL parses as true.
   * For example, SEQUENCE "S1" with NOTNULL true gives " sequence S1 not null", and a row with
   * neither gives "".
   */
  @Override
  protected String rowSuffix(Row r) {
    StringBuffer sb = new StringBuffer();
    if (r.getString("SEQUENCE", "").length() > 0) {
      sb.append(" sequence ").append(r.getString("SEQUENCE", ""));
    }
    if (NumberParser.parseBoolean(r.get("NOTNULL"))) {
      sb.append(" not null");
    }
    return sb.toString();
  }
  
  /**
   * If building the column text fails, the error is shown and an empty string is returned.
   */
  public String getDescription() {
    String columnDesc = "";
    try {
      columnDesc = toSqlColumns();
    } catch (HgException e) {
      ErrorDialog.show(null, e);
    }
    return columnDesc;
  }
  
}
