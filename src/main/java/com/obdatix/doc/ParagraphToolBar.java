/*
 * Builds a paragraph toolbar whose controls each turn a user change into a named paragraph
 * property, such as heading, align, lineSpacing, indent, prefix, backColor or breakPage.
 * applyProperty applies that property to the host's active target range and then refreshes the
 * view. readFrom loads every control from a TextHolder with the updating flag raised, so the
 * events fired while setting controls are not written back; writeTo copies the controls into a
 * TextHolder instead. Choosing a heading also sets bold, font size and vertical alignment through
 * the host ribbon, plus a matching line spacing.
 */
package com.obdatix.doc;

import com.hg.swing.ColorButton;
import com.hg.swing.ComboItem;
import com.hg.swing.EditableComboBox;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.talvezo.util.ColorParser;
import com.talvezo.util.NumberParser;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Toolbar that edits the properties of the current paragraph.
 */
public class ParagraphToolBar extends JToolBar implements ChangeListener {
    private JToggleButton[] alignButtons;
    private JToggleButton pageBreakButton;
    private EditableComboBox indentBox;
    private EditableComboBox headingBox;
    private EditableComboBox prefixBox;
    private ColorButton backColorButton;
    public EditableComboBox lineSpacingBox;
    private DocEditor host;
    /**
     * True only while readFrom fills the controls; applyProperty and the heading listener's extra
     * settings do nothing during that time.
     */
    private boolean updating = false;
    /**
     * Not shown in any control; kept from readFrom so that writeTo can hand the same style name
     * back.
     */
    private String styleName = "";

    public ParagraphToolBar(DocEditor host) {
        super("段落");
        this.host = host;
        setRollover(true);
        // Shared button height, used as the preferred height of every combo box below.
        int size = SwingUtil.getButtonHeight();

        headingBox = new EditableComboBox();
        // Item keys "0" to "9" match their indexes, which readFrom and writeTo use directly as the
        // heading level, so readFrom needs a level from 0 to 9.
        headingBox.addItem(new ComboItem("0", "正文"));
        for (int i = 1; i < 10; i++) {
            headingBox.addItem(new ComboItem(String.valueOf(i),
                    new StringBuffer("标题").append(i).toString()));
        }
        headingBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // This call is dropped while updating, just like the block below.
                applyProperty("heading", ((ComboItem) headingBox
                        .getSelectedItem()).key);
                if (!updating) {
                    // Example: level 3 gives bold, size 28-6=22, center alignment and line spacing
                    // 20-6=14; levels 8 and 9 give size 14 and spacing 4; level 0 gives not bold,
                    // size 14, bottom alignment and spacing 0.
                    int h = NumberParser.parseInt((Object) ((ComboItem) headingBox
                            .getSelectedItem()).key, 0);
                    host.ribbon
                            .applyAttribute("fontBold", String.valueOf(h != 0));
                    host.ribbon
                            .applyAttribute("fontSize",
                                    String.valueOf(h == 0
                                            || h > 7 ? 14 : 28 - h * 2));
                    host.ribbon.applyAttribute("valign", h == 0 ? "bottom"
                            : "center");
                    int p = h > 7 ? 4 : 20 - h * 2;
                    if (h == 0)
                        p = 0;
                    applyProperty("lineSpacing", String.valueOf(p));
                }
            }
        });
        headingBox.setToolTipText("标题");
        headingBox.setPreferredSize(new Dimension(60, size));
        headingBox.setMaximumSize(headingBox.getPreferredSize());
        add(headingBox);

        ButtonGroup aligns = new ButtonGroup();
        alignButtons = new JToggleButton[3];
        String[] alignIcons = new String[] { "left", "center", "right" };
        String[] alignTips = new String[] { "左对齐", "居中对齐", "右对齐" };
        // Sends the clicked button's name, one of left, center or right, as the align value.
        ActionListener alignListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JToggleButton button = (JToggleButton) e.getSource();
                applyProperty("align", button.getName());
            }
        };
        for (int i = 0; i < alignIcons.length; i++) {
            // Icon names are "align" plus the button name, with an h added for center: alignleft,
            // aligncenterh, alignright.
            alignButtons[i] = new JToggleButton(Resource
                    .getIcon(new StringBuffer("align").append(alignIcons[i])
                            .append(alignIcons[i].equals("center") ? "h" : "")
                            .toString()));
            alignButtons[i].setToolTipText(alignTips[i]);
            alignButtons[i].setName(alignIcons[i]);
            alignButtons[i].addActionListener(alignListener);
            aligns.add(alignButtons[i]);
            add(alignButtons[i]);
        }
        lineSpacingBox = new EditableComboBox();
        // Editable, so a typed value reaches applyProperty as the selected item, not only the
        // listed numbers.
        lineSpacingBox.setEditable(true);
        lineSpacingBox.addItem("0");
        lineSpacingBox.addItem("1");
        lineSpacingBox.addItem("2");
        lineSpacingBox.addItem("3");
        lineSpacingBox.addItem("4");
        lineSpacingBox.addItem("5");
        lineSpacingBox.addItem("6");
        lineSpacingBox.addItem("8");
        lineSpacingBox.addItem("9");
        lineSpacingBox.addItem("10");
        lineSpacingBox.addItem("11");
        lineSpacingBox.addItem("12");
        lineSpacingBox.addItem("14");
        lineSpacingBox.addItem("16");
        lineSpacingBox.addItem("18");
        lineSpacingBox.addItem("20");
        lineSpacingBox.addItem("22");
        lineSpacingBox.addItem("24");
        lineSpacingBox.addItem("26");
        lineSpacingBox.addItem("28");
        lineSpacingBox.addItem("36");
        lineSpacingBox.addItem("48");
        lineSpacingBox.addItem("72");
        lineSpacingBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applyProperty("lineSpacing", lineSpacingBox.getSelectedItem());
            }
        });
        SwingUtil.styleComboBox(lineSpacingBox, Resource.getIcon("linespace"));
        lineSpacingBox.setToolTipText("行间距");
        lineSpacingBox.setPreferredSize(new Dimension(50, size));
        lineSpacingBox.setMaximumSize(lineSpacingBox.getPreferredSize());
        add(lineSpacingBox);

        indentBox = new EditableComboBox();
        // Editable like the line spacing box; getIndentValue falls back to 0 when the text is not
        // a number.
        indentBox.setEditable(true);
        indentBox.addItem("0");
        indentBox.addItem("10");
        indentBox.addItem("20");
        indentBox.addItem("30");
        indentBox.addItem("40");
        indentBox.addItem("50");
        indentBox.addItem("100");
        indentBox.addItem("200");
        indentBox.addItem("300");
        indentBox.addItem("400");
        indentBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applyProperty("indent", indentBox.getSelectedItem());
            }
        });
        SwingUtil.styleComboBox(indentBox, Resource.getIcon("indent"));
        indentBox.setToolTipText("缩进");
        indentBox.setPreferredSize(new Dimension(50, size));
        indentBox.setMaximumSize(indentBox.getPreferredSize());
        add(indentBox);

        prefixBox = PropertyPanel.createSymbolCombo();
        prefixBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The icon entry opens the host's icon chooser; a returned id is stored as "{:id}"
                // followed by two spaces, while a null result clears the prefix to an empty
                // string.
                if (prefixBox.getSelectedItem().equals("图标  ")) {
                    String fid = host.chooseIcon(3);
                    String val = "";
                    if (fid != null)
                        val = new StringBuffer("{:").append(fid).append("}  ")
                                .toString();
                    applyProperty("prefix", val);
                    // Shows the stored value in place of the icon entry itself.
                    prefixBox.setSelectedItem(val);
                } else
                    applyProperty("prefix", prefixBox.getSelectedItem());
            }
        });
        SwingUtil.styleComboBox(prefixBox, Resource.getIcon("prefix"));
        prefixBox.setToolTipText("前缀");
        prefixBox.setPreferredSize(new Dimension(56, size));
        prefixBox.setMaximumSize(prefixBox.getPreferredSize());
        add(prefixBox);

        backColorButton = new ColorButton(null);
        // The button reports colour changes to stateChanged, which uses its name, backColor, as
        // the property name.
        backColorButton.changeListener = this;
        backColorButton.setName("backColor");
        backColorButton.setToolTipText("段落背景色");
        backColorButton.setButtonIcon(Resource.getIcon("cfontb"));
        add(backColorButton);

        pageBreakButton = new JToggleButton(Resource.getIcon("bp"));
        pageBreakButton.setToolTipText("段落后分页");
        pageBreakButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Sends the toggle state as the text true or false.
                applyProperty("breakPage", String.valueOf(pageBreakButton
                        .isSelected()));
            }
        });
        add(pageBreakButton);

        addSeparator();

        JButton pb = new JButton(Resource.getIcon("p"));
        pb.setToolTipText("段落属性");
        pb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showParagraphProperties();
            }
        });
        add(pb);

        JButton tb = new JButton(Resource.getIcon("t"));
        tb.setToolTipText("文本属性");
        tb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showTextProperties();
            }
        });
        add(tb);
    }

    protected void showTextProperties() {
        host.showCurrentProps();
    }

    protected void showParagraphProperties() {
        host.showCharProps();
    }

    /**
     * Takes the property name from the button's name, so the same handler serves any ColorButton
     * given this listener.
     */
    public void stateChanged(ChangeEvent e) {
        ColorButton cb = (ColorButton) e.getSource();
        applyProperty(cb.getName(), cb.getColor());
    }

    /**
     * Every control change arrives here; while updating it is dropped, so loading the controls
     * from a paragraph never edits the document.
     */
    protected void applyProperty(String name, Object value) {
        if (!updating) {
            host.getActiveTarget().applyPropertyToRange(name, value);
            host.refreshView();
        }
    }

    public void readFrom(TextHolder handler) {
        // Raised first because each set call below can fire the listeners; it is lowered again at
        // the end.
        updating = true;
        styleName = handler.attrs.styleName;
        headingBox.setSelectedIndex(handler.attrs.heading);
        lineSpacingBox.setSelectedItem(String
                .valueOf(handler.getLineSpacing()));
        indentBox.setSelectedItem(String.valueOf((handler.getIndent())));
        // If the align value matches no button name, the previous selection stays.
        for (int i = 0; i < alignButtons.length; i++) {
            if (alignButtons[i].getName().equals(handler.getAlign())) {
                alignButtons[i].setSelected(true);
                break;
            }
        }
        pageBreakButton.setSelected(handler.isBreakPage());
        prefixBox.setSelectedItem(handler.attrs.prefix);
        backColorButton.setColor(handler.attrs.backColor);
        updating = false;
    }

    public void writeTo(TextHolder handler) {
        // Line spacing and indent are parsed from the box text; the first selected align button
        // wins, and when none is selected the align is left unchanged.
        handler.setLineSpacing(NumberParser.parseInt(lineSpacingBox
                .getSelectedItem()));
        handler.setIndent(NumberParser.parseInt(indentBox.getSelectedItem()));
        for (int i = 0; i < alignButtons.length; i++) {
            if (alignButtons[i].isSelected()) {
                alignButtons[i].setSelected(true);
                handler.setAlign(alignButtons[i].getName());
                break;
            }
        }
        // The heading level is the selected index, which matches the item keys.
        handler.attrs.heading = headingBox.getSelectedIndex();
        handler.attrs.prefix = prefixBox.getSelectedItem().toString();
        handler.attrs.backColor = backColorButton.getColor();
        handler.attrs.styleName = styleName;
    }

    public int getIndentValue() {
        // Returns 0 when the text is not a number.
        return NumberParser.parseInt(indentBox.getSelectedItem(), 0);
    }
}
