/*
 * Shows a reference XML document (doc.xdata) in a Swing split pane, lets the user edit it, and
 * turns tree nodes dropped on a canvas into components. The top half is an address bar whose
 * chooser picks a document address and may offer an import. The bottom half holds a toolbar of
 * actions, a vertical bar of drop-type toggles and the DOM tree. Toolbar actions live in the
 * pane's ActionMap and ToolbarAction dispatches them by their key. Each edit changes the dom4j
 * document directly and then refreshes the tree node it touched, while the lock toggle switches
 * all editing actions on or off.
 */
package com.obdatix.doc;

import com.hg.data.Field;
import com.hg.data.ColumnDef;
import com.hg.swing.AddressTextArea;
import com.hg.swing.ComboItem;
import com.hg.swing.ErrorDialog;
import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.FieldPickerDialog;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.swing.tree.AttributeNode;
import com.hg.swing.tree.AttributeUserObject;
import com.hg.swing.tree.ComponentFactory;
import com.hg.swing.tree.DocTree;
import com.hg.swing.tree.DocTreeNode;
import com.hg.swing.tree.DomTreePanel;
import com.hg.swing.tree.NodeFieldUtil;
import com.hg.swing.tree.RootNode;
import com.talvezo.util.ConfigUtil;
import com.talvezo.util.NumberParser;
import com.talvezo.util.TextUtils;
import com.talvezo.util.UrlStream;
import com.talvezo.util.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class XmlEditPane extends JSplitPane implements ComponentFactory
{
  /**
   * Tree view of doc.xdata; it is rebuilt by refreshTree whenever the document is replaced or
   * cleared.
   */
  public DomTreePanel treePanel;
  /**
   * One toggle per drop type, all in a single ButtonGroup; the selected one's component name is
   * the type key returned by getSelectedType.
   */
  private JToggleButton[] typeButtons;
  private DocEditor owner;
  private JToggleButton rectToggle, lockToggle;
  /**
   * Each key is used both as the ActionMap key and as the Action NAME that ToolbarAction switches
   * on, so a key and its handler branch must stay in step.
   */
  private final static String IMPORT_ACTION = "imp", EXPORT_ACTION = "exp", LOCK_ACTION = "lock", ADD_ELEMENT_ACTION = "addEle", ADD_ATTR_ACTION = "addAtt", EDIT_ACTION = "edit", DELETE_ACTION = "delete";
  private AddressTextArea addressField;
  private JToolBar addressBar;
  /**
   * When true, choosing an address through the address bar asks whether to import it; showToolbar
   * resets it to true.
   */
  private boolean askImport = true;
  /**
   * Last export file path; the next export dialog opens there.
   */
  private String exportPath;
  /**
   * One dialog, created lazily, serves adding and editing both elements and attributes; its
   * accepted and saved flags are read right after each show call.
   */
  private AttributeEditDialog elementDialog;
  /**
   * Document being edited; createComponent and setDoc replace it, and every tree operation reads
   * doc.xdata, which is null when no XML is loaded.
   */
  public XDoc doc;
  private DocChooserDialog addressDialog;

  public String getAddressText()
  {
    return addressField.getText();
  }

  public void setAddressText(String text)
  {
    addressField.setText(text);
  }

  public boolean isEditable()
  {
    return !lockToggle.isSelected();
  }

  /**
   * Selected lock toggle means not editing, so the toggle's state is the inverse of the flag. The
   * four structural actions and the tree follow the flag, while import, export and lock stay
   * enabled.
   */
  public void setEditing(boolean editing)
  {
    lockToggle.setSelected(!editing);
    String[] actions = new String[] {ADD_ELEMENT_ACTION, ADD_ATTR_ACTION, EDIT_ACTION, DELETE_ACTION};
    ActionMap actionMap = getActionMap();
    for (int i = 0; i < actions.length; i++)
      actionMap.get(actions[i]).setEnabled(editing);
    treePanel.setTreeEnabled(editing);
  }

  public XmlEditPane(DocEditor owner)
  {
    // The address bar goes on top and the tree with its toolbars below.
    super(JSplitPane.VERTICAL_SPLIT);
    this.owner = owner;
    this.setBorder(BorderFactory.createEmptyBorder());
    setOneTouchExpandable(true);
    // Each row is action key, tooltip text, icon name; ToolbarAction uses the key as its NAME, so
    // the lock button's label is cleared below.
    String[][] actions = new String[][] {{IMPORT_ACTION, "导入参考", "imp",}, {EXPORT_ACTION, "导出参考", "exp"}, {LOCK_ACTION, "锁定编辑", "lock"}, {ADD_ELEMENT_ACTION, "添加元素...", "xmlele"}, {ADD_ATTR_ACTION, "添加属性...", "xmlatt"}, {EDIT_ACTION, "编辑...", "edit"}, {DELETE_ACTION, "删除", "delete"}};
    ActionMap actionMap = getActionMap();
    for (int i = 0; i < actions.length; i++)
      actionMap.put(actions[i][0], new ToolbarAction(this, actions[i][0], actions[i][1], actions[i][2]));
    OverflowToolBar toolbar = new OverflowToolBar("XML工具条");
    toolbar.add(actionMap.get(IMPORT_ACTION));
    toolbar.add(actionMap.get(EXPORT_ACTION));
    toolbar.addSeparator();
    lockToggle = new JToggleButton(actionMap.get(LOCK_ACTION));
    lockToggle.setText("");
    toolbar.add(lockToggle);
    toolbar.add(actionMap.get(ADD_ELEMENT_ACTION));
    toolbar.add(actionMap.get(ADD_ATTR_ACTION));
    toolbar.add(actionMap.get(EDIT_ACTION));
    toolbar.add(actionMap.get(DELETE_ACTION));
    JPanel treePanelWrap = new JPanel(new BorderLayout());
    treePanelWrap.add(toolbar, BorderLayout.NORTH);
    treePanel = new DomTreePanel();
    // The tree panel must exist before setEditing runs at the end of the constructor, because
    // setEditing disables it.
    treePanel.setTreeEnabled(true);
    treePanel.owner = this;
    treePanelWrap.add(treePanel, BorderLayout.CENTER);
    // Each row is type key, tooltip, icon name. A three-element row gets an icon and tooltip, and
    // a shorter row would show its label as text. The row at index 2 (txt) starts selected.
    String[][] list = new String[][] {{"guide", "向导", "guide",}, {"list", "列表", "table",}, {"txt", "值", "xval"}, {"name", "名称", "xname",}, {"dic", "字典", "dic"}, {"ml", "HTML/XDOC标记语言", "html"}, {"barcode", "条形码", "barcode"}, {"stxt", "图形文本", "text",}, {"img", "图片", "img"}, {"input", "输入项", "textfield"},
      {"sum", "求和", "sum",}, {"count", "计数", "count"}, {"dcount", "非重复计数", "discount"}, {"max", "最大", "max",}, {"avg", "平均", "avg"}, {"min", "最小", "min"}, {"link", "合并字符串", "strsum"}, {"dlink", "合并非重复字符串", "disstrsum"}};
    OverflowToolBar typesBar = new OverflowToolBar("拖拽类型", JToolBar.VERTICAL);
    // Initial state of the rectangle toggle comes from the stored xdataInRect setting and defaults
    // to off.
    rectToggle = new JToggleButton(Resource.getIcon("rectangle"), AppSettings.getBooleanSetting("xdataInRect", false));
    rectToggle.setToolTipText("放入方框，对值、名称和统计项有效");
    typesBar.add(rectToggle);
    typesBar.addSeparator();
    ButtonGroup buttonGroup = new ButtonGroup();
    typeButtons = new JToggleButton[list.length];
    for (int i = 0; i < list.length; i++)
    {
      typeButtons[i] = new JToggleButton();
      if (list[i].length == 3)
      {
        typeButtons[i].setIcon(Resource.getIcon(list[i][2]));
        typeButtons[i].setToolTipText(list[i][1]);
      }
      else
        typeButtons[i].setText(list[i][1]);
      typeButtons[i].setSelected(i == 2);
      typeButtons[i].setName(list[i][0]);
      buttonGroup.add(typeButtons[i]);
      typesBar.add(typeButtons[i]);
    }
    treePanelWrap.add(typesBar, BorderLayout.WEST);
    SwingUtil.setZeroSize(treePanelWrap);
    this.setTopComponent(getAddressBar());
    this.setBottomComponent(treePanelWrap);
    // The pane starts locked, so actions and tree are disabled until the user unlocks.
    setEditing(false);
  }

  public boolean isRectMode()
  {
    return rectToggle.isSelected();
  }

  public void showToolbar()
  {
    this.setTopComponent(getAddressBar());
    askImport = true;
  }

  /**
   * Returns the name of the first selected type button; list is the fallback when none is
   * selected.
   */
  public String getSelectedType()
  {
    for (int i = 0; i < typeButtons.length; i++)
      if (typeButtons[i].isSelected())
        return typeButtons[i].getName();
    return "list";
  }

  public void setAskImport(boolean askImport)
  {
    this.askImport = askImport;
  }

  /**
   * Built once on first call; the constructor's call creates addressField, so addressField exists
   * only after that. Key presses in the field go to the completion listener built for the owner
   * editor.
   */
  public JToolBar getAddressBar()
  {
    if (addressBar == null)
    {
      addressBar = new JToolBar();
      addressBar.setRollover(true);
      addressBar.setFloatable(false);
      addressBar.setLayout(new BorderLayout());
      addressBar.add(new JLabel("地址:"), BorderLayout.WEST);
      addressField = new AddressTextArea();
      addressField.addKeyListener(CompletionKeyListener.forDoc(owner));
      addressField.setLineWrap(true);
      addressBar.add(new JScrollPane(addressField), BorderLayout.CENTER);
      JButton chooseButton = new JButton(Resource.getIcon("open"));
      chooseButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          importReference();
        }
      });
      addressBar.add(chooseButton, BorderLayout.EAST);
    }
    return addressBar;
  }

  /**
   * Lets the user pick an address. When one is returned, it is shown in the field, and if
   * askImport is set and the user confirms, DocImporter loads it into this pane.
   */
  protected void importReference()
  {
    String address = pickAddress();
    if (address != null)
    {
      addressField.setText(address);
      if (askImport && JOptionPane.showConfirmDialog(this, "是否导入参考XML?", "导入", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        DocImporter.importDocument(XmlEditPane.this);
    }
  }

  /**
   * Writes doc.xdata as pretty-printed XML to a user-chosen file, appending .xml when missing.
   * XmlUtil.trimText runs on the root first, so the in-memory document is changed too, while the
   * writer itself keeps text as is.
   */
  protected void exportXml()
  {
    if (!hasData())
      return;
    JFileChooser fc = new JFileChooser(exportPath);
    fc.setDialogTitle("导出参考XML");
    fc.setFileFilter(new ExtensionFileFilter("xml", "xml"));
    if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
    {
      String path = fc.getSelectedFile().getPath();
      if (!path.toLowerCase().endsWith(".xml"))
        path += ".xml";
      exportPath = path;
      FileOutputStream fos = null;
      try
      {
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setTrimText(false);
        fos = new FileOutputStream(exportPath);
        XMLWriter writer = new XMLWriter(fos, format);
        XmlUtil.trimText(doc.xdata.getRootElement());
        writer.write(doc.xdata);
        writer.close();
      }
      catch (Exception e)
      {
        ErrorDialog.show(e);
      }
      finally
      {
        // Closes the stream even after an error; close failures are ignored since the write has
        // already succeeded or been reported.
        if (fos != null)
          try
          {
            fos.close();
          }
          catch (IOException ex)
          {
          }
      }
    }
  }

  /**
   * Starts a new empty document so the dialog can run, then names the root from the dialog. Row 0
   * is selected afterwards so later add calls target the new root. Cancelling sets doc.xdata back
   * to null and returns null.
   */
  private Element addRootElement()
  {
    doc.xdata = DocumentHelper.createDocument();
    getElementDialog().setup("元素", false);
    if (getElementDialog().accepted)
    {
      Element rootElement = doc.xdata.addElement(getElementDialog().getValue("name"));
      String value = getElementDialog().getValue("value");
      if (value.length() > 0)
        rootElement.setText(value);
      refreshTree();
      treePanel.tree.setSelectionRow(0);
      return doc.xdata.getRootElement();
    }
    else
    {
      doc.xdata = null;
      return null;
    }
  }

  private AttributeEditDialog getElementDialog()
  {
    if (elementDialog == null)
    {
      elementDialog = new AttributeEditDialog();
      elementDialog.setLocationRelativeTo(this);
    }
    return elementDialog;
  }

  /**
   * With no document, the first element becomes the root. Otherwise child elements are added under
   * the selected element, or under the parent of a selected attribute or text node. The loop runs
   * once and repeats while the dialog's saved flag asks for another entry.
   */
  protected void addElement()
  {
    Element element;
    if (doc.xdata == null)
      element = addRootElement();
    else
    {
      element = getSelectedElement();
      if (element != null)
      {
        boolean b = true;
        while (b || getElementDialog().saved)
        {
          b = false;
          getElementDialog().showNew("元素");
          if (getElementDialog().accepted)
          {
            Element newElement = element.addElement(getElementDialog().getValue("name"));
            String value = getElementDialog().getValue("value");
            if (value.length() > 0)
              newElement.setText(value);
          }
        }
      }
      expandSelected();
    }
  }

  /**
   * Rebuilds the selected node's children from the DOM and expands it. When the selection is a
   * RootNode, its parent path is used instead.
   */
  private void expandSelected()
  {
    if (treePanel.tree.getSelectionPath() != null)
    {
      TreePath path = treePanel.tree.getSelectionPath();
      Object userObject = path.getLastPathComponent();
      if (userObject instanceof RootNode)
      {
        path = path.getParentPath();
        userObject = path.getLastPathComponent();
      }
      try
      {
        ((DocTreeNode) userObject).refreshChildren();
        treePanel.tree.expandPath(path);
        // updateUI forces the tree to repaint rows whose children were rebuilt outside the tree
        // model.
        treePanel.tree.updateUI();
      }
      catch (Exception e)
      {
        ErrorDialog.show(e);
      }
    }
  }

  /**
   * Same flow as addElement, but each accepted entry adds a name/value attribute. When no document
   * exists the root element is created first, and the attribute goes on it.
   */
  protected void addAttribute()
  {
    Element element;
    if (doc.xdata == null)
      element = addRootElement();
    else
      element = getSelectedElement();
    if (element != null)
    {
      boolean b = true;
      while (b || getElementDialog().saved)
      {
        b = false;
        getElementDialog().showNew("属性");
        if (getElementDialog().accepted)
          element.addAttribute(getElementDialog().getValue("name"), getElementDialog().getValue("value"));
      }
      expandSelected();
    }
  }

  private boolean hasData()
  {
    if (doc.xdata == null)
    {
      ErrorDialog.showMessage(this, "没有数据");
      return false;
    }
    return true;
  }

  /**
   * Removes every selected node from the DOM after one confirmation. If any selected path has no
   * parent (the tree root), the whole document is dropped and the remaining paths are skipped.
   */
  protected void deleteSelected()
  {
    if (!hasData())
      return;
    TreePath[] paths = treePanel.tree.getSelectionPaths();
    if (paths == null || paths.length <= 0)
      return;
    if (JOptionPane.showConfirmDialog(this, "确实要删除吗?", "删除", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
      if (paths != null)
      {
        try
        {
          for (int i = 0; i < paths.length; i++)
          {
            TreePath parent = paths[i].getParentPath();
            if (parent == null)
            {
              doc.xdata = null;
              refreshTree();
              return;
            }
            // AttributeNode user objects wrap an element and AttributeUserObject wrap an
            // attribute; either is detached from its parent, and the parent tree node is rebuilt
            // after each removal.
            Object userObject = ((DocTreeNode) paths[i].getLastPathComponent()).getUserObject();
            if (userObject instanceof AttributeNode)
              ((AttributeNode) userObject).element.getParent().remove(((AttributeNode) userObject).element);
            else
              ((AttributeUserObject) userObject).attribute.getParent().remove(((AttributeUserObject) userObject).attribute);
            ((DocTreeNode) parent.getLastPathComponent()).refreshChildren();
          }
        }
        catch (Exception e)
        {
          ErrorDialog.show(this, e);
        }
        treePanel.tree.updateUI();
      }
  }

  /**
   * Opens the shared dialog on the selected element or attribute, or on the root when nothing is
   * selected, and refreshes the selection only if the edit was accepted.
   */
  protected void editSelected()
  {
    if (!hasData())
      return;
    Object userObject = getSelectedUserObject();
    if (userObject instanceof AttributeNode)
      getElementDialog().edit(((AttributeNode) userObject).element);
    else
      getElementDialog().edit(((AttributeUserObject) userObject).attribute);
    if (getElementDialog().accepted)
      expandSelected();
  }

  /**
   * Falls back to the tree root's user object when nothing is selected, so callers always receive
   * some node.
   */
  private Object getSelectedUserObject()
  {
    Object userObject;
    TreePath selectionPath = treePanel.tree.getSelectionPath();
    // 如果没有选择任何元素
    if (selectionPath == null)
    {
      DocTreeNode root = (DocTreeNode) treePanel.tree.getModel().getRoot();
      userObject = root.getUserObject();
    }
    else
      userObject = ((DocTreeNode) selectionPath.getLastPathComponent()).getUserObject();
    return userObject;
  }

  /**
   * An element selection returns that element. For an attribute or text selection, the element is
   * the path component just above the last one (index count minus 2).
   */
  private Element getSelectedElement()
  {
    Object userObject = getSelectedUserObject();
    if (userObject instanceof AttributeNode)
      return ((AttributeNode) userObject).element;
    TreePath selectionPath = treePanel.tree.getSelectionPath();
    // 属性或文本选中后取父元素
    return ((AttributeNode) ((DocTreeNode) selectionPath.getPathComponent(selectionPath.getPathCount() - 2)).getUserObject()).element;
  }

  /**
   * True only when the rectangle toggle is off and the type is one of the value or aggregate types
   * (txt, name, sum, count, dcount, max, avg, min, link, dlink).
   */
  public boolean isValueEditable()
  {
    String type = getSelectedType();
    return !rectToggle.isSelected() && !type.equals("guide") && !type.equals("list") && !type.equals("ml") && !type.equals("barcode") && !type.equals("img") && !type.equals("dic") && !type.equals("input") && !type.equals("stxt");
  }

  /**
   * Looks up the xpath in the document and uses only the first match. An a element yields href
   * from its href attribute, and text that is a URL yields href from the node itself; when both
   * hold, the text-based href wins. Doubled single quotes are collapsed only for the lookup, and
   * the xpath stays escaped inside the stored expression.
   */
  private static void addLinkAttr(CanvasElement element, String xpath)
  {
    List res;
    if (xpath.indexOf("''") >= 0)
      res = element.element.doc.xdata.selectNodes(TextUtils.replace(xpath, "''", "'"));
    else
      res = element.element.doc.xdata.selectNodes(xpath);
    if (res.size() > 0)
    {
      Node node = (Node) res.get(0);
      if (node instanceof Element && ((Element) node).getName().equals("a"))
        element.element.setAttribute("href", resolveUrl(((Element) node).attributeValue("href", ""), element.element.doc.xdataUrl) + "{%xv('" + xpath + "/@href')%}");
      if (TextUtils.isUrl(node.getText()))
        element.element.setAttribute("href", resolveUrl(node.getText(), element.element.doc.xdataUrl) + "{%xv('" + xpath + "')%}");
    }
  }

  /**
   * Chooses a component by the prefix of the dropped value. guide returns null because the import
   * wizard places its own component, and every other branch returns a component for the caller to
   * place. The given doc becomes this pane's doc.
   */
  public CanvasElement createComponent(XDoc doc, String value, Point point, ContainerItem targetPanel)
  {
    this.doc = doc;
    if (value.startsWith("from "))
    {
      RowSetDocument rs = new RowSetDocument(doc);
      rs.connName = "";
      rs.rowSetName = "";
      rs.sqlText = value;
      TableDataSource sql = new TableDataSource(owner, rs);
      // The xpath is the text from index 8 up to the last character, then unquoted. For example,
      // from xs('/a') gives '/a' and then /a. An attribute or a node with content gets a plain
      // {%xv()%} cell.
      String xpath = TextUtils.unquote(value.substring(8, value.length() - 1));
      Node node = doc.xdata.selectSingleNode(xpath);
      if (node instanceof Attribute || node.hasContent())
        sql.setPlainText("{%xv()%}");
      return sql;
    }
    else if (value.startsWith("stxt:"))
    {
      CanvasElement stxt = new TextDataSource(owner, doc);
      String pureValue = value.substring(5);
      ((ForData) stxt.element).text = pureValue;
      // The value is an {%xv('...')%} expression; cutting 6 leading and 4 trailing characters
      // leaves the xpath, e.g. {%xv('/r/t')%} gives /r/t.
      String xpath = pureValue.substring(6, pureValue.length() - 4);
      addLinkAttr(stxt, xpath);
      return stxt;
    }
    else if (value.startsWith("dic:"))
    {
      CanvasElement dic = new DictionaryDoc(owner, doc);
      dic.setPlainText(value.substring(4));
      return dic;
    }
    else if (value.startsWith("img:"))
    {
      CanvasElement img = new XDocShape(owner, doc);
      String pureValue = value.substring(4);
      ((ImageElement) img.element).src = pureValue;
      String xpath = pureValue.substring(6, pureValue.length() - 4);
      addLinkAttr(img, xpath);
      return img;
    }
    else if (value.startsWith("barcode:"))
    {
      BarcodeShape barcode = new BarcodeShape(owner, doc);
      String pureValue = value.substring(8);
      // QRCode is used when the zxing library is available, otherwise Code128.
      barcode.setProperty("type", ConfigUtil.hasLibrary("zxing") ? "QRCode" : "Code128");
      barcode.setProperty("value", pureValue);
      String xpath = pureValue.substring(6, pureValue.length() - 4);
      addLinkAttr(barcode, xpath);
      return barcode;
    }
    else if (value.startsWith("input:"))
    {
      LabelElement input = new LabelElement(doc);
      input.name = value.substring(6);
      return new InputTypes(owner, input);
    }
    else if (value.startsWith("guide:"))
    {
      // For /html paths, a table or tbody is extended down to its tr rows, so /html/body/table
      // becomes /html/body/table/tbody/tr.
      String xpath = value.substring(6);
      if (xpath.startsWith("/html"))
      {
        if (xpath.endsWith("/table"))
          xpath += "/tbody/tr";
        else if (xpath.endsWith("/table/tbody"))
          xpath += "/tr";
      }
      FieldPickerDialog dialog = new FieldPickerDialog(null);
      // xdoc tables store cells with row and col attributes, so a pivot query is built. maxCol is
      // the largest numeric col value, and at least 1; cells without col count as column 1, and
      // non-numeric values parse to 0 and are ignored.
      if (xpath.startsWith("/xdoc") && xpath.endsWith("/table"))
      {
        List attrs = doc.xdata.selectNodes(xpath + "/*/@col");
        int maxCol = 1;
        for (int i = 0; i < attrs.size(); i++)
          if (NumberParser.parseInt((Object) ((Node) attrs.get(i)).getText(), 0) > maxCol)
            maxCol = NumberParser.parseInt((Object) ((Node) attrs.get(i)).getText(), 0);
        StringBuffer buf = new StringBuffer();
        buf.append("(select ");
        ArrayList fields = new ArrayList();
        for (int i = 0; i < maxCol; i++)
        {
          if (i > 0)
            buf.append(",");
          // For maxCol 2 the select list is max(decode(nvl(xv('./@col'),1),1,trim(xv())))
          // c1,max(decode(nvl(xv('./@col'),1),2,trim(xv()))) c2, one column per col value after
          // grouping by row.
          buf.append("max(decode(nvl(xv('./@col')").append(",1),").append(i + 1).append(",trim(xv()))) c").append(i + 1);
          fields.add(new Field("c" + (i + 1)));
        }
        buf.append(" from xs('").append(xpath).append("/*') group by xv('./@row') order by to_int(xv('./@row')))");
        dialog.setQuery(buf.toString(), fields);
      }
      else
        dialog.setQuery("xs('" + xpath + "')", NodeFieldUtil.toFieldList(doc.xdata.selectSingleNode(xpath)));
      dialog.hiddenPopup.setVisible(false);
      dialog.setVisible(true);
      if (dialog.accepted)
      {
        // The picked query goes to the import wizard, which builds the component and inserts it
        // into targetPanel itself. This call itself returns null, so the caller places nothing
        // for the guide value.
        value = dialog.getSql();
        new ImportWizard(owner).showForComponent(this.doc, value, point, targetPanel);
      }
      return null;
    }
    else
    {
      // Default branch: a plain text component holding the value, which may be replaced below by
      // an embedded-markup or image component.
      CanvasElement txt = new CanvasElement(owner, doc);
      txt.setPlainText(value);
      if (value.startsWith("{%xv"))
      {
        // An expression ending in true)%} is shown as embedded markup: xdoc language for /xdoc
        // paths, html otherwise. The expression moves from the plain text into the shape's text.
        if (value.endsWith("true)%}"))
        {
          txt = new DictionaryEditor(owner, doc);
          String language = "html";
          if (value.startsWith("{%xv('/xdoc"))
            language = "xdoc";
          ((EmbeddedTextShape) txt.element).language = language;
          ((EmbeddedTextShape) txt.element).tarType = "content";
          txt.setPlainText("");
          ((EmbeddedTextShape) txt.element).text = value;
        }
        else
        {
          // Strips {%xv(' and ')%} to get the xpath, then inspects the first match. An a element
          // gives an href, and an img element becomes an image shape bound to its src. Text that
          // is an image URL also becomes an image shape, and other URL text gives an href.
          String xpath = value.substring(6, value.length() - 4);
          List res;
          if (xpath.indexOf("''") >= 0)
            res = doc.xdata.selectNodes(TextUtils.replace(xpath, "''", "'"));
          else
            res = doc.xdata.selectNodes(xpath);
          if (res.size() > 0)
          {
            Node node = (Node) res.get(0);
            if (node instanceof Element)
              if (((Element) node).getName().equals("a"))
                txt.element.setAttribute("href", resolveUrl(((Element) node).attributeValue("href", ""), doc.xdataUrl) + "{%xv('" + xpath + "/@href')%}");
              else if (((Element) node).getName().equals("img"))
              {
                txt = new XDocShape(owner, doc);
                // A base URL is prefixed only for /html paths; xdoc paths bind the src expression
                // alone.
                txt.element.setAttribute("src", (xpath.startsWith("/html") ? resolveUrl(((Element) node).attributeValue("src", ""), doc.xdataUrl) : "") + "{%xv('" + xpath + "/@src')%}");
              }
            String text = node.getText();
            if (TextUtils.isImageUrl(text))
            {
              txt = new XDocShape(owner, doc);
              txt.element.setAttribute("src", (xpath.startsWith("/html") ? resolveUrl(text, doc.xdataUrl) : "") + "{%xv('" + xpath + "')%}");
            }
            else if (TextUtils.isUrl(text))
              txt.element.setAttribute("href", "{%xv('" + xpath + "')%}");
          }
        }
      }
      return txt;
    }
  }

  /**
   * Returns an empty prefix for URLs starting with http, and the base URL of the document address
   * otherwise, so relative links can resolve against it.
   */
  private static String resolveUrl(String url, String base)
  {
    return url.startsWith("http") ? "" : UrlStream.getBaseUrl(base);
  }

  /**
   * Binds a new document, shows its address and rebuilds the tree; addressField must already
   * exist, which the constructor ensures.
   */
  public void setDoc(XDoc doc)
  {
    this.doc = doc;
    addressField.setText(doc.xdataUrl);
    refreshTree();
  }

  /**
   * Export is enabled only when a document is loaded. With data, the root is shown and the Delete
   * key is bound to the pane's delete action. Dragging uses XmlTransferHandler, and a double-click
   * on a row edits it while unlocked. The tree is enabled only with data and while unlocked.
   */
  protected void refreshTree()
  {
    getActionMap().get(EXPORT_ACTION).setEnabled(doc.xdata != null);
    if (doc.xdata != null)
    {
      treePanel.setRoot(doc.xdata.getRootElement());
      TreeHelper.apply(treePanel.tree);
      treePanel.tree.getActionMap().put(DELETE_ACTION, getActionMap().get(DELETE_ACTION));
      treePanel.tree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), DELETE_ACTION);
      treePanel.tree.setDragEnabled(true);
      treePanel.tree.setTransferHandler(new XmlTransferHandler());
      treePanel.tree.addMouseListener(new MouseListener()
      {
        public void mouseClicked(MouseEvent e)
        {
          if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
            if (isEditable() && treePanel.tree.getPathForLocation(e.getX(), e.getY()) != null)
              editSelected();
        }

        public void mousePressed(MouseEvent e)
        {
        }

        public void mouseReleased(MouseEvent e)
        {
        }

        public void mouseEntered(MouseEvent e)
        {
        }

        public void mouseExited(MouseEvent e)
        {
        }
      });
    }
    else
      treePanel.setRoot((Element) null);
    treePanel.setTreeEnabled(doc.xdata != null && isEditable());
  }

  public ArrayList getFieldList(String xpath)
  {
    ArrayList fields = new ArrayList();
    if (doc.xdata != null)
    {
      Node node = doc.xdata.selectSingleNode(xpath);
      if (node != null)
      {
        if (node instanceof Element)
        {
          Element element = (Element) node;
          String tag = "";
          List attrs = element.attributes();
          for (int i = 0; i < attrs.size(); i++)
          {
            String name = ((Attribute) attrs.get(i)).getName();
            ColumnDef field = new ColumnDef("@" + name, Types.VARCHAR);
            field.aliases.put("ALISE", name);
            fields.add(field);
          }
          List elements = element.elements();
          for (int i = 0; i < elements.size(); i++)
          {
            String name = ((Element) elements.get(i)).getName();
            boolean useRealTag = false;
            int tagCount = 0;
            // The scan stops once a second sibling with the same name is found, which is enough to
            // mark the name as repeated.
            for (int j = 0; j < elements.size() && tagCount <= 1; j++)
              if (((Element) elements.get(j)).getName().equals(name))
              {
                tagCount++;
                if (tagCount > 1)
                  useRealTag = true;
              }
            // Repeated names get a 1-based position among same-named siblings. Children a, b, a
            // give columns a[1], b, a[2] with aliases a_1, b, a_2.
            int idx = 0;
            if (useRealTag)
            {
              idx = 1;
              for (int j = 0; j < i; j++)
                if (((Element) elements.get(j)).getName().equals(name))
                  idx++;
            }
            ColumnDef field = new ColumnDef(idx > 0 ? name + "[" + idx + "]" : name, Types.VARCHAR);
            field.aliases.put("ALISE", idx > 0 ? name + "_" + idx : name);
            fields.add(field);
          }
        }
        if (fields.size() == 0)
        {
          ColumnDef field = new ColumnDef("/", Types.VARCHAR);
          field.aliases.put("ALISE", node.getName());
          fields.add(field);
        }
      }
    }
    return fields;
  }

  /**
   * Shows the address chooser near the address bar and returns its result.
   */
  public String pickAddress()
  {
    getAddressDialog().setLocationRelativeTo(addressBar);
    return getAddressDialog().showDialog();
  }

  /**
   * Creates the chooser once and fills it from the bundled xdataconf.xml on first use.
   */
  public DocChooserDialog getAddressDialog()
  {
    if (addressDialog == null)
    {
      addressDialog = new DocChooserDialog(owner);
      loadDefaults();
    }
    return addressDialog;
  }

  public void setSelectedText(DocTree tree, String text)
  {
    TreePath path = tree.getSelectionPath();
    if (path != null)
    {
      Object userObject = ((DocTreeNode) path.getLastPathComponent()).getUserObject();
      if (userObject instanceof AttributeNode)
        ((AttributeNode) userObject).element.setText(text);
      else
        ((AttributeUserObject) userObject).attribute.setText(text);
    }
  }

  /**
   * Does nothing unless a DocLoader connector exists and is connected; otherwise reloads the
   * chooser's links from the connector's configuration, and reports failures in a dialog.
   */
  public void pasteFromClipboard()
  {
    if (DocLoader.connector == null || !DocLoader.connector.isConnected())
      return;
    try
    {
      loadLinks(DocLoader.connector.getXdataConf());
    }
    catch (Exception e)
    {
      ErrorDialog.show(this, e);
    }
  }

  public void loadDefaults()
  {
    loadLinks(DocLoader.openResource("xdataconf.xml"));
  }

  /**
   * Each child of the root element becomes a ComboItem of its url and name child texts. A parse
   * failure leaves the list empty, and the chooser's items are still replaced with it.
   */
  public void loadLinks(InputStream input)
  {
    List urls = new ArrayList();
    try
    {
      List items = XmlUtil.createSAXReader().read(input).getRootElement().elements();
      for (int i = 0; i < items.size(); i++)
      {
        Element item = (Element) items.get(i);
        urls.add(new ComboItem(item.elementText("url"), item.elementText("name")));
      }
    }
    catch (DocumentException e)
    {
    }
    getAddressDialog().setItems(urls);
  }

  /**
   * Shared Action for all toolbar buttons; the NAME value holds the action key, so one handler can
   * dispatch every button.
   */
  static class ToolbarAction extends AbstractAction
  {
    final XmlEditPane pane;

    public ToolbarAction(XmlEditPane pane, String action, String tip, String icon)
    {
      super(action, Resource.getIcon(icon));
      this.pane = pane;
      putValue(Action.SHORT_DESCRIPTION, tip);
    }

    public void actionPerformed(ActionEvent e)
    {
      String action = (String) getValue(Action.NAME);
      if (action.equals(IMPORT_ACTION))
        DocImporter.importDocument(pane);
      else if (action.equals(EXPORT_ACTION))
        pane.exportXml();
      else if (action.equals(LOCK_ACTION))
        pane.setEditing(!pane.lockToggle.isSelected());
      else if (action.equals(ADD_ELEMENT_ACTION))
        pane.addElement();
      else if (action.equals(ADD_ATTR_ACTION))
        pane.addAttribute();
      else if (action.equals(EDIT_ACTION))
        pane.editSelected();
      else if (action.equals(DELETE_ACTION))
        pane.deleteSelected();
    }
  }
}
