/*
 * Modal dialog wrapping a PathEditor canvas for drawing a path. showWithText loads path data and
 * blocks until OK or Cancel hides the dialog; the caller then reads the accepted flag and takes
 * getResult, the canvas content as path data. Six toggle buttons pick a drawing mode by index
 * through selectTool, while the plain buttons and the grid box call canvas edits directly. The
 * status field at the bottom is handed to the canvas so it can report to the user.
 */
package com.obdatix.doc;

import com.hg.swing.InputField;
import com.hg.swing.Resource;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * 图形编辑对话框。
 */
public class ImageEditorDialog extends InputDialog {
  /**
   * Drawing surface holding the path; every toolbar control acts on it.
   */
  private PathEditor canvas;

  /**
   * 获取输出结果。
   */
  public String getResult() {
    // Reads whatever the canvas holds now, even after Cancel, so callers check accepted before
    // using it.
    return canvas.toPathData();
  }

  /**
   * 显示现有图形。
   */
  public void showWithText(String pathData) {
    canvas.setPathData(pathData);
    // The dialog is modal, so this call returns only after OK or Cancel hides it.
    setVisible(true);
  }

  /**
   * 构造器。
   */
  public ImageEditorDialog() {
    setTitle("图形编辑");

    JPanel content = new JPanel(new BorderLayout());
    JToolBar toolBar = new JToolBar("工具条");
    toolBar.setRollover(true);

    // 工具按钮。
    ButtonGroup toolGroup = new ButtonGroup();
    JToggleButton selectButton = new JToggleButton(Resource.getIcon("select"), true);
    selectButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Mode indices follow the tooltips: 0 select, 1 line, 2 ellipse, 3 rectangle, 4 polygon, 5
        // text.
        selectTool(0);
      }
    });
    selectButton.setToolTipText("选择");
    toolGroup.add(selectButton);
    toolBar.add(selectButton);

    JToggleButton lineButton = new JToggleButton(Resource.getIcon("line"));
    lineButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        selectTool(1);
      }
    });
    lineButton.setToolTipText("线");
    toolGroup.add(lineButton);
    toolBar.add(lineButton);

    JToggleButton ellipseButton = new JToggleButton(Resource.getIcon("ellipse"));
    ellipseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        selectTool(2);
      }
    });
    ellipseButton.setToolTipText("椭圆");
    toolGroup.add(ellipseButton);
    toolBar.add(ellipseButton);

    JToggleButton rectButton = new JToggleButton(Resource.getIcon("rectangle"));
    rectButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        selectTool(3);
      }
    });
    rectButton.setToolTipText("矩形");
    toolGroup.add(rectButton);
    toolBar.add(rectButton);

    JToggleButton polyButton = new JToggleButton(Resource.getIcon("polygon"));
    polyButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        selectTool(4);
      }
    });
    polyButton.setToolTipText("多边形");
    toolGroup.add(polyButton);
    toolBar.add(polyButton);

    JToggleButton textButton = new JToggleButton(Resource.getIcon("text"));
    textButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        selectTool(5);
      }
    });
    textButton.setToolTipText("文本");
    toolGroup.add(textButton);
    toolBar.add(textButton);

    toolBar.addSeparator();

    // The plain buttons below are outside the group, so pressing them leaves the chosen mode as it
    // is.
    JButton deleteButton = new JButton(Resource.getIcon("delete"));
    deleteButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        canvas.deleteSelection();
      }
    });
    deleteButton.setToolTipText("删除");
    toolBar.add(deleteButton);

    // The curved and corner point buttons share setSelectedPointsCurved and differ only in the
    // flag passed.
    JButton toCurveButton = new JButton(Resource.getIcon("apoint"));
    toCurveButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        canvas.setSelectedPointsCurved(true);
      }
    });
    toCurveButton.setToolTipText("转为弧点");
    toolBar.add(toCurveButton);

    JButton toDotButton = new JButton(Resource.getIcon("lpoint"));
    toDotButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        canvas.setSelectedPointsCurved(false);
      }
    });
    toDotButton.setToolTipText("转为角点");
    toolBar.add(toDotButton);

    // Open and close set whether the path is closed; the reverse button flips its direction.
    JButton openButton = new JButton(Resource.getIcon("opath"));
    openButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        canvas.setPathClosed(false);
      }
    });
    openButton.setToolTipText("开放图形");
    toolBar.add(openButton);

    JButton closeButton = new JButton(Resource.getIcon("cpath"));
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        canvas.setPathClosed(true);
      }
    });
    closeButton.setToolTipText("关闭图形");
    toolBar.add(closeButton);

    JButton reverseButton = new JButton(Resource.getIcon("refresh"));
    reverseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        canvas.reversePath();
      }
    });
    reverseButton.setToolTipText("转换方向");
    toolBar.add(reverseButton);

    toolBar.addSeparator();

    // The box starts checked, but the canvas is told only when the box is clicked, reading its
    // state on each click.
    JCheckBox gridButton = new JCheckBox("网格对齐", true);
    gridButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        canvas.setSnapToGrid(((JCheckBox)e.getSource()).isSelected());
      }
    });
    toolBar.add(gridButton);

    toolBar.addSeparator();

    JButton okButton = new JButton("确定", Resource.getIcon("ok"));
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // OK and Cancel only set accepted and hide the dialog, which lets the blocked showWithText
        // call return.
        accepted = true;
        setVisible(false);
      }
    });
    toolBar.add(okButton);

    JButton canceButton = new JButton("取消", Resource.getIcon("cancel"));
    canceButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        accepted = false;
        setVisible(false);
      }
    });
    toolBar.add(canceButton);

    content.add(toolBar, "North");

    // 绘图区域。
    canvas = new PathEditor();
    content.add(new JScrollPane(canvas), "Center");

    // 状态信息。
    InputField state = new InputField();
    state.setEditable(false);
    // The canvas writes its status messages into this read-only field.
    canvas.statusLabel = state;
    content.add(toolBar, "North");
    content.add(state, "South");

    getContentPane().add(content);

    setModal(true);
    setSize(new Dimension(800, 600));
    centerOnScreen();
  }

  /**
   * 选择工具。
   */
  protected void selectTool(int tool) {
    // Passes the index straight to the canvas, which defines what each mode does.
    canvas.setMode(tool);
  }
}
