package com.hg.swing.tree;

import com.hg.data.ColumnDef;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The columns a query over an XML node set gets from one of its nodes.
 */
public class NodeFieldUtil {
  /** The alias key of a column's plain name. */
  public static final String ALIAS = "ALISE";

  private NodeFieldUtil() {
  }

  /**
   * One VARCHAR {@link ColumnDef} per attribute ("@name") then per child element of node. A child
   * name that repeats gets its 1-based position: children a, b, a give "a[1]", "b", "a[2]" with
   * aliases a_1, b, a_2. A node with neither, or an attribute or text node, gives one column "/"
   * aliased by the node's name. A null node gives an empty list.
   */
  public static ArrayList toFieldList(Node node) {
    ArrayList fields = new ArrayList();
    if (node == null) {
      return fields;
    }
    if (node instanceof Element) {
      Element element = (Element) node;
      List attrs = element.attributes();
      for (int i = 0; i < attrs.size(); i++) {
        String name = ((Attribute) attrs.get(i)).getName();
        fields.add(column("@" + name, name));
      }
      List elements = element.elements();
      for (int i = 0; i < elements.size(); i++) {
        String name = ((Element) elements.get(i)).getName();
        int count = 0;
        int position = 0;
        for (int j = 0; j < elements.size(); j++) {
          if (((Element) elements.get(j)).getName().equals(name)) {
            count++;
            if (j <= i) {
              position++;
            }
          }
        }
        fields.add(count > 1 ? column(name + "[" + position + "]", name + "_" + position) : column(name, name));
      }
    }
    if (fields.isEmpty()) {
      fields.add(column("/", node.getName()));
    }
    return fields;
  }

  private static ColumnDef column(String name, String alias) {
    ColumnDef field = new ColumnDef(name, Types.VARCHAR);
    field.aliases.put(ALIAS, alias);
    return field;
  }
}
