/*
 * Toolbar of toggle buttons, one per drawable element type, that tracks which type the user has
 * picked. LABELS and TYPE_NAMES are parallel by type index, and ORDER gives display order, so
 * typeButtons[i] holds the button of type ORDER[i], named with that index. actionPerformed maps a
 * clicked button's tooltip, or a menu item, back to a type index by matching LABELS, and passes it
 * to selectIndexAndShowMenu. That method stores currentIndex, selects the matching button and can
 * open the table-size or extension popup. The input type is represented by one button per input
 * kind, with inputType recording which kind was chosen, and gridSize holds the row and column
 * counts picked in the 10x10 table-size popup.
 */
package com.obdatix.doc;

import com.hg.swing.ErrorDialog;
import com.hg.swing.PopupMenuManager;
import com.hg.swing.Resource;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

public class ComponentPalette extends OverflowToolBar implements
		ActionListener, MouseMotionListener {
	/**
	 * These labels are also the tooltips and the keys that actionPerformed and
	 * selectIndexAndShowMenu compare with equals, so each label must stay identical to those
	 * string literals.
	 */
	private static final String[] LABELS = { "选择", "线", "椭圆", "方框", "多边形", "图形",
			"图形文本", "条件判断", "计数循环", "条件循环", "列表循环", "字段循环", "分页列表循环", "交叉表",
			"分组表", "表格", "图片", "图表","子文档", "HTML/XDOC标记语言",
			"输入项", "扩展元件", "条形码", "字典", "分支" };
	private static final String[] TYPE_NAMES = { "select", "line", "ellipse",
			"rectangle", "polygon", "path", "text", "if", "for", "while",
			"table", "column", "pageset", "crosstable", "group", "table2",
			"img", "chart","xdoc", "html", "textfield", "extele",
			"barcode", "dic", "switch" };
	/**
	 * ORDER[i] is the type shown at position i; chartGroup takes positions 2 to 6 (types 1, 2, 4,
	 * 5, 6) and advancedGroup takes positions 15 to 24, so reordering changes what those groups
	 * contain.
	 */
	private static final int[] ORDER = new int[] { 0, 3, 1, 2, 4, 5, 6, 15, 16,
			20, 17, 18, 19, 22, 21, 7, 23, 24, 8, 10, 12, 13, 14, 9, 11 };
	private JToggleButton[] typeButtons = new JToggleButton[LABELS.length];
	public JToggleButton insertToggle;
	private JToggleButton fixToggle;
	private JComponent[][] cellButtons;
	private PopupMenuManager menuHelper=new PopupMenuManager();
	public String inputType = "text";
	public String extensionName = "";
	public ToggleGroup chartGroup;
	public ToggleGroup advancedGroup;
	public ToggleGroup inputGroup;
	private JToggleButton[] inputButtons;
	/**
	 * Static, so every palette shares one value; it starts at 2 by 2 and is overwritten by a click
	 * in the table-size popup.
	 */
	public static int[] gridSize = new int[] { 2, 2 };
	/**
	 * Holds a type index into LABELS, not a button position.
	 */
	private int currentIndex=0;
	public void selectDefault(){
		this.selectIndex(0);
	}
	public ComponentPalette() {
		super("元件");
		setRollover(true);
		JPopupMenu popup = new JPopupMenu();
		cellButtons = new JComponent[10][10];
		MouseListener tableSizeSelectListener = new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				JComponent item = (JComponent) e.getSource();
				// Tooltips have the form rows X columns, so "3X4" sets 3 rows and 4 columns;
				// hiding the parent closes the popup.
				String[] parts = item.getToolTipText().split("X");
				item.getParent().setVisible(false);
				gridSize[0] = Integer.parseInt(parts[0]);
				gridSize[1] = Integer.parseInt(parts[1]);
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
				String parts[] = ((JComponent) e.getSource()).getToolTipText()
						.split("X");
				int rowCount = Integer.parseInt(parts[0]);
				int colCount = Integer.parseInt(parts[1]);
				Border border = BorderFactory.createEtchedBorder();
				// Previews the size by giving the top-left rows-by-columns block an etched border
				// and clearing every other cell.
				for (int subi = 0; subi < cellButtons.length; subi++) {
					for (int subj = 0; subj < cellButtons[0].length; subj++) {
						if (subi < rowCount && subj < colCount) {
							cellButtons[subi][subj].setBorder(border);
						} else {
							cellButtons[subi][subj].setBorder(null);
						}
					}
				}
			}

			public void mouseExited(MouseEvent e) {
			}
		};
		popup.setLayout(new GridLayout(cellButtons.length,
				cellButtons[0].length));
		Dimension btnSize = new Dimension(16, 16);
		for (int subi = 0; subi < cellButtons.length; subi++) {
			for (int subj = 0; subj < cellButtons[0].length; subj++) {
				cellButtons[subi][subj] = new GridCell();
				cellButtons[subi][subj].setPreferredSize(btnSize);
				// Tooltip numbers are 1-based, so cell [0][0] reads "1X1".
				cellButtons[subi][subj].setToolTipText(new StringBuffer()
						.append(subi + 1).append("X").append(subj + 1)
						.toString());
				cellButtons[subi][subj]
						.addMouseListener(tableSizeSelectListener);
				popup.add(cellButtons[subi][subj]);
			}
		}
		popup.setSize(200, 200);
		insertToggle = new JToggleButton(Resource.getIcon(
				"insert"));
		insertToggle.setToolTipText("嵌入");
		// The stored setting is compared as the string "true".
		insertToggle.setSelected(AppSettings.getSettingWithDefault(
				"insertState", "false").equals("true"));
		add(insertToggle);
		fixToggle = new JToggleButton(Resource.getIcon(
				"fixstate"));
		fixToggle.setToolTipText("连续绘图");
		fixToggle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!fixToggle.isSelected()) {
					// Turning continuous drawing off returns the palette to the select tool.
					resetIfNotFixed();
				}
			}
		});
		add(fixToggle);
		ButtonGroup g = new ButtonGroup();
		DocTransferHandler transferHandler = new DocTransferHandler();
		for (int i = 0; i < ORDER.length; i++) {
			JToggleButton btn = new JToggleButton(Resource.getIcon(
					TYPE_NAMES[ORDER[i]]));
			btn.setToolTipText(LABELS[ORDER[i]]);
			g.add(btn);
			this.typeButtons[i]=btn;
			btn.setName(String.valueOf(ORDER[i]));
			// The select button at position 0 gets no drag support; every other type button gets
			// the shared transfer handler and this motion listener, whose methods here do nothing.
			if (i > 0) {
				btn.addMouseMotionListener(this);
				btn.setTransferHandler(transferHandler);
			}
			if (LABELS[ORDER[i]].equals("输入项")) {
				// Each code,label pair becomes a button named "i" plus the code with tooltip
				// "输入项:" plus the label; later code strips the "i" with substring(1) and detects
				// input buttons by that tooltip prefix.
				String[] parts = "text,文本框;textarea,大文本;label,标签;date,日期;password,密码框;combo,组合框;select,下拉框;list,列表;radio,单选框;check,复选框;image,图片;audio,声音;video,视频;file,文件;sign,签名;button,按钮;hidden,隐藏"
						.split(";");
				inputButtons = new JToggleButton[parts.length];
				for (int subi = 0; subi < parts.length; subi++) {
					String[] parts2 = parts[subi].split(",");
					JToggleButton item = new JToggleButton();
					inputButtons[subi] = item;
					item.setToolTipText(new StringBuffer("输入项:").append(
							parts2[1]).toString());
					g.add(item);
					item.setName(new StringBuffer("i").append(parts2[0])
							.toString());
					item.setIcon(Resource.getIcon(
							InputTypes.iconName(parts2[0])));
					item.addActionListener(this);
					add(item);
				}
				// Every input button except the first, "text", goes into the collapsible group, so
				// text stays directly on the toolbar.
				JToggleButton[] toggles = new JToggleButton[parts.length - 1];
				for (int subi = 1; subi < parts.length; subi++) {
					toggles[subi - 1] = inputButtons[subi];
				}
				inputGroup = new ToggleGroup("其它输入项",
						toggles, true);
				// Inserted at toolbar child index 12; this index, like 4 and 35 below, counts the
				// components already added, so adding or removing buttons earlier shifts where the
				// groups land.
				this.add(inputGroup, 12);
			} else if (LABELS[ORDER[i]].equals("表格")) {
				menuHelper.registerPopupMenu(btn, popup);
			}
			// The generic input type button is stored in typeButtons and in the button group but
			// is never added to the toolbar and gets no action listener.
			if (!LABELS[ORDER[i]].equals("输入项")) {
				btn.addActionListener(this);
				this.add(btn);
			}
		}
		// btnIndex++ is evaluated left to right, so the array holds typeButtons[2] through
		// typeButtons[6].
		int btnIndex = 2;
		chartGroup = new ToggleGroup("其它图形",
				new JToggleButton[] { this.typeButtons[btnIndex++],
						typeButtons[btnIndex++], typeButtons[btnIndex++],
						typeButtons[btnIndex++], typeButtons[btnIndex++] },
				true);
		this.add(chartGroup, 4);
		btnIndex = 15;
		advancedGroup = new ToggleGroup("高级元件",
				new JToggleButton[] { typeButtons[btnIndex++],
						typeButtons[btnIndex++], typeButtons[btnIndex++],
						typeButtons[btnIndex++], typeButtons[btnIndex++],
						typeButtons[btnIndex++], typeButtons[btnIndex++],
						typeButtons[btnIndex++], typeButtons[btnIndex++],
						typeButtons[btnIndex++] }, true);
		this.add(advancedGroup, 35);
		chartGroup.setSelected(AppSettings.getBooleanSetting(
				"moreShape", false));
		inputGroup.setSelected(AppSettings.getBooleanSetting(
				"moreInput", false));
		advancedGroup.setSelected(AppSettings.getBooleanSetting(
				"moreComp", true));
		// Matches the initial currentIndex of 0, the select type.
		this.typeButtons[0].setSelected(true);
		
	}
	public int getCurrentIndex(){
		return currentIndex;
	}
	protected void selectIndex(int index){
		this.selectIndexAndShowMenu(index, false);
	}
	protected void selectIndexAndShowMenu(int index,boolean showMenu){
		this.currentIndex=index;
		// Finds the display position whose ORDER entry equals the type index; for the input type
		// it selects the input button whose name, minus its "i", equals inputType.
		for (int subi = 0; subi < ORDER.length; subi++) {
			if (ORDER[subi] == index) {
				if (LABELS[ORDER[subi]].equals("输入项")) {
					for (int subj = 0; subj < this.inputButtons.length; subj++) {
						if (this.inputButtons[subj].getName().substring(1)
								.equals(this.inputType)) {
							this.inputButtons[subj].setSelected(true);
							break;
						}
					}
				} else {
					this.typeButtons[subi].setSelected(true);
				}
				if(showMenu){
					// The extension menu is built on first request and then kept in menuHelper;
					// when loadConfigs returns no entries nothing is registered, so loading is
					// tried again on the next request.
					if(LABELS[ORDER[subi]].equals("扩展元件")&&menuHelper.getPopupMenu(this.typeButtons[subi])==null){
						try{
							ArrayList<DocumentEntry> entries = ExtEleElement.loadConfigs();
							if (entries.size() > 0) {
								JPopupMenu popupMenu = new JPopupMenu();
								for (int subii = 0; subii < entries.size(); subii++) {
									DocumentEntry entry = entries.get(subii);
									JMenuItem menuItem = new JMenuItem(entry.source);
									// Items show the entry's source and carry "x" plus its label
									// as their name, which actionPerformed strips back off into
									// extensionName.
									menuItem.setName(new StringBuffer().append("x").append(entry.label).toString());
									menuItem.addActionListener(this);
									popupMenu.add(menuItem);
								}
								menuHelper.registerPopupMenu(this.typeButtons[subi], popupMenu);
							}
						}catch(Exception e){
							ErrorDialog.show(e);
						}
					}
					// When the button has moved into a popup, the menu opens at the origin of that
					// popup's root pane, or of the palette if there is none.
					if(this.typeButtons[subi].getParent() instanceof JPopupMenu){
						
						JComponent c=(JComponent)((JPopupMenu)this.typeButtons[subi].getParent()).getRootPane();
						if(c==null){
							c=this;
						}
						if(LABELS[ORDER[subi]].equals("扩展元件")||LABELS[ORDER[subi]].equals("表格")){
							JPopupMenu menu=this.menuHelper.getPopupMenu(this.typeButtons[subi]);
							if(menu!=null){
								menu.show(c, 0, 0);
							}
						}
					}else{
						if(LABELS[ORDER[subi]].equals("扩展元件")||LABELS[ORDER[subi]].equals("表格")){
							JPopupMenu menu=this.menuHelper.getPopupMenu(this.typeButtons[subi]);
							if(menu!=null){
								// Otherwise the menu opens just to the right of the button.
								menu.show(this.typeButtons[subi], this.typeButtons[subi].getWidth(), 0);
							}
						}
					}
				}
				break;
			}
		}
	}
	public boolean isInsertEnabled() {
		return insertToggle.isSelected();
	}
	public void resetIfNotFixed() {
		if (!fixToggle.isSelected()) {
			selectIndex(0);
		}
	}
	public void actionPerformed(ActionEvent e) {
		String type = "";
		boolean openMenu=true;
		if (e.getSource() instanceof JToggleButton) {
			JToggleButton btn = (JToggleButton) e.getSource();
			type = btn.getToolTipText();
			// Any input-kind button maps to the generic input label, and its name minus "i"
			// becomes inputType.
			if (type.startsWith("输入项:")) {
				type = "输入项";
				inputType = btn.getName().substring(1);
			}
		} else if (e.getSource() instanceof JMenuItem) {
			// A menu item selects the extension type without reopening its menu.
			this.extensionName = ((JMenuItem) e.getSource()).getName()
					.substring(1);
			type = "扩展元件";
			openMenu=false;
		}
		// A type that matches no label, such as the empty string from another source, leaves the
		// selection unchanged.
		for (int subi = 0; subi < LABELS.length; subi++) {
			if (LABELS[subi].equals(type)) {
				this.selectIndexAndShowMenu(subi,openMenu);
				break;
			}
		}
	}
	public void mouseDragged(MouseEvent e) {
	}
	public void mouseMoved(MouseEvent e) {
	}
}
