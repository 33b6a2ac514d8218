/*
 * Edits the attributes of whatever the document designer has selected, or the document's own
 * metadata when nothing is selected. A numbered type from typeIndex picks one form per element
 * kind, and buildPanel builds that form the first time it is needed and caches it in itemLists and
 * typePanels. refreshProperties copies the element's string attributes into the form with the
 * updating flag raised, so these writes do not echo back. Edits come back through actionPerformed,
 * stateChanged or focusLost, each of which reads the component's name and value and calls
 * setAttribute. Most panel-building steps reassign the inherited items list, so createPanel,
 * addListeners, getValue and setValue act on whichever list was assigned last.
 */
package com.obdatix.doc;

import com.hg.jdbc.JdbcDataSource;
import com.hg.swing.ColorButton;
import com.hg.swing.ComboItem;
import com.hg.swing.DataTypeEditors;
import com.hg.swing.DbConnection;
import com.hg.swing.EditableComboBox;
import com.hg.swing.FieldButtonPanel;
import com.hg.swing.FieldPickerDialog;
import com.hg.swing.FormField;
import com.hg.swing.GroupHeader;
import com.hg.swing.InputField;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.swing.TextButtonPanel;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.HgException;
import com.talvezo.util.NumberParser;
import com.hg.xdoc.XImgFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.JTextComponent;

import org.dom4j.Element;

/**
 * One instance serves as the action, change and focus listener for every editor it creates. Each
 * editor's component name is the attribute name, and that name tells the shared handlers which
 * attribute to write.
 */
public class PropertyPanel extends com.hg.swing.ParamPanel implements FocusListener, ChangeListener, ActionListener
{
	/**
	 * Owner editor. Supplies the current document and active target, and receives element edits,
	 * view refreshes and reference renames.
	 */
	DocEditor designer;
	private JButton queryButton;
	private JButton tableButton;
	private JButton guideButton;
	private JButton insertButton;
	private JButton editButton;
	public JToolBar toolBar;
	/**
	 * Object whose attributes are shown: a canvas element, text holder, styled text or DocNode
	 * (see resolveElement), or null for the document itself.
	 */
	public Object element;
	/**
	 * Created on first use and kept across clicks. loadQueryDesigner replaces it only when the
	 * connection it would need differs from the one it holds.
	 */
	private FieldPickerDialog queryDesigner = null;
	// 显示类型
	public String typeNames[] = { "段落", // 0
			"文字", // 1
			"线", // 2
			"椭圆", // 3
			"方框", // 4
			"图片", // 5
			"判断", // 6
			"计数循环", // 7
			"数据集循环", // 8
			"字段循环", // 9
			"条件循环", // 10
			"图表", // 11
			"子文档", // 12
			"扩展元件", // 13
			"交叉表", // 14
			"分组表", // 15
			"分页数据集", // 16
			"组合图形", // 17
			"表格", // 18
			"单元格", // 19
			"图形文本", // 20
			"多边形", // 21
			"图形", // 22
			"HTML/XDOC标记语言", // 23
			"输入项", // 24
			"条形码", // 25
			"字典", // 26
			"分支"
	// 27
	};
	//
	// 显示项
	//
	public ArrayList itemLists[] = new ArrayList[typeNames.length];
	/**
	 * Parallel to itemLists: slot k holds the scrollable form created from itemLists[k]. It stays
	 * null until buildPanel(k) runs.
	 */
	JPanel typePanels[] = new JPanel[typeNames.length];
	public JPanel rootPanel;
	//
	// 数字格式
	//
	public static String[][] numberFormats = { { "n", "数字" }, { "c", "货币" }, { "p", "百分比" }, { "cn", "中文数字" },
			{ "cbn", "中文大写数字" }, { "rmb", "大写人民币" }, { "n:###########0" },
			{ "n:###########0.00" }, { "n:###########0.00%" } };
	//
	// 日期格式
	//
	public static String[][] dateFormats = { { "d:yyyy年MM月dd日" }, { "d:yyyy-MM-dd" }, { "d:yyyy/MM/dd" },
			{ "cd", com.talvezo.util.TextUtils.formatValue("", "cd") },
			{ "cld", com.talvezo.util.TextUtils.formatValue("", "cld") }, { "d:yyyy年MM月dd日 hh时mm分ss秒" },
			{ "d:yyyy年MM月dd日 hh时mm分" }, { "d:yyyy年MM月dd日 hh时" }, { "d:hh时mm分ss秒" }, { "d:yyyy-MM-dd hh:mm:ss" },
			{ "d:yyyy/MM/dd hh:mm:ss" } };
	//
	// 大小写格式
	//
	public static String[][] caseFormats = { { "u", "大写字母" }, { "l", "小写字母" }, { "t", "修剪空格" }, { "繁", "繁体" },
			{ "简", "简体" }, { "map:1=是;2=否;其它" } };
	// 视图切换类型
	public static final String[][] transitionTypes = { { "none", "无" }, { "random", "随机" }, { "left", "从左展开" },
			{ "right", "从右展开" }, { "top", "从上展开" }, { "bottom", "从下展开" }, { "box", "盒子展开" },
			{ "shutterx", "横向百叶窗" }, { "shuttery", "纵向百叶窗" }, { "convolute1", "轮辐1" }, { "convolute2", "轮辐2" },
			{ "convolute3", "轮辐3" }, { "convolute4", "轮辐4" }, { "convolute8", "轮辐8" }, { "moveLeft", "从左进入" },
			{ "moveRight", "从右进入" }, { "moveTop", "从上进入" }, { "moveBottom", "从下进入" },
			{ "moveLeftTop", "从左上进入" }, { "moveRightTop", "从右上进入" }, { "moveLeftBottom", "从左下进入" },
			{ "moveRightBottom", "从右下进入" }, { "rotate", "旋转" } };
	private EditableComboBox editableCombo = new EditableComboBox();
	/**
	 * Keys are the configs' labels and display texts are their sources. refreshProperties and
	 * getAttributes match these keys against an element's xname attribute.
	 */
	private EditableComboBox extensionCombo;
	private ParamPanel paramPanel;
	/**
	 * Placeholder in the extension form whose content refreshProperties swaps for the parameter
	 * panel of the selected extension.
	 */
	private ContentPanel extAttsPanel;
	/**
	 * Document-level form, built once by getDocPanel and reused for every null selection.
	 */
	private JPanel cachedDocPanel = null;
	private ArrayList docAttributes;
	private EditableComboBox textFontCombo;
	private EditableComboBox fontNameCombo;
	/**
	 * True while refreshProperties fills fields. setAttribute returns at once while it is set, so
	 * listener events fired by setValue cannot write back into the element.
	 */
	private boolean updating = false;
	/**
	 * Parameter panels for extension configs, keyed by config label, so switching between elements
	 * of the same extension reuses one panel and its listeners.
	 */
	private Map cachedPanels = new HashMap();
	/**
	 * Height of the static part of the sub-document or extension form, measured when that form was
	 * built. It is added to the dynamic sub-panel height so the scroll view can show both.
	 */
	private int headerHeight = 0;
	/**
	 * Field value when focus arrived, or after the latest action event.
	 */
	protected String lastValue = "";
	/**
	 * Name of the field that has focus and whose edit has not yet been written. refreshProperties
	 * flushes it before it replaces the form.
	 */
	private String focusedField = null;
	private JScrollPane scrollPane = new JScrollPane();
	/**
	 * Index into typeNames/itemLists of the form now shown. It also chooses the rename kind and
	 * the special handling for the sub-document (12) and extension (13) forms.
	 */
	int currentType = 0;

	/**
	 * Only the toolbar and empty scroll pane are made here. Attribute forms are built lazily when
	 * an element of each kind is first shown.
	 */
	public PropertyPanel(DocEditor d)
	{
		designer = d;
		initLayout();
	}

	/**
	 * Builds five buttons. refreshProperties decides which are visible for the current element and
	 * hides the whole toolbar when none are.
	 */
	protected void buildToolBar()
	{
		toolBar = new JToolBar("属性");
		toolBar.setRollover(true);
		editButton = new JButton(Resource.getIcon("edit"));
		editButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Sub-documents (inline or linked) and chart data ("编辑数据") have their own edit
				// action; other elements go to the designer.
				if (element instanceof GShape || element instanceof ChartDocument)
					new ContentEditAction(PropertyPanel.this, element).actionPerformed(e);
				else
					designer.editElement(resolveElement(element));
			}
		});
		toolBar.add(editButton);
		queryButton = new JButton(Resource.getIcon("qrybld"));
		// Opens the SQL designer on the current conn/sql fields. A failure to open a connection is
		// reported in a message box instead of propagating.
		queryButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					loadQueryDesigner();
				}
				catch (HgException e1)
				{
					JOptionPane.showMessageDialog(rootPanel, e1.getMessage());
				}
			}
		});
		queryButton.setToolTipText("查询设计");
		toolBar.add(queryButton);
		guideButton = new JButton("", Resource.getIcon("guide"));
		guideButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				designer.showLayoutGuide(resolveElement(element));
			}
		});
		guideButton.setToolTipText("布局向导");
		toolBar.add(guideButton);
		tableButton = new JButton("", Resource.getIcon("table"));
		tableButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Passes the raw field values, so the result set reflects unsaved text as well as
				// saved attributes.
				designer.showResultSet(getValue("conn"), getValue("sql"));
			}
		});
		tableButton.setToolTipText("查看结果集");
		toolBar.add(tableButton);

		insertButton = new JButton(Resource.getIcon("insert"));
		insertButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Acts on the designer's current selection, not on the element field of this
				// panel.
				designer.transformEmbed(false);
			}
		});
		insertButton.setToolTipText("转为内置");
		toolBar.add(insertButton);
	}

	/**
	 * Chooses a connection, prepares a field picker for it, and writes the SQL back to the element
	 * if the user accepts. A named connection comes from the current document, and an empty name
	 * falls back to the engine's default connection wrapped in a JdbcDataSource. The dialog is
	 * rebuilt only when its connection no longer matches, so repeated clicks on the same
	 * connection reuse one dialog.
	 */
	final void loadQueryDesigner() throws HgException
	{
		String connName = getValue("conn");
		if (connName.length() > 0)
		{
			// Looks the name up in a freshly created document of the current panel. The null first
			// argument is passed as-is to getConn.
			Connection conn = designer.getCurrentPanel().createDocument()
					.getConn(null, connName).getConnection();
			// Compares with the dialog's current connection so that moving to an element with
			// another conn name gets a fresh picker.
			if (queryDesigner == null
					|| !conn.equals(queryDesigner.connectionSource.getConnection()))
			{
				DbConnection dbConnection = new DbConnection(conn);
				queryDesigner = new FieldPickerDialog(dbConnection);
			}
		}
		else
		{
			try
			{
				// Any existing dialog on a JdbcDataSource is kept, so the default connection is
				// opened only once per dialog.
				if (queryDesigner == null
						|| !(queryDesigner.connectionSource.getConnection()
								instanceof JdbcDataSource))
				{
					queryDesigner = new FieldPickerDialog(
							new DbConnection(new JdbcDataSource(
									DocEngine.openConnection((XDoc) null))));
				}
			}
			catch (Exception e)
			{
				// Any failure to open the default connection is reported to the caller as an
				// HgException, which the query button shows in a message box.
				throw new HgException(e);
			}
		}
		// The picker gets the document's XData root when there is one, and null otherwise, so it
		// never keeps the XData of an earlier document.
		if (designer.xmlPanel.doc.xdata != null)
		{
			queryDesigner.setXData(designer.xmlPanel.doc.xdata.getRootElement());
		}
		else
		{
			queryDesigner.setXData((Element) null);
		}
		// Seeds the dialog with the SQL currently in the field, which may be edited but not yet
		// saved.
		queryDesigner.setSql(getValue("sql"));
		queryDesigner.setVisible(true);
		// The result is read as soon as setVisible returns. A cancelled dialog leaves both the
		// field and the element unchanged.
		if (queryDesigner.accepted)
		{
			// The field is updated so it shows the new SQL, and setAttribute stores it on the
			// element.
			setValue("sql", queryDesigner.getSql());
			setAttribute("sql", queryDesigner.getSql());
		}
	}

	/**
	 * Fills the extension slot (13) of itemLists and typePanels with extension fields. createPanel
	 * reads items, so items is assigned first.
	 */
	public void initExtensionPanel()
	{
		itemLists[13] = extensionAttributes();
		items = itemLists[13];
		typePanels[13] = createPanel();
	}

	public void initLayout()
	{
		// Toolbar goes north and scroll pane in the centre. refreshProperties puts them back the
		// same way whenever the toolbar has lost its parent.
		rootPanel = new PropertyRootPanel(this);
		rootPanel.setLayout(new BorderLayout());
		buildToolBar();
		rootPanel.add(toolBar, BorderLayout.NORTH);
		rootPanel.add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * 在属性列表前加入分组标题和名称属性
	 * 
	 * @param atts
	 *            ArrayList
	 * 
	 * @return ArrayList
	 */
	private ArrayList addNameAttribute(ArrayList atts)
	{
		// Prepends the name group to a form. The group header lists "name" plus the leading field
		// names up to the first nested group header; later slots of the names array stay null.
		// Example: headingAttributes passes 7 plain fields, giving a header over name, heading,
		// align, lineSpacing, indent, prefix, backColor, breakPage. A null list gives a header
		// over name alone.
		ArrayList fields = new ArrayList();
		String names[];
		if (atts != null)
		{
			names = new String[1 + atts.size()];
			for (int i = 0; i < atts.size()
					&& !(((FormField) atts.get(i)).component instanceof GroupHeader); i++)
			{
				names[i + 1] = ((FormField) atts.get(i)).name;
			}
		}
		else
		{
			names = new String[1];
		}
		names[0] = "name";
		// Must stay item 0: buildPanel casts the first item to GroupHeader and sets its text to
		// the type's display name.
		fields.add(createGroupAttribute("", names));
		fields.add(new FormField("name", "名称", new InputField()));
		if (atts != null)
			fields.addAll(atts);
		return fields;
	}

	/**
	 * 创建符号选择框
	 * 
	 * @return EditableComboBox
	 */
	public static EditableComboBox createSymbolCombo()
	{
		// Each symbol is padded with two spaces, so a chosen symbol is stored already separated
		// from the paragraph text. The prefix listener in headingAttributes relies on this padded
		// form.
		EditableComboBox comboBox = new EditableComboBox();
		String[] symbols = { "●", "○", "◆", "◇", "■", "□", "★", "☆", "※", "√",
				"图标", "{1.}", "{1}", "{一}", "{壹}", "{a}", "{A}", "{Ⅰ}", "{ⅰ}",
				"{①}", "{⑴}", "{㈠}", };
		comboBox.setEditable(true);
		comboBox.addItem("");
		for (int i = 0; i < symbols.length; i++)
		{
			// The icon entry becomes "图标  " here, which is the exact string the prefix listener
			// compares against.
			comboBox.addItem(symbols[i] + "  ");
		}
		return comboBox;
	}

	/**
	 * 段落属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList headingAttributes()
	{
		ArrayList fields = new ArrayList();
		// Keys run from "0" (body text) to "9", so the stored heading attribute is always a single
		// digit.
		EditableComboBox heading = new EditableComboBox();
		heading.addItem(new ComboItem("0", "正文"));
		for (int i = 1; i < 10; i++)
		{
			heading.addItem(new ComboItem(String.valueOf(i), "标题" + i));
		}
		heading.setPreferredSize(new Dimension(50, 26));
		EditableComboBox align = new EditableComboBox();
		align.addItem(new ComboItem("left", "左对齐"));
		align.addItem(new ComboItem("center", "居中"));
		align.addItem(new ComboItem("right", "右对齐"));
		EditableComboBox lineSpacing = new EditableComboBox();
		lineSpacing.setEditable(true);
		lineSpacing.addItem("0");
		lineSpacing.addItem("1");
		lineSpacing.addItem("2");
		lineSpacing.addItem("3");
		lineSpacing.addItem("4");
		lineSpacing.addItem("5");
		lineSpacing.addItem("6");
		lineSpacing.addItem("8");
		lineSpacing.addItem("9");
		lineSpacing.addItem("10");
		lineSpacing.addItem("11");
		lineSpacing.addItem("12");
		lineSpacing.addItem("14");
		lineSpacing.addItem("16");
		lineSpacing.addItem("18");
		lineSpacing.addItem("20");
		lineSpacing.addItem("22");
		lineSpacing.addItem("24");
		lineSpacing.addItem("26");
		lineSpacing.addItem("28");
		lineSpacing.addItem("36");
		lineSpacing.addItem("48");
		lineSpacing.addItem("72");
		EditableComboBox indent = new EditableComboBox();
		indent.setEditable(true);
		indent.addItem("0");
		indent.addItem("10");
		indent.addItem("20");
		indent.addItem("30");
		indent.addItem("40");
		indent.addItem("50");
		indent.addItem("100");

		EditableComboBox prefix = createSymbolCombo();
		prefix.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				EditableComboBox box = (EditableComboBox) e.getSource();
				// Choosing the icon entry swaps it for a reference to an icon chosen in the
				// image dialog. It becomes an empty prefix when no icon is chosen.
				if (box.getSelectedItem().equals("图标  "))
				{
					String iconName = designer.chooseIcon(3);
					String value = "";
					if (iconName != null)
						value = "{:" + iconName + "}  ";
					box.setSelectedItem(value);
				}
			}
		});
		ColorButton back = new ColorButton(null);
		JCheckBox newPage = new JCheckBox("换页", false);
		fields.add(new FormField("heading", "标题", heading));
		fields.add(new FormField("align", "排列", align));
		fields.add(new FormField("lineSpacing", "行间距", lineSpacing));
		fields.add(new FormField("indent", "缩进", indent));
		fields.add(new FormField("prefix", "前缀", prefix));
		fields.add(new FormField("backColor", "背景色", back));
		fields.add(new FormField("breakPage", " ", newPage));

		// Unlike shape forms, paragraph and font forms get only the name group, with no position,
		// border or fill groups.
		return addNameAttribute(fields);
	}

	/**
	 * 创建格式选择编辑框
	 * 
	 * @return EditableComboBox
	 */
	public static EditableComboBox createFormatCombo()
	{
		// Empty entry first so the format can be cleared, then number, date and case formats in
		// table order.
		EditableComboBox format = new EditableComboBox();
		format.setEditable(true);
		format.addItem("");
		fillCombo(format, numberFormats);
		fillCombo(format, dateFormats);
		fillCombo(format, caseFormats);
		return format;
	}

	/**
	 * A row of two strings becomes a key/label item, so the key is stored and the label is shown.
	 * A one-string row such as "n:###########0" is added as a plain string, so the pattern itself
	 * is both shown and stored.
	 */
	private static void fillCombo(EditableComboBox combo, String[][] items)
	{
		for (int i = 0; i < items.length; i++)
		{
			if (items[i].length > 1)
				combo.addItem(new ComboItem(items[i][0], items[i][1]));
			else
				combo.addItem(items[i][0]);
		}

	}

	/**
	 * 字体属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList fontAttributes()
	{
		ArrayList atts = new ArrayList();
		// Kept in a field so refreshFontCombos can refill it when the installed font list changes.
		fontNameCombo = new EditableComboBox();
		fontNameCombo.setEditable(true);
		fillFontNames(fontNameCombo);
		fontNameCombo.setSelectedItem("");
		atts.add(new FormField("fontName", "字体名", fontNameCombo));
		// The default size is the "fontSize" application setting, or TextElement.defaultFontSize
		// when that setting is missing.
		atts.add(new FormField("fontSize", "字体大小", EditableComboBox.create(new String[] {
				"6", "8", "9", "10", "11", "12", "14", "16", "18", "20", "22",
				"24", "26", "28", "36", "48", "72" }, AppSettings
				.getSettingWithDefault("fontSize",
						String.valueOf(TextElement.defaultFontSize)))));
		atts.add(new FormField("fontColor", "字体色", new ColorButton(Color.BLACK,
				"cfont")));
		atts.add(new FormField("backColor", "背景色", new ColorButton(Color.WHITE,
				"cfontb")));
		atts.add(new FormField("fontStyle", "字体样式", new FontStyleField(this)));
		atts.add(new FormField("toolTip", "工具提示", new InputField()));
		FormField linkField = new FormField("href", "超链接", new LinkEditor());
		linkField.height = 100;

		atts.add(linkField);
		atts.add(new FormField("format", "格式", createFormatCombo()));
		return addNameAttribute(atts);
	}

	/**
	 * 空白行属性
	 * 
	 * @return FormField
	 */
	private FormField blankAttribute()
	{
		// Empty-named spacer with a fixed height of 100, appended to the end of each form to leave
		// room below the last editor. Its empty label also keeps it out of getAttributes.
		FormField field = new FormField("", "", new JLabel());
		field.height = 100;
		return field;
	}

	/**
	 * 基本属性
	 * 
	 * @param atts
	 *            ArrayList
	 * 
	 * @return ArrayList
	 */
	private ArrayList buildAttributes(ArrayList atts)
	{
		// Plain elements use the rectangle geometry fields (left, top, width, height), because the
		// type argument is empty.
		return buildShapeAttributes(atts, "");
	}

	private EditableComboBox createSizeTypeCombo()
	{
		EditableComboBox sizeType = new EditableComboBox();
		sizeType.addItem(new ComboItem("normal", "固定"));
		sizeType.addItem(new ComboItem("autosize", "自动大小"));
		sizeType.addItem(new ComboItem("autowidth", "自动宽度"));
		sizeType.addItem(new ComboItem("autoheight", "自动高度"));
		sizeType.addItem(new ComboItem("autofont", "自动字体"));
		return sizeType;
	}

	/**
	 * 图形属性
	 * 
	 * @param atts
	 *            ArrayList
	 * @param type
	 *            String
	 * 
	 * @return ArrayList
	 */
	private ArrayList buildShapeAttributes(ArrayList atts, String type)
	{
		// Form order is name group, the caller's fields, then the position, border, fill, filter
		// and other groups. Only type "line" swaps left/top/width/height for start and end
		// coordinates, defaulting to a 60 by 20 extent from the origin.
		ArrayList fields = addNameAttribute(atts);
		fields
				.add(createGroupAttribute(
						"位置",
						new String[] { "startX", "startY", "endX", "endY",
								"top", "left", "width", "height", "padding",
								"margin", "layoutFlow", "rotate", "srotate",
								"distort", "sizeType", "align", "zPosition" }));
		// 对齐
		EditableComboBox vAlign = new EditableComboBox();
		vAlign.addItem(new ComboItem("top", "顶部"));
		vAlign.addItem(new ComboItem("center", "中间"));
		vAlign.addItem(new ComboItem("bottom", "底部"));
		if (type.equals("line"))
		{
			fields.add(new FormField("startX", "开始点X", new InputField("0")));
			fields.add(new FormField("startY", "开始点Y", new InputField("0")));
			fields.add(new FormField("endX", "结束点X", new InputField("60")));
			fields.add(new FormField("endY", "结束点Y", new InputField("20")));
		}
		else
		{
			fields.add(new FormField("left", "左边", new InputField("0")));
			fields.add(new FormField("top", "上边", new InputField("0")));
			fields.add(new FormField("width", "宽度", new InputField("60")));
			fields.add(new FormField("height", "高度", new InputField("20")));
		}

		// Padding defaults to 4 while margin defaults to 0.
		EditableComboBox margins = EditableComboBox.create(new String[] { "0", "4",
				"8", "10", "20", "40" }, "4");
		fields.add(new FormField("padding", "边距", margins));
		fields.add(new FormField("margin", "外边距", EditableComboBox.create(new String[] {
				"0", "4", "8", "10", "20", "40" }, "0")));

		EditableComboBox zPosition = new EditableComboBox();
		zPosition.addItem(new ComboItem("top", "文字上方"));
		zPosition.addItem(new ComboItem("embed", "文字中"));
		zPosition.addItem(new ComboItem("bottom", "文字下方"));
		zPosition.setSelectedIndex(0);
		fields.add(new FormField("zPosition", "相对文字", zPosition));

		EditableComboBox layoutFlow = new EditableComboBox();
		layoutFlow.addItem(new ComboItem("h", "横排"));
		layoutFlow.addItem(new ComboItem("v", "竖排"));
		layoutFlow.setSelectedIndex(0);
		fields.add(new FormField("layoutFlow", "排版方向", layoutFlow));

		EditableComboBox rotate = new EditableComboBox();
		rotate.setEditable(true);
		fields.add(new FormField("rotate", "旋转", EditableComboBox.create(new String[] {
				"0", "90", "180", "270", "45", "-45" }, "0")));
		fields
				.add(new FormField("srotate", "图形旋转", EditableComboBox.create(new String[] {
						"0", "90", "180", "270", "45", "-45" }, "0")));
		fields.add(new FormField("distort", "变形", new DocumentViewAction(
				designer)));
		fields.add(new FormField("sizeType", "尺寸类型", createSizeTypeCombo()));
		fields.add(new FormField("align", "垂直对齐", vAlign));
		fields.add(createGroupAttribute("边线", new String[] { "dashStyle",
				"weight", "strokeImg", "color", "arc", "line" }));
		EditableComboBox dashStyle = new EditableComboBox();
		dashStyle.setEditable(true);
		dashStyle.addItem("0");
		dashStyle.addItem("1");
		dashStyle.addItem("2");
		dashStyle.addItem("5");
		dashStyle.addItem("@abc");
		dashStyle.addItem("#abc");
		dashStyle.addItem("$abc");
		fields.add(new FormField("dashStyle", "线型", dashStyle));
		EditableComboBox weight = new EditableComboBox();
		weight.setEditable(true);
		weight.addItem("0");
		weight.addItem("0.5");
		weight.addItem("0.8");
		weight.addItem("1");
		weight.addItem("2");
		weight.addItem("5");
		weight.addItem("10");
		weight.addItem("20");
		weight.addItem("40");
		fields.add(new FormField("weight", "线宽度", weight));
		fields.add(new FormField("strokeImg", "线图片",
				new ImageSelectPanel(designer)));
		fields.add(new FormField("color", "线颜色", new ColorButton(Color.BLACK,
				"cline")));

		EditableComboBox arc = new EditableComboBox();
		arc.setEditable(true);
		arc.addItem("0");
		arc.addItem("5");
		arc.addItem("10");
		arc.addItem("15");
		arc.addItem("20");
		fields.add(new FormField("arc", "角弧长", arc));
		fields.add(new FormField("line", "边框线", new PatternPicker()));

		fields.add(createGroupAttribute("填充", new String[] { "fillColor",
				"fillImg", "fillColor2", "gradual" }));

		fields.add(new FormField("fillColor", "填充色", new ColorButton(Color.WHITE,
				"cfill")));
		fields.add(new FormField("fillImg", "填充图片", new ImageSelectPanel(
				designer)));
		fields.add(new FormField("gradual", "渐变类型", new GradientCombo()));
		fields.add(new FormField("fillColor2", "渐变填充", new ColorButton(
				Color.WHITE, "cfill2")));
		// Filter group sits between the fill and other groups, matching the order of the group
		// headers.
		addFilterAttributes(fields);
		fields.add(createGroupAttribute("其它", new String[] { "href", "toolTip",
				"visible", "column" }));
		fields.add(new FormField("toolTip", "工具提示", new InputField()));
		FormField linkField = new FormField("href", "超链接", new LinkEditor());
		linkField.height = 100;
		fields.add(linkField);
		fields.add(new FormField("column", "分栏", EditableComboBox.create(new String[] {
				"1", "2", "3", "4", "5" }, "1")));
		EditableComboBox visibleCombo = new EditableComboBox();
		visibleCombo.setEditable(true);
		visibleCombo.addItem(new ComboItem("true", "是"));
		visibleCombo.addItem(new ComboItem("false", "否"));
		fields.add(new FormField("visible", "可见", visibleCombo));
		return fields;
	}

	/**
	 * 图像属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList imageAttributes()
	{
		ArrayList fields = new ArrayList();
		EditableComboBox drawType = new EditableComboBox();
		drawType.addItem(new ComboItem(ImageElement.DRAW_STRETCH, "拉伸"));
		drawType.addItem(new ComboItem(ImageElement.DRAW_FIT, "自适应"));
		drawType.addItem(new ComboItem(ImageElement.DRAW_REPEAT, "重复"));
		drawType.addItem(new ComboItem(ImageElement.DRAW_CENTER, "居中"));
		drawType.addItem(new ComboItem(ImageElement.DRAW_ACTUAL, "实际"));
		drawType.addItem(new ComboItem(ImageElement.DRAW_NINE_GRID, "9格"));
		fields.add(new FormField("drawType", "绘图类型", drawType));
		fields.add(new FormField("src", "路径/url", new ImageSelectPanel(designer)));
		FormField shapeField = new FormField("shape", "图形",
				new ShapeToolBar(designer));
		shapeField.height = 100;
		fields.add(shapeField);
		return buildAttributes(fields);
	}

	/**
	 * 创建滤镜选择框
	 * 
	 * @return EditableComboBox
	 */
	public static EditableComboBox createFilterCombo()
	{
		// Fixed filters come first, then every filter registered in ImageFilters. Each call builds
		// a fresh combo, so filters registered later appear in forms built afterwards.
		EditableComboBox filter = new EditableComboBox();
		filter.addItem(new ComboItem("", ""));
		filter.addItem(new ComboItem("transparent", "半透明"));
		filter.addItem(new ComboItem("gradual", "渐变"));
		filter.addItem(new ComboItem("gray", "灰度"));
		filter.addItem(new ComboItem("bin", "二值化"));
		filter.addItem(new ComboItem("quantize", "多值化"));
		filter.addItem(new ComboItem("contrast", "对比度"));
		filter.addItem(new ComboItem("invert", "底片"));
		filter.addItem(new ComboItem("fliph", "水平反转"));
		filter.addItem(new ComboItem("flipv", "垂直反转"));
		filter.addItem(new ComboItem("rotate", "旋转"));
		filter.addItem(new ComboItem("shear", "平移"));
		filter.addItem(new ComboItem("perspective", "透视图"));
		filter.addItem(new ComboItem("mirror", "镜子"));
		filter.addItem(new ComboItem("twirl", "扭曲"));
		filter.addItem(new ComboItem("circle", "半圆环"));
		filter.addItem(new ComboItem("kaleidoscope", "万花筒"));
		filter.addItem(new ComboItem("glow", "发光"));
		filter.addItem(new ComboItem("3d", "3D"));
		filter.addItem(new ComboItem("light", "光照"));
		filter.addItem(new ComboItem("glint", "闪烁"));
		filter.addItem(new ComboItem("shadow", "阴影"));
		filter.addItem(new ComboItem("blur", "模糊"));
		filter.addItem(new ComboItem("sharpen", "锐化"));
		filter.addItem(new ComboItem("edge", "边缘"));
		filter.addItem(new ComboItem("emboss", "浮雕"));
		filter.addItem(new ComboItem("feedback", "反馈环"));
		filter.addItem(new ComboItem("chrome", "铬金属"));
		filter.addItem(new ComboItem("weave", "编织网"));
		filter.addItem(new ComboItem("crystallize", "彩色玻璃"));
		filter.addItem(new ComboItem("oil", "油画"));
		filter.addItem(new ComboItem("dissolve", "溶解"));

		{
			// getFilters() is asked again on each pass, so the loop follows the list's current
			// size.
			for (int i = 0; i < ImageFilters.getFilters().size(); i++)
			{
				XImgFilter imgFilter = (XImgFilter) ImageFilters.getFilters().get(i);
				filter.addItem(new ComboItem(imgFilter.getName(), imgFilter
						.getDescription()));
			}
		}
		return filter;
	}

	/**
	 * 添加滤镜属性
	 * 
	 * @param atts
	 *            ArrayList
	 */
	private void addFilterAttributes(ArrayList atts)
	{
		atts.add(createGroupAttribute("滤镜", new String[] { "filter",
				"filterParam" }));
		atts.add(new FormField("filter", "滤镜", createFilterCombo()));
		atts.add(new FormField("filterParam", "滤镜参数", new InputField()));
	}

	/**
	 * 扩展元件属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList extensionAttributes()
	{
		// Config loading errors are swallowed, leaving the extension combo empty.
		// getExtensionPanel then returns an empty zero-size panel.
		editableCombo.setEditable(true);
		ArrayList fields = new ArrayList();
		extensionCombo = new EditableComboBox();
		try
		{
			ArrayList configs = ExtEleElement.loadConfigs();
			for (int i = 0; i < configs.size(); i++)
			{
				DocumentEntry config = (DocumentEntry) configs.get(i);
				extensionCombo.addItem(new ComboItem(config.label,
						config.source));
			}
		}
		catch (HgException e)
		{
		}
		fields.add(new FormField("xname", "元件名", extensionCombo));
		// The $xatts$ field holds a ContentPanel with no fixed editors. refreshProperties fills it
		// with the chosen extension's parameter panel.
		fields.add(createGroupAttribute("扩展属性", new String[] { "$xatts$" }));
		extAttsPanel = new ContentPanel();
		fields.add(new FormField("$xatts$", "", extAttsPanel));
		extensionCombo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
			}
		});
		// Selects the first config so getExtensionPanel has a selection before any element is
		// shown.
		if (extensionCombo.getItemCount() > 0)
			extensionCombo.setSelectedIndex(0);
		return buildAttributes(fields);
	}

	/**
	 * 子文档属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList subDocAttributes()
	{
		ArrayList fields = new ArrayList();
		// Same picker as images but built with false, and used here for the sub-document path.
		fields.add(new FormField("src", "路径/url", new ImageSelectPanel(designer,
				false)));
		EditableComboBox format = new EditableComboBox();
		format.setEditable(true);
		format.addItem("");
		String[] list = DocLoader.getFormats();
		for (int i = 0; i < list.length; i++)
		{
			format.addItem(list[i]);
		}
		fields.add(new FormField("format", "格式", format));
		EditableComboBox tarType = new EditableComboBox();
		tarType.addItem(new ComboItem("rect", "方框"));
		tarType.addItem(new ComboItem("content", "内容"));
		tarType.addItem(new ComboItem("gshape", "组合图形"));
		fields.add(new FormField("tarType", "目标类型", tarType));
		EditableComboBox run = new EditableComboBox();
		run.addItem(new ComboItem("true", "是"));
		run.addItem(new ComboItem("false", "否"));
		// "__template" is offered as a third run mode besides true and false.
		run.addItem(new ComboItem("__template", "模板"));
		fields.add(new FormField("run", "运行", run));
		fields.add(createGroupAttribute("参数", new String[] { "param" }));
		// Kept so refreshProperties can load the embedded document's parameters into it.
		paramPanel = new ParamPanel(designer);
		FormField paramField = new FormField("param", "", paramPanel);
		paramField.height = 100;
		fields.add(paramField);
		return buildAttributes(fields);
	}

	/**
	 * 创建标记语言属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList markupAttributes()
	{
		ArrayList fields = new ArrayList();
		EditableComboBox tarType = new EditableComboBox();
		tarType.addItem(new ComboItem("rect", "方框"));
		tarType.addItem(new ComboItem("content", "内容"));
		tarType.addItem(new ComboItem("gshape", "组合图形"));
		fields.add(new FormField("tarType", "目标类型", tarType));
		EditableComboBox language = new EditableComboBox();
		language.setEditable(true);
		language.addItem("xdoc");
		language.addItem("html");
		// After the two built-in languages, the first column of each SyntaxHelper.languageTable
		// row is offered.
		for (int i = 0; i < SyntaxHelper.languageTable.length; i++)
		{
			language.addItem(SyntaxHelper.languageTable[i][0]);
		}
		fields.add(new FormField("language", "语言", language));
		InputPanel input = new InputPanel(designer);
		FormField textField = new FormField("text", "标记文本", input);
		textField.height = 100;
		fields.add(textField);
		return buildAttributes(fields);
	}

	/**
	 * 文档属性
	 * 
	 * @return JPanel
	 */
	private JPanel getDocPanel()
	{
		// Built once, with special editors chosen by meta key and a plain input field for every
		// other key. items must be set before addListeners and createPanel, because both read it.
		if (cachedDocPanel == null)
		{
			docAttributes = new ArrayList();
			docAttributes.add(createGroupAttribute("文档", DocLoader.metaKeys));
			for (int i = 0; i < DocLoader.metaKeys.length; i++)
			{
				// Description gets a 100-pixel-high multiline panel.
				if (DocLoader.metaKeys[i].equals("description"))
				{
					InputPanel panel = new InputPanel(designer);
					panel.setPreferredSize(new Dimension(0, 100));
					docAttributes.add(new FormField(DocLoader.metaKeys[i],
							DocLoader.metaLabels[i], panel));
				}
				else if (DocLoader.metaKeys[i].equals("runTip"))
				{
					EditableComboBox runTip = new EditableComboBox();
					runTip.addItem(new ComboItem("param", "参数"));
					runTip.addItem(new ComboItem("dynamic", "动态"));
					runTip.addItem(new ComboItem("static", "静态"));
					docAttributes.add(new FormField(DocLoader.metaKeys[i],
							DocLoader.metaLabels[i], runTip));
				}
				else if (DocLoader.metaKeys[i].equals("view"))
				{
					EditableComboBox view = new EditableComboBox();
					view.addItem(new ComboItem("text", "文字"));
					view.addItem(new ComboItem("table", "表格"));
					view.addItem(new ComboItem("slide", "幻灯片"));
					view.addItem(new ComboItem("web", "网页"));
					docAttributes.add(new FormField(DocLoader.metaKeys[i],
							DocLoader.metaLabels[i], view));
				}
				else if (DocLoader.metaKeys[i].equals("printBack"))
				{
					EditableComboBox view = new EditableComboBox();
					// An empty printBack value means yes. Only "false" is stored explicitly.
					view.addItem(new ComboItem("", "是"));
					view.addItem(new ComboItem("false", "否"));
					docAttributes.add(new FormField(DocLoader.metaKeys[i],
							DocLoader.metaLabels[i], view));
				}
				else if (DocLoader.metaKeys[i].equals("version"))
				{
					docAttributes.add(new FormField(DocLoader.metaKeys[i],
							DocLoader.metaLabels[i], EditableComboBox.create(
									new String[] { "1", "2", "3", "4", "5",
											"6", "7", "8", "9", "10" }, "")));
				}
				else
				{
					docAttributes.add(new FormField(DocLoader.metaKeys[i],
							DocLoader.metaLabels[i], new InputField()));
				}
			}

			docAttributes.add(createGroupAttribute("排版", new String[] {
					"sizeType", "layoutFlow", "column", "excursion", "styleLib" }));
			docAttributes.add(new FormField("sizeType", "尺寸类型",
					createSizeTypeCombo()));
			EditableComboBox layoutFlow = new EditableComboBox();
			layoutFlow.addItem(new ComboItem("h", "横排"));
			layoutFlow.addItem(new ComboItem("v", "竖排"));
			layoutFlow.setSelectedIndex(0);
			docAttributes.add(new FormField("layoutFlow", "排版方向", layoutFlow));
			docAttributes.add(new FormField("column", "分栏", EditableComboBox
					.create(new String[] { "1", "2", "3", "4", "5" }, "1")));

			docAttributes.add(new FormField("excursion", "奇偶偏移",
					EditableComboBox.create(new String[] { "0", "10", "20", "30",
							"40", "50", "100" }, "0")));
			docAttributes.add(createGroupAttribute("缩略图", new String[] { "thumb" }));
			ThumbnailPanel panel = new ThumbnailPanel(designer);
			docAttributes.add(new FormField("thumb", "", panel));
			docAttributes.add(blankAttribute());
			items = docAttributes;
			addListeners();
			cachedDocPanel = createPanel();
		}
		// Set again on every call because other panels reassign items. Without it, setValue would
		// target the previous form's fields.
		items = docAttributes;
		return cachedDocPanel;
	}

	/**
	 * 直线属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList lineAttributes()
	{
		ArrayList fields = new ArrayList();
		fields.add(new FormField("startArrow", "开始箭头", createArrowCombo()));
		fields.add(new FormField("endArrow", "结束箭头", createArrowCombo()));
		EditableComboBox lineStyle = new EditableComboBox();
		lineStyle.addItem(new ComboItem("line", "直线"));
		lineStyle.addItem(new ComboItem("broken", "折线"));
		lineStyle.addItem(new ComboItem("arc", "弧线"));
		lineStyle.addItem(new ComboItem("arc2", "双弧线"));
		fields.add(new FormField("lineStyle", "线样式", lineStyle));
		// Passing "line" replaces the rectangle position fields with start and end points.
		return buildShapeAttributes(fields, "line");
	}

	private EditableComboBox createArrowCombo()
	{
		EditableComboBox startArrow = new EditableComboBox();
		startArrow.addItem(new ComboItem("0", "无"));
		startArrow.addItem(new ComboItem("1", "斜线"));
		startArrow.addItem(new ComboItem("2", "三角"));
		startArrow.addItem(new ComboItem("3", "圆"));
		startArrow.addItem(new ComboItem("4", "菱形"));
		return startArrow;
	}

	private ArrayList arcAttributes()
	{
		ArrayList fields = new ArrayList();
		fields.add(new FormField("angleStart", "开始角度", EditableComboBox.create(
				new String[] { "0", "90", "180", "270", "360" }, "0")));
		fields.add(new FormField("angleExtent", "角度数", EditableComboBox.create(
				new String[] { "0", "90", "180", "270", "360" }, "360")));
		EditableComboBox arcType = new EditableComboBox();
		arcType.addItem(new ComboItem(EllipseElement.ARC, "圆弧"));
		arcType.addItem(new ComboItem(EllipseElement.RING, "圆环"));
		arcType.addItem(new ComboItem(EllipseElement.CHORD, "弓形"));
		arcType.addItem(new ComboItem(EllipseElement.PIE, "扇形"));
		fields.add(new FormField("arcType", "弧类型", arcType));
		return buildAttributes(fields);
	}

	/**
	 * Null check needed because the font combos exist only after the font or text form has been
	 * built. The list is cleared and refilled with an empty first entry, meaning no font.
	 */
	private void fillFontNames(JComboBox comboBox)
	{
		if (comboBox != null)
		{
			String fontNames[] = FontManager.getFontFamilies();
			comboBox.removeAllItems();
			comboBox.addItem("");
			for (int i = 0; i < fontNames.length; i++)
			{
				comboBox.addItem(fontNames[i]);
			}
		}
	}

	public void refreshFontCombos()
	{
		fillFontNames(this.textFontCombo);
		fillFontNames(this.fontNameCombo);
	}

	/**
	 * 文本属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList textAttributes()
	{
		ArrayList fields = new ArrayList();
		// The text field comes first so the font listener below can look it up by name.
		CharPickerField textField = new CharPickerField(this);
		fields.add(new FormField("text", "文本", textField));
		textFontCombo = new EditableComboBox();
		textFontCombo.setEditable(true);
		fillFontNames(textFontCombo);
		textFontCombo.setSelectedItem("");
		// Previews the text in the chosen font. If any non-space character cannot be shown, the
		// field falls back to the default font. Example: with one glyph missing from the chosen
		// face, the whole field switches to FontManager's "" font at 12 points.
		textFontCombo.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Font font = FontManager.getFont(getValue("fontName"),
						Font.PLAIN, 12.0F);
				FormField field = getField("text");
				// Returns quietly when the text form isn't active or the text editor isn't a
				// FieldButtonPanel.
				if (field == null
						|| !(field.component instanceof FieldButtonPanel))
					return;
				InputField textField = ((FieldButtonPanel) field.component)
						.getTextField();
				String text = getValue("text");
				for (int i = 0; i < text.length(); i++)
				{
					if (!Character.isSpaceChar(text.charAt(i))
							&& !font.canDisplay(text.charAt(i)))
					{
						textField
								.setFont(FontManager.getFont("", Font.PLAIN,
										12.0F));
						return;
					}
				}
				textField.setFont(font);
			}
		});
		// Zero preferred width keeps a long font name from widening the whole property panel.
		textFontCombo.setPreferredSize(new Dimension(0, textFontCombo
				.getPreferredSize().height));
		fields.add(new FormField("fontName", "字体", textFontCombo));
		fields.add(new FormField("bold", "粗体", EditableComboBox.create(new String[] {
				"true", "false" }, "false")));
		fields.add(new FormField("italic", "斜体", EditableComboBox.create(new String[] {
				"true", "false" }, "false")));
		fields.add(new FormField("spacing", "字间距", EditableComboBox.create(new String[] {
				"0", "25", "50", "75", "100", "150" }, "0")));
		return buildAttributes(fields);
	}

	/**
	 * 图形属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList shapePathAttributes()
	{
		ArrayList fields = new ArrayList();
		FormField shapeField = new FormField("path", "图形", new ShapeToolBar(
				designer));
		shapeField.height = 100;
		fields.add(shapeField);
		return buildAttributes(fields);
	}

	/**
	 * 点属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList pointAttributes()
	{
		ArrayList fields = new ArrayList();
		// Point counts 3 to 10, defaulting to 3.
		String vals[] = "3,4,5,6,7,8,9,10".split(",");
		fields.add(new FormField("points", "点", EditableComboBox.create(vals, "3")));
		EditableComboBox curve = new EditableComboBox();
		curve.setEditable(true);
		curve.addItem("true");
		curve.addItem("false");
		fields.add(new FormField("curve", "曲线", curve));
		return buildAttributes(fields);
	}

	/**
	 * 图形名属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList graphNameAttributes()
	{
		ArrayList fields = new ArrayList();
		InputPanel input = new InputPanel(designer);
		FormField nameField = new FormField("gname", "图形名称", input);
		nameField.height = 100;
		fields.add(nameField);
		return buildAttributes(fields);
	}

	/**
	 * 空属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList emptyAttributes()
	{
		return buildAttributes(new ArrayList());
	}

	/**
	 * 单元格属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList crossDataAttributes()
	{
		// Cell form (type 19). It has conn and sql but no rowset, so refreshProperties fills only
		// the connection list for it.
		ArrayList fields = new ArrayList();
		EditableComboBox direction = new EditableComboBox();
		direction.addItem(new ComboItem("v", "纵向"));
		direction.addItem(new ComboItem("h", "横向"));
		fields.add(new FormField("direction", "扩展方向", direction));
		EditableComboBox conn = new EditableComboBox();
		conn.setEditable(true);
		fields.add(new FormField("conn", "数据库连接", conn));
		InputPanel sql = new InputPanel(designer);
		FormField sqlField = new FormField("sql", "查询SQL", sql);
		sqlField.height = 100;
		fields.add(sqlField);
		return buildAttributes(fields);
	}

	/**
	 * 条件属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList conditionAttributes()
	{
		ArrayList fields = new ArrayList();
		EditableComboBox tarType = new EditableComboBox();
		tarType.addItem(new ComboItem("rect", "方框"));
		tarType.addItem(new ComboItem("content", "内容"));
		fields.add(new FormField("tarType", "目标类型", tarType));
		InputPanel condition = new InputPanel(designer);
		FormField condField = new FormField("condition", "条件", condition);
		condField.height = 100;
		fields.add(condField);
		return buildAttributes(fields);
	}

	/**
	 * 方向属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList directionAttributes()
	{
		ArrayList fields = new ArrayList();
		EditableComboBox direction = new EditableComboBox();
		direction.addItem(new ComboItem("v", "纵向"));
		direction.addItem(new ComboItem("h", "横向"));
		direction.addItem(new ComboItem("c", "内容"));
		// An empty key stands for in place.
		direction.addItem(new ComboItem("", "原地"));
		fields.add(new FormField("direction", "扩展方向", direction));
		// Returned without the name and shape groups. Callers finish it with buildAttributes.
		return fields;
	}

	/**
	 * 条件循环属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList conditionLoopAttributes()
	{
		ArrayList fields = directionAttributes();
		InputPanel condition = new InputPanel(designer);
		FormField condField = new FormField("condition", "条件", condition);
		condField.height = 100;
		fields.add(condField);
		return buildAttributes(fields);
	}

	/**
	 * 计数循环属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList countLoopAttributes()
	{
		// Loop bounds default to 1 through 10.
		ArrayList fields = directionAttributes();
		fields.add(new FormField("from", "开始值", new InputField("1")));
		String to[] = "1,2,3,4,5,6,7,8,9,10".split(",");
		fields.add(new FormField("to", "结束值", EditableComboBox.create(to, "10")));
		return buildAttributes(fields);
	}

	/**
	 * The group label doubles as the field name, while the empty field label keeps headers out of
	 * getAttributes.
	 */
	private FormField createGroupAttribute(String label, String[] fields)
	{
		return new FormField(label, "", new GroupHeader(label, fields));
	}

	/**
	 * Not wrapped by buildAttributes: callers add the common groups after their own fields. The
	 * rowset and conn combos are emptied and refilled by refreshProperties each time a data
	 * element is shown.
	 */
	private ArrayList datasetAttributes()
	{
		ArrayList fields = directionAttributes();
		fields.add(new FormField("rowset", "数据集", new EditableComboBox()));
		EditableComboBox conn = new EditableComboBox();
		conn.setEditable(true);
		fields.add(new FormField("conn", "数据库连接", conn));
		InputPanel sql = new InputPanel(designer);
		FormField sqlField = new FormField("sql", "查询SQL", sql);
		sqlField.height = 100;
		fields.add(sqlField);
		return fields;
	}

	/**
	 * 交叉表属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList groupTableAttributes()
	{
		// Cross tables drop the direction field and add left/top group and statistic items.
		ArrayList fields = datasetAttributes();
		for (int i = 0; i < fields.size(); i++)
		{
			if (((FormField) fields.get(i)).name.equals("direction"))
			{
				fields.remove(i);
				break;
			}
		}
		fields.add(new FormField("leftGroupItems", "左分组项", new InputField()));
		fields.add(new FormField("topGroupItems", "上分组项", new InputField()));
		fields.add(new FormField("statItems", "统计项", new InputField()));
		return buildAttributes(fields);
	}

	/**
	 * 分组表属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList groupAttributes()
	{
		ArrayList fields = datasetAttributes();
		for (int i = 0; i < fields.size(); i++)
		{
			if (((FormField) fields.get(i)).name.equals("direction"))
			{
				fields.remove(i);
				break;
			}
		}
		fields.add(new FormField("groupItems", "分组项", new InputField()));
		fields.add(new FormField("statItems", "统计项", new InputField()));
		return buildAttributes(fields);
	}

	private ArrayList pagedDatasetAttributes()
	{
		ArrayList fields = datasetAttributes();
		// Offers 5 to 50 rows per page in steps of 5, so i from 1 to 10 gives 5, 10, ... 50.
		EditableComboBox rowsPerPage = new EditableComboBox();
		for (int i = 1; i < 11; i++)
		{
			rowsPerPage.addItem(String.valueOf(i * 5));
		}
		fields.add(new FormField("rowsPerPage", "每页记录数", rowsPerPage));
		return buildAttributes(fields);
	}

	/**
	 * 字段循环属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList datasetLoopAttributes()
	{
		return buildAttributes(datasetAttributes());
	}

	/**
	 * 图表属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList chartAttributes()
	{
		ArrayList fields = new ArrayList();
		fields.add(new FormField("type", "类型", DataTypeEditors.createChartTypeCombo()));
		fields.add(new FormField("title", "标题", new InputField()));
		fields.add(new FormField("subTitle", "副标题", new InputField()));
		fields.add(new FormField("labelX", "X轴标签", new InputField()));
		fields.add(new FormField("labelY", "Y轴标签", new InputField()));
		EditableComboBox legend = new EditableComboBox();
		legend.addItem(new ComboItem("", "自动"));
		legend.addItem(new ComboItem("top", "上面"));
		legend.addItem(new ComboItem("bottom", "下面"));
		legend.addItem(new ComboItem("left", "左面"));
		legend.addItem(new ComboItem("right", "右面"));
		legend.addItem(new ComboItem("hidden", "隐藏"));
		fields.add(new FormField("legend", "图例", legend));
		InputPanel data = new InputPanel(designer);
		FormField dataField = new FormField("data", "数据", data);
		dataField.height = 100;
		fields.add(dataField);
		// Chart data fields follow the chart's own fields, with the direction field removed.
		fields.addAll(datasetAttributes());
		removeAttribute(fields, "direction");
		return buildAttributes(fields);
	}

	/**
	 * Removes only the first field with that name.
	 */
	private void removeAttribute(ArrayList fields, String name)
	{
		for (int i = 0; i < fields.size(); i++)
		{
			if (((FormField) fields.get(i)).name.equals(name))
			{
				fields.remove(i);
				break;
			}
		}
	}

	/**
	 * Maps a UI-side selection to the DocNode holding its attributes. Returns null when the object
	 * matches none of the four cases.
	 */
	private DocNode resolveElement(Object element)
	{
		DocNode doc = null;
		if (element instanceof CanvasElement)
			doc = ((CanvasElement) element).element;
		else if (element instanceof TextHolder)
			doc = ((TextHolder) element).attrs;
		else if (element instanceof StyledText)
			doc = ((StyledText) element).style;
		else if (element instanceof DocNode)
			doc = (DocNode) element;
		return doc;
	}

	/**
	 * 刷新属性
	 */
	public void refreshProperties(Object aElement)
	{
		// Writes back any edit whose field still has focus before the form is replaced, so
		// switching selection does not drop typed text.
		if (focusedField != null)
		{
			// 上一个组件焦点还没有离开
			String last = focusedField;
			focusedField = null; // setAttribute refreshes the view, which comes back here
			setAttribute(last, getValue(last));
		}
		// Everything up to finally runs with updating set, so setValue calls don't echo through
		// setAttribute.
		updating = true;
		try
		{
			element = aElement;
			// No selection: document metadata is shown. The view defaults to "text" and every
			// other meta key to empty.
			if (element == null)
			{
				XDoc wrap = designer.getCurrentPanel().createDocument();
				getDocPanel();
				for (int i = 0; i < DocLoader.metaKeys.length; i++)
				{
					setValue(
							DocLoader.metaKeys[i],
							wrap.getMeta(
									DocLoader.metaKeys[i],
									DocLoader.metaKeys[i].equals("view") ? "text"
											: ""));
				}
				setValue("sizeType", wrap.sizeType);
				setValue("layoutFlow", wrap.layoutFlow);
				setValue("column", String.valueOf(wrap.column));
				setValue("excursion", String.valueOf(wrap.excursion));
				if (getField("thumb") != null)
				{
					((ThumbnailPanel) getField("thumb").component).setText(wrap
							.getMeta("thumb"));
				}
				// Width 0 lets the scroll pane size the form to its viewport instead of its widest
				// editor.
				getDocPanel().setPreferredSize(
						new Dimension(0, getDocPanel().getPreferredSize().height));
				scrollPane.setViewportView(getDocPanel());
				queryButton.setVisible(false);
				insertButton.setVisible(false);
				guideButton.setVisible(false);
				tableButton.setVisible(false);
				// Restores the toolbar and scroll pane when the toolbar has been detached from the
				// root panel.
				if (toolBar.getParent() == null)
				{
					rootPanel.add(toolBar, BorderLayout.NORTH);
					rootPanel.add(scrollPane, BorderLayout.CENTER);
				}
				editButton.setVisible(false);
				// The finally block still runs here, hiding the toolbar because every button is
				// now hidden.
				return;
			}

			DocNode attrWrap = resolveElement(element);
			// typeIndex also builds the form for this type if it doesn't exist yet.
			currentType = typeIndex(attrWrap);
			HashMap props = attrWrap.getAttMap();
			// Sub-document: its parameter editors replace items long enough to get listeners. Each
			// editable one is named "param", so any change writes the param attribute.
			if (currentType == 12)
			{
				if (element instanceof GShape)
				{
					paramPanel
							.setParams(((GShape) element).getDocument().params);
				}
				else if (element instanceof EmbedDocShape)
				{
					// An EmbedDocShape isn't a GShape itself, so a canvas element is created from
					// it to reach the embedded document's parameters.
					paramPanel
							.setParams(((GShape) CanvasElement.create(
									designer, (EmbedDocShape) element)).getDocument().params);
				}
				items = paramPanel.getFormPanel().items;
				addListeners();
				for (int i = 0; i < items.size(); i++)
				{
					FormField formField = (FormField) items.get(i);
					JComponent comp = formField.component;
					if (formField.component instanceof JButton
							|| formField.component instanceof JLabel
							|| formField.component instanceof GroupHeader)
					{
						comp = null;
					}
					else if (formField.component instanceof InputPanel)
					{
						comp = ((InputPanel) formField.component).editor;
					}
					if (comp != null)
						comp.setName("param");
				}
				// Form height is the static header plus the parameter panel, so the scroll view
				// shows all parameters.
				typePanels[currentType].setPreferredSize(new Dimension(0,
						headerHeight + paramPanel.getPreferredSize().height));
			}
			else if (currentType == 13)
			{// 扩展元件
				// Selects the config whose key equals the element's xname. With no match, the
				// selection stays as it was.
				String xname = AttrUtil.getString(props, "xname",
						"");
				for (int i = 0; i < extensionCombo.getItemCount(); i++)
				{
					if (((ComboItem) extensionCombo.getItemAt(i)).key
							.equals(xname))
					{
						extensionCombo.setSelectedIndex(i);
						break;
					}
				}
				extAttsPanel.setContent(getExtensionPanel());
				typePanels[currentType]
						.setPreferredSize(new Dimension(0, headerHeight
								+ extAttsPanel.getPreferredSize().height));
			}
			// Must follow the type-specific branches, which point items at sub-panels. From here
			// on getField and setValue work on this type's own fields.
			items = itemLists[currentType];
			// Every type listed here has a conn field, so the cast below finds it. The choices are
			// rebuilt each time: an empty entry, then the document's connections, then the cached
			// ones.
			if (currentType == 8 || currentType == 9 || currentType == 11
					|| currentType == 14 || currentType == 15
					|| currentType == 16 || currentType == 19)
			{
				// 所有数据集
				EditableComboBox connCombo = (EditableComboBox) getField("conn").component;
				connCombo.removeAllItems();
				connCombo.addItem("");
				for (Object key : attrWrap.doc.connMap.keySet())
					connCombo.addItem(key);
				for (Object key : DocumentCache.getCache().keySet())
					connCombo.addItem(key);
				// Only forms built from datasetAttributes have a rowset field. The cell form (19)
				// skips this.
				if (getField("rowset") != null)
				{
					EditableComboBox rowsetCombo = (EditableComboBox) getField(
							"rowset").component;
					rowsetCombo.removeAllItems();
					rowsetCombo.setEditable(true);
					rowsetCombo.addItem("");
					for (Object key : attrWrap.doc.rowSetMap.keySet())
						rowsetCombo.addItem(key);
				}
				queryButton.setVisible(true);
				tableButton.setVisible(true);
			}
			else
			{
				queryButton.setVisible(false);
				tableButton.setVisible(false);
			}
			// Only type 12 nodes are EmbedDocShapes (see typeIndex), and && keeps the cast from
			// running for other types. The button appears only for linked sub-documents with a
			// non-empty url.
			insertButton.setVisible(currentType == 12
					&& ((EmbedDocShape) attrWrap).url
							.length() > 0);
			// && binds tighter than ||, so the DataItem/TableEditor2 test applies only to type 19.
			// Types 8, 14, 15 and 16 always show the guide button.
			guideButton
					.setVisible(currentType == 8
							|| currentType == 14
							|| currentType == 15
							|| currentType == 16
							|| currentType == 19
							&& element instanceof DataItem
							&& ((DataItem) element).getParent() instanceof TableEditor2);
			if (currentType == 12 || currentType == 11)
			{
				editButton.setVisible(true);
				// Tooltip reads "编辑数据" for charts (11) and "编辑" for sub-documents (12).
				editButton
						.setToolTipText("编辑" + (currentType == 11 ? "数据" : ""));
			}
			else
			{
				editButton.setVisible(false);
			}
			// Only String attribute values are copied into fields; values of any other type are
			// left out of the form.
			for (Object key : props.keySet())
			{
				if (props.get(key) instanceof String)
				{
					setValue((String) key, (String) props
							.get(key));
				}
			}
			scrollPane.setViewportView(typePanels[currentType]);
			if (toolBar.getParent() == null)
			{
				rootPanel.add(toolBar, BorderLayout.NORTH);
				rootPanel.add(scrollPane, BorderLayout.CENTER);
			}
		}
		finally
		{
			// Runs on every exit, including the early return and exceptions. The toolbar shows
			// only when at least one button does, and updating is always cleared.
			toolBar.setVisible(queryButton.isVisible() || tableButton.isVisible()
					|| guideButton.isVisible() || insertButton.isVisible()
					|| editButton.isVisible());
			updating = false;
		}
	}

	/**
	 * Returns the cached parameter panel for the selected config, or an empty zero-size panel when
	 * nothing is selected, the index is past the configs, or loading fails. On a cache miss it
	 * also points items at the new panel to attach listeners; refreshProperties resets items
	 * afterwards.
	 */
	private JComponent getExtensionPanel()
	{
		if (extensionCombo.getSelectedItem() == null)
		{
			JPanel panel = new JPanel();
			SwingUtil.setZeroSize(panel);
			panel.setPreferredSize(panel.getMinimumSize());
			return panel;
		}
		try
		{
			if (extensionCombo.getSelectedIndex() < ExtEleElement
					.loadConfigs().size())
			{
				DocumentEntry ce = (DocumentEntry) ExtEleElement.loadConfigs()
						.get(extensionCombo.getSelectedIndex());
				// Cached by label: each config's panel gets its listeners only once.
				if (cachedPanels.containsKey(ce.label))
					return (JComponent) cachedPanels.get(ce.label);
				ParamPanel pp = new ParamPanel(designer);
				pp.setParams(ce.children);
				items = pp.getFormPanel().items;
				addListeners();
				cachedPanels.put(ce.label, pp);
				return pp;
			}
		}
		catch (Exception e)
		{
		}

		JPanel panel = new JPanel();
		SwingUtil.setZeroSize(panel);
		panel.setPreferredSize(panel.getMinimumSize());
		return panel;
	}

	// 元素类型对应的属性面板序号，同时建好该面板
	private int typeIndex(DocNode sr)
	{
		// First matching test wins, so nodes matching none fall back to 0 (paragraph). Element2 is
		// tested last and only catches nodes that matched no earlier class.
		int type = 0;
		if (sr instanceof Paragraph2)
			type = 0;
		else if (sr instanceof TextElement)
			type = 1;
		else if (sr instanceof LineElement)
			type = 2;
		else if (sr instanceof EllipseElement)
			type = 3;
		else if (sr instanceof ImageElement)
			type = 5;
		else if (sr instanceof ConditionElement)
			type = 6;
		else if (sr instanceof CountLoopElement)
			type = 7;
		else if (sr instanceof ValueProperties)
			type = 9;
		else if (sr instanceof CrossTabElement)
			type = 14;
		else if (sr instanceof DocSource)
			type = 15;
		else if (sr instanceof GroupData)
			type = 16;
		else if (sr instanceof GShapeRef)
			type = 17;
		else if (sr instanceof QueryItem)
			type = 18;
		else if (sr instanceof TableCell2)
			type = 19;
		else if (sr instanceof ForData)
			type = 20;
		else if (sr instanceof PolygonModel)
			type = 21;
		else if (sr instanceof PathElement2)
			type = 22;
		else if (sr instanceof EmbeddedTextShape)
			type = 23;
		else if (sr instanceof LabelElement)
			type = 24;
		else if (sr instanceof RowSetDocument)
			type = 8;
		else if (sr instanceof WhileLoopBlock)
			type = 10;
		else if (sr instanceof ChartElement)
			type = 11;
		else if (sr instanceof EmbedDocShape)
			type = 12;
		else if (sr instanceof ExtEleElement)
			type = 13;
		else if (sr instanceof EleBarcode)
			type = 25;
		else if (sr instanceof DicData)
			type = 26;
		else if (sr instanceof SwitchNode)
			type = 27;
		else if (sr instanceof Element2)
			type = 4;

		// Building here means any caller, getAttributes included, gets a ready form for the
		// returned index.
		buildPanel(type);
		return type;
	}

	/**
	 * Builds form k once. Each test compares type to the next value of i, so branch k handles type
	 * k, and branch order must match typeNames. Example: type 3 fails the tests for 0, 1 and 2,
	 * then matches the fourth and gets arcAttributes.
	 */
	public void buildPanel(int type)
	{
		if (itemLists[type] == null)
		{
			int i = 0;
			if (type == i++)
			{
				itemLists[type] = headingAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = fontAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = lineAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = arcAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = buildAttributes(null);
			}
			else if (type == i++)
			{
				itemLists[type] = imageAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = conditionAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = countLoopAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = buildAttributes(datasetAttributes());
			}
			else if (type == i++)
			{
				itemLists[type] = datasetLoopAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = conditionLoopAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = chartAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = subDocAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = extensionAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = groupTableAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = groupAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = pagedDatasetAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = graphNameAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = emptyAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = crossDataAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = textAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = pointAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = shapePathAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = markupAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = inputAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = barcodeAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = dictAttributes();
			}
			else if (type == i++)
			{
				itemLists[type] = conditionItemAttributes();
			}
			((GroupHeader) ((FormField) itemLists[type].get(0)).component)
					.setText(typeNames[type]);
			// items must point at the new list before the spacer is appended and createPanel reads
			// it.
			items = itemLists[type];
			items.add(blankAttribute());
			typePanels[type] = createPanel();
			// Runs after createPanel and names each editable component after its field, which the
			// listener methods rely on.
			addListeners();
			typePanels[type].setPreferredSize(new Dimension(0, typePanels[type]
					.getPreferredSize().height));
			// Types 12 and 13 both write headerHeight, so it holds the height of whichever of the
			// two was built last.
			if (type == 12 || type == 13)
				headerHeight = typePanels[type].getPreferredSize().height;
		}
	}

	@Override
	public void focusGained(FocusEvent e)
	{
		// Remembers which field may hold an unsaved edit, and its value before editing.
		focusedField = ((JComponent) e.getSource()).getName();
		lastValue = getValue(focusedField);
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		// Editors named "param" write the whole parameter set under one attribute name.
		String name = ((Component) e.getSource()).getName();
		String value = getValue(name);
		setAttribute(name, value);
		focusedField = null;
	}

	/**
	 * 设置属性
	 * 
	 * @param name
	 *            String
	 * @param value
	 *            String
	 */
	public void setAttribute(String name, String value)
	{
		// Suppressed while refreshProperties fills fields, which would otherwise write each loaded
		// value back.
		if (updating)
			return;
		// Document branch: meta keys go to the meta map and stop there. Changing the view also
		// saves and reloads the document so it redraws in the new view. Column changes rebuild
		// rows, and unknown names are ignored.
		if (this.element == null)
		{
			XDoc doc = designer.getCurrentPanel().createDocument();
			for (int i = 0; i < DocLoader.metaKeys.length; i++)
			{
				if (name.equals(DocLoader.metaKeys[i]))
				{
					doc.metaMap.put(DocLoader.metaKeys[i], value);
					if (name.equals("view"))
						designer.replaceDocument(designer
								.getCurrentPanel().saveDocument());
					return;
				}
			}
			if (name.equals("layoutFlow"))
			{
				doc.layoutFlow = value;
			}
			else if (name.equals("sizeType"))
			{
				doc.sizeType = value;
			}
			else if (name.equals("column"))
			{
				doc.column = NumberParser.parseInt(value);
				this.designer.getCurrentPanel().buildRows();
			}
			else if (name.equals("excursion"))
			{
				doc.excursion = NumberParser.parseInt(value);
			}
			return;
		}

		DocNode attrWrap = resolveElement(element);
		// Names are normalized through NameResolver and shown back in the field. If normalizing
		// throws, the write is dropped entirely.
		if (name.equals("name"))
		{
			try
			{
				String nv = NameResolver.normalizeName(
						designer, value);
				setValue("name", nv);
				value = nv;
			}
			catch (Exception e)
			{
				return;
			}
		}
		// Captured before writing so references can be renamed from the old name to the new one.
		String oldName = attrWrap.name;
		// Text attributes go to the style of every selected styled text, not only the one shown in
		// the panel.
		if (attrWrap instanceof TextElement)
		{
			ArrayList list = designer.getActiveTarget().getSelectedElements();
			for (int i = 0; i < list.size(); i++)
			{
				StyledText st = (StyledText) list.get(i);
				st.style.setAttribute(name, value);
			}
		}
		else
		{
			attrWrap.setAttribute(name, value);
			if (element instanceof CanvasElement)
			{
				CanvasElement c = (CanvasElement) element;
				// Only geometry attributes refresh the canvas element and re-place it in its
				// DocumentView's grid.
				String[] shapes = { "top", "left", "width", "height", "startX",
						"startY", "endX", "endY" };
				for (int j = 0; j < shapes.length; j++)
				{
					if (name.equals(shapes[j]))
					{
						c.refresh();
						if (c.getParent() instanceof DocumentView)
							((DocumentView) c.getParent())
									.placeInGrid(c);
						break;
					}
				}
			}
		}
		String newName = attrWrap.name;
		if (name.equals("name"))
		{
			if (element instanceof CanvasElement && element instanceof InputTypes)
			{
				((CanvasElement) element).updateName(newName);
			}
			// The data-bearing types, the same set that shows the query button, rename references
			// with kind 4; all others use kind 3.
			if (currentType == 8
					|| currentType == 9
					|| currentType == 11 // 图表
					|| currentType == 14 // 交叉表
					|| currentType == 15 // 分组表
					|| currentType == 16 // 分页数据集
					|| currentType == 19) // 单元格
			{
				designer.getCurrentPanel().renameReference(
						oldName, newName, 4);
			}
			else
			{
				designer.getCurrentPanel().renameReference(
						oldName, newName, 3);
			}
		}
		designer.refreshView();
		if (element instanceof ContainerItem)
		{
			((ContainerItem) element).repaint();
		}
		else if (attrWrap instanceof Paragraph2
				|| attrWrap instanceof TextElement)
		{
			designer.getActiveTarget()
					.ensureParagraphListed();
			designer.getActiveTarget().repaint();
			// Text edits reload the whole panel from the current element. focusedField is cleared
			// first, so the reload doesn't flush this field again.
			if (attrWrap instanceof TextElement)
			{
				focusedField = null;
				refreshProperties(designer.getActiveTarget()
						.getCurrentElement());
			}
		}
		// A new sub-document source or extension name changes which parameter fields exist, so the
		// form is rebuilt.
		if (currentType == 12 && name.equals("src"))
		{
			refreshProperties(element);
		}
		else if (currentType == 13 && name.equals("xname"))
		{
			refreshProperties(element);
		}
	}

	/**
	 * Wires every field in items to this listener. Only components left in comp get a focus
	 * listener and the field's name.
	 */
	private void addListeners()
	{
		JComponent comp = null;
		for (int i = 0; i < items.size(); i++)
		{
			FormField field = (FormField) items.get(i);
			comp = field.component;
			// A colour button tells its pick through changeListener, keyed by its name. It gets no
			// focus listener: losing the focus to its palette would write the colour shown before.
			if (field.component instanceof ColorButton)
			{
				((ColorButton) field.component).changeListener = this;
				field.component.setName(field.name);
				comp = null;
			}
			else if (field.component instanceof JButton
					|| field.component instanceof JLabel
					|| field.component instanceof GroupHeader)
			{
				comp = null;
			}
			else if (field.component instanceof InputField)
			{
				((InputField) field.component).addActionListener(this);
				InputField inputField = (InputField) field.component;
				inputField.addKeyListener(CompletionKeyListener.forDoc(designer));
			}
			else if (field.component instanceof EditableComboBox)
			{
				EditableComboBox combo = (EditableComboBox) field.component;
				combo.addActionListener(this);
				if (combo.isEditable()
						&& combo.getEditor()
								.getEditorComponent() instanceof JTextComponent)
				{
					JTextComponent editor = (JTextComponent) combo.getEditor()
							.getEditorComponent();
					editor.addKeyListener(CompletionKeyListener.forDoc(designer));
				}
				// Combos report through actionPerformed only, with no focus listener; editable
				// ones also get completion keys on their text editor.
				comp = null;
			}
			else if (field.component instanceof FieldButtonPanel)
			{
				((FieldButtonPanel) field.component).changeListener = this;
				((FieldButtonPanel) field.component).getTextField().addKeyListener(CompletionKeyListener.forDoc(designer));
			}
			else if (field.component instanceof TextButtonPanel)
			{
				((TextButtonPanel) field.component).changeListener = this;
				((TextButtonPanel) field.component).getTextField().addKeyListener(CompletionKeyListener.forDoc(designer));
			}
			else if (field.component instanceof InputPanel)
			{
				// For multiline panels the inner editor, not the panel, gets the focus listener
				// and the field name.
				comp = ((InputPanel) field.component).editor;
			}

			if (comp != null)
			{
				comp.addFocusListener(this);
				comp.setName(field.name);
			}
		}
	}

	/**
	 * 输入项属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList inputAttributes()
	{
		ArrayList fields = new ArrayList();
		EditableComboBox type = new EditableComboBox();
		type.setEditable(true);
		type.addItem("");
		type.addItem(new ComboItem("text", "文本框"));
		type.addItem(new ComboItem("textarea", "大文本"));
		type.addItem(new ComboItem("label", "标签"));
		type.addItem(new ComboItem("date", "日期"));
		type.addItem(new ComboItem("password", "密码框"));
		type.addItem(new ComboItem("combo", "组合框"));
		type.addItem(new ComboItem("select", "下拉框"));
		type.addItem(new ComboItem("list", "列表"));
		type.addItem(new ComboItem("radio", "单选框"));
		type.addItem(new ComboItem("check", "复选框"));
		type.addItem(new ComboItem("image", "图片"));
		type.addItem(new ComboItem("audio", "声音"));
		type.addItem(new ComboItem("video", "视频"));
		type.addItem(new ComboItem("file", "文件"));
		type.addItem(new ComboItem("sign", "签名"));
		type.addItem(new ComboItem("button", "按钮"));
		type.addItem(new ComboItem("hidden", "隐藏"));
		// The empty first entry lets the input type be cleared.
		fields.add(new FormField("type", "输入类型", type));
		FormField valueField = new FormField("value", "值", new InputPanel(
				designer));
		valueField.height = 50;
		fields.add(valueField);
		FormField optionField = new FormField("option", "可选值", new LinkEditor());
		optionField.height = 100;
		fields.add(optionField);
		EditableComboBox dataType = new EditableComboBox();
		dataType.addItem("");
		dataType.setEditable(true);
		dataType.addItem(new ComboItem("str", "字符串"));
		dataType.addItem(new ComboItem("int", "整数"));
		dataType.addItem(new ComboItem("number", "数字"));
		dataType.addItem(new ComboItem("date", "日期"));
		dataType.addItem(new ComboItem("time", "时间"));
		dataType.addItem(new ComboItem("datetime", "日期时间"));
		fields.add(new FormField("dataType", "数据类型", dataType));
		fields.add(new FormField("length", "长度", new InputField()));
		EditableComboBox disabled = new EditableComboBox();
		disabled.setEditable(true);
		disabled.addItem(new ComboItem("true", "是"));
		disabled.addItem(new ComboItem("false", "否"));
		fields.add(new FormField("disabled", "只读", disabled));
		EditableComboBox notNull = new EditableComboBox();
		notNull.setEditable(true);
		notNull.addItem(new ComboItem("true", "是"));
		notNull.addItem(new ComboItem("false", "否"));
		fields.add(new FormField("notNull", "必填", notNull));
		fields.add(new FormField("font", "字体", new InputField()));
		fields.add(new FormField("format", "格式", createFormatCombo()));
		return buildAttributes(fields);
	}

	/**
	 * 条形码属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList barcodeAttributes()
	{
		ArrayList fields = new ArrayList();
		String[] codes = { "2of7", "3of9", "Bookland", "Codabar", "Code128",
				"Code128A", "Code128B", "Code128C", "Code39", "EAN128",
				"EAN13", "GlobalTradeItemNumber", "Int2of5", "Monarch", "NW7",
				"PDF417", "PostNet", "QRCode", "RandomWeightUPCA",
				"SCC14ShippingCode", "ShipmentIdentificationNumber", "SSCC18",
				"Std2of5", "UCC128", "UPCA", "USD3", "USD4", "USPS" };
		// Offers this fixed list of symbologies, defaulting to Code128.
		fields.add(new FormField("type", "类型", EditableComboBox.create(codes,
				"Code128")));
		FormField valueField = new FormField("value", "值",
				new InputPanel(designer));
		valueField.height = 50;
		fields.add(valueField);
		return buildAttributes(fields);
	}

	/**
	 * 字典属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList dictAttributes()
	{
		ArrayList fields = new ArrayList();
		FormField itemField = new FormField("item", "字典项", new InputPanel(
				designer));
		itemField.height = 50;
		fields.add(itemField);
		EditableComboBox tarType = new EditableComboBox();
		tarType.addItem(new ComboItem("rect", "方框"));
		tarType.addItem(new ComboItem("content", "内容"));
		tarType.addItem(new ComboItem("none", "无"));
		fields.add(new FormField("tarType", "目标类型", tarType));
		return buildAttributes(fields);
	}

	/**
	 * 分支项属性
	 * 
	 * @return ArrayList
	 */
	private ArrayList conditionItemAttributes()
	{
		ArrayList file = new ArrayList();
		file.add(new FormField("item", "条件项", new InputField()));
		return buildAttributes(file);
	}

	/**
	 * Returns [name, label] pairs for an element's fields, skipping group headers and spacers
	 * whose labels are empty. Extra entries go right after index 1, the name field. Example: a
	 * GroupShape gives name, pagerowset, i, n, then its own fields; a WhileElement gets i but not
	 * n. Every result ends with "text".
	 */
	public ArrayList getAttributes(Object elem)
	{
		ArrayList list = itemLists[typeIndex(resolveElement(elem))];
		ArrayList list2 = new ArrayList();
		for (int i = 0; i < list.size(); i++)
		{
			FormField field = (FormField) list.get(i);
			if (field.label.length() > 0)
				list2.add(new String[] { field.name, field.label });
			if (i == 1)
			{
				if (elem instanceof TableDataSource || elem instanceof CrossTableShape
						|| elem instanceof WhileElement || elem instanceof TableShape
						|| elem instanceof GroupShape
						|| elem instanceof GroupRowSource
						|| elem instanceof CrossTableView)
				{
					if (elem instanceof GroupShape)
					{
						list2.add(new String[] { "pagerowset", "页数据集" });
					}
					list2.add(new String[] { "i", "循环计数" });
					if (!(elem instanceof WhileElement))
					{
						list2.add(new String[] { "n", "循环总数" });
					}
				}
				else if (elem instanceof ExtEleShape)
				{
					// The extension's parameters are listed by the config whose key matches the
					// element's xname. Load errors leave them out.
					String xname = AttrUtil.getString(((ExtEleElement) ((ExtEleShape) elem).element)
							.getAttMap(), "xname", "");
					for (int j = 0; j < extensionCombo.getItemCount(); j++)
					{
						if (((ComboItem) extensionCombo.getItemAt(j)).key
								.equals(xname))
						{
							try
							{
								ArrayList children = ((DocumentEntry) ExtEleElement
										.loadConfigs().get(j)).children;
								for (int k = 0; k < children.size(); k++)
								{
									list2
											.add(new String[] {
													((NamedValue) children.get(k)).name,
													((NamedValue) children.get(k))
															.getDisplayName() });
								}
							}
							catch (HgException e)
							{
							}
							break;
						}
					}
				}
			}
		}
		// Total width and height are offered only for these four kinds, after all form fields.
		if (elem instanceof TableDataSource || elem instanceof CrossTableShape
				|| elem instanceof WhileElement || elem instanceof TableShape)
		{
			list2.add(new String[] { "totalWidth", "总宽度" });
			list2.add(new String[] { "totalHeight", "总高度" });
		}
		list2.add(new String[] { "text", "文本" });
		return list2;
	}

	@Override
	public void stateChanged(ChangeEvent e)
	{
		// Colour buttons and button panels report here. The source's name is the attribute name.
		String name = ((JComponent) e.getSource()).getName();
		String value = getValue(name);
		setAttribute(name, value);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		String name = ((JComponent) e.getSource()).getName();
		String value = getValue(name);
		setAttribute(name, value);
		// Unlike stateChanged, also records the value as lastValue.
		lastValue = value;
	}

	@Override
	public FormField getField(String name)
	{
		// For extension elements, names missing from the main form are looked up in the chosen
		// extension's parameter panel, so setValue reaches those fields too.
		FormField field = super.getField(name);
		if (currentType == 13 && field == null
				&& extensionCombo.getSelectedItem() != null
				&& getExtensionPanel() instanceof ParamPanel)
		{
			field = ((ParamPanel) getExtensionPanel()).getFormPanel()
					.getField(name);
		}
		return field;
	}

	/**
	 * Draws each table cell as a new button labelled with the cell value. value.toString() is
	 * called directly, so cells must not be null.
	 */
	static class ButtonCellRenderer extends DefaultTableCellRenderer
	{
		final PropertyPanel owner;

		ButtonCellRenderer(PropertyPanel designer)
		{
			this.owner = designer;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column)
		{
			return new JButton(value.toString());
		}
	}
}
