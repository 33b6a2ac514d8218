/*
 * Side panel that holds the outline tree, a search bar and a vertical toolbar of insertion
 * options. selectNode and selectChildPath walk down from one root child along a path of
 * CanvasElements, preparing and loading each node on the way, then select the last match; the
 * locate button feeds them the editor's active target. findNode scans visible row labels and
 * expands rows as it goes, which loads children through the tree's expansion listener. The toggle
 * buttons hold the state read by the query methods.
 */
package com.hg.doc.outline;

import com.obdatix.doc.XDoc;
import com.obdatix.doc.Point2;
import com.obdatix.doc.CanvasElement;
import com.obdatix.doc.DictionaryDoc;
import com.obdatix.doc.DocumentCanvas;
import com.obdatix.doc.EmbeddedTextShape;
import com.obdatix.doc.DictionaryEditor;
import com.obdatix.doc.XDocShape;
import com.obdatix.doc.BarcodeShape;
import com.obdatix.doc.DataItem;
import com.obdatix.doc.ImageElement;
import com.obdatix.doc.DocEditor;
import com.obdatix.doc.AppSettings;
import com.obdatix.doc.OverflowToolBar;
import com.obdatix.doc.LabelElement;
import com.obdatix.doc.TextElement;
import com.obdatix.doc.ForData;
import com.obdatix.doc.Element2;
import com.obdatix.doc.TableCell2;
import com.obdatix.doc.CellGrid;
import com.obdatix.doc.TableEditor2;
import com.obdatix.doc.TextDataSource;
import com.hg.swing.Resource;
import com.hg.swing.InputField;
import com.talvezo.util.HgException;
import com.talvezo.util.ConfigUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.tree.TreePath;

public class OutlinePanel extends JPanel {
  private InputField searchField;
  private DocTree tree;
  /**
   * One toggle per row of the sh table built in the constructor, in the same order.
   */
  private JToggleButton[] typeButtons;
  private JToggleButton inRectButton;

  /**
   * Selects the tree node for a path of CanvasElements under the root child at docIndex. An empty
   * path selects that root child itself, after loading it. For docIndex 2 or 3 the walk starts at
   * that child's first child, one level lower. If prepare or loading throws an HgException there,
   * the walk starts from the root child unchanged.
   */
  public void selectNode(ArrayList path, int docIndex) {
    ArrayList newPath = new ArrayList();
    OutlineNode root = (OutlineNode) tree.getModel().getRoot();

    newPath.add(root);
    OutlineNode node = (OutlineNode) root.getChildAt(docIndex);

    if (path.size() == 0) {
      try {
        node.prepare();
        node.loadChildren();
      } catch (Exception ignored) {
      }

      tree.setSelectionPath(new TreePath(node.getPath()));
      tree.scrollPathToVisible(tree.getSelectionPath());
    } else {
      if (docIndex == 2 || docIndex == 3) {
        try {
          node.prepare();
          node.loadChildren();
          node = (OutlineNode) node.getChildAt(0);
        } catch (HgException ignored) {
        }
      }

      newPath.add(node);

      try {
        selectChildPath(node, path, 0);
        tree.updateUI();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Recursive step: among parent's freshly loaded children, takes the first whose label equals the
   * name of path[pathIndex]. If more steps remain, it descends through the matched node's first
   * child rather than the node itself. Otherwise it selects, expands and scrolls to the match. If
   * no child matches, the walk ends and the selection is left unchanged.
   */
  private void selectChildPath(OutlineNode parent, ArrayList path, int pathIndex) throws HgException {
    parent.prepare();
    parent.loadChildren();

    String name = ((CanvasElement) path.get(pathIndex)).getName();

    for (int i = 0; i < parent.getChildCount(); i++) {
      OutlineNode node = (OutlineNode) parent.getChildAt(i);

      if (node.toString().equals(name)) {
        pathIndex++;
        node.prepare();
        node.loadChildren();

        // Example: with a two-element path, the first element matches here and pathIndex becomes
        // 1, which is less than 2. The second element's name is then looked up among the children
        // of the matched node's first child.
        if (pathIndex < path.size()) {
          OutlineNode finalNode = (OutlineNode) node.getChildAt(0);

          finalNode.prepare();
          finalNode.loadChildren();

          // A content marker followed by a DataItem step jumps to the row child at the cell's row
          // instead of matching by name.
          if (finalNode.getUserObject() instanceof ContentMarker
                  && path.get(pathIndex) instanceof DataItem) {
            // The cell's row number is used directly as the child index, so row 0 is the first row
            // child.
            finalNode = (OutlineNode) finalNode.getChildAt(((TableCell2) ((DataItem)
                    path.get(pathIndex)).element).row);
            finalNode.prepare();
            finalNode.loadChildren();
          }

          selectChildPath(finalNode, path, pathIndex);
        } else {
          if (node.getUserObject() instanceof ElementItem && ((ElementItem)
                  node.getUserObject()).element instanceof TableEditor2) {
            TableEditor2 tbl = (TableEditor2) ((ElementItem) node.getUserObject()).element;

            // The table node is walked as node, then its first child, then the row children, then
            // the cell children. selectionStart.y picks the row and selectionStart.x the cell, so
            // a start of (2,1) selects the third cell of the second row.
            if (tbl.hasMultiSelection()) {
              // 定位到选区起点所在的单元格
              OutlineNode row = (OutlineNode) node.getChildAt(0);

              row.prepare();
              row.loadChildren();
              row = (OutlineNode) row.getChildAt(tbl.selectionStart.y);
              row.prepare();
              row.loadChildren();

              OutlineNode cell = (OutlineNode) row.getChildAt(tbl.selectionStart.x);

              node = cell;
            }
          }

          tree.setSelectionPath(new TreePath(node.getPath()));

          // 展开终结点
          tree.expandPath(tree.getSelectionPath());
          tree.scrollPathToVisible(tree.getSelectionPath());
        }

        break;
      }
    }
  }

  /**
   * Lays out the search bar on the north side, the tree in the center and the vertical toolbar on
   * the west. Pressing Enter in the field searches only when there is text. The search button
   * always calls findNode, which asks for text when the field is empty.
   */
  public OutlinePanel(DocEditor e) {
    tree = new DocTree(e, this);

    setLayout(new BorderLayout());

    JToolBar bar = new JToolBar();

    bar.setLayout(new BorderLayout());
    bar.setRollover(true);
    bar.setFloatable(false);
    bar.add(new JLabel("查找:"), BorderLayout.WEST);
    searchField = new InputField();
    searchField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        if (searchField.getText().length() > 0) {
          findNode();
        }
      }
    });
    bar.add(searchField, BorderLayout.CENTER);

    JButton btn = new JButton(Resource.getIcon("query"));

    btn.setToolTipText("查找结点...");
    btn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        findNode();
      }
    });
    bar.add(btn, BorderLayout.EAST);
    add(bar, BorderLayout.NORTH);
    add(new JScrollPane(tree), BorderLayout.CENTER);

    // Each row is {name returned by selectedType, tooltip, icon key}. The row order fixes the
    // typeButtons indexes: name is at 1 and input at 7.
    String[][] sh = {
        {"txt", "值", "xval"},
        {"name", "名称", "xname"},
        {"dic", "字典", "dic"},
        {"ml", "HTML/XDOC标记语言", "html"},
        {"barcode", "条形码", "barcode"},
        {"stxt", "图形文本", "text"},
        {"img", "图片", "img"},
        {"input", "输入项", "textfield"}
    };

    OverflowToolBar toolbar = new OverflowToolBar("工具条", JToolBar.VERTICAL);

    btn = new JButton(Resource.getIcon("refresh"));
    btn.setToolTipText("刷新节点");
    btn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        tree.refresh();
      }
    });
    toolbar.add(btn);

    btn = new JButton(Resource.getIcon("inbox"));
    btn.setToolTipText("定位当前编辑项");
    btn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        // Finds the active edit target. A CanvasElement lets the editor select its own container
        // path. A DocumentCanvas turns the cell at its selection origin into a one-step path under
        // root child 1. In every other case, including no cell at the origin, root child 1 itself
        // is selected.
        if (tree.document.getActiveTarget() instanceof CanvasElement) {
          tree.document.selectContainerPath((CanvasElement) tree.document.getActiveTarget());
        } else if (tree.document.getActiveTarget()
                instanceof DocumentCanvas) {
          CellGrid table = ((DocumentCanvas) tree.document.getActiveTarget()).getModel();
          Point2 sel = table.getSelectionOrigin();
          Element2 cell = table.getCell(sel.x, sel.y);

          if (cell != null) {
            ArrayList path = new ArrayList();

            path.add(CanvasElement.create(tree.document, cell));

            selectNode(path, 1);
          } else {
            selectNode(new ArrayList(), 1);
          }
        } else {
          selectNode(new ArrayList(), 1);
        }
      }
    });
    toolbar.add(btn);
    toolbar.addSeparator();

    // The starting state comes from the varInRect setting, off when the setting is absent.
    inRectButton = new JToggleButton(Resource.getIcon("rectangle"),
            AppSettings.getBooleanSetting("varInRect", false));
    inRectButton.setToolTipText("放入方框");
    toolbar.add(inRectButton);
    toolbar.addSeparator();

    ButtonGroup bg = new ButtonGroup();

    typeButtons = new JToggleButton[sh.length];

    for (int i = 0; i < sh.length; i++) {
      typeButtons[i] = new JToggleButton(Resource.getIcon(sh[i][2]));
      typeButtons[i].setToolTipText(sh[i][1]);
      // txt starts selected, and the ButtonGroup keeps at most one type selected at a time.
      typeButtons[i].setSelected(i == 0);
      typeButtons[i].setName(sh[i][0]);
      bg.add(typeButtons[i]);
      toolbar.add(typeButtons[i]);
    }

    add(toolbar, BorderLayout.WEST);
  }

  // 返回选中的插入类型名称,未选中时为"txt"
  public String selectedType() {
    for (int i = 0; i < typeButtons.length; i++) {
      if (typeButtons[i].isSelected()) {
        return typeButtons[i].getName();
      }
    }

    return "txt";
  }

  /**
   * True only when the type is txt or name and the in-rect toggle is off.
   */
  public boolean isPlainText() {
    String s = selectedType();

    if (!inRectButton.isSelected() && (s.equals("txt") || s.equals("name"))) {
      return true;
    } else {
      return false;
    }
  }

  // 是否勾选放入方框
  public boolean isInRectChecked() {
    return inRectButton.isSelected();
  }

  /**
   * Case-insensitive substring search over row labels, starting below the first selected row and
   * wrapping to the top. Each visited row is expanded before it is tested, so new rows appear
   * below it. Because getRowCount is re-read on every pass, the loop also reaches these newly
   * loaded descendants.
   */
  protected void findNode() {
    if (searchField.getText().length() > 0) {
      String s = searchField.getText().toLowerCase();
      int start = 0;

      if (tree.getSelectionRows() != null
              && tree.getSelectionRows().length > 0) {
        start = tree.getSelectionRows()[0] + 1;
      }

      // top marks a search that already started at row 0; wrapping would only repeat the same
      // rows.
      boolean top = (start == 0);
      boolean found = false;

      // 从所选点向下
      for (int i = start; i < tree.getRowCount(); i++) {
        tree.expandRow(i);

        if (nodeLabel(tree.getPathForRow(i)).toLowerCase().indexOf(s) >= 0) {
          tree.setSelectionRow(i);
          tree.scrollRowToVisible(i);
          found = true;

          break;
        }
      }

      // 如果找不到,则从树顶搜索
      if (!found && !top) {
        // The wrap pass covers row 0 through the selected row inclusive. Example: with row 5
        // selected, the first pass checks rows 6 onward and this pass checks rows 0 to 5.
        for (int i = 0; i <= tree.getSelectionRows()[0]; i++) {
          tree.expandRow(i);

          if (nodeLabel(tree.getPathForRow(i)).toLowerCase().indexOf(s) >= 0) {
            tree.setSelectionRow(i);
            tree.scrollRowToVisible(i);
            found = true;

            break;
          }
        }
      }

      if (!found) {
        JOptionPane.showMessageDialog(this, "未找到");
      }
    } else {
      JOptionPane.showMessageDialog(this, "请输入待查找字符串");
      searchField.requestFocus();
    }
  }

  /**
   * The label is the user object's toString, the same text findNode matches against.
   */
  public String nodeLabel(TreePath path) {
    return ((OutlineNode) path.getLastPathComponent()).getUserObject().toString();
  }

  /**
   @return 勾选放入方框时返回true.
   */
  public boolean isInRectMarked() {
    return inRectButton.isSelected();
  }

  /**
   * Reads the buttons by position: index 1 is name and index 7 is input in the sh table.
   */
  public boolean isNameOrInput() {
    if (typeButtons[1].isSelected() || typeButtons[7].isSelected()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Builds a design item from a "prefix:payload" command. The prefix picks the item type, and the
   * text after the colon becomes its text, source or value: "img:a.png" gives source "a.png". An
   * unknown prefix, or none, gives a plain CanvasElement valued with the whole command.
   */
  public CanvasElement createItem(DocEditor doc, XDoc model, String cmd) {
    // No prefix is the start of another, so the order of these tests never changes which branch
    // wins. Each substring offset equals its prefix's length.
    if (cmd.startsWith("stxt:")) {
      CanvasElement c = new TextDataSource(doc, model);
      String s = cmd.substring(5);

      ((ForData) c.element).text = s;

      return c;
    } else if (cmd.startsWith("img:")) {
      CanvasElement c = new XDocShape(doc, model);
      String s = cmd.substring(4);

      ((ImageElement) c.element).src = s;

      return c;
    } else if (cmd.startsWith("dic:")) {
      CanvasElement c = new DictionaryDoc(doc, model);
      String s = cmd.substring(4);

      c.setValue(s);

      return c;
    } else if (cmd.startsWith("barcode:")) {
      BarcodeShape c = new BarcodeShape(doc, model);
      String s = cmd.substring(8);

      // QRCode is used when ConfigUtil reports the zxing library, otherwise Code128. The payload
      // becomes the barcode value.
      c.setProperty("type", ConfigUtil.hasLibrary("zxing") ? "QRCode" : "Code128");
      c.setProperty("value", s);

      return c;
    } else if (cmd.startsWith("input:")) {
      // input: and ml: first build a model object holding the payload, then wrap it in an editor
      // item.
      LabelElement fd = new LabelElement(model);

      fd.name = cmd.substring(6);

      return new com.obdatix.doc.InputTypes(doc, fd);
    } else if (cmd.startsWith("ml:")) {
      EmbeddedTextShape t = new EmbeddedTextShape(model);

      t.text = cmd.substring(3);

      return new DictionaryEditor(doc, t);
    } else {
      // The fallback keeps the whole command, prefix included, so "x:y" is valued "x:y".
      CanvasElement c = new CanvasElement(doc, model);

      c.setValue(cmd);

      return c;
    }
  }
}
