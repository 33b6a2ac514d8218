/*
 * Builds the text-formatting toolbar for the document editor: combo boxes for font name, size and
 * vertical alignment, style toggles, color buttons, and two dropdown menus for extra styles and
 * text formats. Most controls send a key and value to the editor's active target through
 * applyAttribute, which then refreshes the view. showStyle and loadParagraph copy state from a
 * styled text or a canvas element into the controls while the updating flag is set, so the
 * listeners those setters fire do not send it back. writeStyle copies the controls, plus values
 * kept from the last showStyle, into a StyledText as properties.
 */
package com.obdatix.doc;

import com.hg.swing.ColorButton;
import com.hg.swing.ComboItem;
import com.hg.swing.EditableComboBox;
import com.hg.swing.ErrorDialog;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.talvezo.util.ColorParser;
import com.talvezo.util.NumberParser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FontToolBar extends OverflowToolBar implements ChangeListener {
    public EditableComboBox fontNameBox;
    public EditableComboBox fontSizeBox;
    public ColorButton fontColorButton;
    public ColorButton backColorButton;
    public JToggleButton boldButton;
    public JToggleButton italicButton;
    public JToggleButton underlineButton;
    /**
     * These five check items never sit on the bar itself; the constructor puts them in the popup
     * of styleMenuButton beside the underline submenu.
     */
    public JCheckBoxMenuItem strikeItem;
    public JCheckBoxMenuItem shadowItem;
    public JCheckBoxMenuItem circleItem;
    public JCheckBoxMenuItem stressItem;
    public JCheckBoxMenuItem outlineItem;
    public DropdownButton formatMenuButton;
    private EditableComboBox alignBox;
    private DocEditor editor;
    private DropdownButton styleMenuButton;
    /**
     * Static, so every FontToolBar shares one format combo, and each new instance replaces it at
     * the end of its constructor; showStyle selects into it and reads it back for the status line.
     */
    public static EditableComboBox formatBox;
    /**
     * Set by showStyle and loadParagraph while they push values into the controls; applyAttribute,
     * applyFontName and the align listener check it so that programmatic selection changes are not
     * applied back to the document.
     */
    private boolean updating = false;

    /**
     * Builds each control in toolbar order and wires its listener; the controls start from saved
     * settings or TextElement defaults and are refreshed from the document only later, by
     * showStyle.
     */
    public FontToolBar(DocEditor designer) {
        super("文字");
        editor = designer;
        this.setRollover(true);

        int buttonHeight = SwingUtil.getButtonHeight();

        fontNameBox = new EditableComboBox();
        fontNameBox.setToolTipText("字体");
        fontNameBox.setEditable(true);
        // The font list must be loaded before the saved name is selected, since loadFontNames
        // clears the box.
        loadFontNames();
        fontNameBox.setSelectedItem(AppSettings.getSettingWithDefault("fontName", TextElement.defaultFont.getName()));

        fontNameBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                applyFontName();
            }
        });
        // A fixed preferred width that also serves as the maximum keeps the toolbar layout from
        // stretching the combo box.
        fontNameBox.setPreferredSize(new Dimension(100, buttonHeight));
        fontNameBox.setMaximumSize(fontNameBox.getPreferredSize());
        add(fontNameBox);

        String[] fontSizes = { "6", "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48",
                "72" };
        fontSizeBox = EditableComboBox.create(fontSizes,
                AppSettings.getSettingWithDefault("fontSize", String.valueOf(TextElement.defaultFontSize)));
        fontSizeBox.setToolTipText("字号");
        fontSizeBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // The selected item is passed as it stands, so a size typed into the box reaches
                // the target as text without being checked here.
                applyAttribute("fontSize", fontSizeBox.getSelectedItem());
            }
        });
        fontSizeBox.setPreferredSize(new Dimension(50, buttonHeight));
        fontSizeBox.setMaximumSize(fontSizeBox.getPreferredSize());
        add(fontSizeBox);

        // 增大字号按钮
        JButton bigFontButton = new JButton(Resource.getIcon("plus"));
        bigFontButton.setToolTipText("增大字体");
        bigFontButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Sends a relative step rather than a size; the buttons differ only in the sign,
                // "2" or "-2", and the target decides how it changes the font.
                applyAttribute("zoom", "2");
            }
        });
        add(bigFontButton);

        // 缩小字号按钮
        JButton smallFontButton = new JButton(Resource.getIcon("minus"));
        smallFontButton.setToolTipText("缩小字体");
        smallFontButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                applyAttribute("zoom", "-2");
            }
        });
        add(smallFontButton);

        // 加粗按钮
        boldButton = new JToggleButton(Resource.getIcon("bold"));
        boldButton.setToolTipText("粗体");
        boldButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                applyAttribute("fontBold", String.valueOf(boldButton.isSelected()));
            }
        });
        add(boldButton);

        // 斜体按钮
        italicButton = new JToggleButton(Resource.getIcon("italic"));
        italicButton.setToolTipText("斜体");
        italicButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                applyAttribute("fontItalic", String.valueOf(italicButton.isSelected()));
            }
        });
        add(italicButton);

        // 下划线按钮
        underlineButton = new JToggleButton(Resource.getIcon("underline"));
        underlineButton.setToolTipText("下划线");
        underlineButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // A checked button writes the underline style remembered by showStyle, or style 1
                // when none was remembered, and an unchecked one writes 0; with underlineStyle 3
                // it sends "3", with 0 it sends "1".
                applyAttribute("fontUnderline",
                    String.valueOf(underlineButton.isSelected() ? (underlineStyle > 0 ? underlineStyle : 1) : 0));
            }
        });
        add(underlineButton);

        strikeItem = new JCheckBoxMenuItem("删除线", Resource.getIcon("through"));
        strikeItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                applyAttribute("fontThroughline", String.valueOf(strikeItem.isSelected()));
            }
        });

        shadowItem = new JCheckBoxMenuItem("阴影", Resource.getIcon("shadow"));
        shadowItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                applyAttribute("fontShadow", String.valueOf(shadowItem.isSelected()));
            }
        });

        outlineItem = new JCheckBoxMenuItem("描边", Resource.getIcon("outline"));
        outlineItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                applyAttribute("fontOutline", String.valueOf(outlineItem.isSelected()));
            }
        });

        stressItem = new JCheckBoxMenuItem("着重号", Resource.getIcon("stress"));
        stressItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                applyAttribute("fontStress", String.valueOf(stressItem.isSelected()));
            }
        });

        circleItem = new JCheckBoxMenuItem("带圈字符", Resource.getIcon("circle"));
        circleItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                applyAttribute("fontCircle", String.valueOf(circleItem.isSelected()));
            }
        });

        styleMenuButton = new DropdownButton("其它样式");
        add(styleMenuButton);
        JPopupMenu menu = styleMenuButton.getPopup();

        // 下划线
        JMenu underlineMenu = new JMenu("下划线");
        underlineMenu.setIcon(Resource.getIcon("underline"));
        menu.add(underlineMenu);
        // One listener serves all ten style items; it reads the style number from the item's name,
        // so the names set in the loop below must stay numeric.
        ActionListener lineStyleListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                applyAttribute("fontUnderline", ((JMenuItem) event.getSource()).getName());
            }
        };
        // one menu item per underline style, each showing a sample line
        for (int i = 1; i <= 10; i++) {
            JMenuItem item = underlineMenu.add(new JMenuItem());
            BufferedImage image = new BufferedImage(100, 16, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = (Graphics2D) image.getGraphics();
            g2d.setColor(Color.BLACK);
            // Each icon is a 100 by 16 image with a black line drawn across its middle row, y = 8,
            // in the stroke for style i at width 1, so the menu previews every style.
            g2d.setStroke(StrokeFactory.createStyledStroke(i, 1.0f));
            g2d.drawLine(0, 8, 100, 8);
            g2d.dispose();
            item.setIcon(new ImageIcon(image));
            item.setName(String.valueOf(i));
            item.addActionListener(lineStyleListener);
        }

        // Starts with no color; its name doubles as the attribute key, because stateChanged sends
        // the button's name with its color, here "underlineColor".
        ColorButton underlineColorButton = new ColorButton(null);
        underlineColorButton.setToolTipText("下划线色");
        underlineColorButton.setName("underlineColor");
        underlineColorButton.changeListener = this;

        underlineColorButton.setPreferredSize(new Dimension(100, SwingUtil.getButtonHeight()));
        underlineColorButton.setMaximumSize(underlineColorButton.getPreferredSize());
        underlineColorButton.setMinimumSize(underlineColorButton.getPreferredSize());
        underlineColorButton.setPopupOwner(styleMenuButton);
        underlineMenu.add(underlineColorButton);

        menu.add(strikeItem);
        menu.add(shadowItem);
        menu.add(outlineItem);
        menu.add(stressItem);
        menu.add(circleItem);
        menu.addSeparator();
        JMenuItem topItem = new JMenuItem("上标", Resource.getIcon("sup"));
        topItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Halves the size currently in the box with a floor of 6, then sets top alignment:
                // 14 gives 7, 10 gives 5, which is raised to 6. Because it reads the box, choosing
                // it twice halves again, 24 to 12 to 6.
                int size = NumberParser.parseInt(fontSizeBox.getSelectedItem()) / 2;
                if (size < 6)
                    size = 6;
                applyAttribute("fontSize", String.valueOf(size));
                applyAttribute("valign", String.valueOf("top"));
            }
        });
        menu.add(topItem);

        JMenuItem bottomItem = new JMenuItem("下标", Resource.getIcon("sub"));
        bottomItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                int size = NumberParser.parseInt(fontSizeBox.getSelectedItem()) / 2;
                if (size < 6)
                    size = 6;
                applyAttribute("fontSize", String.valueOf(size));
                applyAttribute("valign", String.valueOf("bottom"));
            }
        });
        menu.add(bottomItem);

        JMenuItem normalItem = new JMenuItem("正常");
        normalItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Sends the box's size unchanged and bottom alignment; each of these menu actions
                // makes two applyAttribute calls, so the view refreshes twice.
                int size = NumberParser.parseInt(fontSizeBox.getSelectedItem());
                applyAttribute("fontSize", String.valueOf(size));
                applyAttribute("valign", String.valueOf("bottom"));
            }
        });
        menu.add(normalItem);

        formatMenuButton = new DropdownButton("文本格式化");
        formatMenuButton.setIcon(Resource.getIcon("percent"));

        JPopupMenu formatMenu = formatMenuButton.getPopup();
        // Sends the format key stored in the clicked item's name under ":format"; the clear item
        // below is named with an empty string, so it sends an empty format.
        ActionListener caseChangeListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                applyAttribute(":format", ((JMenuItem) event.getSource()).getName());
            }
        };
        // Each table row holds a format key and, optionally, a caption; addFormatMenu turns every
        // row into one submenu item.
        addFormatMenu(formatMenu, "数字", PropertyPanel.numberFormats, caseChangeListener);
        addFormatMenu(formatMenu, "日期", PropertyPanel.dateFormats, caseChangeListener);
        addFormatMenu(formatMenu, "文字", PropertyPanel.caseFormats, caseChangeListener);

        JMenuItem item = new JMenuItem("其它");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // The dialog starts from the format captured by the last showStyle; a null result
                // applies nothing.
                String format = ErrorDialog.inputText((Component) event.getSource(), "文本格式", formatText);
                if (format != null)
                    applyAttribute(":format", format);
            }
        });
        formatMenu.add(item);
        formatMenu.addSeparator();
        item = formatMenu.add(new JMenuItem("清除", Resource.getIcon("clear")));
        item.setName("");
        item.addActionListener(caseChangeListener);
        add(formatMenuButton);


        // Font color starts black and background color starts empty; both report to stateChanged,
        // which uses their names "fontColor" and "backColor" as attribute keys.
        fontColorButton = new ColorButton(Color.BLACK);
        fontColorButton.changeListener = this;
        fontColorButton.setName("fontColor");
        fontColorButton.setToolTipText("字体色");
        fontColorButton.setButtonIcon(Resource.getIcon("cfont"));
        add(fontColorButton);

        backColorButton = new ColorButton(null);
        backColorButton.changeListener = this;
        backColorButton.setName("backColor");
        backColorButton.setToolTipText("字体背景色");
        backColorButton.setButtonIcon(Resource.getIcon("cfontb"));
        add(backColorButton);

        alignBox = new EditableComboBox();
        alignBox.setToolTipText("垂直对齐");
        alignBox.addItem(new ComboItem("bottom", "底部"));
        alignBox.addItem(new ComboItem("center", "中间"));
        alignBox.addItem(new ComboItem("top", "顶部"));
        alignBox.addItem(new ComboItem("embed", "嵌入"));
        // For a canvas element without focus the chosen key is written straight into its element's
        // valign, with no view refresh. Any other target, or any event while updating is set, goes
        // to applyAttribute, which itself ignores events while updating.
        alignBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                ContainerItem target = editor.getActiveTarget();
                if (target instanceof CanvasElement && !target.hasFocus() && !updating)
                    ((CanvasElement) target).element.valign =
                        ((ComboItem) alignBox.getSelectedItem()).key;
                else
                    applyAttribute("valign", ((ComboItem) alignBox.getSelectedItem()).key);
            }
        });
        alignBox.setRenderer(new ItemCellRenderer());
        alignBox.setPreferredSize(new Dimension(60, buttonHeight));
        alignBox.setMaximumSize(alignBox.getPreferredSize());
        add(alignBox);

        // Runs last, after the bar is built, replacing the shared static combo for all instances.
        formatBox = PropertyPanel.createFormatCombo();
    }

    /**
     * The caption shown is the row's second entry when the row has one, otherwise its key, while
     * the item's name is always the key, which is what caseChangeListener sends.
     */
    private void addFormatMenu(JPopupMenu menu, String caption, String[][] caseFormats,
                               ActionListener caseChangeListener) {
        JMenu menu2 = new JMenu(caption);
        JMenuItem item;
        for (int i = 0; i < caseFormats.length; i++) {
            if (caseFormats[i].length > 1)
                item = new JMenuItem(caseFormats[i][1]);
            else
                item = new JMenuItem(caseFormats[i][0]);
            item.setName(caseFormats[i][0]);
            item.addActionListener(caseChangeListener);
            menu2.add(item);
        }
        menu.add(menu2);
    }

    /**
     * A text data source without focus takes the font name as ":fontName" through the bottom bar
     * and only when not updating; every other target goes through applyAttribute under the same
     * guard.
     */
    protected void applyFontName() {
        // a text data source takes the font name through the bottom bar
        if (editor.getActiveTarget() instanceof TextDataSource && !editor.getActiveTarget().hasFocus()) {
            if (!updating)
                editor.bottomBar.fireProperty(":fontName", fontNameBox.getSelectedItem());
        } else {
            applyAttribute("fontName", fontNameBox.getSelectedItem());
        }
    }

    /**
     * The only path most controls use to change the document: it does nothing while updating,
     * otherwise it hands the pair to the active target and redraws, so each call costs one
     * refresh.
     */
    protected void applyAttribute(String key, Object value) {
        if (!updating) {
            editor.getActiveTarget().applyTextProperty(key, value);
            editor.refreshView();
        }
    }

    /**
     * Parses the box's current value, passing TextElement.defaultFontSize as the parser's default
     * for text that is not a number.
     */
    public int getFontSize() {
        return NumberParser.parseInt(fontSizeBox.getSelectedItem(), TextElement.defaultFontSize);
    }

    /**
     * Mirrors a styled text into the controls. updating is raised first because each
     * setSelectedItem or setSelected below fires the listeners wired in the constructor; it is
     * lowered only at the end.
     */
    public void showStyle(StyledText editor) {
        Font font = editor.getFont();
        updating = true;
        classAttr = editor.style.className;
        fontNameBox.setSelectedItem(font.getName());
        fontSizeBox.setSelectedItem(String.valueOf(font.getSize()));
        boldButton.setSelected(font.isBold());
        italicButton.setSelected(font.isItalic());
        // The button only shows whether there is an underline; the exact style number is kept in
        // underlineStyle so that toggling or writeStyle can restore it rather than fall back to 1.
        underlineButton.setSelected(editor.getUnderline() > 0);
        underlineStyle = editor.getUnderline();
        underlineColor = editor.style.underlineColor;
        strikeItem.setSelected(editor.isStrikethrough());
        shadowItem.setSelected(editor.style.shadow);
        outlineItem.setSelected(editor.style.outline);
        circleItem.setSelected(editor.style.circle);
        stressItem.setSelected(editor.style.stress);
        backColorButton.setColor(editor.getBackColor());
        fontColorButton.setColor(editor.getFontColor());
        formatText = editor.style.format;
        // Matches the style's valign against the item keys; with no match the box keeps its
        // previous selection.
        for (int i = 0; i < alignBox.getItemCount(); i++) {
            if (((ComboItem) alignBox.getItemAt(i)).key.equals(editor.style.valign)) {
                alignBox.setSelectedIndex(i);
                break;
            }
        }

        // Format items may be ComboItems, matched by key, or plain values, matched by equals; a
        // format that matches neither is set as free text, and an empty format selects the empty
        // string.
        if (editor.style.format.length() > 0) {
            boolean found = false;
            for (int i = 0; i < formatBox.getItemCount(); i++) {
                if (formatBox.getItemAt(i) instanceof ComboItem) {
                    if (((ComboItem) formatBox.getItemAt(i)).key.equals(editor.style.format)) {
                        formatBox.setSelectedIndex(i);
                        found = true;
                        break;
                    }
                } else if (formatBox.getItemAt(i).equals(editor.style.format)) {
                    formatBox.setSelectedIndex(i);
                    found = true;
                    break;
                }
            }
            if (!found) {
                formatBox.setSelectedItem(editor.style.format);
            }
        } else {
            formatBox.setSelectedItem("");
        }

        // Shows the selected format's text in the editor status line, so the combo must hold a
        // selection here.
        this.editor.showStatus(formatBox.getSelectedItem().toString());
        updating = false;
    }

    /**
     * Selects the canvas element's vertical alignment under the updating guard, so the align
     * listener writes nothing back.
     */
    public void loadParagraph(CanvasElement a) {
        updating = true;
        for (int i = 0; i < alignBox.getItemCount(); i++) {
            if (((ComboItem) alignBox.getItemAt(i)).key.equals(a.element.valign)) {
                alignBox.setSelectedIndex(i);
                break;
            }
        }
        updating = false;
    }

    /**
     * Writes every control into the styled text directly, without the updating guard or a view
     * refresh; colors go in as Color objects, the other values as strings, and underlineColor and
     * classAttr come unchanged from the last showStyle.
     */
    public void writeStyle(StyledText editor) {
        editor.setProperty("fontColor", fontColorButton.getColor());
        editor.setProperty("backColor", backColorButton.getColor());
        editor.setProperty("fontName", fontNameBox.getSelectedItem());
        editor.setProperty("fontSize", fontSizeBox.getSelectedItem());
        // Like the toggle action, a checked button with no remembered style writes style 1.
        editor.setProperty("fontUnderline",
            String.valueOf(underlineButton.isSelected() ? (underlineStyle > 0 ? underlineStyle : 1) : 0));
        editor.setProperty("underlineColor", underlineColor);
        editor.setProperty("fontThroughline", String.valueOf(strikeItem.isSelected()));
        editor.setProperty("fontShadow", String.valueOf(shadowItem.isSelected()));
        editor.setProperty("fontOutline", String.valueOf(outlineItem.isSelected()));
        editor.setProperty("fontCircle", String.valueOf(circleItem.isSelected()));
        editor.setProperty("fontStress", String.valueOf(stressItem.isSelected()));
        editor.setProperty("fontBold", String.valueOf(boldButton.isSelected()));
        editor.setProperty("fontItalic", String.valueOf(italicButton.isSelected()));
        editor.setProperty("valign", ((ComboItem) alignBox.getSelectedItem()).key);
        editor.setProperty(":class", classAttr);
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        ColorButton colorButton = (ColorButton) event.getSource();
        applyAttribute(colorButton.getName(), colorButton.getColor());
    }

    /**
     * An empty entry always comes first, ahead of every family from FontManager, so the box can
     * show no font name.
     */
    public void loadFontNames() {
        String[] fontNames = FontManager.getFontFamilies();
        fontNameBox.removeAllItems();
        fontNameBox.addItem("");
        for (int i = 0; i < fontNames.length; i++)
            fontNameBox.addItem(fontNames[i]);
    }

    // for style
    private String classAttr = "";

    // for format
    private String formatText = "";
    // for underline
    private int underlineStyle = 0;
    /**
     * These four fields hold style values that showStyle reads and no visible control shows: the
     * class name and format go back to the document through writeStyle, the format also seeds the
     * custom-format dialog, and an underline style of 0 means none is remembered. The color picked
     * in the underline menu is sent through stateChanged and does not update underlineColor.
     */
    private Color underlineColor = null;

}
