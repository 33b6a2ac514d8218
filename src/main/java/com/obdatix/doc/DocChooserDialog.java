/*
 * A tabbed dialog where the user picks a data source, and the choice comes back as a single
 * string. Each tab yields its own form of result: a file path, a preset or list selection, or text
 * prefixed with "xdoc:", "xml:", "json:", "sql:" or "pojo:". Extra selector tabs come from a
 * system property. showDialog clears value, confirm fills it from the tab that is selected, and
 * confirm maps tab positions to sources by the order in which the constructor adds the tabs.
 */
package com.obdatix.doc;

import com.hg.swing.BaseDialog;
import com.hg.swing.Resource;
import com.talvezo.util.SysMgr;
import com.hg.xdoc.XDataSelector;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

public class DocChooserDialog extends BaseDialog {

  private InputPanel xmlPanel;

  private PresetPanel presetPanel;

  /**
   * This stays null unless the doc.xDataSelector property is non-empty; confirm indexes into it
   * for any tab after the eighth.
   */
  private ArrayList selectors;

  private JFileChooser fileChooser;

  private JTabbedPane tabs;

  private com.hg.swing.EditableComboBox formatBox;

  private InputPanel jsonPanel;

  private DocEditor options;

  private InputPanel sqlPanel;

  private JList resultList;

  private com.hg.swing.InputField filterField;

  private InputPanel urlPanel;

  private InputPanel pojoPanel;

  public void setSelection(String selection) {
    presetPanel.setSelection(selection);
  }

  public DocChooserDialog(DocEditor options) {
    setTitle("XML选择");
    this.options = options;
    tabs = new JTabbedPane();
    tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

    fileChooser = new JFileChooser();
    fileChooser.setSelectedFile(new File(options.getDirectory()));
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fileChooser.addChoosableFileFilter(new com.hg.swing.ExtensionFilter(
        new String[] { "xml", "xsd", "html", "htm", "txt", "xls", "xdoc" }));
    fileChooser.setControlButtonsAreShown(false);
    // Control buttons are hidden, so the chooser's own action event, fired when a file is chosen
    // in it, is routed to confirm.
    fileChooser.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        confirm();
      }
    });

    tabs.addTab("文件", fileChooser);

    resultList = new JList();
    // With HORIZONTAL_WRAP and a visible row count of -1, Swing fits as many cells on each row as
    // the width allows.
    resultList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
    resultList.setVisibleRowCount(-1);
    resultList.setCellRenderer(new ResultCellRenderer());
    resultList.addMouseListener(new MouseListener() {
      public void mouseClicked(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
          if (resultList.getSelectedIndex() >= 0) {
            confirm();
          }
        }
      }

      public void mousePressed(MouseEvent e) {
      }

      public void mouseReleased(MouseEvent e) {
      }

      public void mouseEntered(MouseEvent e) {
      }

      public void mouseExited(MouseEvent e) {
      }
    });

    JPanel filterPanel = new JPanel(new BorderLayout());
    JToolBar filterToolBar = new JToolBar();
    filterToolBar.setLayout(new BorderLayout());
    filterToolBar.setRollover(true);
    filterToolBar.setFloatable(false);
    filterToolBar.add(new JLabel("查找:"), BorderLayout.WEST);
    filterField = new com.hg.swing.InputField();
    filterField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Enter with an empty field does nothing here, while the query button calls findNext,
        // which prompts for text instead.
        if (filterField.getText().length() > 0) {
          findNext();
        }
      }
    });
    filterToolBar.add(filterField, BorderLayout.CENTER);
    JButton queryBtn = new JButton(Resource.getIcon("query"));
    queryBtn.setToolTipText("查找...");
    queryBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        findNext();
      }
    });

    filterToolBar.add(queryBtn, BorderLayout.EAST);

    filterPanel.add(filterToolBar, BorderLayout.NORTH);
    filterPanel.add(new JScrollPane(resultList), BorderLayout.CENTER);

    // Tab order is fixed at file 0, preset 1, list 2, XDOC 3, XML 4, JSON 5, SQL 6, Java object 7,
    // and confirm relies on it; inserting a tab shifts every later mapping.
    presetPanel = new PresetPanel();
    tabs.addTab(presetPanel.getName(), presetPanel.getViewComp());
    tabs.addTab("预置", filterPanel);

    sqlPanel = new InputPanel(options);
    xmlPanel = new InputPanel(options);
    pojoPanel = new InputPanel(options);
    jsonPanel = new InputPanel(options);
    urlPanel = new InputPanel(options);
    formatBox = new com.hg.swing.EditableComboBox();
    formatBox.setToolTipText("格式");
    // The blank first entry lets the XDOC result carry no format, giving e.g.
    // "xdoc:,/path/a.xdoc".
    formatBox.addItem("");
    String[] ss = DocLoader.getExtensions();
    for (int i = 0; i < ss.length; i++) {
      formatBox.addItem(ss[i]);
    }
    JPanel docPanel = new JPanel(new BorderLayout());
    urlPanel.setToolTipText("URL地址");
    JButton openBtn = new JButton(Resource.getIcon("open"));
    tabs.addTab("XDOC", docPanel);
    openBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // This is a separate, local chooser filtered to DocLoader's extensions, and it only fills
        // the URL field; it does not confirm.
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setSelectedFile(new File(options.getDirectory()));
        fileChooser.setDialogTitle("打开");
        fileChooser.setFileFilter(new com.hg.swing.ExtensionFilter(DocLoader.getExtensions()));

        // file open dialog
        if (fileChooser.showOpenDialog(DocChooserDialog.this) == JFileChooser.APPROVE_OPTION) {
          urlPanel.setText(fileChooser.getSelectedFile().getPath());
        }
      }
    });
    docPanel.add(openBtn, BorderLayout.NORTH);
    docPanel.add(urlPanel, BorderLayout.CENTER);
    docPanel.add(formatBox, BorderLayout.SOUTH);

    tabs.addTab("XML文本", xmlPanel);
    tabs.addTab("JSON文本", jsonPanel);
    tabs.addTab("SQL脚本", sqlPanel);
    tabs.addTab("Java对象", pojoPanel);
    // The value is a comma-separated list of class names, each created with its no-argument
    // constructor and cast to XDataSelector.
    String xmlSelectors = SysMgr.getProperty("doc.xDataSelector", "");
    if (xmlSelectors.length() > 0) {
      selectors = new ArrayList();
      String[] s = xmlSelectors.split(",");
      for (int i = 0; i < s.length; i++) {
        try {
          XDataSelector selector = (XDataSelector) Class.forName(s[i]).newInstance();
          tabs.addTab(selector.getName(), selector.getViewComp());
          selectors.add(selector);
        } catch (Throwable err) {
          // A class that fails is reported and skipped before its tab or list entry is added, so
          // the tabs and selectors stay aligned and later classes still load.
          com.hg.swing.ErrorDialog.show(err);
        }
      }
    }

    getContentPane().add(tabs, BorderLayout.CENTER);
    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

    setSize(600, 400);
  }

  /**
   * Does a case-insensitive substring search over ComboItem labels, starting just after the
   * selection and wrapping round. Every list element must be a ComboItem or the cast fails.
   */
  protected void findNext() {
    if (filterField.getText().length() > 0) {
      String selText = filterField.getText().toLowerCase();
      int searchStarted = 0;
      int start = 0;
      if (resultList.getSelectedIndex() >= 0) {
        start = resultList.getSelectedIndex() + 1;
      }
      // If nothing is selected, the first pass already covers the whole list, so the wrap-around
      // pass is skipped.
      if (start == 0) {
        searchStarted = 1;
      }
      boolean finded = false;
      for (int i = start; i < resultList.getModel().getSize(); i++) {
        if (((com.hg.swing.ComboItem) resultList.getModel().getElementAt(i)).label.toLowerCase().indexOf(selText) >= 0) {
          resultList.setSelectedIndex(i);
          resultList.ensureIndexIsVisible(i);
          finded = true;
          break;
        }
      }
      if (!finded && searchStarted == 0) {
        // The wrap includes the selected index itself. For example, with 5 items, item 3 selected
        // and the only match at 1, the first pass checks 4, then this pass checks 0..3 and selects
        // 1. If the selected item is the only match, it is found again.
        for (int i = 0; i <= resultList.getSelectedIndex(); i++) {
          if (((com.hg.swing.ComboItem) resultList.getModel().getElementAt(i)).label.toLowerCase().indexOf(selText) >= 0) {
            resultList.setSelectedIndex(i);
            resultList.ensureIndexIsVisible(i);
            finded = true;
            break;
          }
        }
      }
      if (!finded) {
        JOptionPane.showMessageDialog(this, "未找到");
      }
    }
    else {
      JOptionPane.showMessageDialog(this, "请输入待查找字符串");
      filterField.requestFocus();
    }
  }

  private String value = null;

  /**
   * Returns whatever confirm stored in value by the time setVisible returns, or null if the dialog
   * closed without a result.
   */
  public String showDialog() {
    value = null;
    setVisible(true);
    return value;
  }

  public void confirm() {
    int index = tabs.getSelectedIndex();
    // Each else-if compares against i and then increments it. After the seven fixed checks, i is
    // 8, so tab 9 maps to selectors index 1.
    int i = 1;
    if (index == 0) {
      if (fileChooser.getSelectedFile() != null && fileChooser.getSelectedFile().isFile()) {
        value = fileChooser.getSelectedFile().getPath();
      }
      else {
        // On this path value keeps its earlier content, which is null after showDialog, so the
        // dialog stays open below.
        com.hg.swing.ErrorDialog.showMessage("请选择文件");
      }
    }
    else if (index == i++) {
      value = presetPanel.getSelect();
    }
    else if (index == i++) {
      if (resultList.getSelectedValue() != null) {
        value = ((com.hg.swing.ComboItem) resultList.getSelectedValue()).key;
      }
      else {
        // An empty list selection yields "" rather than null, so confirming with nothing picked
        // still closes the dialog.
        value = "";
      }
    }
    else if (index == i++) {
      value = new StringBuffer("xdoc:").append(formatBox.getSelectedItem()).append(",").append(
          urlPanel.getText()).toString();
    }
    else if (index == i++) {
      value = new StringBuffer("xml:").append(xmlPanel.getText()).toString();
    }
    else if (index == i++) {
      value = new StringBuffer("json:").append(jsonPanel.getText()).toString();
    }
    else if (index == i++) {
      value = new StringBuffer("sql:").append(sqlPanel.getText()).toString();
    }
    else if (index == i++) {
      value = new StringBuffer("pojo:").append(pojoPanel.getText()).toString();
    }
    else {
      int selectorIndex = index - i;
      XDataSelector s = (XDataSelector) selectors.get(selectorIndex);
      value = s.getSelect();
    }
    // A null result, from the file tab with no file or from a preset or selector returning null,
    // keeps the dialog open.
    if (value == null) {
      return;
    }
    super.confirm();
  }

  /**
   * The items are shown as an array snapshot of the list, and findNext and confirm cast each one
   * to ComboItem.
   */
  public void setItems(List lstItems) {
    resultList.setListData(lstItems.toArray());
  }

}
