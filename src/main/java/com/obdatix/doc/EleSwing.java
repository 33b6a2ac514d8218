/*
 * Draws a real Swing component into the document: compType picks the widget, the evaluated value
 * attribute fills it, and border adds a bevel, etched, empty or titled border. paint builds the
 * component only when type, value or border differ from the cached copies. It then sizes the
 * component to the element, adjusts its orientation, makes its background transparent when the
 * element has a fill, and prints it with paintTree. Any exception while building or painting is
 * caught and its message drawn in red instead. buildTreeModel and buildTreeNode turn tab-indented
 * text into the tree widget's model.
 */
package com.obdatix.doc;

import com.hg.jpd.CalendarPanel;
import com.hg.swing.MapTableModel;
import com.talvezo.util.ColorParser;
import com.talvezo.util.NumberParser;
import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

/**
 * Swing组件<br>
 * 属性：compType、value、border、fillColor、fillImg
 */
public class EleSwing extends ExtEle {
  /**
   * Attribute values the current component was built from; paint compares the new attributes
   * against them to decide whether to rebuild.
   */
  private String cachedType = "";
  private String cachedValue = "";
  private String cachedBorder = "";
  /**
   * Background the component had before it was made transparent, put back when the fill goes away;
   * cleared on each rebuild.
   */
  private Color savedBackground = null;

  private JComponent component = null;

  public void paint(Graphics2D g) {
    try {
      String compType = getAttribute("compType", "text");// 组件类型
      String value = printEval(getAttribute("value", "")); // 组件值
      String border = getAttribute("border", ""); // 边框

      // A rebuild also happens on the first paint, when no component exists yet; otherwise the
      // cached component is reused and only sized and painted.
      if ((component == null || (!compType.equals(cachedType) || !value.equals(cachedValue) || !border.equals(cachedBorder)))) {
        cachedType = compType;
        cachedValue = value;
        cachedBorder = border;
        savedBackground = null;
        component = null;

        if (cachedType.equals("button")) {
          component = new JButton(cachedValue);
        } else if (cachedType.equals("label")) {
          component = new JLabel(cachedValue);
        } else if (cachedType.equals("text")) {
          component = new JTextField(cachedValue);
        } else if (cachedType.equals("textarea")) {
          component = new JTextArea(cachedValue);
          // Text area and list are wrapped in a scroll pane, so the font is later set on the view
          // inside rather than on the pane.
          component = new JScrollPane(component);
        } else if (cachedType.equals("spinner")) {
          JSpinner spinner = new JSpinner();
          spinner.setEditor(new JSpinner.NumberEditor(spinner));
          spinner.setValue(new Integer(NumberParser.parseInt(cachedValue)));
          component = spinner;
        } else if (cachedType.equals("password")) {
          component = new JPasswordField(cachedValue);
        } else if (cachedType.equals("combo")) {
          JComboBox combo = new JComboBox();
          // The combo box holds the value as its single item.
          combo.addItem(cachedValue);
          component = combo;
        } else if (cachedType.equals("list")) {
          JList list = new JList(cachedValue.split("\n"));
          component = new JScrollPane(list);
        } else if (cachedType.equals("check")) {
          // The value is "text" or "text,true"; only an exact second part "true" selects it, so
          // "Agree,yes" stays unchecked.
          String[] kv = cachedValue.split(",");
          JCheckBox checkBox = new JCheckBox(kv[0]);
          checkBox.setSelected((kv.length > 1 && kv[1].equals("true")));
          component = checkBox;
        } else if (cachedType.equals("radio")) {
          String[] kv = cachedValue.split(",");
          JRadioButton radio = new JRadioButton(kv[0]);
          radio.setSelected((kv.length > 1 && kv[1].equals("true")));
          component = radio;
        } else if (cachedType.equals("progress")) {
          component = new JProgressBar(getWidth() > getHeight() ? JProgressBar.HORIZONTAL : JProgressBar.VERTICAL, 0, 100);
          // Any exception from parsing or setting the value is ignored, leaving the bar at 0 on
          // its 0 to 100 range.
          try {
            ((JProgressBar) component).setValue(NumberParser.parseInt(cachedValue));
            ((JProgressBar) component).setStringPainted(true);
          } catch (Exception e) {
          }
        } else if (cachedType.equals("slider")) {
          component = new JSlider(getWidth() > getHeight() ? JSlider.HORIZONTAL : JSlider.VERTICAL, 0, 100, 0);
          ((JSlider) component).setMajorTickSpacing(10);
          ((JSlider) component).setMinorTickSpacing(1);
          try {
            ((JSlider) component).setValue(NumberParser.parseInt(cachedValue));
          } catch (Exception e) {
          }
        } else if (cachedType.equals("table")) {
          // An empty value leaves the component null, so nothing is drawn; the tree below behaves
          // the same.
          if (cachedValue.length() > 0) {
            // The first line holds comma-separated column titles; columns get ids "0", "1", ...
            // and each later line becomes a map from id to cell text. For "Name,Age\nA,1" the
            // single row is {"0"="A","1"="1"}; cells past the title count are dropped and missing
            // cells are left out.
            String[] lines = cachedValue.split("\n");
            String[] colTitle = lines[0].split(",");
            String[] colId = new String[colTitle.length];
            for (int i = 0; i < colTitle.length; i++) {
              colId[i] = String.valueOf(i);
            }

            java.util.List rows = new ArrayList();
            for (int i = 1; i < lines.length; i++) {
              Map cols = new HashMap();
              String[] cls = lines[i].split(",");
              for (int j = 0; j < colTitle.length && cls.length > j; j++) {
                cols.put(String.valueOf(j), cls[j]);
              }
              rows.add(cols);
            }

            JTable table = new JTable(new MapTableModel(colId, colTitle, null, rows));
            table.setRowHeight(20);

            JScrollPane scroll = new JScrollPane(table);
            applyDefaultFont(table.getTableHeader());
            scroll.setColumnHeaderView(table.getTableHeader());
            component = scroll;
          }
        } else if (cachedType.equals("tree")) {
          if (cachedValue.length() > 0) {
            JTree tree = new JTree(buildTreeModel(cachedValue));
            tree.setRootVisible(false);
            // getRowCount grows as rows expand, so walking up to the current count opens every
            // level, not just the top one.
            for (int i = 0; i < tree.getRowCount(); i++) {
              tree.expandRow(i);
            }

            component = new JScrollPane(tree);
          }
        } else if (cachedType.equals("scrollbar")) {
          component = new JScrollBar(getWidth() > getHeight() ? JScrollBar.HORIZONTAL : JScrollBar.VERTICAL, 0, 0, 0, 100);
          try {
            ((JScrollBar) component).setValue(NumberParser.parseInt(cachedValue));
          } catch (Exception e) {
          }
        } else if (cachedType.equals("toolbar")) {
          JToolBar toolbar = new JToolBar(getWidth() > getHeight() ? JToolBar.HORIZONTAL : JToolBar.VERTICAL);
          String[] items = cachedValue.split("\n");
          for (int i = 0; i < items.length; i++) {
            if (items[i].length() > 0) {
              // A line of just "|" becomes a separator; empty lines are skipped.
              if (items[i].equals("|")) {
                toolbar.addSeparator();
              } else {
                JButton jb = new JButton(items[i]);
                applyDefaultFont(jb);
                toolbar.add(jb);
              }
            }
          }
          component = toolbar;
        } else if (cachedType.equals("menubar")) {
          JMenuBar menubar = new JMenuBar();
          String[] items = cachedValue.split("\n");
          for (int i = 0; i < items.length; i++) {
            if (items[i].length() > 0) {
              JMenu jb = new JMenu(items[i]);
              applyDefaultFont(jb);
              menubar.add(jb);
            }
          }
          component = menubar;
        } else if (cachedType.equals("menu")) {
          JPopupMenu menubar = new JPopupMenu();
          String[] items = cachedValue.split("\n");
          for (int i = 0; i < items.length; i++) {
            if (items[i].length() > 0) {
              if (items[i].equals("|")) {
                menubar.addSeparator();
              } else {
                JMenuItem jb = new JMenuItem(items[i]);
                applyDefaultFont(jb);
                menubar.add(jb);
              }
            }
          }
          component = menubar;
        } else if (cachedType.equals("split")) {
          JSplitPane splitPane = new JSplitPane(getWidth() > getHeight() ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT, new JButton(),
              new JButton());
          splitPane.setOneTouchExpandable(true);
          // The value is the divider position in pixels.
          splitPane.setDividerLocation(NumberParser.parseInt(cachedValue));
          component = splitPane;
        } else if (cachedType.equals("tab")) {
          JTabbedPane tab = new JTabbedPane();
          String[] items = cachedValue.split("\n");
          for (int i = 0; i < items.length; i++) {
            if (items[i].length() > 0) {
              tab.addTab(items[i], new JLabel());
            }
          }
          component = tab;
        } else if (cachedType.equals("border")) {
          component = new JPanel();
        } else if (cachedType.equals("frame")) {
          // A frame is resizable, closable, maximizable and iconifiable; a dialog is only
          // closable.
          component = new JInternalFrame(cachedValue, true, true, true, true);
        } else if (cachedType.equals("dialog")) {
          component = new JInternalFrame(cachedValue, false, true, false, false);
        } else if (cachedType.equals("filechooser")) {
          JFileChooser chooser = new JFileChooser();
          chooser.setSelectedFile(new File(cachedValue));
          component = chooser;
        } else if (cachedType.equals("colorchooser")) {
          JColorChooser colorchooser = new JColorChooser();
          colorchooser.setColor(ColorParser.parse(cachedValue, Color.WHITE));
          component = colorchooser;
        } else if (cachedType.equals("calendar")) {
          CalendarPanel calendar = new CalendarPanel();
          calendar.setDate(NumberParser.parseDate(cachedValue, new Date()));
          component = calendar;
        } else if (cachedType.length() > 0) {
          // Any other non-empty type is taken as a class name, resolved with this class's loader
          // and built through its no-argument constructor; a class that is not a JComponent
          // throws, and the value becomes its tooltip. An empty type leaves no component.
          component = Class.forName(cachedType, false, EleSwing.class.getClassLoader()).asSubclass(JComponent.class).newInstance();
          component.setToolTipText(cachedValue);
        }

        if (component != null) {
          // 设置字体
          if (component instanceof JScrollPane) {
            if (((JScrollPane) component).getViewport().getView() != null) {
              applyDefaultFont(((JScrollPane) component).getViewport().getView());
            }
          } else {
            applyDefaultFont(component);
          }

          // 设置边框
          if (cachedBorder.equals("raised")) {
            component.setBorder(BorderFactory.createRaisedBevelBorder());
          } else if (cachedBorder.equals("lower")) {
            component.setBorder(BorderFactory.createLoweredBevelBorder());
          } else if (cachedBorder.equals("etche")) {
            component.setBorder(BorderFactory.createEtchedBorder());
          } else if (cachedBorder.equals("empty")) {
            component.setBorder(BorderFactory.createEmptyBorder());
          }

          // 设置组件边框
          if (cachedType.equals("border")) {
            // The titled border wraps whatever border was just set, so "raised" with type border
            // gives a raised frame titled with the value.
            component.setBorder(BorderFactory.createTitledBorder(component.getBorder(), cachedValue));
          }
        }
      }

      if (component != null) {
        // 设置大小
        component.setSize(getWidth(), getHeight());
        cachedType = compType;
        cachedValue = value;
        cachedBorder = border;
        // Orientation is redone on every paint because the element can be resized without the type
        // or value changing; wider than tall means horizontal.
        if (cachedType.equals("progress")) {
          ((JProgressBar) component).setOrientation(getWidth() > getHeight() ? JProgressBar.HORIZONTAL : JProgressBar.VERTICAL);
        } else if (cachedType.equals("slider")) {
          ((JSlider) component).setOrientation(getWidth() > getHeight() ? JSlider.HORIZONTAL : JSlider.VERTICAL);
          // Ticks and labels show only when the short side is at least 48 pixels: 200×48 shows
          // them, 200×30 hides them, and a square element never shows them.
          if ((getWidth() > getHeight() && getHeight() >= 48) || getWidth() < getHeight() && getWidth() >= 48) {
            ((JSlider) component).setPaintTicks(true);
            ((JSlider) component).setPaintLabels(true);
          } else {
            ((JSlider) component).setPaintTicks(false);
            ((JSlider) component).setPaintLabels(false);
          }
        } else if (cachedType.equals("scrollbar")) {
          ((JScrollBar) component).setOrientation(getWidth() > getHeight() ? JScrollBar.HORIZONTAL : JScrollBar.VERTICAL);
        } else if (cachedType.equals("toolbar")) {
          ((JToolBar) component).setOrientation(getWidth() > getHeight() ? JToolBar.HORIZONTAL : JToolBar.VERTICAL);
        } else if (cachedType.equals("split")) {
          ((JSplitPane) component).setOrientation(getWidth() > getHeight() ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT);
        }

        // 有填充色或填充图片时，组件背景设为透明
        if (getFillColor() != null || getAttribute("fillImg").length() > 0) {
          // The current background is stored only when it is not the shared transparent color
          // itself, so after the first transparent paint the earlier color is kept for restoring.
          if (component.getBackground() != transparentColor) {
            savedBackground = component.getBackground();
          }
          component.setBackground(transparentColor);
        } else {
          if (savedBackground != null) {
            component.setBackground(savedBackground);
          }
        }

        // 逐层绘制组件
        paintTree(g, component);
      }
    } catch (Exception ex) {
      // On failure the exception message is drawn at the top left in red 14-point text in place of
      // the component.
      g.setFont(FontManager.getFont("", 0, 14));
      g.setColor(Color.RED);
      g.drawString(ex.getMessage(), 0, 14);
    }
  }

  /**
   * An empty family name with style 0 gives a plain 14-point font.
   */
  private static void applyDefaultFont(Component c) {
    c.setFont(new Font("", 0, 14));
  }

  /**
   * A line's depth is the number of tab characters anywhere in it; each depth-0 line becomes a
   * child of a hidden root, and buildTreeNode collects its descendants.
   */
  private TreeModel buildTreeModel(String source) {
    String[] items = source.split("\n");
    int level = 0;
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("JTree");
    for (int i = 0; i < items.length; i++) {
      level = 0;
      for (int j = 0; j < items[i].length(); j++) {
        if (items[i].charAt(j) == '\t') {
          level++;
        }
      }

      if (level == 0) {
        root.add(buildTreeNode(items, i, level));
      }
    }
    return new DefaultTreeModel(root);
  }

  /**
   * Builds the node for line idx, then scans later lines: a line exactly one tab deeper becomes a
   * child, built recursively, and deeper lines are left to those children; the first line at this
   * level or shallower ends the scan. For "A\n\tB\n\t\tC\nD", A gets B, B gets C, and D stops A.
   * Labels keep their tabs.
   */
  private DefaultMutableTreeNode buildTreeNode(String[] items, int idx, int level) {
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(items[idx]);

    int i = 0;
    int subLevel = 0;
    for (i = idx + 1; i < items.length; i++) {
      subLevel = 0;
      for (int j = 0; j < items[i].length(); j++) {
        if (items[i].charAt(j) == '\t') {
          subLevel++;
        }
      }

      if (subLevel == (level + 1)) {
        node.add(buildTreeNode(items, i, subLevel));
      } else if (subLevel <= level) {
        return node;
      }
    }

    return node;
  }

  /**
   * Lays out and prints the component, then descends into each JComponent child with a graphics
   * clipped and translated to that child's bounds; other children are laid out but not drawn
   * separately.
   */
  private void paintTree(Graphics g, JComponent tree) {
    tree.doLayout();
    tree.print(g);

    for (int i = 0; i < tree.getComponentCount(); i++) {
      Component c = tree.getComponent(i);
      c.doLayout();

      if (c instanceof JComponent) {
        Graphics2D g2d = (Graphics2D) g.create(c.getX(), c.getY(), c.getWidth(), c.getHeight());
        paintTree(g2d, (JComponent) c);
        g2d.dispose();
      }
    }
  }

  /**
   * Fully transparent black, shared so paint can check its identity.
   */
  private static final Color transparentColor = new Color(0, 0, 0, 0);
}
