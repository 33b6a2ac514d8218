/*
 * Builds a toolbar, hidden at first, whose buttons act on the polygon item that is the editor
 * view's active target. Each click looks up that target again through getActiveEditor, so the
 * buttons can switch drawing or erasing on or off, shift the item's points, scale them, or open a
 * dialog that sets its number of sides. The draw and clear toggles exclude each other, both on
 * screen and in the item's addMode and removeMode flags. Every handler requires the active target
 * to be a PolygonItem; the cast fails otherwise.
 */
package com.obdatix.doc;

import com.hg.swing.EditableComboBox;
import com.hg.swing.Resource;
import com.talvezo.util.NumberParser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class PolygonToolBar
    extends JToolBar {
  /**
   * The toggles are kept as fields so that each one's listener can deselect the other.
   */
  private JToggleButton drawToggle;
  private JToggleButton clearToggle;
  private DocEditor view;

  public PolygonToolBar(DocEditor view) {
    super("多边形");
    this.view = view;
    setRollover(true);
    setVisible(false);
    JButton b;
    b = new JButton(Resource.getIcon("polygon"));
    b.setToolTipText("设置点数");
    b.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        promptPolygonCount();
      }
    });
    add(b);

    drawToggle = new JToggleButton(Resource.getIcon("edit"));
    drawToggle.setToolTipText("绘制");
    drawToggle.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The target is fetched on each click, not at construction, so the button acts on
        // whichever item is active at that moment.
        PolygonItem brush = getActiveEditor();
        // addMode follows the toggle's state. Selecting draw also deselects clear and resets
        // removeMode, so the two modes are never on together.
        brush.addMode = ( (JToggleButton) e.getSource()).isSelected();
        if (drawToggle.isSelected()) {
          clearToggle.setSelected(false);
          brush.removeMode = false;
        }
      }
    });
    add(drawToggle);
    clearToggle = new JToggleButton(Resource.getIcon("clear"));
    clearToggle.setToolTipText("清除");
    clearToggle.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        PolygonItem brush = getActiveEditor();
        // Mirror of the draw handler: selecting clear turns off drawing both on screen and in the
        // item.
        brush.removeMode = ( (JToggleButton) e.getSource()).isSelected();
        if (clearToggle.isSelected()) {
          drawToggle.setSelected(false);
          brush.addMode = false;
        }
      }
    });
    add(clearToggle);
    b = new JButton(Resource.getIcon("up"));
    b.setToolTipText("上移");
    b.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        PolygonItem brush = getActiveEditor();
        // A move is 8 units per click. A negative y moves the points up, because y grows downward
        // in Swing coordinates.
        brush.movePoints(0, -8);
      }
    });
    add(b);
    b = new JButton(Resource.getIcon("down"));
    b.setToolTipText("下移");
    b.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        PolygonItem brush = getActiveEditor();
        brush.movePoints(0, 8);
      }
    });
    add(b);
    b = new JButton(Resource.getIcon("left"));
    b.setToolTipText("左移");
    b.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        PolygonItem brush = getActiveEditor();
        brush.movePoints( -8, 0);
      }
    });
    add(b);
    b = new JButton(Resource.getIcon("right"));
    b.setToolTipText("右移");
    b.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        PolygonItem brush = getActiveEditor();
        brush.movePoints(8, 0);
      }
    });
    add(b);
    b = new JButton(Resource.getIcon("zoomout"));
    b.setToolTipText("放大");
    b.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        PolygonItem brush = getActiveEditor();
        // A factor of 1.25 enlarges and 0.75 shrinks. The two are not inverses: enlarging and then
        // shrinking leaves 1.25 × 0.75 = 0.9375 of the original size.
        brush.scalePoints(1.25);
      }
    });
    add(b);
    b = new JButton(Resource.getIcon("zoomin"));
    b.setToolTipText("缩小");
    b.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        PolygonItem brush = getActiveEditor();
        brush.scalePoints(0.75);
      }
    });
    add(b);
  }

  /**
   * Passes the active item to the static dialog, which can also be called without a toolbar
   * instance.
   */
  protected void promptPolygonCount() {
    PolygonItem brush = getActiveEditor();
    showPolygonDialog(brush);
  }

  /**
   * The starting count comes from the model. If pointsAttr has no comma, it is read as a plain
   * number, defaulting to 3 when unparsable (for example "5" gives 5). Otherwise the count is the
   * size of pointList.
   */
  protected static void showPolygonDialog(PolygonItem brush) {
    PolygonModel node = (PolygonModel) brush.element;
    int count = 3;
    if (node.pointsAttr.indexOf(",") < 0) {
      count = NumberParser.parseInt(node.pointsAttr, count);
    }
    else {
      count = node.pointList.size();
    }

    EditableComboBox combo = new EditableComboBox();
    combo.setEditable(true);
    // The list offers 3 through 9, since R is exclusive. The combo box is editable, so larger
    // values can be typed.
    final int L = 3;
    final int R = 10;
    for (int i = L; i < R; i++) {
      combo.addItem(String.valueOf(i));
    }
    // The current count is preselected even when it lies outside the listed 3 to 9.
    combo.setSelectedItem(String.valueOf(count));
    Object[] args = {
        combo
    };
    String[] options = {
        "确定", "取消"};
    int choice = JOptionPane.showOptionDialog(null, args, "多边形点数",
                                              JOptionPane.DEFAULT_OPTION,
                                              JOptionPane.INFORMATION_MESSAGE, null,
                                              options, options[0]);
    // Index 0 is the first option, the confirm button. Cancelling or closing the dialog leaves the
    // item unchanged.
    if (choice == 0) {
      String value = ( (EditableComboBox) args[0]).getSelectedItem().toString();
      if (value != null) {
        count = NumberParser.parseInt(value);
        // Counts below 3 are raised to 3, so a typed "2" gives a triangle. There is no upper
        // bound: a typed "12" is applied as is.
        if (count < 3) {
          count = 3;
        }
        brush.setSides(count);
      }
    }
  }

  /**
   * Casts whatever the view reports as its active target. Every button handler depends on this
   * returning a PolygonItem.
   */
  private PolygonItem getActiveEditor() {
    PolygonItem brush = (PolygonItem) view.getActiveTarget();
    return brush;
  }
}
