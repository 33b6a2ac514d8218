/*
 * Checks how NodeFieldUtil.toFieldList turns an XML element into ColumnDefs, printed by describe
 * as name=alias. Attributes come first, named with @, then child elements in document order. A
 * repeated child name gets a position from 1 in brackets and an _n alias. A leaf gives a single /
 * column aliased by its own name, and null gives an empty list.
 */
package com.hg.swing.tree;

import static org.junit.Assert.assertEquals;

import com.hg.data.ColumnDef;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class NodeFieldUtilTest {
  private static String describe(List fields) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < fields.size(); i++) {
      ColumnDef f = (ColumnDef) fields.get(i);
      // Items are separated by one space, with no separator before the first.
      buf.append(i > 0 ? " " : "").append(f.name).append("=").append(f.aliases.get(NodeFieldUtil.ALIAS));
    }
    return buf.toString();
  }

  @Test
  public void attributesThenChildrenWithPositionsForRepeatedNames() throws Exception {
    Element e = DocumentHelper.parseText("<r a='1'><x/><y/><x/></r>").getRootElement();
    assertEquals("@a=a x[1]=x_1 y=y x[2]=x_2", describe(NodeFieldUtil.toFieldList(e)));
  }

  @Test
  public void leafGivesOneSlashColumnAndNullGivesNone() throws Exception {
    Element e = DocumentHelper.parseText("<r><v>1</v></r>").getRootElement().element("v");
    assertEquals("/=v", describe(NodeFieldUtil.toFieldList(e)));
    assertEquals(new ArrayList(), NodeFieldUtil.toFieldList(null));
  }
}
