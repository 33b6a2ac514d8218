/*
 * Builds a vertical toolbar of editing commands for a DocEditor, and each button acts on the
 * editor's active target or current panel. A popup convert menu is built from two parallel static
 * arrays: a clicked item's text is matched back to its index in labels, and the tag name at that
 * index picks the kind of element to create. The underscore tool rebuilds the panel's paragraph
 * tree, replacing runs of underscores in text with sized input shapes. The link tool packs href,
 * target, method and charset into one newline-separated string on the chosen text, button or
 * shape. Commands that change layout rebuild rows from paragraphs before laying them out and
 * repainting.
 */
package com.obdatix.doc;

import com.hg.swing.CharsetComboBox;
import com.hg.swing.ComboItem;
import com.hg.swing.EditableComboBox;
import com.hg.swing.ErrorDialog;
import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.FormField;
import com.hg.swing.ParamPanel;
import com.hg.swing.PopupMenuManager;
import com.hg.swing.Resource;
import com.hg.swing.ToolAction;
import com.talvezo.util.NumberParser;
import com.talvezo.util.TextUtils;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * Each command works on whatever the editor reports as active at the moment of the click; the
 * toolbar keeps no selection of its own.
 */
public class EditToolBar extends JToolBar {

    public static HashMap cache;
    /**
     * The editor whose active target, current panel, ribbon and margin every command reads.
     */
    private DocEditor builder;
    /**
     * Filled once in the constructor with one item per entry of tagNames, and reused on every
     * show.
     */
    private JPopupMenu convertMenu;
    /**
     * Menu captions, kept index-aligned with tagNames: both arrays hold 26 entries, and entry i of
     * one names the same element as entry i of the other.
     */
    private static String[] labels = {"方框", "线", "椭圆", "多边形", "图形",
                                      "图形文本", "组合图形",
                                      "表格", "单元格", "图片", "输入项", "图表",
                                      "子文档", "标记", "条形码", "扩展元件",
                                      "条件判断", "字典", "分支", "计数循环",
                                      "列表循环", "分页列表循环", "分组表",
                                      "交叉表", "条件循环", "字段循环"};
    /**
     * Element tag names passed to the convert and cell-type methods; the order must match labels
     * exactly.
     */
    private static String[] tagNames = {"rectangle", "line", "ellipse", "polygon",
                                       "path", "text", "gshape", "table2",
                                       "cross",
                                       "img", "textfield", "chart", "xdoc", "html",
                                       "barcode", "extele", "if", "dic", "switch", "for", "table",
                                       "pageset", "group", "crosstable", "while", "column"};

    /**
     * Buttons are added in the order they appear on the toolbar, and each listener only delegates
     * to a method or dialog.
     */
    public EditToolBar(final DocEditor builder) {
        super("辅助工具");
        this.builder = builder;
        setRollover(true);
        setOrientation(SwingConstants.VERTICAL);
        JButton btnHref = new JButton(Resource.getIcon("href"));
        btnHref.setToolTipText("设置超链接");
        btnHref.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                editLink();
            }
        });
        add(btnHref);
        JButton btnConvert = new JButton(Resource.getIcon("setStyle"));
        btnConvert.setToolTipText("转换为...");
        btnConvert.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if (event.getSource() instanceof JComponent) {
                    showConvertMenu((JComponent)event.getSource());
                }
            }
        });
        // The menu is registered with the convert button as its popup, in addition to being shown
        // from the button's action listener.
        convertMenu = new JPopupMenu();
        new PopupMenuManager().registerPopupMenu(btnConvert, convertMenu);
        // Each item carries labels[i] as its text and the icon looked up by tagNames[i].
        for (int i=0; i<tagNames.length; i++) {
            convertMenu.add(new ToolAction(labels[i], Resource.getIcon(tagNames[i]),
                                           convertMenu) {
                public void actionPerformed(ActionEvent event) {
                    // The item's text, not its index, is what createElement receives, so the
                    // labels array must not hold duplicate captions.
                    createElement(((JMenuItem)event.getSource()).getText());
                }
            });
        }
        add(btnConvert);
        JButton btnAlign = new JButton(Resource.getIcon("aligncenter"));
        btnAlign.setToolTipText("居中");
        btnAlign.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                centerAlign();
            }
        });
        add(btnAlign);
        JButton btnFillIn = new JButton(Resource.getIcon("textfield"));
        btnFillIn.setToolTipText("下划线转输入项");
        btnFillIn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                insertInputField();
            }
        });
        add(btnFillIn);

        JButton btnTOC = new JButton(Resource.getIcon("dir"));
        btnTOC.setToolTipText("插入目录大纲");
        btnTOC.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                insertTableOfContents();
            }
        });
        add(btnTOC);

        JButton btnIF = new JButton(Resource.getIcon("if"));
        btnIF.setToolTipText("条件属性...");
        btnIF.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                new ConditionDialog(builder).setVisible(true);
            }
        });
        add(btnIF);

        JButton btnCC = new JButton(Resource.getIcon("ccolor"));
        btnCC.setToolTipText("隔行变色...");
        btnCC.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                editGraphicProperties();
            }
        });
        add(btnCC);

        JButton btnChar = new JButton(Resource.getIcon("char"));
        btnChar.setToolTipText("插入字符...");
        btnChar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // The picker is seeded with the font currently selected in the ribbon's font box,
                // so it can show characters in that font.
                String chr = CharPickerDialog.pick(
                    builder.ribbon.fontNameBox.getSelectedItem().toString());
                // Cancelling the picker or picking nothing inserts no text.
                if (chr!=null && chr.length()>0) {
                    builder.getActiveTarget().insertText(chr);
                }
            }
        });
        add(btnChar);

        JButton btnShapeText = new JButton(Resource.getIcon("textDash"));
        btnShapeText.setToolTipText("文字线形...");
        btnShapeText.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Text line styles apply only to shapes; for any other target the user is told to
                // select a shape.
                if (builder.getActiveTarget() instanceof CanvasElement) {
                    new TextStyleDialog(builder).loadSelection();
                } else {
                    JOptionPane.showMessageDialog(null, "请选择图形");
                }
            }
        });
        add(btnShapeText);

        JButton btnImage = new JButton(Resource.getIcon("img"));
        btnImage.setToolTipText("将选中内容保存为图片...");
        btnImage.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent event) {
               // Saves the current selection, or the active shape, as a PNG rendering.
               JFileChooser fileChooser = new JFileChooser();
               fileChooser.setFileFilter(new ExtensionFileFilter("png", "png文档"));
               if (fileChooser.showSaveDialog(builder)==JFileChooser.APPROVE_OPTION) {
                   try {
                       File file = fileChooser.getSelectedFile();
                       // The extension check ignores case: "chart" becomes "chart.png", while
                       // "A.PNG" is kept as typed.
                       if (!file.getName().toLowerCase().endsWith(".png")) {
                           file = new File(file.getPath() + ".png");
                       }
                       // Rendering happens only after the file has been chosen, so cancelling the
                       // dialog renders nothing.
                       Element2 box = renderImage();
                       BufferedImage image = Control.toImage((Control)box);
                       // The stream is closed in the finally block even when the PNG write throws.
                       FileOutputStream out = new FileOutputStream(file);
                       try {
                           ImageIO.write(image, "PNG", out);
                       } finally {
                           out.close();
                       }
                   } catch (Exception ex) {
                       com.hg.swing.ErrorDialog.show(null, ex);
                   }
               }
           }
        });
        add(btnImage);

        JButton btnPages = new JButton(Resource.getIcon("setup"));
        btnPages.setToolTipText("插入页");
        btnPages.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // A null result means the prompt was cancelled, and the panel is left untouched.
                String s = ErrorDialog.inputText(null, "空页数量", "1");
                if (s==null) return;
                ContainerItem panel = builder.getCurrentPanel();
                // Rows are built first so that getCurrentRow refers to the current paragraph
                // layout.
                panel.buildRows();
                // A count of zero or less skips the insert loop, but the current paragraph is
                // still marked to break the page.
                int n = NumberParser.parseInt(s);
                int idx = 0;
                panel.getCurrentRow().column.setJustified(true);
                // Finds the position of the caret's paragraph; if no paragraph matches, idx stays
                // 0 and the pages go after the first paragraph.
                for (int i=0; i<panel.paragraphs.size(); i++) {
                    if (panel.paragraphs.get(i).equals(
                            panel.getCurrentRow().column)) {
                        idx=i; break;
                    }
                }
                // For n = 3 and idx = 5, new holders land at positions 6, 7 and 8, in order, each
                // holding one empty text run.
                for (int i=0; i<n; i++) {
                    TextHolder tp = new TextHolder(builder, panel.createDocument());
                    // The current paragraph and every new holder except the last are marked to
                    // break the page; the last one is left unmarked.
                    if (i<n-1) {
                        tp.setJustified(true);
                    }
                    StyledText editor = new StyledText(tp, panel.createDocument());
                    editor.setText("");
                    tp.children.add(editor);
                    panel.paragraphs.add(idx+i+1, tp);
                }
                // Rows are rebuilt from the paragraphs before the layout, which takes the
                // paragraphs back from the rows, so the layout sees the inserted paragraphs.
                panel.buildRows();
                panel.layoutRows();
                panel.repaint();
            }
        });
        add(btnPages);

        JButton btnTag = new JButton(Resource.getIcon("translate"));
        btnTag.setToolTipText("置为多语言标签");
        btnTag.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                builder.ribbon.applyAttribute("$translate$", "");
            }
        });
        add(btnTag);
    }

    /**
     * Inserts a centred row-set block at the caret: its single paragraph's text run is wrapped in
     * fixed open and close tags, and its query text is a fixed string.
     */
    protected void insertTableOfContents() {
        ContainerItem panel = builder.getActiveTarget();
        RowSetDocument rowSet = new RowSetDocument(panel.createDocument());
        rowSet.direction = LoopBlock.CENTER;
        rowSet.sqlText = "from hs()";
        Paragraph2 tp = new Paragraph2(panel.createDocument());
        rowSet.children.add(tp);
        TextElement element = tp.textRun();
        element.openTag = "{%ht()%}";
        element.closeTag = "#:{%hi()%}";
        // The block takes the full view width, and its position is the caret point shifted back by
        // the editor margin.
        rowSet.width = panel.getViewWidth();
        Point point = panel.getCaretPoint();
        rowSet.x = point.x - builder.getMargin();
        rowSet.y = point.y - builder.getMargin();
        // The block is inserted inline only when the target is not a DocumentCanvas; on a canvas
        // the built block is discarded.
        if (!(panel instanceof DocumentCanvas)) {
            panel.insertShapeInline(CanvasElement.create(builder, rowSet));
        }
    }

    /**
     * Replaces underscore runs throughout the current panel with input fields, then repaints.
     */
    protected void insertInputField() {
        DocumentView panel = builder.getCurrentPanel();
        convertPlaceholders(panel);
        panel.repaint();
    }

    /**
     * Walks a container recursively: text runs in each paragraph are split, other children are
     * treated as containers and descended into, and so are the floating shapes.
     */
    private void convertPlaceholders(ContainerItem panel) {
        // Rows are built first so the paragraphs list reflects the current rows before it is
        // walked.
        panel.buildRows();
        for (int i=0; i<panel.paragraphs.size(); i++) {
            TextHolder holder = (TextHolder)panel.paragraphs.get(i);
            for (int j=0; j<holder.children.size(); j++) {
                // Only text runs are split; splitPlaceholder returns null when a run has no
                // underscore, and such a run is kept as it is.
                if (holder.children.get(j) instanceof StyledText) {
                    List list = splitPlaceholder(
                        (StyledText)holder.children.get(j));
                    if (list != null) {
                        // The run is removed and its pieces are inserted at the same index in
                        // order, so the text around a field keeps its place; shapes among the
                        // pieces are also registered with the panel as embedded shapes.
                        holder.children.remove(j);
                        for (int k=0; k<list.size(); k++) {
                            if (list.get(k) instanceof CanvasElement) {
                                panel.addEmbeddedShape((CanvasElement)list.get(k));
                            }
                            holder.children.add(j+k, list.get(k));
                        }
                    }
                } else {
                    // Any non-text child is cast to ContainerItem and converted recursively.
                    convertPlaceholders((ContainerItem)holder.children.get(j));
                }
            }
        }
        for (int i=0; i<panel.floatingShapes.size(); i++) {
            convertPlaceholders((ContainerItem)panel.floatingShapes.get(i));
        }
        // The rows are built from the changed paragraphs first, since the layout takes the
        // paragraphs back from the rows.
        panel.buildRows();
        panel.layoutRows();
    }

    /**
     * Splits a text run into alternating text copies and input shapes, or returns null when it
     * contains no underscore.
     */
    private List splitPlaceholder(StyledText editor) {
        List list = null;
        String text = editor.getText();
        // In underlined text, each space counts as one underscore and each non-breaking space as
        // two, so underlined blanks also become fields.
        if (editor.getUnderline()>0) {
            text = TextUtils.replace(text, " ", "_");
            text = TextUtils.replace(text, String.valueOf('\u00A0'), "__");
        }
        int pos = text.indexOf("_");
        if (pos<0) return list;
        // The font size sets the field size: each underscore is half the font size wide, and four
        // editor margins are added to both width and height.
        int h = editor.getFont().getSize();
        list = new ArrayList();
        while (pos>=0) {
            // Text before the first underscore becomes a copy of the original run holding only
            // that text; text is then trimmed so it starts at the underscore.
            if (pos>0) {
                StyledText seg = new StyledText(editor);
                seg.setText(text.substring(0, pos));
                list.add(seg);
                text = text.substring(pos);
            }
            // Counts the underscore run. For "___ here" with size 12 and margin m, i stops at 3,
            // giving a field 18+4m wide and leaving " here" in text.
            for (int i=0; i<text.length(); i++) {
                if (text.charAt(i)=='_') {
                    // A run that reaches the end counts i+1 underscores: "____" gives a width of
                    // 4*12/2 + 4m = 24+4m and empties text, which ends the outer loop.
                    if (i==text.length()-1) {
                        InputTypes input = new InputTypes(builder, new LabelElement(editor.style.doc));
                        input.setSize((i+1)*h/2 + builder.getMargin()*4, h+builder.getMargin()*4);
                        input.setShapeProperty("line", "0001");
                        list.add(input);
                        text = "";
                    }
                    continue;
                }

                // Each field is a new labelled input whose line property is set to "0001", and it
                // is sized as described above.
                InputTypes input = new InputTypes(builder, new LabelElement(editor.style.doc));
                input.setSize(i*h/2 + builder.getMargin()*4, h+builder.getMargin()*4);
                input.setShapeProperty("line", "0001");
                text = text.substring(i);
                list.add(input);
                break;
            }

            pos = text.indexOf("_");
        }
        // Whatever follows the last underscore run becomes a final text copy; a run ending in
        // underscores adds none.
        if (text.length()>0) {
            StyledText seg = new StyledText(editor);
            seg.setText(text);
            list.add(seg);
        }

        return list;
    }

    /**
     * Opens the graphic properties dialog only for a shape target; otherwise the user is asked to
     * select a shape.
     */
    protected void editGraphicProperties() {
        if (builder.getActiveTarget() instanceof CanvasElement) {
            new GraphicPropertiesDialog(builder).showDialog();
        } else {
            JOptionPane.showMessageDialog(null, "请选择图形");
        }
    }

    /**
     * Does nothing for a document view. A table with a cell selection, or a document canvas, has
     * its cell type changed instead. Any other target is converted into a new shape of the chosen
     * kind.
     */
    protected void createElement(String name) {
        ContainerItem target = builder.getActiveTarget();
        if (target instanceof DocumentView) {
            return;
        }
        int i = 0;
        // Looks up the caption in labels to get the index shared with tagNames.
        for (i=0; i<labels.length; i++) {
            if (labels[i].equals(name)) {
                break;
            }
        }
        // A table without a cell selection falls through, and the table itself is converted.
        if (target instanceof TableEditor2) {
            TableEditor2 panel = (TableEditor2)target;
            if (panel.hasSelection()) {
                panel.changeCellType(tagNames[i]);
                return;
            }
        } else if (target instanceof DocumentCanvas) {
            ((DocumentCanvas)target).replaceCellType(tagNames[i]);
            return;
        }
        CanvasElement shape = null;
        // Conversion goes through the parent container when there is one. Under an editor pane it
        // uses the pane's document instead and then asks the pane to show the result.
        if (target.getParent() instanceof ContainerItem) {
            shape = ((ContainerItem)target.getParent()).convertShape(
                (CanvasElement)target, tagNames[i]);
        } else if (target.getParent() instanceof DocEditorPane) {
            DocEditorPane pane = (DocEditorPane)target.getParent();
            shape = ContainerItem.convertShape(pane.getDocument(),
                (CanvasElement)target, tagNames[i]);
            pane.showItem((Element2)shape.toElement());
        }
        // If the parent is neither kind, shape stays null and the active target is unchanged;
        // otherwise the new shape becomes the active, selected and focused target.
        if (shape != null) {
            builder.setActiveTarget((ContainerItem)shape);
            shape.selected=true;
            shape.requestFocus();
        }
    }

    public void editLink() {
        showLinkDialog(null);
    }

    /**
     * Edits the link of a given button, or, when button is null, of the active button input, the
     * current text run or the current shape; the result is written back to whichever of these was
     * found.
     */
    public void showLinkDialog(final LabelElement button) {
        String oldLink = "";
        Object target = null;
        if (button != null) {
            target = button;
            oldLink = button.option;
        } else {
            // An active input whose type attribute is "button" keeps its link in its element's
            // option, not in href.
            if (builder.getActiveTarget() instanceof InputTypes &&
                ((InputTypes)builder.getActiveTarget()).element.getAttribute("type").
                equals("button")) {
                target = ((InputTypes)builder.getActiveTarget()).element;
                oldLink = ((LabelElement)target).option;
            } else {
                target = builder.getActiveTarget().getCurrentElement();
                if (target instanceof StyledText) {
                    // For a tagged text run, the close tag is used as the link, then the copied
                    // selection's text, then the open tag, each only if the one before is empty.
                    if (((StyledText) target).style.openTag.length() > 0) {
                        oldLink = ((StyledText) target).style.closeTag;
                        if (oldLink.length() == 0) {
                            oldLink = builder.getActiveTarget().copySelection(true, false).
                                toElement().toString();
                        }
                        if (oldLink.length() == 0) {
                            oldLink = ((StyledText) target).style.openTag;
                        }
                    } else if (builder.getActiveTarget() instanceof CanvasElement) {
                        target = builder.getActiveTarget();
                        oldLink = ((CanvasElement) target).element.href;
                    }
                } else if (target instanceof CanvasElement) {
                    oldLink = ((CanvasElement) target).element.href;
                }
            }
        }
        if (!oldLink.startsWith("mailto:") && oldLink.indexOf("://") < 0 && oldLink.indexOf('@') > 0 &&
            oldLink.indexOf('.') > oldLink.indexOf('@')) {
            oldLink = "mailto:" + oldLink;
        }
        ParamPanel panel = new ParamPanel();
        final EditableComboBox comboHref = new EditableComboBox();
        comboHref.setEditable(true);
        comboHref.addItem("http://");
        comboHref.addItem("js:");
        comboHref.addItem("act:print");
        comboHref.addItem("act:open");
        comboHref.addItem("act:save");
        comboHref.addItem("act:reset");
        comboHref.setSelectedItem(oldLink);
        panel.addField(new FormField("href", "超链接", comboHref));
        EditableComboBox comboTarget = new EditableComboBox();
        comboTarget.setEditable(true);
        comboTarget.addItem("");
        comboTarget.addItem(new ComboItem("_blank", "新窗口"));
        comboTarget.addItem(new ComboItem("_parent", "父窗口"));
        comboTarget.addItem(new ComboItem("_self", "相同框架"));
        comboTarget.addItem(new ComboItem("_top", "整页"));
        panel.addField(new FormField("target", "目标", comboTarget));
        EditableComboBox comboMethod = new EditableComboBox();
        comboMethod.setEditable(true);
        comboMethod.addItem("");
        comboMethod.addItem("get");
        comboMethod.addItem("post");
        comboMethod.addItem("_xdata");
        panel.addField(new FormField("method", "提交", comboMethod));
        panel.addField(new FormField("charset", "字符集", new CharsetComboBox()));
        panel.build();
        // The stored link is href, target, method and charset on separate lines; splitting an
        // empty string still yields one empty entry, so s[0] always exists.
        String[] s = oldLink.split("\n");
        panel.setValue("href", s[0]);
        if (s.length>1) {
            panel.setValue("target", s[1]);
        }
        if (s.length>2) {
            panel.setValue("method", s[2]);
        }
        // For a given button, href and method are forced to act:save and post, overriding any
        // parsed values; charset is still taken from the fourth line.
        if (button != null) {
            panel.setValue("href", "act:save");
            panel.setValue("method", "post");
        }
        if (s.length>3) {
            panel.setValue("charset", s[3]);
        }
        int a = JOptionPane.showConfirmDialog(null,
            new Object[]{panel},
            "设置超链接", JOptionPane.OK_CANCEL_OPTION);
        // Choosing OK writes the link back; cancelling leaves the target unchanged.
        if (a==JOptionPane.OK_OPTION) {
            StringBuffer buf = new StringBuffer();
            buf.append(panel.getValue("href"));
            // Links starting with act: or js: keep only the href line; all others get three more
            // lines, even when those fields are empty.
            if (!buf.toString().startsWith("act:") && !buf.toString().startsWith("js:")) {
                buf.append("\n").append(panel.getValue("target"));
                buf.append("\n").append(panel.getValue("method"));
                buf.append("\n").append(panel.getValue("charset"));
            }
            if (target instanceof StyledText) {
                builder.getActiveTarget().applyTextProperty(
                    "href", buf.toString().trim());
            } else if (target instanceof LabelElement) {
                ((LabelElement)target).option = buf.toString().trim();
            } else if (target instanceof CanvasElement) {
                ((CanvasElement)target).element.href = buf.toString().trim();
            }
        }
    }

    /**
     * Centres both the active shape and the current text range, then refreshes the view and
     * scrolls back to the target.
     */
    private void centerAlign() {
        builder.getActiveTarget().setShapeProperty("align", "center");
        builder.getActiveTarget().applyPropertyToRange("align", "center");
        builder.refreshView();
        builder.showTarget(builder.getActiveTarget(), true);
    }

    /**
     * Shows the convert menu next to the given button, or at the root pane
     * when the button itself sits inside a popup menu.
     * @param button JComponent
     */
    private void showConvertMenu(JComponent button) {
        if (button.getParent() instanceof JPopupMenu) {
            JRootPane root = ((JPopupMenu)button.getParent()).getRootPane();
            convertMenu.show(root, 0, 0);
        } else {
            // A y offset of minus the menu's height places the menu's bottom edge at the button's
            // top.
            convertMenu.show(button, 0, -convertMenu.getHeight());
        }
    }

    /**
     * Picks what to render: the current selection if there is one, otherwise the active shape (via
     * its parent container's selection when the parent is a container), or else the current text
     * run or shape after selecting it.
     */
    private Element2 renderImage() {
        CanvasElement shape;
        if (builder.getActiveTarget().hasSelection()) {
            shape = builder.getActiveTarget().copySelection(true, true);
        } else if (builder.getActiveTarget() instanceof CanvasElement) {
            if (builder.getActiveTarget().getParent() instanceof ContainerItem) {
                shape = ((ContainerItem)builder.getActiveTarget().getParent()).
                                        copySelection(true, true);
            } else {
                shape = (CanvasElement)builder.getActiveTarget();
            }
        } else {
            // With no selection, the current run is collected or the current shape marked
            // selected, so that copySelection has something to copy.
            ContainerItem panel = builder.getActiveTarget();
            if (panel.getCurrentElement() instanceof StyledText) {
                panel.collectTextRun(true);
            } else {
                ((CanvasElement)panel.getCurrentElement()).selected = true;
            }
            shape = panel.copySelection(true, true);
        }
        // The copy is turned into an element and auto-sized, so the image fits the content.
        Element2 box = (Element2)shape.toElement();
        box.autoSize();
        return box;
    }

}
