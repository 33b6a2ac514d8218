/*
 * Checks that FieldPickerDialog turns list selections into SQL. Against an in-memory H2 table, the
 * chosen table and column become a select that db.query can run. Against an XML root, the chosen
 * element path becomes an xs() source with xv() columns. Both cases set sourceList and fieldList
 * directly and dispose the dialog at the end.
 */
package com.hg.swing;

import static org.junit.Assert.assertEquals;

import com.hg.data.RowSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class FieldPickerDialogTest {
  @Test
  public void picksTableAndFieldsIntoSqlThatRuns() throws Exception {
    // A private in-memory H2 database that lives only while this connection is open, so the close
    // in the finally block drops it again.
    Connection c = DriverManager.getConnection("jdbc:h2:mem:picker");
    try {
      Statement st = c.createStatement();
      st.execute("create table person(id int, name varchar(20))");
      st.execute("insert into person values(1, 'ann')");
      DbConnection db = new DbConnection(c);
      FieldPickerDialog dlg = new FieldPickerDialog(db);
      // the system tables are not offered
      assertEquals(1, dlg.sourceList.getModel().getSize());
      dlg.sourceList.setSelectedIndex(0);
      assertEquals("select * from PUBLIC.PERSON", dlg.getSql());
      // Picking index 1 alone narrows the select from * to the NAME column.
      dlg.fieldList.setSelectedIndex(1);
      assertEquals("select NAME from PUBLIC.PERSON", dlg.getSql());
      RowSet rows = db.query(dlg.getSql());
      assertEquals("ann", rows.get(0).get("NAME"));
      dlg.dispose();
    }
    finally {
      c.close();
    }
  }

  @Test
  public void xmlSourceGivesWholeRowFormOrXvColumns() throws Exception {
    // With a null connection, the XML root passed to setXData is the only source under check.
    FieldPickerDialog dlg = new FieldPickerDialog(null);
    dlg.setXData(DocumentHelper.parseText("<r><item id='1'><name>a</name></item></r>").getRootElement());
    dlg.sourceList.setSelectedValue("/r/item", false);
    assertEquals("from xs('/r/item')", dlg.getSql());
    dlg.fieldList.setSelectedIndices(new int[] { 0, 1 });
    assertEquals("select xv('./@id') id, xv('./name') name from xs('/r/item')", dlg.getSql());
    dlg.dispose();
  }
}
