/*
 * Implements a Swing component that edits rich text laid out as rows of styled text runs and
 * inline shapes, with further shapes floating freely on top of it. The paragraphs list is the text
 * model and rows is its laid-out form: buildRows and relayoutParagraph turn paragraphs into
 * TextRow lines, and layoutRows folds the rows back into paragraphs before laying them out again.
 * The listeners that initListeners installs turn keyboard, mouse and drag-and-drop input into
 * caret moves, selection, typing, deletion and paste. Positions are TextPos triples (row, item,
 * offset) held in caret, anchor and selection. Paste and drop both go through pasteTransfer, which
 * tries the editor's own flavors first, then HTML and RTF, then URLs, then plain text and images.
 * Many protected methods here return fixed defaults or do nothing, such as createDocument
 * returning null, canEdit returning true and the offsets returning 0.
 */
package com.obdatix.doc;

import com.hg.swing.EditableText;
import com.hg.swing.ErrorDialog;
import com.hg.swing.ImageTransferable;
import com.talvezo.util.CharsetDetector;
import com.talvezo.util.ConfigUtil;
import com.talvezo.util.HgException;
import com.talvezo.util.NumberParser;
import com.talvezo.util.RowSetXml;
import com.talvezo.util.FileUtil;
import com.talvezo.util.UrlStream;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import org.dom4j.io.SAXReader;

public class ContainerItem extends JComponent implements DropTargetListener, DragSourceListener, DragGestureListener, EditableText {
    /**
     * The hosting editor. This item reads the margin, align step, page size, insert tool state and
     * ribbon from it, and borrows the shared caret component through getSettings.
     */
    protected DocEditor frame;

    /**
     * Insert tool codes as createShape reads them: each value is the index of a tool in
     * ComponentPalette (getCurrentIndex), whatever the constant's name.
     */
    public static final int ELLIPSE = 0;
    public static final int RECTANGLE = 1;
    public static final int POLYGON = 2;
    public static final int PATH = 3;
    public static final int TEXT = 4;
    public static final int IF = 5;
    public static final int FOR = 6;
    public static final int WHILE = 7;
    public static final int TABLE = 8;
    public static final int COLUMN = 9;
    public static final int PAGESET = 10;
    public static final int CROSSTABLE = 11;
    public static final int GROUP = 12;
    public static final int TABLE2 = 13;
    public static final int IMG = 14;
    public static final int CHART = 15;
    public static final int XDOC = 16;
    public static final int EXTELE = 17;
    public static final int GSHAPE = 18;
    public static final int HTML = 19;
    public static final int TEXTFIELD = 20;
    public static final int CROSS = 21;
    public static final int BARCODE = 22;
    public static final int DIC = 23;
    public static final int LINE = 24;

    /**
     * The text model: TextHolder paragraphs in document order. Edits usually change rows first and
     * then bring this list back in line through ensureParagraphListed, relayoutParagraph or
     * layoutRows.
     */
    public ArrayList paragraphs = new ArrayList();
    /**
     * Shapes placed freely over the text. Their order here is their stacking order (see
     * relayoutShapes), and most selection loops look only at this list.
     */
    public ArrayList floatingShapes = new ArrayList();
    /**
     * Shapes that also sit as items inside a TextRow. Each one has to be both in this list and in
     * some row's items, and addEmbeddedShape alone does only the first.
     */
    public ArrayList embeddedShapes = new ArrayList();
    /**
     * The laid-out lines. buildRows and layoutWrappedRows keep each row's row field equal to its
     * index here, and consecutive rows with the same column belong to one paragraph.
     */
    public ArrayList rows = new ArrayList();
    /**
     * The last press point, also updated by plain mouse moves; it is the fixed corner of the
     * rubber band and the start of a drag selection.
     */
    protected Point mousePoint;
    protected Point releasePoint;
    /**
     * The text range as two TextPos values that setSelectionRange orders so start is not after
     * end; there is no range when the two are equal.
     */
    protected Selection selection = new Selection();
    protected TextPos caret = new TextPos();
    /**
     * The fixed end of a keyboard or Shift-click selection; moves without Shift copy the caret
     * into it.
     */
    protected TextPos anchor = new TextPos();
    public SelectionBox rubberBand;
    /**
     * Selection flag of this item as a shape inside another ContainerItem; the parent's loops read
     * and set it.
     */
    public boolean selected = false;
    /**
     * The caret component, taken from frame.getSettings while this item has focus and set back to
     * null on focus loss.
     */
    protected CaretView cursorView;
    /**
     * Set when a press lands inside the current text range, so the drag moves that text instead of
     * starting a new selection; dragGestureRecognized resets it.
     */
    protected boolean textDragging = false;
    /**
     * Direction codes handed to onDirectionKey; onKeyPressed passes LEFT, RIGHT, UP and DOWN.
     */
    protected static int LEFT = 0;
    protected static int RIGHT = 1;
    protected static int UP = 2;
    protected static int DOWN = 3;
    protected static int HOME = 4;
    protected static int END = 5;
    /**
     * Characters at the same index form a pair: '(' and ')' both sit at index 6. Typing an opener
     * also inserts its closer, and Backspace between a pair removes both. '#', '%', the single
     * quote and the double quote close with themselves.
     */
    public static final String OPEN_BRACKETS = "#%'\"<{([\u3016\u3010\u300a\uff08";
    public static final String CLOSE_BRACKETS = "#%'\">})]\u3017\u3011\u300b\uff09";
    /**
     * Blocks of rows built by layoutWrappedRows: each Point holds the first row index of a block
     * in x and its last row index in y.
     */
    protected ArrayList lineStarts = new ArrayList();
    /**
     * The last answer given to askPasteMode. It is shared by all instances and offered as the
     * default next time.
     */
    private static int lastPasteChoice = 0;
    /**
     * True from dragEnter until drop or dragExit.
     */
    protected boolean dropActive = false;
    /**
     * The pointer position of the last text drag event; dragOver only moves the caret when the
     * pointer has moved.
     */
    private Point lastDragPoint = new Point(0, 0);
    /**
     * Type names for convertShape, which uses the index of a name to pick the new shape class. Up
     * to "dic" at 23 the indexes equal the constants above; here 24 is "switch" and 25 is "line".
     */
    protected static String[] shapeTypeNames = {"ellipse", "rectangle", "polygon", "path", "text", "if", "for", "while",
            "table", "column", "pageset", "crosstable", "group", "table2", "img", "chart", "xdoc", "extele", "gshape",
            "html", "textfield", "cross", "barcode", "dic", "switch", "line"};

    /**
     * layoutWrappedRows reads this when there is no block height: "center" or "bottom" shifts
     * every row down. This class returns "top", which leaves the rows where they are.
     */
    protected String verticalAlign() {
        return "top";
    }

    /**
     * Adds the shape to the list and as a Swing child, then reorders all floating children so the
     * new shape, now last in the list, ends up in front.
     */
    public void addFloatingShape(CanvasElement shape) {
        floatingShapes.add(shape);
        this.add(shape);
        relayoutShapes();
    }

    // re-adds the floating shapes in reverse order so that the list order sets the stacking order
    private void relayoutShapes() {
        // Swing puts a child with a lower index in front, so removing every floating shape and
        // adding them back from the last to the first makes the last list entry the frontmost.
        // shiftUp, moveToEnd and the related methods only reorder the list and rely on this step.
        for (int i = 0; i < floatingShapes.size(); ++i) {
            this.remove((Component) floatingShapes.get(i));
        }
        for (int i = floatingShapes.size() - 1; i >= 0; --i) {
            this.add((Component) floatingShapes.get(i));
        }
        repaint();
    }

    /**
     * Only registers the shape as a child. The caller also has to put it into a row's items, as
     * insertShapeInline and pasteShape do, or layout will not place it.
     */
    public void addEmbeddedShape(CanvasElement shape) {
        embeddedShapes.add(shape);
        this.add(shape);
        repaint();
    }

    /**
     * Removes the shape from the list and from the Swing children; a row that still holds it is
     * not touched here.
     */
    public void removeFloatingShape(CanvasElement shape) {
        floatingShapes.remove(shape);
        this.remove(shape);
        repaint();
    }

    public void removeEmbeddedShape(CanvasElement shape) {
        embeddedShapes.remove(shape);
        this.remove(shape);
        repaint();
    }

    /**
     * Turns a dragged rectangle into component bounds. A negative width or height flips around its
     * edge: dx 100 with dw -30 becomes dx 70 and dw 30. Each value is then rounded to a multiple
     * of frame.getAlignStep(); with a step of 10, 73 becomes 70. A RotatableFrame is first handed
     * the raw signed dw and dh.
     */
    public void setSnappedBounds(ComponentBounds bounds, int dx, int dy, int dw, int dh) {
        if (bounds.target instanceof RotatableFrame) {
            RotatableFrame rt = (RotatableFrame) bounds.target;
            rt.rotate(dw, dh);
        }
        if (dw < 0) {
            dw = Math.abs(dw);
            dx -= dw;
        }
        if (dh < 0) {
            dh = Math.abs(dh);
            dy -= dh;
        }
        bounds.setBounds2((int) (Math.round(dx / frame.getAlignStep()) * frame.getAlignStep()),
                (int) (Math.round(dy / frame.getAlignStep()) * frame.getAlignStep()),
                (int) (Math.round(dw / frame.getAlignStep()) * frame.getAlignStep()),
                (int) (Math.round(dh / frame.getAlignStep()) * frame.getAlignStep()));
    }

    /**
     * Only stores the editor. initListeners has to run before the item is used, since it creates
     * the first paragraph, the rows, the rubber band and all listeners.
     */
    public ContainerItem(DocEditor frame) {
        this.frame = frame;
    }

    protected void initListeners() {
        // With no layout manager, each child stays where setBounds or buildRows puts it.
        this.setLayout(null);
        // Empty focus traversal key sets keep Tab and Shift+Tab from moving focus, so Tab reaches
        // onKeyTyped as '\t' and can change paragraph indents.
        this.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, new HashSet());
        this.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, new HashSet());

        // An item without paragraphs gets one holding an empty run, so after buildRows the caret
        // has a row and an item to point into.
        if (paragraphs.size() == 0) {
            TextHolder para = new TextHolder(frame, createDocument());

            StyledText text = new StyledText(para, createDocument());

            para.children.add(text);
            paragraphs.add(para);
        }

        // buildRows does nothing while the component is narrower than 40 pixels, so rows can stay
        // empty until a later layout once the item has been sized.
        buildRows();
        rubberBand = new SelectionBox(this, false);

        addKeyListener(new KeyListener() {

            public void keyTyped(java.awt.event.KeyEvent event) {
                onKeyTyped(event);
            }

            public void keyPressed(java.awt.event.KeyEvent event) {
                onKeyPressed(event);
            }

            public void keyReleased(java.awt.event.KeyEvent event) {
            }
        });

        this.setFocusable(true);

        this.addFocusListener(new java.awt.event.FocusListener() {

            public void focusGained(java.awt.event.FocusEvent event) {
                // The caret component is a single object shared through the editor. It moves into
                // the focused item here and is removed again on focus loss, so only the focused
                // item shows a caret.
                cursorView = frame.getSettings();
                add(cursorView);
                syncCursorView();
                repaint();
                frame.setActiveTarget((ContainerItem) event.getSource());
                if (ContainerItem.this instanceof CanvasElement) {
                    frame.bottomBar.loadFrom((CanvasElement) ContainerItem.this);
                }
            }

            public void focusLost(java.awt.event.FocusEvent event) {
                repaint();
                cursorView = null;
                remove(frame.getSettings());
            }
        });

        this.addMouseListener(new java.awt.event.MouseListener() {

            public void mouseClicked(java.awt.event.MouseEvent event) {
                // A single click first activates an item that is not selected; the right button
                // then opens the context menu, and any other button goes to onMouseClickedAt.
                if ((event.getClickCount() == 1)) {
                    if (!selected) {
                        focusOnClick(event);
                    }
                    if (event.getButton() == MouseEvent.BUTTON3) {
                        showContextMenu(event);
                    } else {
                        onMouseClickedAt(event.getX(), event.getY(), event);
                    }
                } else if (event.getClickCount() == 2) {
                    onDoubleClick(event);
                }
            }

            public void mousePressed(java.awt.event.MouseEvent event) {
                // Right-button presses and releases are ignored, so opening the context menu keeps
                // the caret and the selection its items act on.
                if (event.getButton() != MouseEvent.BUTTON3) {
                    onMousePressedAt(event.getX(), event.getY(), event);
                }
            }

            public void mouseReleased(java.awt.event.MouseEvent event) {
                if (event.getButton() != MouseEvent.BUTTON3) {
                    onMouseReleasedAt(event.getX(), event.getY(), event);
                }
            }

            public void mouseEntered(java.awt.event.MouseEvent event) {
                onMouseEntered(event);
            }

            public void mouseExited(java.awt.event.MouseEvent event) {
                onMouseExited(event);
            }
        });

        this.addMouseMotionListener(new java.awt.event.MouseMotionListener() {

            public void mouseDragged(java.awt.event.MouseEvent event) {
                onMouseDragged(event.getX(), event.getY(), event);
            }

            public void mouseMoved(java.awt.event.MouseEvent event) {
                mousePoint = new Point(event.getX(), event.getY());
                updateCursorForMouse(event);
            }
        });

        // Registers this item both as a drop target, through the DropTargetListener methods below,
        // and as a drag source for copy or move gestures.
        new DropTarget(this, this);
        DragSource ds = DragSource.getDefaultDragSource();
        ds.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY | DnDConstants.ACTION_MOVE, this);

    }

    /**
     * Click, enter and exit hooks; nothing happens on them in this class.
     */
    protected void onMouseClickedAt(int x, int y, MouseEvent event) {

    }

    protected void onMouseEntered(MouseEvent event) {

    }

    protected void onMouseExited(MouseEvent event) {

    }

    /**
     * The context menu's items are addressed by their position in frame.editActions. Item 0 gets
     * one of two labels for this shape, items 8, 9 and 11 depend on how the shape sits in its
     * parent, and item 10 shows only when there is a selection.
     */
    protected void showContextMenu(MouseEvent event) {
        JMenuItem com = (JMenuItem) frame.editActions.getComponent(0);

        if (this instanceof CanvasElement) {
            if (this.getParent() != null && this.getParent() instanceof ContainerItem) {
                // isFloating is true when this shape is not among the parent's floating shapes,
                // that is, when it is embedded in the text. Item 0 then gets the first label,
                // otherwise the second.
                boolean isFloating = !((ContainerItem) this.getParent()).floatingShapes.contains(this);

                com.setVisible(true);
                com.setText(isFloating ? "浮动" : "嵌入");
                boolean isXmlShape = this instanceof XmlShape;

                // For a shape in the parent's floating list, item 9 shows for an XmlShape and item
                // 8 for any other shape; an embedded shape hides both and shows item 11.
                if (!isFloating) {
                    frame.editActions.getComponent(8).setVisible(!isXmlShape);
                    frame.editActions.getComponent(9).setVisible(isXmlShape);
                } else {
                    frame.editActions.getComponent(8).setVisible(false);
                    frame.editActions.getComponent(9).setVisible(false);
                }
                frame.editActions.getComponent(11).setVisible(isFloating);
            } else {
                // Not placed in a ContainerItem, or not a shape at all: none of the shape items
                // apply.
                com.setVisible(false);
                frame.editActions.getComponent(8).setVisible(false);
                frame.editActions.getComponent(9).setVisible(false);
                frame.editActions.getComponent(11).setVisible(false);
            }
        } else {
            com.setVisible(false);
            frame.editActions.getComponent(8).setVisible(false);
            frame.editActions.getComponent(9).setVisible(false);
            frame.editActions.getComponent(11).setVisible(false);
        }
        frame.editActions.getComponent(10).setVisible(hasSelection());
        frame.editActions.show(this, event.getX(), event.getY());
    }

    /**
     * Moves the caret component to the caret's box in its row, shifted by the left offset, then
     * shows the caret's context. A non-empty run puts its style on the ribbon, an empty run takes
     * the ribbon's current style so the next typed text uses it, and a shape loads its paragraph
     * settings. Any exception, for example with rows still empty, is ignored and leaves the caret
     * view as it was.
     */
    protected void syncCursorView() {
        try {
            TextRow row = ((TextRow) rows.get(caret.row));

            if (cursorView != null) {
                cursorView.setBounds(row.getItemBounds(caret.element, caret.offset));
                cursorView.setLocation(cursorView.getX() + getLeftOffset(), cursorView.getY());
                Object element = getCurrentElement();

                if (element instanceof StyledText) {
                    if (((StyledText) element).getText().length() > 0) {
                        frame.ribbon.showStyle((StyledText) element);
                    } else {
                        frame.ribbon.writeStyle((StyledText) element);
                    }
                } else if (element instanceof CanvasElement) {
                    frame.ribbon.loadParagraph((CanvasElement) element);
                }
                // The ruler shows the indents of the caret row's paragraph.
                frame.rulerPanel.readFrom(row.column);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Selects the equally styled run around the caret, or the {%...%} expression under it, through
     * collectTextRun in select mode. A double click on a shape does nothing here.
     */
    protected void onDoubleClick(MouseEvent event) {
        if (getCurrentElement() instanceof StyledText) {
            collectTextRun(true);
        }
    }

    /**
     * Left button only. Insert state 0 is plain editing; any other value is an insert tool, and
     * the press starts the rubber band that the drag sizes and the release turns into a new shape.
     */
    protected void onMousePressedAt(int x, int y, MouseEvent event) {
        if (event.getButton() == MouseEvent.BUTTON1) {
            int mode = frame.getInsertState();

            mousePoint = new Point(x, y);
            if (!selected) {
                focusOnClick(event);
            }
            if (mode == 0) {
                // Pressing an embedded shape selects it inside its parent's text as a one-item
                // range.
                if (isEmbedded()) {
                    ((ContainerItem) this.getParent()).selectEmbeddedShape(this);
                }
                requestFocus();
                // If focus has not arrived yet, the caret component is fetched now so the caret
                // can be placed.
                if (cursorView == null) {
                    cursorView = frame.getSettings();
                    add(frame.getSettings());
                }
                if (canEdit()) {
                    textDragging = false;
                    // textDragging starts true when the press lands inside the current range,
                    // between start and end inclusive in TextPos order; the following drag then
                    // moves that text.
                    if (selection.hasRange()) {
                        TextPos pos = locateCaretAt(event.getPoint());

                        if ((pos != null && pos.compareTo(selection.start) >= 0) && pos.compareTo(selection.end) <= 0) {
                            textDragging = true;
                        }
                    }
                    if (!textDragging) {
                        // A new selection begins: the old text flags are cleared and a zero-size
                        // rubber band is placed at the press point.
                        clearSelectionFlags();
                        rubberBand.setBounds(x, y, 0, 0);
                        rubberBand.setShowing(true);
                        // Floating and embedded shapes are walked as one sequence, floating ones
                        // first; without Shift every selected one is deselected.
                        for (int k = 0; k < floatingShapes.size() + embeddedShapes.size(); ++k) {
                            ContainerItem shape;

                            if (k < floatingShapes.size()) {
                                shape = (CanvasElement) floatingShapes.get(k);
                            } else {
                                shape = (CanvasElement) embeddedShapes.get(k - floatingShapes.size());
                            }
                            if (!event.isShiftDown() && shape.selected) {
                                shape.selected = false;
                                shape.repaint();
                            }
                        }
                    }
                }
            } else {
                // start drawing a new element
                rubberBand.setBounds(x, y, 0, 0);
                rubberBand.setShowing(true);
            }

            // In both modes the caret moves to the press. With Shift the range runs from the
            // anchor to the caret; without it the anchor follows the caret.
            TextPos pos = locateCaretAt(mousePoint);

            if (pos != null) {
                this.caret = pos;
                if (event.isShiftDown()) {
                    setSelectionRange(caret, anchor);
                } else {
                    anchor.copyFrom(caret);
                }
                syncCursorView();
            }
            repaint();
        }
    }

    /**
     * Finds the row that holds the shape and selects it as offsets 0 to 1 of its item, which is
     * the whole shape in TextPos terms; the caret goes before it. A shape in no row leaves the
     * selection unchanged.
     */
    protected void selectEmbeddedShape(ContainerItem shape) {
        int y = 0;

        while (y < this.rows.size()) {
            TextRow row = (TextRow) this.rows.get(y);

            if (row.items.contains(shape)) {
                TextPos from = new TextPos();
                TextPos to = new TextPos();

                from.row = y;
                from.element = row.items.indexOf(shape);
                from.offset = 0;
                to.row = y;
                to.element = row.items.indexOf(shape);
                to.offset = 1;
                this.caret = from;
                setSelectionRange(from, to);
                break;
            }
            y++;
        }
    }

    /**
     * Builds the shape for the current insert tool, then lets the editor refresh its insert
     * controls.
     */
    protected CanvasElement createShapeFromTool() {
        CanvasElement shape = createShape(frame.getInsertState());

        frame.refreshInserts();
        return shape;
    }

    /**
     * Maps a tool code to a shape class and sets the shape up: it is sized from the rubber band,
     * snapped, activated and focused, and for some types the user is asked for content. An unknown
     * code returns null without changing anything.
     */
    protected CanvasElement createShape(int type) {
        CanvasElement shape = null;

        if (type == PATH) {
            shape = new CanvasElement(frame, createDocument());
        } else if (type == TEXT) {
            shape = new PolygonItem(frame, createDocument());
            ((PolygonItem) shape).setSides(3);
        } else if (type == RECTANGLE) {
            shape = new RotatableFrame(frame, createDocument());
        } else if (type == POLYGON) {
            shape = new CloneableShape(frame, createDocument());
        } else if (type == WHILE) {
            shape = new ShapeDocument(frame, createDocument());
        } else if (type == TABLE) {
            shape = new TableShape(frame, createDocument());
        } else if (type == COLUMN) {
            shape = new WhileElement(frame, createDocument());
        } else if (type == IMG) {
            shape = new GroupRowSource(frame, createDocument());
        } else if (type == TABLE2) {
            shape = new CrossTableView(frame, createDocument());
        } else if (type == GROUP) {
            shape = new GroupShape(frame, createDocument());
        } else if (type == PAGESET) {
            shape = new TableDataSource(frame, createDocument());
        } else if (type == CROSSTABLE) {
            shape = new CrossTableShape(frame, createDocument());
        } else if (type == CHART) {
            // The chart code gets a table editor whose grid comes from the rubber band: band
            // height divided by gridSize[0] and band width divided by gridSize[1], each at least
            // 10. With gridSize {20, 50}, a band 600 wide and 300 high gives 15 and 12; without a
            // band the counts are 24 and 96.
            QueryItem item = new QueryItem(createDocument());

            item.sizeMode = "autosize";
            if (rubberBand != null) {
                item.initGrid(ComponentPalette.gridSize[0], ComponentPalette.gridSize[1],
                        Math.max(rubberBand.height / ComponentPalette.gridSize[0], 10),
                        Math.max(rubberBand.width / ComponentPalette.gridSize[1], 10));
            } else {
                item.initGrid(ComponentPalette.gridSize[0], ComponentPalette.gridSize[1], 24, 96);
            }
            shape = new TableEditor2(frame, item);
        } else if (type == XDOC) {
            shape = new XDocShape(frame, createDocument());
        } else if (type == FOR) {
            shape = new TextDataSource(frame, createDocument());
        } else if (type == IF) {
            shape = new PathElement(frame, createDocument());
        } else if (type == EXTELE) {
            shape = new ChartDocument(frame, createDocument());
        } else if (type == GSHAPE) {
            shape = new GShape(frame, createDocument());
            ((EmbedDocShape) shape.element).tarType = "content";
        } else if (type == HTML) {
            shape = new DictionaryEditor(frame, createDocument());
            ((EmbeddedTextShape) shape.element).tarType = "content";
        } else if (type == TEXTFIELD) {
            shape = new InputTypes(frame, createDocument());
            HashMap parms = new HashMap();

            parms.put("type", frame.insertPanel.inputType);
            shape.element.setAttMap(parms);
        } else if (type == CROSS) {
            shape = new ExtEleShape(frame, createDocument());
            HashMap parms = new HashMap();

            parms.put("xname", frame.insertPanel.extensionName);
            shape.element.setAttMap(parms);
        } else if (type == BARCODE) {
            shape = new BarcodeShape(frame, createDocument());
            // QRCode when ConfigUtil reports the "zxing" library as present, Code128 otherwise.
            shape.element.setAttribute("type", ConfigUtil.hasLibrary("zxing") ? "QRCode" : "Code128");
        } else if (type == DIC) {
            shape = new DictionaryDoc(frame, createDocument());
        } else if (type == LINE) {
            shape = new SwitchView(frame, createDocument());
        }
        if (shape != null) {
            frame.bottomBar.onDocumentChanged(shape);
            // These two kinds start with an empty fill color.
            if (shape instanceof TableEditor2 || shape instanceof RotatableFrame) {
                shape.setProperty("fillColor", "");
            }
            if (rubberBand != null) {
                Rectangle bounds = rubberBand.getBounds();
                // A click without dragging leaves a zero-size rubber band, so the default size
                // (frame.getPageSize, one table cell) is used instead.
                if (bounds.width == 0 && bounds.height == 0) {
                    bounds.setSize(frame.getPageSize());
                }
                shape.setBounds(bounds);
            }
            // The bounds grow by the margin on every side before snapping. With margin 4 and a
            // shape at (100, 50) sized 80×30, setSnappedBounds receives x 96, y 46, width 88 and
            // height 38.
            setSnappedBounds(new ComponentBounds(shape), shape.getX() - frame.getMargin(), shape.getY() - frame.getMargin(),
                    shape.getWidth() + frame.getMargin() * 2, shape.getHeight() + frame.getMargin() * 2);
            // The element takes the place too, so a property set below (url, path, ...) keeps it.
            shape.updateBounds();
            if (shape.paragraphs.size() > 0) {
                frame.rulerPanel.writeTo((TextHolder) shape.paragraphs.get(0));
            }
            frame.setActiveTarget((ContainerItem) shape);
            shape.requestFocus();
            // Per-type follow-up after the shape is placed and focused: a path name from the
            // editor, an image path, table data from a dialog, polygon settings, or text typed
            // into an input dialog.
            if (type == IF) {
                String path = frame.getNameFor(0);

                if (path != null) {
                    shape.setProperty("path", path);
                }
            } else if (type == XDOC) {
                String url = frame.chooseImagePath();

                if (url != null) {
                    shape.setProperty("src", ImageUtil.normalizePath(url));
                }
            } else if (type == EXTELE) {
                shape.setProperty("title", "图表");
                TableEditorDialog.getInstance().setData(null);
                if (TableEditorDialog.getInstance().accepted) {
                    try {
                        // Only the part of the XML from its "<data>" element on is stored; any
                        // failure while building it leaves the data property unset.
                        String xml = RowSetXml.toXml(TableEditorDialog.getInstance().getData());

                        shape.setProperty("data", xml.substring(xml.indexOf("<data>")));
                    } catch (Exception e) {
                    }
                }
            } else if (type == TEXT) {
                PolygonToolBar.showPolygonDialog((PolygonItem) shape);
            } else if (type == FOR) {
                shape.setProperty("fontName", frame.ribbon.fontNameBox.getSelectedItem());
                String content = ErrorDialog.inputText(null, "文本", "XDOC", CompletionKeyListener.forDoc(frame));

                if (content != null) {
                    shape.setProperty("text", content);
                }
            } else if (type == TEXTFIELD && frame.insertPanel.inputType.equals("button")) {
                // A button field asks for its link first; its label then depends on how the chosen
                // option starts: "open", "print" or anything else.
                frame.editBar.showLinkDialog((LabelElement) shape.element);
                String option = ((LabelElement) shape.element).option;
                String value = "保存";

                if (option.startsWith("open")) {
                    value = "打开";
                } else if (option.startsWith("print")) {
                    value = "打印";
                }
                ((LabelElement) shape.element).value = value;
            }
        }
        return shape;
    }

    /**
     * Finishes what the press started. In editing mode the release toggles the floating shapes
     * lying wholly inside the rubber band; with an insert tool it creates the new shape, inserts
     * it and reports it to the editor.
     */
    protected void onMouseReleasedAt(int x, int y, MouseEvent event) {
        // After a drag across items the caret component may sit in another item, so it is brought
        // back here.
        if (frame.getSettings().getParent() != this) {
            this.add(frame.getSettings());
        }
        releasePoint = new Point(x, y);
        CanvasElement shape = null;
        int mode = frame.getInsertState();

        if (mode == 0) {
            // rubber band selection of floating shapes
            if (canEdit() && !event.isControlDown() && hasContent()) {
                boolean selectedNew = true;

                for (int i = 0; i < floatingShapes.size(); ++i) {
                    shape = (CanvasElement) floatingShapes.get(i);
                    if (rubberBand.getBounds().contains(shape.getBounds())) {
                        // Only the first shape that becomes selected here is shown in the bottom
                        // bar. Each shape inside the band has its flag flipped, so shapes that
                        // were already selected get deselected.
                        if (selectedNew && !shape.selected) {
                            frame.bottomBar.loadFrom(shape);
                            selectedNew = false;
                        }
                        shape.selected = !shape.selected;
                        shape.repaint();
                    } else if (!event.isShiftDown() && shape.selected) {
                        shape.selected = false;
                        shape.repaint();
                    }
                }
                rubberBand.setShowing(false);
                // A release at the press point without Shift is a plain click, and it clears the
                // text selection.
                if (mousePoint.equals(releasePoint) && !event.isShiftDown()) {
                    clearSelectionFlags();
                }
            } else {
                copySelectionInto(false, event.isControlDown());
                frame.refreshView();
            }
            // A pending format painter brush is applied after each release in editing mode.
            frame.formatPainter.applyBrush();
        } else {
            // insert the drawn element
            shape = createShapeFromTool();

            insertShape(shape);
            frame.afterInsert(shape, true);
            frame.refreshView();
        }
        rubberBand.setShowing(false);
        this.repaint();
    }

    /**
     * Decides where a new shape goes. A GShape whose run is "__template" is not inserted: its url
     * is opened as a document, or, without a url, its embedded document is added. A "__blank"
     * holder from copySelection is unpacked at the caret by pasteShape. Any other shape floats
     * unless the editor is inserting, in which case it goes inline at the caret.
     */
    protected void insertShape(CanvasElement shape) {
        if (shape instanceof GShape && ((EmbedDocShape) shape.element).run.equals("__template")) {
            EmbedDocShape view = (EmbedDocShape) shape.element;
            if (view.url.length() > 0) {
                frame.openDocument(view.url, view.param, true);
            } else if (view.embeddedDoc != null) {
                frame.addDocument(view.embeddedDoc);
            }
            return;
        }
        if (shape.getName().equals("__blank")) {
            pasteShape(shape, getCaretPoint());
        } else if (!frame.isInserting()) {
            addFloatingShape(shape);
        } else {
            insertShapeInline(shape);
        }
    }

    // keeps the caret outside of {...} expressions
    private void adjustCaretForBraces(StyledText elemText) {
        // Example: text "a{b}c" with the caret at 2, inside the braces. The next '}' is at 3 and
        // no '{' follows the caret, so the caret jumps to 4; the text before it, "a{b}", then ends
        // with a '}' after its last '{', so it stays at 4. With the caret at 1, the forward check
        // finds '{' at 1 ahead of '}' and does nothing.
        String text = elemText.style.text;
        int firstChar;
        int secondChar = text.indexOf("}", caret.offset);

        firstChar = text.indexOf("{", caret.offset);
        // A '}' at index 0 is not acted on, since the test is > 0.
        if (secondChar > 0) {
            if (firstChar < 0 || (firstChar > secondChar)) {
                caret.offset = secondChar + 1;
            }
        }
        // Second pass: an unclosed '{' before the caret moves the caret back onto that '{', so it
        // lands just before the expression.
        if (caret.offset > 0) {
            text = text.substring(0, caret.offset);
            firstChar = text.lastIndexOf("{");
            secondChar = text.lastIndexOf("}");
            if (firstChar >= 0 && (secondChar < 0 || secondChar < firstChar)) {
                caret.offset = firstChar;
            }
        }
    }

    /**
     * Registers the shape as embedded and puts it into the caret row. With the caret on a shape,
     * the new one goes before it at offset 0 and after it at offset 1. In a run, the run is split
     * at the caret after the brace adjustment: "hello" with the caret at 2 becomes "he", the
     * shape, "llo". The caret itself is not moved past the shape.
     */
    public void insertShapeInline(CanvasElement shape) {
        addEmbeddedShape(shape);

        Object elem = getCurrentRow().items.get(caret.element);

        if (elem instanceof CanvasElement) {
            getCurrentRow().items.add(caret.element + caret.offset, shape);
        } else {
            StyledText afterText = new StyledText((StyledText) elem);

            adjustCaretForBraces(afterText);
            ((StyledText) elem).setText(afterText.getText().substring(0, caret.offset));
            afterText.setText(afterText.getText().substring(caret.offset));
            getCurrentRow().items.add(caret.element + 1, shape);
            getCurrentRow().items.add(caret.element + 2, afterText);
        }

        // The paragraph is listed if it is new and then laid out again, which renumbers the rows.
        ensureParagraphListed();
    }

    /**
     * True only when the parent is a ContainerItem that lists this component among its embedded
     * shapes.
     */
    protected boolean isEmbedded() {
        boolean b = false;

        if (getParent() instanceof ContainerItem) {
            b = ((ContainerItem) getParent()).embeddedShapes.contains(this);
        }
        return b;
    }

    /**
     * Follows the drag. In editing mode a plain drag sets the range from the press point to the
     * pointer and moves the caret with the pointer; a null position, which only comes with no
     * rows, stops here. Ctrl drags and the other cases go to copySelectionInto.
     */
    protected void onMouseDragged(int x, int y, MouseEvent event) {
        int mode = frame.getInsertState();

        releasePoint = new Point(x, y);
        if (mode == 0) {

            if (canEdit() && !event.isControlDown() && hasContent()) {
                if (!textDragging) {
                    TextPos pos = locateCaretAt(releasePoint);

                    if (pos == null) {
                        return;
                    }
                    // The band is normalized to a top-left corner and a positive size whichever
                    // way the pointer moves: dragging from (50, 40) to (20, 90) gives x 20, y 40,
                    // width 30, height 50.
                    rubberBand.setBounds(mousePoint.x < x ? mousePoint.x : x,
                            mousePoint.y < y ? mousePoint.y : y,
                            Math.abs(mousePoint.x - x),
                            Math.abs(mousePoint.y - y));
                    setSelectionRange(locateCaretAt(mousePoint), pos);
                    caret = pos;
                    syncCursorView();
                    repaint();
                }
            } else {
                copySelectionInto(true, event.isControlDown());
            }
        } else {
            // With an insert tool the drag only sizes the rubber band.
            if (rubberBand != null) {
                rubberBand.setBounds(mousePoint.x < x ? mousePoint.x : x, mousePoint.y < y ? mousePoint.y : y,
                        Math.abs(mousePoint.x - x), Math.abs(mousePoint.y - y));
            }
            repaint();
        }
    }

    /**
     * Picks the cursor and status text in this order: the format painter's brush first, then a
     * move cursor over the selected range (with a different status text when Ctrl is held), then a
     * crosshair when an insert tool is active; otherwise a text cursor and an empty status.
     */
    protected void updateCursorForMouse(MouseEvent event) {
        String action = "";
        Cursor cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

        if (frame.formatPainter.toggleButton.isSelected()) {
            cursor = frame.formatPainter.brushCursor;
        } else {
            if (selection.hasRange()) {
                TextPos pos = locateCaretAt(event.getPoint());

                if ((pos != null && pos.compareTo(selection.start) >= 0) && pos.compareTo(selection.end) <= 0) {
                    cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
                    if (event.isControlDown()) {
                        action = "拖拽复制选中内容";
                    } else {
                        action = "拖拽选中内容";
                    }
                }
            } else if (frame.getInsertState() != 0) {
                cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                action = "绘图";
            }
        }
        frame.showStatus(action);

        setCursor(cursor);
    }

    /**
     * In this class a click only makes this item the editor's active target.
     */
    protected void focusOnClick(MouseEvent event) {
        frame.setActiveTarget(this);
    }

    /**
     * Ctrl+arrow hook; shiftDown tells whether the selection should extend. Nothing happens here
     * in this class.
     */
    protected void onDirectionKey(int direction, boolean shiftDown) {

    }

    /**
     * Runs the item of menu whose shortcut is the pressed key; a popup's shortcuts act only while it
     * is shown. False when no item has it.
     */
    static boolean runShortcut(JPopupMenu menu, KeyEvent event) {
        for (int i = 0; i < menu.getComponentCount(); i++) {
            if (menu.getComponent(i) instanceof JMenuItem && KeyStroke.getKeyStrokeForEvent(event)
                    .equals(((JMenuItem) menu.getComponent(i)).getAccelerator())) {
                ((JMenuItem) menu.getComponent(i)).doClick();
                return true;
            }
        }
        return false;
    }

    /**
     * Handles keys that are not characters; printable input arrives through onKeyTyped.
     */
    protected void onKeyPressed(KeyEvent event) {
        int key = event.getKeyCode();

        // Ctrl+1 opens the completion popup with "." just under the caret. It reads cursorView,
        // which is set while the item has focus.
        if (event.isControlDown() && key == KeyEvent.VK_1) {
            CompletionPopup c = new CompletionPopup(frame);
            c.showCompletion(this, ".", cursorView.getX(), cursorView.getY() + cursorView.getHeight());
            return;
        }
        // The Ctrl shortcuts that the right-click menu shows (cut, copy, paste, select all, ...) run its items.
        if (event.isControlDown() && runShortcut(frame.editActions, event)) {
            return;
        }
        // Escape turns the format painter off and, inside a table editor, commits the cell editor
        // and gives focus back to the table.
        if (key == KeyEvent.VK_ESCAPE) {
            if (frame.formatPainter.toggleButton.isSelected()) {
                frame.formatPainter.toggleButton.doClick();
            }
            if (this.getParent() instanceof TableEditor2) {
                TableEditor2 editor = (TableEditor2) this.getParent();

                editor.commitEditor();
                editor.requestFocus();
                editor.repaint();
            }
        } else if (key == KeyEvent.VK_LEFT || key == KeyEvent.VK_RIGHT ||
                key == KeyEvent.VK_UP || key == KeyEvent.VK_DOWN ||
                key == KeyEvent.VK_HOME || key == KeyEvent.VK_END) {
            // Navigation first drops any text selection flags. A caret row equal to rows.size() is
            // reset to the start so the moves below have a row.
            clearSelectionFlags();
            if (caret.row == rows.size()) {
                caret.row = 0;
                caret.element = 0;
                caret.offset = 0;
            }
            TextRow row = ((TextRow) rows.get(caret.row));

            // Ctrl variants hand off to onDirectionKey and return before the anchor and caret view
            // updates at the end.
            if (key == KeyEvent.VK_LEFT) {
                if (event.isControlDown()) {
                    onDirectionKey(LEFT, event.isShiftDown());
                    return;
                } else {
                    moveCaretLeft();
                }
            } else if (key == KeyEvent.VK_RIGHT) {
                if (event.isControlDown()) {
                    onDirectionKey(RIGHT, event.isShiftDown());
                    return;
                } else {
                    moveCaretRight();
                }
            } else if (key == KeyEvent.VK_UP) {
                if (event.isControlDown()) {
                    onDirectionKey(UP, event.isShiftDown());
                    event.consume();
                    return;
                } else if (caret.row > 0) {
                    // Up and Down keep the element index and offset and only clamp them to the new
                    // row, so the caret does not keep its horizontal position.
                    --caret.row;
                    clampCaret();
                }
            } else if (key == KeyEvent.VK_DOWN) {
                if (event.isControlDown()) {
                    onDirectionKey(DOWN, event.isShiftDown());
                    return;
                } else if (caret.row < rows.size() - 1) {
                    ++caret.row;
                    clampCaret();
                }
            } else if (key == KeyEvent.VK_HOME) {
                caret.element = 0;
                caret.offset = 0;
            } else if (key == KeyEvent.VK_END) {
                // End goes after the last item: offset 1 for a shape, the text length for a run.
                caret.element = row.items.size() - 1;
                Object last = row.items.get(row.items.size() - 1);

                if (last instanceof CanvasElement) {
                    caret.offset = 1;
                } else {
                    caret.offset = ((StyledText) last).getText().length();
                }
            }
            // Shift extends the range from the anchor; without it the anchor follows the caret,
            // leaving no range.
            if (event.isShiftDown()) {
                setSelectionRange(caret, anchor);
            } else {
                anchor.copyFrom(caret);
            }
            syncCursorView();
            repaint();
            event.consume();
        } else if (key == KeyEvent.VK_BACK_SPACE) {
            // Without a range, Backspace first builds one covering what has to go and then shares
            // the deletion steps below.
            if (!selection.hasRange()) {
                anchor.copyFrom(caret);

                boolean moved = false;
                Object elem = getCurrentElement();

                if (elem instanceof StyledText) {
                    StyledText text = (StyledText) elem;

                    // deleting right after an opening bracket also removes the matching closing bracket
                    if (caret.offset > 0 && caret.offset < text.style.text.length()) {
                        // Example: "f()" with the caret at 2. The ')' at 2 has index 6 in
                        // CLOSE_BRACKETS and the '(' at 1 has index 6 in OPEN_BRACKETS, so offsets
                        // 1 to 3 are selected and "()" is removed.
                        if (CLOSE_BRACKETS.indexOf(text.style.text.charAt(caret.offset)) >= 0 &&
                                CLOSE_BRACKETS.indexOf(text.style.text.charAt(caret.offset)) == OPEN_BRACKETS.indexOf(text.style.text.charAt(caret.offset - 1))) {
                            anchor = new TextPos(caret.row, caret.element, caret.offset - 1);
                            caret = new TextPos(caret.row, caret.element, caret.offset + 1);
                            setSelectionRange(caret, anchor);
                            moved = true;
                        }
                    }
                    if (!moved) {
                        // With the caret right after "%}" and an offset above 3, the caret steps
                        // back into the expression and collectTextRun selects the whole {%...%},
                        // so Backspace removes it as one unit.
                        if (caret.offset > 3 && text.style.text.substring(caret.offset - 2, caret.offset).equals("%}")) {
                            caret.offset--;
                            collectTextRun(true);
                            moved = true;
                        }
                    }
                }
                if (!moved) {
                    // Otherwise the range is the single step moveCaretLeft takes, which may cross
                    // into an earlier item or row.
                    moveCaretLeft();
                    setSelectionRange(caret, anchor);
                }
            }
            // Deletion starts at the lower end of the range.
            caret.copyFrom(selection.start);
            deleteSelection();
            // After deleting, the caret is pulled back inside the rows, then inside the row's
            // items, then inside its run; on a shape it gets offset 1.
            if (caret.row >= rows.size()) {
                caret.row = rows.size() - 1;
                caret.element = getCurrentRow().items.size() - 1;
                Object last = getCurrentElement();

                if (last instanceof StyledText) {
                    caret.offset = ((StyledText) last).getText().length();
                }
            }
            if (caret.element >= getCurrentRow().items.size()) {
                caret.element = getCurrentRow().items.size() - 1;
                Object last = getCurrentElement();

                if (last instanceof StyledText) {
                    caret.offset = ((StyledText) last).getText().length();
                } else {
                    caret.offset = 1;
                }
            } else {
                Object current = getCurrentElement();

                if (current instanceof StyledText) {
                    if (((StyledText) current).getText().length() < caret.offset) {
                        caret.offset = ((StyledText) current).getText().length();
                    }
                } else {
                    caret.offset = 1;
                }
            }
            syncCursorView();
            repaint();
            event.consume();
        } else if (key == KeyEvent.VK_DELETE) {
            // Ctrl+Delete, or Delete in an empty item sitting in another ContainerItem, deletes
            // the parent's selection, such as this shape when it is selected; otherwise this item
            // deletes forward.
            if (this.getParent() instanceof ContainerItem && (event.isControlDown() || !hasContent())) {
                ((ContainerItem) getParent()).deleteSelected();
            } else {
                deleteSelected();
            }
            event.consume();
        } else if (key == KeyEvent.VK_MINUS && event.isControlDown()) {
            // Ctrl+minus and Ctrl+equals change the "zoom" text property by -2 and +2 on the
            // selection or on the caret's run.
            applyTextProperty("zoom", "-2");
            event.consume();
        } else if (key == KeyEvent.VK_EQUALS && event.isControlDown()) {
            applyTextProperty("zoom", "2");
            event.consume();
        } else if (key == KeyEvent.VK_PAGE_UP) {
            // The page keys go to hooks that do nothing in this class.
            onPageUp(event);
            event.consume();
        } else if (key == KeyEvent.VK_PAGE_DOWN) {
            onPageDown(event);
            event.consume();
        }
    }

    /**
     * Keeps the caret inside the row after Up or Down. An offset at or past the end of a run
     * becomes length - 1, so an offset of 3 in a run "abc" becomes 2; an empty run gives -1, which
     * the last check raises to 0. On a shape the offset is capped at 1.
     */
    private void clampCaret() {
        TextRow row = ((TextRow) rows.get(caret.row));

        if (caret.element >= row.items.size()) {
            caret.element = row.items.size() - 1;
        }
        if (caret.element < 0) {
            caret.element = 0;
        }

        Object currentElement = row.items.get(caret.element);

        if (currentElement instanceof StyledText) {
            StyledText t = ((StyledText) row.items.get(caret.element));

            if (caret.offset >= t.style.text.length()) {
                caret.offset = t.style.text.length() - 1;
            }
        } else {
            if (caret.offset > 1) {
                caret.offset = 1;
            }
        }
        if (caret.offset < 0) {
            caret.offset = 0;
        }
    }

    protected void onPageDown(KeyEvent event) {

    }

    protected void onPageUp(KeyEvent event) {

    }

    /**
     * Forward delete. Selected floating shapes or a text range are deleted as they are; otherwise
     * the next step to the right becomes the range. A "{%" right at the caret with more than two
     * characters left makes the whole expression the range: in "{%x%}" with the caret at 0, the
     * caret steps to 1 and collectTextRun selects offsets 0 to 5.
     */
    protected void deleteSelected() {
        boolean selected = false;

        for (int i = 0; i < floatingShapes.size(); ++i) {
            CanvasElement shape = (CanvasElement) floatingShapes.get(i);

            if (shape.selected) {
                selected = true;
                break;
            }
        }
        if (!selection.hasRange() && !selected) {
            anchor.copyFrom(caret);

            boolean moved = false;
            Object elem = getCurrentElement();

            if (elem instanceof StyledText) {
                StyledText text = (StyledText) elem;

                if (text.style.text.length() - caret.offset > 2 && text.style.text.substring(caret.offset, caret.offset + 2).equals("{%")) {
                    caret.offset++;
                    collectTextRun(true);
                    moved = true;
                }
            }
            if (!moved) {
                moveCaretRight();
                setSelectionRange(caret, anchor);
            }
        }
        caret.copyFrom(selection.start);
        // Deletes both the text range and the selected floating shapes, then refreshes the editor.
        deleteSelectionAndShapes();
        frame.refreshView();
        syncCursorView();
        repaint();
    }

    /**
     * Character input. Enter splits the paragraph, Tab over a range changes indents, and a
     * printable character replaces the selection and goes in at the caret.
     */
    protected void onKeyTyped(KeyEvent event) {
        if (rows.size() == 0) {
            return;
        }
        char ch = event.getKeyChar();

        // Enter: a new TextHolder with the current paragraph's attributes goes right after it in
        // paragraphs, and extractFrom moves the items from the caret on into a new row belonging
        // to it.
        if (ch == '\n') {
            TextRow row = getCurrentRow();
            TextHolder newCol = new TextHolder(frame, createDocument());
            TextHolder column = row.column;

            paragraphs.add(paragraphs.indexOf(column) + 1, newCol);
            newCol.copyAttributes(column);
            TextRow newRow = new TextRow(newCol);
            Object focused = getCurrentElement();

            if (focused instanceof StyledText) {
                adjustCaretForBraces((StyledText) focused);
            }
            newRow.items = row.extractFrom(caret.element, caret.offset);
            // If nothing followed the caret, the new paragraph is empty: it does not keep with the
            // next one, and after a heading it becomes body text. Otherwise the old paragraph
            // stops keeping with the next one.
            if (newRow.items.size() == 1 && newRow.items.get(0) instanceof StyledText && ((StyledText) newRow.items.get(0)).style.text.length() == 0) {
                newCol.attrs.keepWithNext = false;
                // an empty paragraph after a heading falls back to body text
                if (column.attrs.heading > 0) {
                    TextElement style = ((StyledText) newRow.items.get(0)).style;

                    // Body text means a plain font at the default size, outline type 4 and heading
                    // level 0; the ribbon shows the new style.
                    style.font = new Font(style.font.getName(), Font.PLAIN, TextElement.defaultFontSize);
                    newCol.attrs.outlineType = 4;
                    frame.ribbon.showStyle((StyledText) newRow.items.get(0));
                    newCol.attrs.heading = 0;
                }
            } else {
                column.attrs.keepWithNext = false;
            }
            // With the caret before a shape (offset 0), that entry is removed from the current
            // row; pasteText and pasteShape take the same step after extractFrom.
            if (focused instanceof CanvasElement) {
                if (caret.offset == 0) {
                    getCurrentRow().items.remove(caret.element);
                }
            }
            // Wrapped rows that followed the caret row still name the old paragraph; they are
            // moved over to the new one until a row of another paragraph comes.
            rows.add(row.row + 1, newRow);
            for (int k = row.row + 2; k < rows.size(); ++k) {
                TextRow aRow = (TextRow) rows.get(k);

                if (aRow.column.equals(column)) {
                    aRow.column = newCol;
                } else {
                    break;
                }
            }
            // Both paragraphs are laid out again, and the caret goes to the start of the row after
            // the old caret row.
            relayoutParagraph(column);
            relayoutParagraph(newCol);
            frame.refreshView();
            this.repaint();
            ++caret.row;
            caret.element = 0;
            caret.offset = 0;
            // tab typed over a multi-row selection changes the indent of the paragraphs
        } else if (ch == '\t' && selection.hasRange()) {

            // The selection ends are saved as paragraph index and character offset, since relayout
            // renumbers rows and items; they are restored from these afterwards.
            Point startPoint = toGridPoint(selection.start);
            Point endPoint = toGridPoint(selection.end);
            // Tab indents by 10 and Shift+Tab by -10. The set makes a paragraph spanning several
            // rows change only once.
            int delta = event.isShiftDown() ? -10 : 10;
            HashSet columns = new HashSet();

            for (int k = selection.start.row; k <= selection.end.row; ++k) {
                if (!columns.contains(((TextRow) rows.get(k)).column)) {
                    TextHolder col = ((TextRow) rows.get(k)).column;

                    col.setIndent(col.getIndent() + delta);
                    columns.add(col);
                }
            }
            for (Iterator i = columns.iterator(); i.hasNext();) {
                TextHolder col = (TextHolder) i.next();

                relayoutParagraph(col);
            }
            columns.clear();
            setSelectionRange(fromGridPoint(startPoint), fromGridPoint(endPoint));
            caret.copyFrom(selection.start);
            this.repaint();

        } else if (event.isControlDown() || event.isAltDown() || ch == '\33' || ch == KeyEvent.VK_BACK_SPACE ||
                ch == KeyEvent.VK_DELETE) {
            // not a printable character

        } else {
            // Control, Alt, ESC, backspace (8) and delete (127) characters fall into the empty
            // branch above and are handled by onKeyPressed. A printable character first replaces
            // the selection.
            deleteSelection();
            Object elem = getCurrentElement();

            if (elem instanceof StyledText) {
                // an opening bracket is typed together with its closing bracket
                if (OPEN_BRACKETS.indexOf(ch) >= 0) {
                    ((StyledText) elem).insertText(caret.offset, String.valueOf(ch) + CLOSE_BRACKETS.charAt(OPEN_BRACKETS.indexOf(ch)));
                    // '#' also opens the completion popup for "#". After the pair is inserted the
                    // caret moves right once, so it ends between the two characters.
                    if (ch == '#') {
                        CompletionPopup c = new CompletionPopup(frame);

                        c.showCompletion(this, "#", cursorView.getX(), cursorView.getY() + cursorView.getHeight());
                    }
                } else if (ch == '.') {
                    // A '.' opens completion with the run's text before the caret as prefix, and
                    // then goes into the run.
                    CompletionPopup c = new CompletionPopup(frame);

                    c.showCompletion(this, ((StyledText) elem).getText().substring(0, caret.offset), cursorView.getX(), cursorView.getY() +
                            cursorView.getHeight());
                    ((StyledText) elem).insertText(caret.offset, ".");
                } else {
                    ((StyledText) elem).insertChar(caret.offset, ch);
                }
                // The paragraph is laid out again before the caret moves, so moveCaretRight sees
                // the new text length.
                ensureParagraphListed();
                frame.refreshView();
                moveCaretRight();
            } else {

                // With the caret on a shape, the character starts a new run after the shape
                // (offset 1) or before it (offset 0), and the caret ends after the character.
                TextRow row = getCurrentRow();
                StyledText text = new StyledText(row.column, createDocument());

                text.insertChar(0, event.getKeyChar());
                if (caret.offset == 1) {
                    row.items.add(caret.element + 1, text);
                    ++caret.element;
                } else {
                    row.items.add(caret.element, text);
                }
                caret.offset = 1;
                ensureParagraphListed();
                frame.refreshView();
            }
            anchor.copyFrom(caret);
            this.repaint();
        }
        syncCursorView();
    }

    // rebuilds the paragraph list from the rows, then lays the rows out again
    protected void layoutRows() {
        // Rows not built yet (a document just set): they come from the paragraphs first, and
        // without room for rows the paragraphs stay as they are.
        if (rows.isEmpty()) {
            buildRows();
            if (rows.isEmpty()) {
                return;
            }
        }
        // Paragraphs are rebuilt in row order: consecutive rows of one paragraph pour their items
        // into it, and a paragraph without rows drops out of the list.
        paragraphs.clear();

        TextHolder parag = null;

        for (int k = 0; k < rows.size(); ++k) {
            TextRow row = (TextRow) rows.get(k);

            if ((parag != null) && parag.equals(row.column)) {
                parag.children.addAll(row.items);
            } else {
                parag = row.column;
                parag.children.clear();
                parag.children.addAll(row.items);
                paragraphs.add(parag);
            }
        }

        // Children are normalized before the rows are laid out again from the rebuilt list.
        refreshAllParagraphs();
        buildRows();

    }

    /**
     * The block height for layoutWrappedRows, compared against summed row heights. A negative
     * value, as here, keeps all rows in one block and lets buildRows place embedded shapes.
     */
    protected int getWrapWidth() {
        return -1;
    }

    /**
     * Makes sure the caret's paragraph is in paragraphs, then lays it out again. A new paragraph
     * goes right after the paragraph of the nearest earlier row that belongs to another paragraph,
     * or first when there is none.
     */
    protected void ensureParagraphListed() {
        TextHolder column = getCurrentRow().column;

        if (paragraphs.indexOf(column) < 0) {
            int parIndex = 0;

            for (int i = caret.row - 1; i >= 0; --i) {
                if (((TextRow) rows.get(i)).column != column) {
                    parIndex = paragraphs.indexOf(((TextRow) rows.get(i)).column);
                    ++parIndex;
                    break;
                }
            }
            paragraphs.add(parIndex, column);
        }
        relayoutParagraph(getCurrentRow().column);
    }

    /**
     * Rebuilds one paragraph's rows: the items of its consecutive rows become its children again,
     * those rows are removed, and the new lines go in where the first one was. At least one row of
     * parag must be in rows; with none, first stays -1 and rows.addAll(-1, ...) throws
     * IndexOutOfBoundsException.
     */
    protected void relayoutParagraph(TextHolder parag) {
        parag.children.clear();
        int first = -1;

        for (int k = 0; k < rows.size(); ++k) {
            TextRow row = (TextRow) rows.get(k);

            if (row.column == parag) {
                if (first == -1) {
                    first = k;
                }
                parag.children.addAll(row.items);
                // k steps back because the removal shifted the next row to index k.
                rows.remove(k);
                k--;
            } else if (first != -1) {
                break;
            }
        }
        parag.normalizeChildren();
        rows.addAll(first, parag.layoutLines(getViewWidth()));
        // Renumbers every row and sets its top.
        layoutWrappedRows();
    }

    /**
     * Lays out every paragraph from scratch at the view width; each row gets its index and a top
     * that runs on from getTopOffset.
     */
    protected void buildRows() {
        // While the item is narrower than 40 pixels, for instance before it is first sized,
        // nothing changes and any existing rows stay.
        if (getWidth() < 40) {
            return;
        }
        rows.clear();
        int top = getTopOffset();

        for (int k = 0; k < paragraphs.size(); ++k) {
            ArrayList list = ((TextHolder) paragraphs.get(k)).layoutLines(getViewWidth());

            for (int h = 0; h < list.size(); ++h) {
                TextRow row = (TextRow) list.get(h);

                row.row = rows.size();
                row.top = top;
                top += row.rowHeight;
                rows.add(row);
                // Without block wrapping, embedded shapes are placed along their row from left to
                // right. A shape advances x by its width less both margins, since its bounds
                // include the margin on each side: a width of 58 with margin 4 advances 50.
                if (getWrapWidth() < 0) {
                    int x = row.left + row.offset + getLeftOffset();

                    for (int i = 0; i < row.items.size(); ++i) {
                        Object item = row.items.get(i);

                        if (item instanceof CanvasElement) {
                            ((CanvasElement) item).placeInRow(x, top - row.rowHeight, row.rowHeight);
                            x += ((CanvasElement) item).getWidth() - frame.getMargin() * 2;
                        } else if (item instanceof StyledText) {
                            x = (int) (x + ((StyledText) item).getWidth3());
                        }
                    }
                }
            }
        }
        // The tops set above are worked out again there.
        layoutWrappedRows();
    }

    /**
     * Assigns each row its index and top. With a positive getWrapWidth the rows fall into blocks
     * whose summed heights stay within that value, each block's tops restarting at 0, and
     * lineStarts records the first and last row of each. Otherwise all rows form one block stacked
     * from getTopOffset.
     */
    private void layoutWrappedRows() {
        if (getWrapWidth() > 0) {
            TextHolder column = null;
            int top = getTopOffset();

            lineStarts.clear();

            Point startPoint = new Point(0, 0);

            lineStarts.add(startPoint);
            for (int k = 0; k < rows.size(); ++k) {
                TextRow row = (TextRow) rows.get(k);

                row.row = k;
                // Leaving a paragraph marked justified (the "breakPage" property) also starts a
                // new block.
                if (column != null && row.column != column && column.isJustified()) {
                    top = 0;
                    startPoint.y = k - 1;

                    if (k < rows.size()) {
                        startPoint = new Point(k, 0);
                        lineStarts.add(startPoint);
                    }
                }
                int delta = top + row.rowHeight;

                // Example with block height 100 and rows 40 high: tops 0 and 40, then 80 + 40
                // exceeds 100, so the third row opens a new block at top 0 and the first block
                // ends at row 1. A row taller than the block height gets a negative top, the block
                // height minus its own height.
                if (delta > getWrapWidth()) {
                    if (row.rowHeight > getWrapWidth()) {
                        row.top = getWrapWidth() - row.rowHeight;
                    } else {
                        row.top = 0;
                    }
                    top = row.rowHeight;
                    startPoint.y = k - 1;
                    startPoint = new Point(k, 0);
                    lineStarts.add(startPoint);
                } else {
                    row.top = top;
                    top += row.rowHeight;
                }
                column = row.column;
            }
            // The last block ends at the last row.
            startPoint.y = rows.size() - 1;
        } else {
            lineStarts.clear();
            Point startPoint = new Point(0, rows.size() - 1);

            lineStarts.add(startPoint);
            int top = getTopOffset();

            for (int k = 0; k < rows.size(); ++k) {
                TextRow row = (TextRow) rows.get(k);

                row.row = k;
                row.top = top;
                top += row.rowHeight;
            }
            // Vertical alignment, applied only when the rows leave room. With height 200, rows
            // totalling 120, margin 4 and no extra space, "center" shifts every row by (200 - 120)
            // / 2 - 4 = 36 and "bottom" by 200 - 120 - 4 = 76.
            if (!verticalAlign().equals("top") && top < getHeight()) {
                int dy = 0;

                if (verticalAlign().equals("center")) {
                    dy = (getHeight() - top - getExtraSpace()) / 2 - frame.getMargin();
                } else if (verticalAlign().equals("bottom")) {
                    dy = getHeight() - top - frame.getMargin() - getExtraSpace();
                }
                for (int k = 0; k < rows.size(); ++k) {
                    TextRow row = (TextRow) rows.get(k);

                    row.top += dy;
                }
            }
        }

    }

    /**
     * Space taken off the free height by vertical alignment; 0 here.
     */
    protected int getExtraSpace() {
        return 0;
    }

    /**
     * Runs normalizeChildren on every paragraph before buildRows lays them out.
     */
    private void refreshAllParagraphs() {
        for (int k = 0; k < paragraphs.size(); ++k) {
            TextHolder p = (TextHolder) paragraphs.get(k);

            p.normalizeChildren();
        }
    }

    /**
     * Applies a shape property to every selected embedded and floating shape. With none selected
     * it goes to this item itself when it is a shape, or to a DocumentView's backPage; any other
     * item is only repainted.
     */
    public void setShapeProperty(String propName, Object value) {
        boolean done = false;

        for (int k = 0; k < embeddedShapes.size(); ++k) {
            CanvasElement shape = (CanvasElement) embeddedShapes.get(k);

            if (shape.selected) {
                done = true;
                applyPropertyToShape(shape, propName, value);
            }
        }

        for (int k = 0; k < floatingShapes.size(); ++k) {
            CanvasElement shape = (CanvasElement) floatingShapes.get(k);

            if (shape.selected) {
                done = true;
                applyPropertyToShape(shape, propName, value);
            }
        }
        if (!done) {
            if (this instanceof CanvasElement) {
                applyPropertyToShape((CanvasElement) this, propName, value);
            } else if (this instanceof DocumentView) {
                applyPropertyToShape(((DocumentView) this).backPage, propName, value);
            }
        }
        this.repaint();
    }

    /**
     * Property names are matched in order, and an unknown name changes nothing. A name starting
     * with ":" sets the raw element attribute named by the rest, so ":border" sets "border".
     */
    protected static void applyPropertyToShape(CanvasElement shape, String propName, Object value) {

        if (propName.equals("color")) {
            shape.setLineColor((Color) value);
        } else if (propName.equals("fillColor")) {
            // A manual fill color drops any fill color expression unless that expression starts
            // with "$".
            if (!shape.element.fillColorExpr.startsWith("$")) {
                shape.element.fillColorExpr = "";
            }
            shape.setFillColor((Color) value);
        } else if (propName.equals("fillColor2")) {
            shape.setFillColor2((Color) value);
            // A second fill color switches gradual mode on when it is off; a gradual value above 0
            // with no fill color gets light gray as the first color.
            if (shape.getGradual() == 0) {
                applyPropertyToShape(shape, "gradual", "1");
            }

        } else if (propName.equals("dashStyle")) {
            shape.setDashStyle((String) value);

        } else if (propName.equals("lineWeight")) {
            shape.setLineWeight(Double.parseDouble((String) value));
        } else if (propName.equals("sizeType")) {
            shape.setSizeType((String) value);
        } else if (propName.equals("align")) {
            shape.setAlign((String) value);
            shape.layoutRows();
        } else if (propName.equals("gradual")) {
            int grad = NumberParser.parseInt(value);

            shape.setGradual(grad);
            if (grad > 0 && shape.getFillColor() == null) {
                shape.setFillColor(Color.LIGHT_GRAY);
            }
        } else if (propName.equals("line")) {
            shape.setLineStyle((String) value);
        } else if (propName.equals("strokeImg")) {
            shape.element.strokeImg = (String) value;
        } else if (propName.equals("fillImg")) {
            shape.setProperty("fillImg", value);
        } else if (propName.equals("filter")) {
            shape.element.filter = (String) value;
        } else if (propName.equals("filterParam")) {
            shape.element.filterParam = (String) value;
        } else if (propName.equals("column")) {
            shape.element.column = NumberParser.parseInt(value);
        } else if (propName.equals("rotate")) {
            shape.element.rotate = NumberParser.parseInt(value);
        } else if (propName.equals("arc")) {
            // "arc" sets the element's roundness.
            shape.element.roundness = NumberParser.parseInt(value);
        } else if (propName.startsWith(":")) {
            shape.element.setAttribute(propName.substring(1), value);
        }
    }

    /**
     * Applies a paragraph property through the paragraph of every row, so a paragraph spanning
     * several rows gets the same value more than once, then rebuilds paragraphs and rows.
     */
    public void applyProperty(String propName, Object value) {
        for (int k = 0; k < rows.size(); ++k) {
            TextRow row = (TextRow) rows.get(k);

            applyPropertyToParagraph(row.column, propName, value);
        }
        layoutRows();
        this.repaint();
    }

    /**
     * Values come as strings or objects depending on the property. "breakPage" sets the justified
     * flag that layoutWrappedRows uses to start a new block, and Boolean.valueOf gives true only
     * for "true" in any letter case.
     */
    protected void applyPropertyToParagraph(TextHolder parag, String propName, Object value) {

        if (propName.equals("lineSpacing")) {
            parag.setLineSpacing(NumberParser.parseInt((String) value));

        } else if (propName.equals("indent")) {
            parag.setIndent(NumberParser.parseInt((String) value));
        } else if (propName.equals("align")) {
            parag.setAlign((String) value);
        } else if (propName.equals("breakPage")) {
            parag.setJustified(Boolean.valueOf(value.toString()).booleanValue());
        } else if (propName.equals("heading")) {
            parag.attrs.heading = NumberParser.parseInt(value);
        } else if (propName.equals("prefix")) {
            parag.attrs.prefix = value.toString();
        } else if (propName.equals("backColor")) {
            parag.attrs.backColor = (Color) value;
        } else if (propName.startsWith(":")) {
            parag.attrs.setAttribute(propName.substring(1), value);
        }
    }

    /**
     * Applies a text property. With a range, its ends are first widened over any {...} expression
     * they cut, the runs at the ends are split so only the selected part changes, and everything
     * between is styled. Selected floating shapes get it over their whole content. With neither,
     * the caret's equally styled run, or the shape at the caret, gets it.
     */
    public void applyTextProperty(String propName, Object value) {
        boolean done = false;

        if (selection.hasRange()) {
            done = true;
            TextRow row = (TextRow) rows.get(selection.start.row);

            // a selection must not cut through a {...} expression
            if (row.items.get(selection.start.element) instanceof StyledText) {
                // Example "ab{cd}e" with start 4: after 4 the next '}' (at 5) comes before any
                // '{', and the text before 4 holds a '{' at 2, so the start moves back to 2.
                String content = ((StyledText) row.items.get(selection.start.element)).style.text;
                int open = content.indexOf("{", selection.start.offset);
                int close = content.indexOf("}", selection.start.offset);

                if (close > 0 && (open < 0 || open > close)
                        && content.substring(0, selection.start.offset).indexOf("{") >= 0) {
                    selection.start.offset = content.substring(0, selection.start.offset).lastIndexOf("{");
                }
            }
            row = (TextRow) rows.get(selection.end.row);
            if (row.items.get(selection.end.element) instanceof StyledText) {
                StyledText elem = ((StyledText) row.items.get(selection.end.element));
                String content = elem.style.text;
                int open = content.indexOf("{", selection.end.offset);
                int close = content.indexOf("}", selection.end.offset);

                // The end moves past the next '}' when no '{' comes first; in "ab{cd}e" an end of
                // 3 becomes 6.
                if (close > 0 && (open < 0 || open > close)) {
                    selection.end.offset = elem.style.text.indexOf("}", selection.end.offset) + 1;
                }
            }

            // Grid points (paragraph, character) survive the splits below, which shift item
            // indexes; the selection is restored from them at the end.
            Point startPoint = toGridPoint(selection.start);
            Point endPoint = toGridPoint(selection.end);

            if (selection.start.row != selection.end.row) {
                TextRow startRow = (TextRow) rows.get(selection.start.row);

                if (startRow.items.get(selection.start.element) instanceof StyledText) {
                    StyledText text = (StyledText) startRow.items.get(selection.start.element);
                    // The start run is split: "hello" with start offset 2 keeps "he", and a styled
                    // copy holding "llo" goes right after it.
                    StyledText text2 = new StyledText(text);

                    text2.setText(text.getText().substring(selection.start.offset));
                    startRow.items.add(selection.start.element + 1, text2);
                    text2.setProperty(propName, value);
                    text.setText(text.getText().substring(0, selection.start.offset));
                    text.resetSelection();
                }
                // Starts at start.element + 2 to skip both the original run and the tail just
                // inserted after it; a start shape inserts nothing and is styled itself.
                for (int h = selection.start.element + (startRow.items.get(selection.start.element) instanceof StyledText ? 2 : 0); h < startRow.items.size(); ++h) {
                    Object elem = startRow.items.get(h);

                    if (elem instanceof CanvasElement) {
                        ((CanvasElement) elem).setProperty(propName, value);
                    } else {
                        ((StyledText) elem).setProperty(propName, value);
                    }
                }

                // The end run is split the other way: a styled copy of its head goes in front of
                // it and the run keeps its tail. The loop below then styles the items before that
                // head, which kept their indexes.
                TextRow endRow = (TextRow) rows.get(selection.end.row);

                if (endRow.items.get(selection.end.element) instanceof StyledText) {
                    StyledText text = (StyledText) endRow.items.get(selection.end.element);
                    StyledText text3 = new StyledText(text);

                    text3.setText(text.getText().substring(0, selection.end.offset));
                    text3.setProperty(propName, value);
                    endRow.items.add(selection.end.element, text3);
                    text.setText(text.getText().substring(selection.end.offset));
                }
                for (int h = 0; h < selection.end.element; ++h) {
                    Object elem = endRow.items.get(h);

                    if (elem instanceof CanvasElement) {
                        ((CanvasElement) elem).setProperty(propName, value);
                    } else {
                        ((StyledText) elem).setProperty(propName, value);
                    }
                }

                // Rows strictly between start and end are styled whole.
                for (int i = selection.start.row + 1; i < selection.end.row; ++i) {
                    row = (TextRow) rows.get(i);
                    for (int k = 0; k < row.items.size(); ++k) {
                        Object elem = row.items.get(k);

                        if (elem instanceof CanvasElement) {
                            ((CanvasElement) elem).setProperty(propName, value);
                        } else {
                            ((StyledText) elem).setProperty(propName, value);
                        }
                    }
                }
                // Each paragraph touched is laid out once.
                HashSet columns = new HashSet();

                for (int i = selection.start.row; i <= selection.end.row && i < rows.size(); ++i) {
                    TextRow textRow = (TextRow) rows.get(i);

                    if (!columns.contains(textRow.column)) {
                        columns.add(textRow.column);
                    }
                }
                for (Iterator iterator = columns.iterator(); iterator.hasNext();) {
                    TextHolder textColumn = (TextHolder) iterator.next();

                    relayoutParagraph(textColumn);
                }
                columns.clear();

            } else {
                row = (TextRow) rows.get(selection.start.row);

                if (selection.start.element != selection.end.element) {
                    int shift = 0;

                    if (row.items.get(selection.start.element) instanceof StyledText) {
                        StyledText text2 = (StyledText) row.items.get(selection.start.element);
                        StyledText text = new StyledText(text2);

                        text.setText(text2.getText().substring(selection.start.offset));
                        text.setProperty(propName, value);
                        text2.setText(text2.getText().substring(0, selection.start.offset));
                        row.items.add(selection.start.element + 1, text);
                        text2.resetSelection();
                        shift = 1;

                    } else if (row.items.get(selection.start.element) instanceof CanvasElement) {
                        CanvasElement shape = (CanvasElement) row.items.get(selection.start.element);

                        shape.setProperty(propName, value);

                    }

                    // Uses end.element + shift because splitting a start run inserted one item,
                    // which shifted the end item right by one; a start shape inserts nothing.
                    if (selection.end.element + shift < row.items.size()) {
                        if ((row.items.get(selection.end.element + shift) instanceof StyledText)) {
                            StyledText text2 = (StyledText) row.items.get(selection.end.element + shift);
                            StyledText text = new StyledText(text2);

                            text.setText(text2.getText().substring(0, selection.end.offset));
                            text.setProperty(propName, value);
                            text2.setText(text2.getText().substring(selection.end.offset));
                            row.items.add(selection.end.element + shift, text);
                            text2.resetSelection();

                        } else if ((row.items.get(selection.end.element + shift) instanceof CanvasElement)) {
                            ((CanvasElement) row.items.get(selection.end.element + shift)).setProperty(propName, value);
                        }

                    }
                    // Styles the original items strictly between start and end. After the
                    // insertions these sit at start.element + 1 + shift up to end.element + shift - 1.
                    for (int k2 = selection.start.element + 1 + shift; k2 < selection.end.element + shift; ++k2) {
                        Object elem = row.items.get(k2);

                        if (elem instanceof CanvasElement) {
                            ((CanvasElement) elem).setProperty(propName, value);
                        } else {
                            ((StyledText) elem).setProperty(propName, value);
                        }
                    }
                } else if (row.items.get(selection.start.element) instanceof StyledText) {
                    // Start and end in one run: it becomes head, styled middle and tail, so
                    // "hello" selected from 1 to 4 gives "h", a styled "ell" and "o".
                    StyledText text2 = (StyledText) row.items.get(selection.start.element);
                    StyledText text = new StyledText(text2);

                    text.setText(text2.getText().substring(selection.start.offset, selection.end.offset));
                    text.setProperty(propName, value);
                    StyledText text3 = new StyledText(text2);

                    text3.setText(text2.getText().substring(selection.end.offset));
                    text2.setText(text2.getText().substring(0, selection.start.offset));
                    row.items.add(selection.start.element + 1, text);
                    row.items.add(selection.start.element + 2, text3);
                    text2.resetSelection();

                    // The caret moves into the middle run with its offset reduced by
                    // anchor.offset; the restore below then puts it at the selection start.
                    caret.element += 1;
                    caret.offset -= anchor.offset;
                }
                ensureParagraphListed();
            }
            // Restored from the saved grid points, because the splits changed element indexes; the
            // caret goes to the start.
            setSelectionRange(fromGridPoint(startPoint), fromGridPoint(endPoint));
            caret.copyFrom(selection.start);
        }
        for (int i = 0; i < floatingShapes.size(); ++i) {
            CanvasElement shape = (CanvasElement) floatingShapes.get(i);

            if (shape.selected) {
                done = true;
                // Selected floating shapes take the property over all their content, with or
                // without a text range.
                shape.applyPropertyToAll(propName, value);
            }
        }
        if (!done) {
            Object elem = getCurrentElement();

            if (elem instanceof StyledText) {
                // getSelectedRun marks the caret's run as a range on the way, and
                // clearSelectionFlags removes that mark again.
                ArrayList selectedRun = getSelectedRun();

                for (int h = 0; h < selectedRun.size(); ++h) {
                    ((StyledText) selectedRun.get(h)).setProperty(propName, value);
                }
                ensureParagraphListed();
                clearSelectionFlags();

            } else if (elem instanceof CanvasElement) {
                ((CanvasElement) elem).setProperty(propName, value);
            }
        }
        syncCursorView();
        repaint();
    }

    /**
     * The text runs in the selection (start to end, across rows); without a range, the run at the
     * caret.
     */
    public ArrayList getSelectedElements() {
        ArrayList list = new ArrayList();
        // The hasRange test sits in the loop condition, so without a range the scan is skipped and
        // only the caret-run fallback below applies.
        for (int r = selection.start.row; selection.hasRange() && r <= selection.end.row && r < rows.size(); r++) {
            TextRow row = (TextRow) rows.get(r);
            int from = r == selection.start.row ? selection.start.element : 0;
            int to = r == selection.end.row ? selection.end.element : row.items.size() - 1;
            for (int k = from; k <= to && k < row.items.size(); k++) {
                Object item = row.items.get(k);
                if (item instanceof StyledText && !list.contains(item)) {
                    list.add(item);
                }
            }
        }
        if (list.isEmpty() && getCurrentElement() instanceof StyledText) {
            list.add(getCurrentElement());
        }
        return list;
    }

    /**
     * Collects the run without select mode; collectTextRun still marks the caret's whole run as
     * the selection before collecting.
     */
    protected ArrayList getSelectedRun() {
        return collectTextRun(false);
    }

    // collects the run of equally styled text around the caret; in select mode the run, or the
    // {%...%} expression under the caret, becomes the selection
    protected ArrayList collectTextRun(boolean selectMode) {
        // The caret has to be on a run, since the cast fails on a shape. The caret's run is first
        // selected whole.
        StyledText element = (StyledText) getCurrentElement();
        TextPos start = new TextPos();

        start.copyFrom(caret);
        TextPos end = new TextPos();

        end.copyFrom(caret);
        start.offset = 0;
        end.offset = element.style.text.length();
        setSelectionRange(start, end);
        repaint();
        TextHolder column = getCurrentRow().column;
        ArrayList forward = new ArrayList();

        // A run cut by line wrapping continues in neighbouring rows of the same paragraph. Only
        // when the caret's run is first in its row does the scan go back through earlier rows of
        // that paragraph, taking items from each row's end while they are runs of the same style;
        // the first other item stops it.
        if (caret.element == 0 && caret.row > 0) {
            boolean stop = false;

            for (int k = caret.row - 1; k >= 0; --k) {
                TextRow frontRow = (TextRow) rows.get(k);

                if (frontRow.column == column && frontRow.items.size() > 0) {
                    int item = frontRow.items.size() - 1;

                    for (int h = item; h >= 0; --h) {
                        if ((frontRow.items.get(h) instanceof StyledText) &&
                                ((StyledText) frontRow.items.get(h)).isSameStyle(element)) {
                            if (selectMode) {
                                start.row = k;
                                start.element = h;
                                start.offset = 0;
                            }
                            forward.add(0, frontRow.items.get(h));
                        } else {
                            stop = true;
                            break;
                        }
                    }
                    if (stop) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        forward.add(element);
        // The same forward, starting only from the last item of the row and taking items from the
        // start of each following row.
        if (caret.element == getCurrentRow().items.size() - 1 && caret.row < rows.size() - 1) {
            boolean stop = false;

            for (int k = caret.row + 1; k < rows.size(); ++k) {
                TextRow frontRow = (TextRow) rows.get(k);

                if (frontRow.column == column && frontRow.items.size() > 0) {
                    for (int h = 0; h < frontRow.items.size(); ++h) {
                        if ((frontRow.items.get(h) instanceof StyledText) &&
                                ((StyledText) frontRow.items.get(h)).isSameStyle(element)) {
                            if (selectMode) {
                                end.row = k;
                                end.element = h;
                                end.offset = ((StyledText) frontRow.items.get(h)).style.text.length();
                            }
                            forward.add(frontRow.items.get(h));
                        } else {
                            stop = true;
                            break;
                        }
                    }
                    if (stop) {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        // Select mode: the texts of the run are joined, and the {%...%} expression holding the
        // caret, if there is one, becomes the selection instead of the whole run.
        if (selectMode) {
            StringBuffer str = new StringBuffer();

            for (int k = 0; k < forward.size(); ++k) {
                str.append(((StyledText) forward.get(k)).style.text);
            }

            String content = str.toString();
            int open = content.indexOf("{%");
            int close = content.indexOf("%}", open);

            if (open >= 0 && close > 0) {
                int adjust = 0;

                // adjust is the caret's character position in the joined text: the lengths of the
                // items from start up to the caret's item, plus caret.offset.
                for (int k = start.row; k <= caret.row; ++k) {
                    TextRow scanRow = (TextRow) rows.get(k);

                    for (int h = (k == start.row ? start.element : 0); h < (k == caret.row ? caret.element + 1 :
                            scanRow.items.size()); ++h) {
                        if (k >= caret.row && h >= caret.element) {
                            adjust += caret.offset;
                            break;
                        } else {
                            adjust += ((StyledText) scanRow.items.get(h)).style.text.length();
                        }
                    }
                }

                // Expressions are tried left to right until one begins past the caret. The one
                // holding the caret, after its "{%" begins and before its "%}" ends, has its ends
                // mapped back to items. Example: one run "a{%x%}b" with the caret at 3 gives open
                // 1 and close 4, so offsets 1 to 6, "{%x%}", are selected.
                while (open >= 0 && close > 0 && adjust >= open) {
                    if (adjust > open && adjust < close + 2) {
                        int index = 0;

                        for (int k = start.row; k <= end.row; ++k) {
                            TextRow expandRow = (TextRow) rows.get(k);

                            for (int h = (k == start.row ? start.element : 0); h < (k == end.row ? end.element + 1 :
                                    expandRow.items.size()); ++h) {
                                if (k == end.row && h == end.element) {
                                    if (index < open && index + end.offset > open) {
                                        start.copyFrom(new TextPos(k, h, open - index));
                                    }
                                    if (index < close + 2 && index + end.offset > close + 1) {
                                        end.copyFrom(new TextPos(k, h, close + 2 - index));
                                    } else {
                                        index += end.offset;
                                    }
                                    break;
                                } else {
                                    int len = ((StyledText) expandRow.items.get(h)).style.text.length();

                                    if (index < open && index + len > open) {
                                        start.copyFrom(new TextPos(k, h, open - index));
                                    }
                                    if (index < close && index + len > close + 1) {
                                        end.copyFrom(new TextPos(k, h, close + 2 - index));
                                        break;
                                    }
                                    index += len;
                                }
                            }
                        }
                        break;
                    }
                    open = content.indexOf("{%", close + 2);
                    close = content.indexOf("%}", open);
                }
            }
            setSelectionRange(start, end);
            repaint();
        }

        return forward;
    }

    /**
     * Applies a paragraph property. "breakPage" goes only to the caret's paragraph. For other
     * names a range changes the paragraph of each of its rows, selected floating shapes get it,
     * and with neither the caret's paragraph gets it.
     */
    public void applyPropertyToRange(String propName, Object value) {
        if (propName.equals("breakPage")) {
            getCurrentRow().column.setJustified(Boolean.valueOf(value.toString()).booleanValue());
            ensureParagraphListed();
        } else {
            boolean done = false;

            if (selection.hasRange()) {
                done = true;
                // Grid points carry the range across the relayouts below.
                Point startPoint = toGridPoint(selection.start);
                Point endPoint = toGridPoint(selection.end);

                for (int k = selection.start.row; k <= selection.end.row && k < rows.size(); ++k) {
                    TextRow selectedRow = (TextRow) rows.get(k);

                    applyPropertyToParagraph(selectedRow.column, propName, value);
                    relayoutParagraph(selectedRow.column);
                }
                setSelectionRange(fromGridPoint(startPoint), fromGridPoint(endPoint));
                caret.copyFrom(selection.start);
            }
            for (int k = 0; k < floatingShapes.size(); ++k) {
                CanvasElement shape = (CanvasElement) floatingShapes.get(k);

                if (shape.selected) {
                    done = true;
                    shape.applyProperty(propName, value);
                }
            }
            if (!done) {
                applyPropertyToParagraph(getCurrentRow().column, propName, value);
                ensureParagraphListed();
            }
        }
        syncCursorView();
        this.repaint();
    }

    /**
     * Sets a text property on every item of every row, runs and shapes alike, then rebuilds the
     * layout.
     */
    public void applyPropertyToAll(String propName, Object value) {
        for (int k = 0; k < rows.size(); ++k) {
            TextRow row = (TextRow) rows.get(k);

            for (int h = 0; h < row.items.size(); ++h) {
                Object elem = row.items.get(h);

                if (elem instanceof CanvasElement) {
                    ((CanvasElement) elem).setProperty(propName, value);
                } else {
                    ((StyledText) elem).setProperty(propName, value);
                }
            }
        }
        layoutRows();
        this.repaint();
    }

    /**
     * Stores a range and marks its items: a run gets a character selection, a shape its selected
     * flag. The ends may come in either order, and they are copied, so later changes to the passed
     * positions, often the caret, do not move the range.
     */
    protected void setSelectionRange(TextPos startPos, TextPos endPos) {

        if (selection.hasRange()) {
            clearSelectionFlags();
        }
        if (startPos.compareTo(endPos) > 0) {
            TextPos temp = startPos;

            startPos = endPos;
            endPos = temp;
        }
        selection.start.copyFrom(startPos);
        selection.end.copyFrom(endPos);

        // Across rows: the start item from its offset, the rest of the start row, all rows
        // between, and the end row up to the end item.
        if (startPos.row != endPos.row) {

            TextRow row = (TextRow) rows.get(startPos.row);
            {
                Object elem = row.items.get(startPos.element);

                if (elem instanceof CanvasElement) {
                    ((CanvasElement) elem).selected = true;
                } else {
                    ((StyledText) elem).selectFrom(startPos.offset);
                }
            }

            for (int k = startPos.element + 1; k < row.items.size(); ++k) {
                Object elem = row.items.get(k);

                if (elem instanceof CanvasElement) {
                    ((CanvasElement) elem).selected = true;
                } else {
                    ((StyledText) elem).selectAll();
                }
            }
            for (int i = startPos.row + 1; i < endPos.row; ++i) {
                row = (TextRow) rows.get(i);
                for (int k = 0; k < row.items.size(); ++k) {
                    Object elem = row.items.get(k);

                    if (elem instanceof CanvasElement) {
                        ((CanvasElement) elem).selected = true;
                    } else {
                        ((StyledText) elem).selectAll();
                    }
                }
            }
            row = (TextRow) rows.get(endPos.row);
            {
                for (int k = 0; k < endPos.element; ++k) {
                    Object elem = row.items.get(k);

                    if (elem instanceof CanvasElement) {
                        ((CanvasElement) elem).selected = true;
                    } else {
                        ((StyledText) elem).selectAll();
                    }
                }
                {
                    Object elem = row.items.get(endPos.element);

                    if (elem instanceof CanvasElement) {
                        // On a later row the end shape counts only when the range ends after it
                        // (offset 1).
                        if (endPos.offset == 1) {
                            ((CanvasElement) elem).selected = true;
                        }
                    } else {
                        ((StyledText) elem).setSelection(0, endPos.offset);
                    }
                }
            }

        } else {
            // Same row: start, middle and end items; here an end shape is marked whatever its
            // offset.
            if (startPos.element != endPos.element) {
                TextRow row = (TextRow) rows.get(startPos.row);

                {
                    Object elem = row.items.get(startPos.element);

                    if (elem instanceof CanvasElement) {
                        ((CanvasElement) elem).selected = true;
                    } else {
                        ((StyledText) elem).selectFrom(startPos.offset);
                    }
                }
                for (int k = startPos.element + 1; k < endPos.element; ++k) {
                    Object elem = row.items.get(k);

                    if (elem instanceof CanvasElement) {
                        ((CanvasElement) elem).selected = true;
                    } else {
                        ((StyledText) elem).selectAll();
                    }
                }
                {
                    Object elem = row.items.get(endPos.element);

                    if (elem instanceof CanvasElement) {
                        ((CanvasElement) elem).selected = true;
                    } else {
                        ((StyledText) elem).setSelection(0, endPos.offset);
                    }
                }
            } else {
                TextRow row = (TextRow) rows.get(startPos.row);
                Object elem = row.items.get(startPos.element);

                if (elem instanceof CanvasElement) {
                    ((CanvasElement) elem).selected = true;
                } else {
                    ((StyledText) elem).setSelection(startPos.offset, endPos.offset);
                }
            }
        }
    }

    /**
     * Unmarks every item in the rows the range covers, including items outside the range on those
     * rows, then collapses the range. Without a range nothing happens, so shape flags set in other
     * ways stay.
     */
    private void clearSelectionFlags() {
        if (selection.hasRange()) {

            for (int k = selection.start.row; k <= selection.end.row && k < rows.size(); ++k) {
                TextRow row = (TextRow) rows.get(k);

                for (int h = 0; h < row.items.size(); ++h) {
                    Object elem = row.items.get(h);

                    if (elem instanceof CanvasElement) {
                        ((CanvasElement) elem).selected = false;
                    } else {
                        ((StyledText) elem).resetSelection();
                    }
                }
            }
            selection.collapse();
        }
    }

    /**
     * Marks every item and every floating shape, and sets the range from the very start to after
     * the last item. At least one row is needed.
     */
    public void selectAll() {
        for (int k = 0; k < rows.size(); ++k) {
            TextRow row = (TextRow) rows.get(k);

            for (int h = 0; h < row.items.size(); ++h) {
                Object elem = row.items.get(h);

                if (elem instanceof CanvasElement) {
                    ((CanvasElement) elem).selected = true;
                } else {
                    ((StyledText) elem).selectAll();
                }
            }
        }
        selection.start.row = 0;
        selection.start.element = 0;
        selection.start.offset = 0;
        selection.end.row = rows.size() - 1;
        TextRow row = (TextRow) rows.get(selection.end.row);

        selection.end.element = row.items.size() - 1;
        Object last = row.items.get(selection.end.element);

        if (last instanceof CanvasElement) {
            selection.end.offset = 1;
        } else {
            selection.end.offset = ((StyledText) last).getText().length();
        }
        for (int i = 0; i < floatingShapes.size(); ++i) {
            ((CanvasElement) floatingShapes.get(i)).selected = true;
        }
        this.repaint();
    }

    /**
     * Deletes the range while keeping rows, paragraphs and embedded shapes consistent; afterwards
     * caret and anchor sit at the old start with no range. Without a range nothing happens.
     */
    public void deleteSelection() {
        if (selection.hasRange()) {
            if (selection.start.row != selection.end.row) {
                // Across rows: the start row keeps what lies before the start, the end row keeps
                // what lies after the end, and the two are joined.
                TextRow row = (TextRow) rows.get(selection.start.row);

                if (row.items.get(selection.start.element) instanceof StyledText) {
                    StyledText text = (StyledText) row.items.get(selection.start.element);

                    text.setText(text.getText().substring(0, selection.start.offset));
                    text.resetSelection();
                } else {
                    CanvasElement shape = (CanvasElement) row.items.get(selection.start.element);

                    // An empty run takes the shape's place, so the items behind it keep their
                    // indexes and the caret has a run to point into.
                    row.items.set(selection.start.element, new StyledText(row.column, createDocument()));
                    selection.start.offset = 0;
                    removeEmbeddedShape(shape);
                }
                // drop everything behind the start element
                int next = selection.start.element + 1;

                // Each pass removes the item right after the start item, so the loop runs until
                // the start item is the row's last; shapes among them leave the component as well.
                while (next < row.items.size()) {
                    if (row.items.get(selection.start.element + 1) instanceof CanvasElement) {
                        removeEmbeddedShape((CanvasElement) row.items.get(selection.start.element + 1));
                    }
                    row.items.remove(selection.start.element + 1);
                }
                TextRow endRow = (TextRow) rows.get(selection.end.row);

                // When the start row is left holding one empty run and begins its paragraph, that
                // paragraph takes the end paragraph's attributes, so removing whole leading
                // paragraphs keeps the formatting of the text that joins it.
                if (row.items.size() == 1 && row.items.get(0) instanceof StyledText && ((StyledText) row.items.get(0)).style.text.length() == 0
                        && (selection.start.row == 0 || ((TextRow) rows.get(selection.start.row - 1)).column != row.column)) {
                    row.column.copyAttributes(endRow.column);
                }
                // The end run keeps its tail; an end shape is removed only when the range ends
                // after it.
                if (endRow.items.get(selection.end.element) instanceof StyledText) {
                    StyledText text = (StyledText) endRow.items.get(selection.end.element);

                    text.setText(text.getText().substring(selection.end.offset));
                    text.resetSelection();
                } else if (selection.end.offset == 1) {
                    CanvasElement shape = (CanvasElement) endRow.items.get(selection.end.element);

                    endRow.items.remove(selection.end.element);
                    removeEmbeddedShape(shape);
                }
                // Items in front of the end item are removed from the front, one at index 0 per
                // pass.
                for (int k = 0; k < selection.end.element; ++k) {
                    if (endRow.items.get(0) instanceof CanvasElement) {
                        removeEmbeddedShape((CanvasElement) endRow.items.get(0));
                    }
                    endRow.items.remove(0);
                }
                // the rest of the end row joins the start row's paragraph
                paragraphs.remove(endRow.column);
                row.items.addAll(endRow.items);
                // Later wrapped rows of the end paragraph now belong to the start paragraph.
                for (int k = selection.end.row + 1; k < rows.size() && ((TextRow) rows.get(k)).column == endRow.column; ++k) {
                    ((TextRow) rows.get(k)).column = row.column;
                }
                // Rows start + 1 to end are dropped, each taken at index start + 1 as the list
                // shifts. Shapes in the rows between are removed; the end row's remaining shapes
                // were moved into the start row and stay.
                for (int k = selection.start.row + 1; k <= selection.end.row; ++k) {
                    TextRow removed = (TextRow) rows.get(selection.start.row + 1);

                    paragraphs.remove(removed.column);
                    for (int h = 0; h < removed.items.size(); ++h) {
                        if (removed.items.get(h) instanceof CanvasElement && k < selection.end.row) {
                            removeEmbeddedShape((CanvasElement) removed.items.get(h));
                        }
                    }
                    rows.remove(selection.start.row + 1);
                }
            } else {
                TextRow row = (TextRow) rows.get(selection.start.row);

                if (selection.start.element != selection.end.element) {
                    int from = selection.start.element + 1;

                    if (row.items.get(selection.start.element) instanceof StyledText) {
                        StyledText text = (StyledText) row.items.get(selection.start.element);

                        text.setText(text.getText().substring(0, selection.start.offset));
                        text.resetSelection();
                    } else {
                        CanvasElement shape = (CanvasElement) row.items.get(selection.start.element);

                        row.items.remove(selection.start.element);
                        removeEmbeddedShape(shape);
                        // Removing the start shape shifts every later item left, so the end index
                        // and the first index to drop follow it.
                        selection.end.element--;
                        from--;
                    }
                    if (row.items.get(selection.end.element) instanceof StyledText) {
                        StyledText text = (StyledText) row.items.get(selection.end.element);

                        text.setText(text.getText().substring(selection.end.offset));
                        text.resetSelection();
                    } else {
                        CanvasElement shape = (CanvasElement) row.items.get(selection.end.element);

                        row.items.remove(selection.end.element);
                        removeEmbeddedShape(shape);
                    }
                    // k only counts the items to drop; each one is taken at from.
                    for (int k = from; k < selection.end.element; ++k) {
                        if (row.items.get(from) instanceof CanvasElement) {
                            removeEmbeddedShape((CanvasElement) row.items.get(from));
                        }
                        row.items.remove(from);
                    }
                } else if (row.items.get(selection.start.element) instanceof StyledText) {
                    // One run: the offsets are first clamped to the text, so an end past the text
                    // cuts to its end.
                    StyledText text = (StyledText) row.items.get(selection.start.element);

                    if (selection.start.offset < 0) {
                        selection.start.offset = 0;
                    }
                    if (selection.end.offset > text.getText().length()) {
                        selection.end.offset = text.getText().length();
                    }
                    text.setText(text.getText().substring(0, selection.start.offset) + text.getText().substring(selection.end.offset));
                    text.resetSelection();
                } else {
                    CanvasElement shape = (CanvasElement) row.items.get(selection.start.element);

                    row.items.remove(selection.start.element);
                    removeEmbeddedShape(shape);
                    if (selection.end.element >= row.items.size()) {
                        selection.end.element = row.items.size() - 1;
                    }
                }
            }
            // ensureParagraphListed lays the paragraph out again after the deletion.
            caret.copyFrom(selection.start);
            anchor.copyFrom(caret);
            ensureParagraphListed();
            selection.collapse();
            syncCursorView();
        }
    }

    public void deleteSelectionAndShapes() {
        deleteSelection();
        removeSelectedShapes();
        repaint();
        frame.refreshView();
    }

    /**
     * i steps back because the removal shifted the next shape to index i.
     */
    public void removeSelectedShapes() {
        for (int i = 0; i < floatingShapes.size(); ++i) {
            CanvasElement shape = (CanvasElement) floatingShapes.get(i);

            if (shape.selected) {
                removeFloatingShape(shape);
                i--;
            }
        }
    }

    // copies the selected text and/or the selected floating shapes into a new blank shape
    public CanvasElement copySelection(XDoc doc, boolean withText, boolean withShapes) {
        // The holder is a new shape with its own new document. Its "__blank" name makes
        // insertShape unpack it into the target's text instead of placing it as a shape.
        XDoc copyDoc = new XDoc();
        CanvasElement holder = new CanvasElement(frame, new Element2(copyDoc));

        holder.element.name = "__blank";
        holder.paragraphs.clear();
        holder.setSize(200, 200);
        holder.element.owner = null;
        // Text is copied as new paragraphs carrying the source paragraphs' attributes; shapes in
        // the text are cloned, and the runs at the two ends are cut at the range offsets.
        if (withText && selection.hasRange()) {
            TextPos start = selection.start;
            TextPos end = selection.end;

            if (start.row != end.row) {
                TextRow row = (TextRow) rows.get(start.row);
                TextHolder para = new TextHolder(frame, createDocument());

                para.copyAttributes(row.column);
                holder.paragraphs.add(para);
                TextHolder column = row.column;
                Object first = row.items.get(start.element);

                if (first instanceof CanvasElement) {
                    para.children.add(((CanvasElement) first).clone());
                } else {
                    StyledText text = new StyledText((StyledText) first);

                    text.setText(((StyledText) first).getText().substring(start.offset));
                    para.children.add(text);
                }
                for (int i = start.element + 1; i < row.items.size(); i++) {
                    Object item = row.items.get(i);

                    if (item instanceof CanvasElement) {
                        para.children.add(((CanvasElement) item).clone());
                    } else {
                        para.children.add(((StyledText) item).clone());
                    }
                }
                for (int i = start.row + 1; i < end.row; i++) {
                    TextRow middle = (TextRow) rows.get(i);

                    // A new paragraph starts wherever the source rows change paragraph, so wrapped
                    // rows of one paragraph stay together.
                    if (middle.column != column) {
                        para = new TextHolder(frame, createDocument());
                        para.copyAttributes(middle.column);
                        holder.paragraphs.add(para);
                        column = middle.column;
                    }
                    for (int k = 0; k < middle.items.size(); k++) {
                        Object item = middle.items.get(k);

                        if (item instanceof CanvasElement) {
                            para.children.add(((CanvasElement) item).clone());
                        } else {
                            para.children.add(((StyledText) item).clone());
                        }
                    }
                }
                TextRow last = (TextRow) rows.get(end.row);

                if (last.column != column) {
                    para = new TextHolder(frame, createDocument());
                    para.copyAttributes(last.column);
                    holder.paragraphs.add(para);
                    column = last.column;
                }
                for (int i = 0; i < end.element; i++) {
                    Object item = last.items.get(i);

                    if (item instanceof CanvasElement) {
                        para.children.add(((CanvasElement) item).clone());
                    } else {
                        para.children.add(((StyledText) item).clone());
                    }
                }
                Object lastItem = last.items.get(end.element);

                if (lastItem instanceof CanvasElement) {
                    para.children.add(((CanvasElement) lastItem).clone());
                } else {
                    StyledText text = new StyledText((StyledText) lastItem);

                    text.setText(((StyledText) lastItem).getText().substring(0, end.offset));
                    para.children.add(text);
                }
            } else if (start.element != end.element) {
                TextRow row = (TextRow) rows.get(start.row);
                TextHolder para = new TextHolder(frame, createDocument());

                para.copyAttributes(row.column);
                holder.paragraphs.add(para);
                Object first = row.items.get(start.element);

                if (first instanceof CanvasElement) {
                    para.children.add(((CanvasElement) first).clone());
                } else {
                    StyledText text = new StyledText((StyledText) first);

                    text.setText(((StyledText) first).getText().substring(start.offset));
                    para.children.add(text);
                }
                for (int i = start.element + 1; i < end.element; i++) {
                    Object item = row.items.get(i);

                    if (item instanceof CanvasElement) {
                        para.children.add(((CanvasElement) item).clone());
                    } else {
                        para.children.add(((StyledText) item).clone());
                    }
                }
                Object lastItem = row.items.get(end.element);

                if (lastItem instanceof CanvasElement) {
                    para.children.add(((CanvasElement) lastItem).clone());
                } else {
                    StyledText text = new StyledText((StyledText) lastItem);

                    text.setText(((StyledText) lastItem).getText().substring(0, end.offset));
                    para.children.add(text);
                }
            } else {
                TextRow row = (TextRow) rows.get(start.row);
                TextHolder para = new TextHolder(frame, createDocument());

                para.copyAttributes(row.column);
                holder.paragraphs.add(para);
                Object item = row.items.get(start.element);

                if (item instanceof CanvasElement) {
                    para.children.add(((CanvasElement) item).clone());
                } else {
                    StyledText text = new StyledText((StyledText) item);
                    String content = ((StyledText) item).getText();

                    if (start.offset < content.length() && end.offset <= content.length()) {
                        text.setText(content.substring(start.offset, end.offset));
                    }
                    para.children.add(text);
                }
            }
        }
        if (withShapes) {
            // Selected floating shapes are cloned with positions relative to the selection bounds.
            // With bounds starting at (100, 80), a shape at (110, 90) and margin 4, the copy sits
            // at (14, 14).
            Rectangle rectangle = getSelectedBounds();

            for (int i = 0; i < floatingShapes.size(); i++) {
                CanvasElement shape = (CanvasElement) floatingShapes.get(i);

                if (shape.selected) {
                    CanvasElement copy = cloneShape((CanvasElement) shape.clone());

                    copy.setLocation(shape.getLocation().x - rectangle.x + frame.getMargin(), shape.getLocation().y - rectangle.y + frame.getMargin());
                    holder.floatingShapes.add(copy);
                }
            }
        }
        // The rows follow the copied paragraphs, so a later layout of the holder keeps them.
        holder.buildRows();
        // The holder is bound to its own document and then sizes itself to its content.
        CanvasElement.bindDocument(holder, copyDoc);
        holder.element.sizeMode = "autosize";
        return holder;
    }

    public CanvasElement copySelection(boolean withText, boolean withShapes) {
        return copySelection(new XDoc(), withText, withShapes);
    }

    /**
     * Copies the selection, text and shapes, to the system clipboard in one format: "txt" as plain
     * text, "svg" as SVG, "img" as an image, "imguri" as an encoded image string, anything else as
     * XML. An SVG failure shows an error dialog and copies nothing.
     */
    public void copyAs(String format) {
        Element2 rect = (Element2) copySelection(true, true).toElement();

        // autoSize before rendering fits the holder to its content.
        rect.autoSize();
        BufferedImage image = null;
        String content = null;

        if (format.equals("txt")) {
            content = DocTextWriter.toText(rect);
        } else if (format.equals("svg")) {
            try {
                ConfigUtil.checkLibrary("fgio");
                content = SvgWriter.write(rect);
            } catch (Exception e) {
                ErrorDialog.show(frame, e);
            }
        } else if (format.equals("img")) {
            image = Control.toImage((Control) rect);
        } else if (format.equals("imguri")) {
            content = ImageUtil.encode(Control.toImage((Control) rect));
        } else {
            content = XmlWriter.toElement(rect).asXML();
        }
        if (content != null) {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(content), null);
        } else if (image != null) {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageTransferable(image), null);
        }
    }

    /**
     * Copies the selection in the editor's own transfer format.
     */
    public void copy() {
        DocTransferable.copyToClipboard((Element2) copySelection(true, true).toElement());
    }

    /**
     * Hook for the copy of each selected floating shape; copySelection calls it on an already
     * cloned shape.
     */
    protected CanvasElement cloneShape(CanvasElement shape) {
        return (CanvasElement) shape.clone();
    }

    // inserts the content of a (blank) holder shape at the caret; its floating shapes are placed relative to the point
    public void pasteShape(CanvasElement source, Point point) {
        // Pastes a holder's paragraphs into the text at the caret and adds its floating shapes
        // relative to point.
        Object current = getCurrentElement();

        if (current instanceof StyledText) {
            boolean adjust = true;

            // Brace adjustment is skipped only for a single run in the caret run's style without
            // braces, so plain text pasted into an expression stays where the caret is.
            if (source.floatingShapes.size() == 0 && source.paragraphs.size() == 1
                    && ((TextHolder) source.paragraphs.get(0)).children.size() == 1
                    && ((TextHolder) source.paragraphs.get(0)).children.get(0) instanceof StyledText) {
                TextElement style = ((StyledText) ((TextHolder) source.paragraphs.get(0)).children.get(0)).style;

                if (style.isSameStyle(((StyledText) current).style) && style.text.indexOf("{") < 0 && style.text.indexOf("}") < 0) {
                    adjust = false;
                }
            }
            if (adjust) {
                adjustCaretForBraces((StyledText) current);
            }
        }
        // Three cases: an empty caret paragraph is replaced, a single source paragraph goes
        // inline, and several source paragraphs split the caret row.
        if (source.paragraphs.size() > 0) {
            TextRow row = getCurrentRow();

            if (row.column.children.size() == 1 && row.column.children.get(0) instanceof StyledText
                    && ((StyledText) row.column.children.get(0)).style.text.length() == 0) {
                // the current paragraph is empty: it is replaced by the pasted paragraphs
                int index = paragraphs.indexOf(row.column);

                if (index >= 0) {
                    paragraphs.remove(index);
                }
                // Each new row goes right after the current row, so walking the source backwards
                // leaves them in source order; the old empty row is removed afterwards. Shapes are
                // cloned and registered as embedded.
                for (int i = source.paragraphs.size() - 1; i >= 0; i--) {
                    TextHolder para = (TextHolder) source.paragraphs.get(i);
                    TextHolder copy = new TextHolder(frame, createDocument());

                    copy.copyAttributes(para);
                    TextRow newRow = new TextRow(copy);

                    for (int k = 0; k < para.children.size(); k++) {
                        Object item = para.children.get(k);

                        if (item instanceof StyledText) {
                            newRow.items.add(((StyledText) item).clone());
                        } else {
                            CanvasElement shape = (CanvasElement) ((CanvasElement) item).clone();

                            addEmbeddedShape(shape);
                            newRow.items.add(shape);
                        }
                    }
                    rows.add(row.row + 1, newRow);
                }
                rows.remove(row.row);
                // A single new paragraph is not listed yet, so ensureParagraphListed adds it;
                // several need layoutRows to rebuild the list.
                if (source.paragraphs.size() == 1) {
                    ensureParagraphListed();
                } else {
                    layoutRows();
                }
            } else if (source.paragraphs.size() == 1) {
                TextHolder para = (TextHolder) source.paragraphs.get(0);
                Object item = getCurrentElement();
                int shift = 0;

                // A caret inside the text splits the run and the source items go between head and
                // tail; a caret after a shape puts them after it. Pasting A and B at "he|llo"
                // gives "he", A, B, "llo". At offset 0 they go in front of the caret's item.
                if (caret.offset > 0) {
                    if (item instanceof StyledText) {
                        StyledText text = (StyledText) item;
                        StyledText tail = new StyledText(text);

                        tail.setText(text.getText().substring(caret.offset));
                        text.setText(text.getText().substring(0, caret.offset));
                        row.items.add(caret.element + 1, tail);
                    }
                    shift = 1;
                }
                for (int k = 0; k < para.children.size(); k++) {
                    Object child = para.children.get(k);

                    if (child instanceof StyledText) {
                        row.items.add(caret.element + k + shift, ((StyledText) child).clone());
                    } else {
                        CanvasElement shape = (CanvasElement) ((CanvasElement) child).clone();

                        addEmbeddedShape(shape);
                        row.items.add(caret.element + k + shift, shape);
                    }
                }
                ensureParagraphListed();
            } else {
                TextHolder newCol = new TextHolder(frame, createDocument());
                TextHolder column = row.column;
                TextRow newRow = new TextRow(newCol);

                // Several paragraphs: the current row is split at the caret. The first pasted
                // paragraph's children go into the current row after the part before the caret, and
                // the last one's go into the new row in front of the split-off tail.
                newRow.items = row.extractFrom(caret.element, caret.offset);
                // The source items go right after the part left before the caret.
                int at = caret.element + 1;

                // A shape with the caret before it has moved whole to the new row.
                if (current instanceof CanvasElement && caret.offset == 0) {
                    row.items.remove(--at);
                }
                TextHolder firstPara = (TextHolder) source.paragraphs.get(0);

                for (int k = 0; k < firstPara.children.size(); k++) {
                    Object child = firstPara.children.get(k);

                    if (child instanceof StyledText) {
                        row.items.add(at + k, ((StyledText) child).clone());
                    } else {
                        CanvasElement shape = (CanvasElement) ((CanvasElement) child).clone();

                        addEmbeddedShape(shape);
                        row.items.add(at + k, shape);
                    }
                }
                TextHolder lastPara = (TextHolder) source.paragraphs.get(source.paragraphs.size() - 1);

                for (int k = 0; k < lastPara.children.size(); k++) {
                    Object child = lastPara.children.get(k);

                    if (child instanceof StyledText) {
                        newRow.items.add(k, ((StyledText) child).clone());
                    } else {
                        CanvasElement shape = (CanvasElement) ((CanvasElement) child).clone();

                        addEmbeddedShape(shape);
                        newRow.items.add(k, shape);
                    }
                }
                rows.add(row.row + 1, newRow);
                // Wrapped rows after the caret row move to the new paragraph until a row of
                // another paragraph comes.
                for (int k = row.row + 2; k < rows.size(); k++) {
                    TextRow aRow = (TextRow) rows.get(k);

                    if (!aRow.column.equals(column)) {
                        break;
                    }
                    aRow.column = newCol;
                }
                // Middle source paragraphs are inserted right after the caret row, walking
                // backwards, so they end up in order between the two halves.
                for (int i = source.paragraphs.size() - 2; i > 0; i--) {
                    TextHolder para = (TextHolder) source.paragraphs.get(i);
                    TextHolder copy = new TextHolder(frame, createDocument());

                    copy.copyAttributes(para);
                    TextRow midRow = new TextRow(copy);

                    for (int k = 0; k < para.children.size(); k++) {
                        Object child = para.children.get(k);

                        if (child instanceof StyledText) {
                            midRow.items.add(((StyledText) child).clone());
                        } else {
                            CanvasElement shape = (CanvasElement) ((CanvasElement) child).clone();

                            addEmbeddedShape(shape);
                            midRow.items.add(shape);
                        }
                    }
                    rows.add(row.row + 1, midRow);
                }
                layoutRows();
            }
        }
        // Each source shape is moved by point on the source itself and then cloned; the clone is
        // selected and added in front.
        for (int i = 0; i < source.floatingShapes.size(); i++) {
            CanvasElement shape = (CanvasElement) source.floatingShapes.get(i);

            shape.setLocation(shape.getLocation().x + point.x, shape.getLocation().y + point.y);
            CanvasElement copy = (CanvasElement) shape.clone();

            copy.selected = true;
            addFloatingShape(copy);
        }
        repaint();
    }

    protected void pasteText(String content) {
        // String.split drops trailing empty strings, so "" gives one empty line, while content
        // made only of "\n" characters gives none and nothing is pasted.
        String[] lines = content.split("\n");

        if (lines.length == 0) {
            return;
        }
        TextRow row = getCurrentRow();

        // Several lines split the caret row as Enter does: the first line is appended to the part
        // before the caret, the last begins the new row in front of the tail, and each middle line
        // gets its own paragraph with the ruler's settings and the ribbon's style.
        if (lines.length != 1) {
            TextHolder newCol = new TextHolder(frame, createDocument());

            frame.rulerPanel.writeTo(newCol);
            TextHolder column = row.column;
            TextRow newRow = new TextRow(newCol);
            Object focused = getCurrentElement();

            newRow.items = row.extractFrom(caret.element, caret.offset);
            // A shape with the caret before it has moved whole to the new row.
            if (focused instanceof CanvasElement && caret.offset == 0) {
                row.items.remove(caret.element);
            }
            TextElement firstStyle = new TextElement(createDocument());

            firstStyle.text = lines[0];
            StyledText first = new StyledText(newCol, firstStyle);

            frame.ribbon.writeStyle(first);
            row.items.add(first);
            TextElement lastStyle = new TextElement(createDocument());

            lastStyle.text = lines[lines.length - 1];
            StyledText last = new StyledText(newCol, lastStyle);

            frame.ribbon.writeStyle(last);
            newRow.items.add(0, last);
            rows.add(row.row + 1, newRow);
            for (int i = row.row + 2; i < rows.size(); i++) {
                TextRow aRow = (TextRow) rows.get(i);

                if (!aRow.column.equals(column)) {
                    break;
                }
                aRow.column = newCol;
            }
            // Inserted backwards right after the caret row, so the middle lines come out in order.
            for (int i = lines.length - 2; i > 0; i--) {
                TextHolder para = new TextHolder(frame, createDocument());

                frame.rulerPanel.writeTo(para);
                TextRow midRow = new TextRow(para);
                TextElement style = new TextElement(createDocument());

                style.text = lines[i];
                StyledText text = new StyledText(para, style);

                frame.ribbon.writeStyle(text);
                midRow.items.add(text);
                rows.add(row.row + 1, midRow);
            }
            layoutRows();
        } else {
            // A single line goes into the caret's run, after brace adjustment when it holds
            // braces, or as a new run at element + offset when the caret is on a shape.
            Object current = getCurrentElement();

            if (current instanceof StyledText) {
                if (content.indexOf("{") >= 0 || content.indexOf("}") >= 0) {
                    adjustCaretForBraces((StyledText) current);
                }
                ((StyledText) current).insertText(caret.offset, content);
            } else {
                TextElement style = new TextElement(createDocument());

                style.text = content;
                StyledText text = new StyledText(row.column, style);

                frame.ribbon.writeStyle(text);
                row.items.add(caret.element + caret.offset, text);
            }
            ensureParagraphListed();
        }
        repaint();
    }

    /**
     * Inserts an image as an image shape at the caret. The image is first drawn into an ARGB copy;
     * with a path the source is that normalized path, otherwise the copy's encoded data. The shape
     * sits at the caret point less the margin, sized through frame.toPixels plus the margins, and
     * then goes through insertShape like a drawn shape.
     */
    protected void pasteImage(Image image, String path) {
        ImageElement img = new ImageElement(createDocument());
        BufferedImage copy = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);

        Graphics g = copy.getGraphics();

        g.drawImage(image, 0, 0, null);
        g.dispose();
        if (path.length() > 0) {
            img.src = ImageUtil.normalizePath(path);
        } else {
            img.src = ImageUtil.encode(copy);
        }
        img.width = image.getWidth(null);
        img.height = image.getHeight(null);
        img.invalidate();
        XDocShape shape = new XDocShape(frame, img);

        frame.bottomBar.onDocumentChanged(shape);
        int width = img.width;
        int height = img.height;
        Point point = toPoint(caret);

        shape.setBounds(point.x - frame.getMargin(), point.y - frame.getMargin(), frame.toPixels(width) + frame.getMargin() * 2,
                frame.toPixels(height) + frame.getMargin() * 2);
        insertShape(shape);
    }

    /**
     * Asks how to paste the named document and returns the chosen index, or -1 when cancelled; a
     * choice becomes the default for the next call, a cancel does not. Callers read 0 to 4 as:
     * open it, paste its content, embed it by link, embed a loaded copy, and open it through
     * openDocument with a third argument of true.
     */
    public static int askPasteMode(String name) {
        int choice = ErrorDialog.choose(null, "\u7c98\u8d34:" + name,
                new String[]{"\u6253\u5f00", "\u5185\u5bb9", "\u94fe\u63a5\u5b50\u6587\u6863",
                        "\u5185\u7f6e\u5b50\u6587\u6863", "\u4f5c\u4e3a\u6a21\u677f\u521b\u5efa"}, lastPasteChoice);

        if (choice != -1) {
            lastPasteChoice = choice;
        }
        return choice;
    }

    /**
     * Pastes each file according to its kind, with beforeNextInsert between files.
     */
    protected void pasteFiles(List files) {
        for (int i = 0; i < files.size(); i++) {
            File file = (File) files.get(i);
            String ext = "";

            // The extension is the part after the last dot, in lower case; a name whose only dot
            // is its first character, such as ".profile", has none.
            if (file.getName().indexOf(".") > 0) {
                ext = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
            }
            // Any format that ImageIO can read is pasted as an image with the file path as its
            // source.
            if (ImageIO.getImageReadersByFormatName(ext).hasNext()) {
                try {
                    pasteImage(ImageIO.read(file), file.getPath());
                } catch (Exception e) {
                    ErrorDialog.show(null, e);
                }
            } else if (DocLoader.isSupported(ext)) {
                try {
                    // A supported document asks for a paste mode; errors while loading show a
                    // dialog and the next file is still handled.
                    Point point = toPoint(caret);
                    int mode = askPasteMode(file.getName());

                    if (mode == 0) {
                        frame.openDocument(file.getPath(), "");
                    } else if (mode == 1) {
                        pasteDoc(DocIO.load(file.getPath()), point);
                    } else if (mode == 2) {
                        EmbedDocShape embed = new EmbedDocShape(createDocument());

                        embed.url = file.getPath();
                        embed.tarType = "content";
                        embed.x = point.x;
                        embed.y = point.y;
                        insertShape(new GShape(frame, embed));
                    } else if (mode == 3) {
                        EmbedDocShape embed = new EmbedDocShape(createDocument());

                        embed.embeddedDoc = DocIO.load(file.getPath());
                        embed.tarType = "content";
                        embed.x = point.x;
                        embed.y = point.y;
                        insertShape(new GShape(frame, embed));
                    } else if (mode == 4) {
                        frame.openDocument(file.getPath(), "", true);
                    }
                } catch (Exception e) {
                    ErrorDialog.show(null, e);
                }
            } else if (JOptionPane.showConfirmDialog(null,
                    "\u6587\u4ef6:" + file.getPath()
                            + "\r\n\u683c\u5f0f\u4e0d\u53ef\u8bc6\u522b\uff0c\u662f\u5426\u7c98\u8d34\u4e3a\u6587\u672c?",
                    "\u7c98\u8d34", 0) == 0) {
                // Unknown formats are pasted as text only after confirmation. The charset is
                // detected on a separate stream, which is closed before the file is read again
                // with that charset; lines are joined with "\n", and reading stops once more than
                // 1048576 characters are collected.
                try {
                    FileInputStream detectStream = new FileInputStream(file);
                    String charset;

                    try {
                        charset = CharsetDetector.detect(detectStream);
                    } finally {
                        detectStream.close();
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file.getPath()),
                            charset));
                    StringBuffer buffer = new StringBuffer();
                    String line;

                    try {
                        while ((line = reader.readLine()) != null) {
                            if (buffer.length() > 0) {
                                buffer.append("\n");
                            }
                            buffer.append(line);
                            if (buffer.length() > 1048576) {
                                break;
                            }
                        }
                    } finally {
                        reader.close();
                    }
                    pasteText(buffer.toString());
                } catch (Exception e) {
                    ErrorDialog.show(e);
                }
            }
            if (i < files.size() - 1) {
                beforeNextInsert();
            }
        }
    }

    public void paste() {
        pasteAt(getCaretPoint());
    }

    public Point getCaretPoint() {
        return toPoint(caret);
    }

    /**
     * The selection is deleted first, so the clipboard content replaces it.
     */
    public void pasteAt(Point point) {
        deleteSelection();
        pasteTransfer(Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null), point);
    }

    /**
     * Pastes a transfer at point, trying kinds in a fixed order: the editor's own flavors, HTML
     * and RTF, URLs, then plain text or images. An exception shows an error dialog.
     */
    public void pasteTransfer(Transferable transferable, Point point) {
        DocumentView view = frame.getCurrentPanel();

        try {
            clearSelection();
            DataFlavor[] flavors = transferable.getTransferDataFlavors();
            boolean done = false;
            int k = 0;

            // editor specific flavors first
            while (k < flavors.length) {
                // Flavors are compared by identity with the DragUtil instances, so only those very
                // objects match.
                if (flavors[k] == DragUtil.sRectXmlFlavor || flavors[k] == DragUtil.sRectXmlTxtFlavor) {
                    pasteShape(new CanvasElement(frame, DocLoader.parse(createDocument(),
                            transferable.getTransferData(flavors[k]).toString())), point);
                    done = true;
                    break;
                }
                if (flavors[k] == DragUtil.mRectXmlFlavor || flavors[k] == DragUtil.slideFlavor) {
                    // Several shapes come as strings; each is parsed, selected and then inserted.
                    String[] data = (String[]) transferable.getTransferData(flavors[k]);
                    Dimension size = frame.getPageSize();
                    ArrayList list = new ArrayList();

                    for (int i = 0; i < data.length; i++) {
                        CanvasElement shape = CanvasElement.create(frame, DocLoader.parse(createDocument(), data[i]));

                        shape.selected = true;
                        // Several shapes are stacked downwards, one getPageSize height (a table
                        // cell's) apart. Example: height 24 puts the third shape 48 below the first.
                        shape.setLocation(point.x - frame.getMargin(), point.y - frame.getMargin() + size.height * i);
                        list.add(shape);
                    }
                    insertShapes(list);
                    done = true;
                    break;
                }
                if (flavors[k] == DragUtil.xdataFlavor) {
                    String[] data = (String[]) transferable.getTransferData(flavors[k]);
                    Dimension size = frame.getPageSize();
                    ArrayList list = new ArrayList();

                    for (int i = 0; i < data.length; i++) {
                        CanvasElement shape = frame.xmlPanel.createComponent(createDocument(), data[i], point, this);

                        if (shape != null) {
                            shape.selected = true;
                            frame.bottomBar.onDocumentChanged(shape);
                            shape.setBounds(point.x - frame.getMargin(), point.y - frame.getMargin() + size.height * i,
                                    size.width + frame.getMargin() * 2, size.height + frame.getMargin() * 2);
                            list.add(shape);
                        }
                    }
                    insertShapes(list);
                    done = true;
                    break;
                }
                if (flavors[k] == DragUtil.varTreeFlavor) {
                    String[] data = (String[]) transferable.getTransferData(flavors[k]);
                    Dimension size = frame.getPageSize();
                    ArrayList list = new ArrayList();

                    for (int i = 0; i < data.length; i++) {
                        CanvasElement shape = frame.outline.createItem(frame, createDocument(), data[i]);

                        frame.bottomBar.onDocumentChanged(shape);
                        shape.selected = true;
                        shape.setBounds(point.x - frame.getMargin(), point.y - frame.getMargin() + size.height * i,
                                size.width + frame.getMargin() * 2, size.height + frame.getMargin() * 2);
                        list.add(shape);
                    }
                    insertShapes(list);
                    done = true;
                    break;
                }
                // A file list is pasted but the scan goes on over the remaining flavors, whereas
                // the other matches break out.
                if (flavors[k] != DragUtil.compTypeFlavor) {
                    if (flavors[k].isMimeTypeEqual(DataFlavor.javaFileListFlavor)) {
                        pasteFiles((List) transferable.getTransferData(flavors[k]));
                        done = true;
                    }
                    k++;
                    continue;
                }
                // The component type flavor carries a tool code as a string; the shape is built as
                // if drawn and sized at point by frame.getPageSize plus the margins.
                CanvasElement shape = createShape(Integer.parseInt((String) transferable.getTransferData(flavors[k])));

                frame.bottomBar.onDocumentChanged(shape);
                shape.selected = true;
                Dimension size = frame.getPageSize();

                shape.setBounds(point.x - frame.getMargin(), point.y - frame.getMargin(), size.width + frame.getMargin() * 2,
                        size.height + frame.getMargin() * 2);
                insertShape(shape);
                done = true;
                break;
            }
            // then rich text
            if (!done) {
                for (int i = 0; i < flavors.length; i++) {
                    // HTML has to come as a Reader. Any failure ends the rich text stage and
                    // leaves the later stages to try.
                    if (flavors[i].getMimeType().startsWith("text/html")) {
                        if (flavors[i].getRepresentationClass().equals(Reader.class)) {
                            try {
                                XDoc doc = HtmlReader.read((Reader) transferable.getTransferData(flavors[i]));

                                // a single pasted table holding one rectangle is unwrapped
                                if (doc.shapeList.size() == 0 && doc.paraList.size() == 1
                                        && ((Paragraph2) doc.paraList.get(0)).children.size() == 1
                                        && ((Paragraph2) doc.paraList.get(0)).children.get(0) instanceof QueryItem
                                        && ((QueryItem) ((Paragraph2) doc.paraList.get(0)).children.get(0)).children.size() == 1
                                        && ((QueryItem) ((Paragraph2) doc.paraList.get(0)).children.get(0)).children.get(0) instanceof Element2) {
                                    Element2 rect = (Element2) ((QueryItem) ((Paragraph2) doc.paraList.get(0)).children.get(0)).children.get(0);

                                    doc.paraList.clear();
                                    doc.paraList.addAll(rect.getParagraphs());
                                    doc.shapeList.addAll(rect.getShapes());
                                }
                                pasteDoc(doc, point);
                                done = true;
                                break;
                            } catch (Throwable e) {
                                break;
                            }
                        }
                    }
                    if (flavors[i].getMimeType().startsWith("text/rtf")) {
                        // RTF has to come as an InputStream.
                        if (flavors[i].getRepresentationClass().equals(InputStream.class)) {
                            try {
                                pasteDoc(RtfReader.read((InputStream) transferable.getTransferData(flavors[i])), point);
                                done = true;
                                break;
                            } catch (Throwable e) {
                                break;
                            }
                        }
                    }
                }
            }
            // then URLs
            if (!done) {
                for (int i = 0; i < flavors.length; i++) {
                    if (flavors[i].getMimeType().equals("application/x-java-url; class=java.net.URL")) {
                        try {
                            // A file URL is pasted as that file; another URL is opened, and its
                            // format decides between a document (with a paste mode), an image, and
                            // the URL text itself.
                            URL url = (URL) transferable.getTransferData(flavors[i]);

                            if (url.getProtocol().equals("file")) {
                                List list = new ArrayList();

                                list.add(new File(DocUtil.toFilePath(url)));
                                pasteFiles(list);
                            } else {
                                UrlStream resource = new UrlStream(url.toString());
                                InputStream stream = resource.openStream();

                                try {
                                    String kind = resource.getFormat();

                                    if (DocLoader.isSupported(kind)) {
                                        Point caretPoint = toPoint(caret);
                                        int mode = askPasteMode(resource.location);

                                        if (mode == 0) {
                                            frame.openDocument(resource.location, "");
                                        } else if (mode == 1) {
                                            pasteDoc(DocIO.load(stream, resource.getFormat(), resource.location), caretPoint);
                                        } else if (mode == 2) {
                                            EmbedDocShape embed = new EmbedDocShape(createDocument());

                                            embed.tarType = "content";
                                            embed.url = resource.location;
                                            embed.x = caretPoint.x;
                                            embed.y = caretPoint.y;
                                            insertShape(new GShape(frame, embed));
                                        } else if (mode == 3) {
                                            EmbedDocShape embed = new EmbedDocShape(createDocument());

                                            embed.embeddedDoc = DocIO.load(stream, resource.getFormat(), resource.location);
                                            embed.tarType = "content";
                                            embed.x = caretPoint.x;
                                            embed.y = caretPoint.y;
                                            insertShape(new GShape(frame, embed));
                                        } else if (mode == 4) {
                                            frame.openDocument(resource.location, "", true);
                                        }
                                    } else if (ImageIO.getImageReadersByFormatName(kind).hasNext()) {
                                        pasteImage(ImageIO.read(stream), "");
                                    } else {
                                        pasteText(resource.location);
                                    }
                                } finally {
                                    if (stream != null) {
                                        stream.close();
                                    }
                                }
                            }
                            done = true;
                            break;
                        } catch (Throwable e) {
                            break;
                        }
                    }
                }
            }
            // finally plain text and images
            if (!done) {
                for (int i = 0; i < flavors.length; i++) {
                    if (flavors[i].isMimeTypeEqual(DataFlavor.stringFlavor)) {
                        String content = transferable.getTransferData(flavors[i]).toString();

                        // On Linux clipboard text may name files; a list parsed from it is pasted
                        // as files.
                        if (FileUtil.getProperty("os.name", "").toLowerCase().indexOf("linux") != -1) {
                            List list = DocUtil.parseFileList(content);

                            if (list != null) {
                                pasteFiles(list);
                                break;
                            }
                        }
                        XDoc doc = null;
                        Element2 rect = null;

                        try {
                            // Text wrapped in angle brackets is tried as XML inside "<rect>",
                            // unwrapping a single "__blank" child; text starting as HTML is read
                            // as HTML only after confirmation. Parse failures are ignored and lead
                            // to plain text.
                            if (!content.startsWith("<html") && !content.startsWith("<!DOCTYPE html")) {
                                if (content.startsWith("<") && content.endsWith(">")) {
                                    rect = DocLoader.parse(createDocument(), "<rect>" + content + "</rect>");
                                    if (rect.children.size() == 1 && rect.children.get(0) instanceof Element2
                                            && ((DocNode) rect.children.get(0)).name.equals("__blank")) {
                                        rect = (Element2) rect.children.get(0);
                                    }
                                }
                            } else if (JOptionPane.showConfirmDialog(null,
                                    "\u662f\u5426\u5c06\u6587\u672c\u8bc6\u522b\u4e3aHTML?", "\u6587\u672c\u8bc6\u522b",
                                    0) == 0) {
                                doc = HtmlReader.read(new StringReader(content));
                            }
                        } catch (Throwable e) {
                        }
                        if (doc != null) {
                            pasteDoc(doc, point);
                            break;
                        }
                        // Parsed XML is used only after confirmation; otherwise the text goes in
                        // as it is.
                        if (rect != null && JOptionPane.showConfirmDialog(null,
                                "\u662f\u5426\u5c06\u6587\u672c\u8bc6\u522b\u4e3aXDOC?", "\u6587\u672c\u8bc6\u522b", 0)
                                == 0) {
                            pasteShape(CanvasElement.create(frame, rect), point);
                            break;
                        }
                        pasteText(content);
                        break;
                    }
                    if (flavors[i].isMimeTypeEqual(DataFlavor.imageFlavor)) {
                        pasteImage((BufferedImage) transferable.getTransferData(flavors[i]), "");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            ErrorDialog.show(e);
        } finally {
            // The view is refreshed only when the editor still shows the panel that was current
            // when the paste began.
            if (frame.getCurrentPanel() == view) {
                frame.refreshView();
            }
        }
    }

    /**
     * beforeNextInsert runs between shapes, not after the last one.
     */
    private void insertShapes(ArrayList list) {
        for (int i = 0; i < list.size(); i++) {
            insertShape((CanvasElement) list.get(i));
            if (i < list.size() - 1) {
                beforeNextInsert();
            }
        }
    }

    /**
     * Hook between consecutive inserts; nothing happens here in this class.
     */
    protected void beforeNextInsert() {
    }

    /**
     * Wraps the document's paragraphs and shapes in a rectangle, copies that into this item's
     * document and pastes it as a holder.
     */
    protected void pasteDoc(XDoc doc, Point point) {
        Element2 rect = new Element2(doc);

        rect.children.addAll(doc.paraList);
        rect.children.addAll(doc.shapeList);
        pasteShape(new CanvasElement(frame, DocLoader.copyElement(createDocument(), rect)), point);
    }

    /**
     * The range is copied to the clipboard before it is deleted.
     */
    public void cut() {
        copy();
        anchor.copyFrom(selection.start);
        deleteSelectionAndShapes();
    }

    /**
     * Clamps caret.row to the last row, changing the caret. With no rows it becomes -1 and
     * rows.get throws.
     */
    public TextRow getCurrentRow() {
        if (caret.row >= rows.size()) {
            caret.row = rows.size() - 1;
        }
        return (TextRow) rows.get(caret.row);
    }

    /**
     * Clamps caret.element to the row's last item in the same way.
     */
    protected Object getCurrentElement() {
        TextRow row = getCurrentRow();

        if (caret.element >= row.items.size()) {
            caret.element = row.items.size() - 1;
        }
        return row.items.get(caret.element);
    }

    /**
     * Moves one caret position left. At the start of an item it goes to the end of the previous
     * item and then steps once more, so a boundary between two items is a single position: in
     * ("ab", "cd") from element 1 offset 0 the caret ends at element 0 offset 1. Going up into a
     * wrapped row of the same paragraph also steps once more; a paragraph break is a position of
     * its own.
     */
    private void moveCaretLeft() {
        if (caret.offset > 0) {
            caret.offset--;
        } else if (caret.element > 0) {
            caret.element--;
            Object item = getCurrentElement();

            if (item instanceof StyledText) {
                caret.offset = ((StyledText) item).getText().length();
            } else {
                caret.offset = 1;
            }
            moveCaretLeft();
        } else if (caret.row > 0) {
            caret.row--;
            caret.element = getCurrentRow().items.size() - 1;
            Object item = getCurrentElement();

            if (item instanceof StyledText) {
                caret.offset = ((StyledText) item).getText().length();
            } else {
                caret.offset = 1;
            }
            // a soft line break inside a paragraph is not a caret position of its own
            if (getCurrentRow().column.equals(((TextRow) rows.get(caret.row + 1)).column)) {
                moveCaretLeft();
            }
        }
    }

    /**
     * Mirror of moveCaretLeft: in ("ab", "cd") from element 0 offset 2 the caret goes to element 1
     * offset 0 and on to offset 1. A shape at offset 0 moves to offset 1.
     */
    private void moveCaretRight() {
        Object item = getCurrentElement();

        if (item instanceof CanvasElement && caret.offset == 0) {
            caret.offset++;
        } else if (item instanceof StyledText && caret.offset < ((StyledText) item).getText().length()) {
            caret.offset++;
        } else if (caret.element < getCurrentRow().items.size() - 1) {
            caret.element++;
            caret.offset = 0;
            moveCaretRight();
        } else if (caret.row < rows.size() - 1) {
            caret.row++;
            caret.element = 0;
            caret.offset = 0;
            if (getCurrentRow().column.equals(((TextRow) rows.get(caret.row - 1)).column)) {
                moveCaretRight();
            }
        }
    }

    public Point toPoint(TextPos pos) {
        return toPoint(pos, 0);
    }

    /**
     * x adds the row's left and offset, the width of any leading part, the widths of the items
     * before the element (a shape counts its width less both margins), and the run's width up to
     * the offset, or the whole shape at offset 1. y is one pixel below the row top.
     */
    public Point toPoint(TextPos pos, int mode) {
        TextRow row = (TextRow) rows.get(pos.row);
        int x = getLeftOffset() + row.left + row.offset;
        int y = getTopOffset() + row.top + 1;

        if (row.leadingPart != null) {
            x = (int) (x + row.leadingPart.getWidth3());
        }
        for (int i = 0; i < pos.element; i++) {
            Object item = row.items.get(i);

            if (item instanceof CanvasElement) {
                x += ((CanvasElement) item).getWidth() - frame.getMargin() * 2;
            } else if (item instanceof StyledText) {
                x = (int) (x + ((StyledText) item).getWidth3());
            }
        }
        Object item = row.items.get(pos.element);

        if (item instanceof CanvasElement && pos.offset == 1) {
            x += ((CanvasElement) item).getWidth() - frame.getMargin() * 2;
        } else if (item instanceof StyledText) {
            x += ((StyledText) item).getSubstringWidth(0, pos.offset);
        }
        return new Point(x, y);
    }

    /**
     * Maps a point to a TextPos: the row comes from rowAt, then the first item whose right edge
     * reaches the point's x. A point left of the row's text gives offset 0 of item 0, one past the
     * end gives the end of the last item, and null comes only when there are no rows.
     */
    protected TextPos locateCaretAt(Point point) {
        TextPos pos = new TextPos();
        TextRow row = rowAt(point);

        if (row == null) {
            return null;
        }
        pos.row = row.row;
        int x = row.left + row.offset + getLeftOffset();

        if (row.leadingPart != null) {
            x = (int) (x + row.leadingPart.getWidth3());
        }
        if (x <= point.x) {
            Object item = null;
            boolean found = false;
            int i = 0;

            while (i < row.items.size()) {
                item = row.items.get(i);
                if (item instanceof CanvasElement) {
                    x += ((CanvasElement) item).getWidth() - frame.getMargin() * 2;
                } else if (item instanceof StyledText) {
                    x = (int) (x + ((StyledText) item).getWidth3());
                }
                if (x < point.x) {
                    i++;
                    continue;
                }
                pos.element = i;
                // A hit on a shape gives offset 1 and moves the caret component to the shape's
                // left edge.
                if (item instanceof CanvasElement) {
                    int itemX = x - (((CanvasElement) item).getWidth() - frame.getMargin() * 2);

                    pos.offset = 1;
                    if (cursorView != null) {
                        cursorView.setBounds(itemX, row.top, 1, row.rowHeight);
                    }
                } else {
                    int itemX = (int) (x - ((StyledText) item).getWidth3());

                    // In a run, the offset is the character at the width remaining inside it.
                    pos.offset = ((StyledText) item).getOffsetAtWidth(point.x - itemX);
                }
                found = true;
                break;
            }
            if (!found) {
                pos.element = row.items.size() - 1;
                if (item instanceof CanvasElement) {
                    pos.offset = 1;
                    return pos;
                }
                if (item instanceof StyledText) {
                    pos.offset = ((StyledText) item).getText().length();
                    return pos;
                }
            }
            return pos;
        }
        pos.element = 0;
        pos.offset = 0;
        return pos;
    }

    /**
     * Sums the first row's top and the row heights and returns the first row whose bottom reaches
     * point.y. A point below all rows gets the last row; null comes only from an empty rows list.
     */
    protected TextRow rowAt(Point point) {
        TextRow row = null;
        int bottom = 0;

        for (int i = 0; i < rows.size(); i++) {
            row = (TextRow) rows.get(i);
            if (i == 0) {
                bottom += row.top;
            }
            bottom += row.rowHeight;
            if (bottom >= point.y) {
                break;
            }
        }
        return row;
    }

    /**
     * The document that new elements here are created in; null in this class.
     */
    public XDoc createDocument() {
        return null;
    }

    protected boolean canEdit() {
        return true;
    }

    /**
     * True would make an embedded item's drag move its parent's selection; false in this class.
     */
    protected boolean dragsParent() {
        return false;
    }

    /**
     * Hook for releases and drags that are not a rubber band selection; nothing happens here.
     */
    protected void copySelectionInto(boolean dragging, boolean controlDown) {
    }

    /**
     * Deselects every floating and embedded shape except the given one; null deselects them all.
     */
    public void deselectOthers(ContainerItem except) {
        for (int i = 0; i < floatingShapes.size() + embeddedShapes.size(); i++) {
            ContainerItem shape;

            if (i < floatingShapes.size()) {
                shape = (CanvasElement) floatingShapes.get(i);
            } else {
                shape = (CanvasElement) embeddedShapes.get(i - floatingShapes.size());
            }
            if (!shape.equals(except) && shape.selected) {
                shape.selected = false;
                shape.repaint();
            }
        }
    }

    /**
     * The union of the selected floating shapes' bounds, shrunk by the margin on each side. Shapes
     * at (10, 10, 50, 30) and (40, 20, 60, 40) with margin 4 give (10, 10, 90, 50) and then (14,
     * 14, 82, 42). With none selected the result is (4, 4, -8, -8) for margin 4.
     */
    public Rectangle getSelectedBounds() {
        Rectangle rectangle = new Rectangle();
        boolean started = false;

        for (int i = 0; i < floatingShapes.size(); i++) {
            ContainerItem shape = (ContainerItem) floatingShapes.get(i);

            if (shape.selected) {
                if (!started) {
                    rectangle.setBounds(shape.getBounds());
                    started = true;
                } else {
                    if (shape.getX() < rectangle.getX()) {
                        int grow = (int) (rectangle.getX() - shape.getX());

                        rectangle.setBounds(shape.getX(), (int) rectangle.getY(), (int) (rectangle.getWidth() + grow),
                                (int) rectangle.getHeight());
                    }
                    if (shape.getY() < rectangle.getY()) {
                        int grow = (int) (rectangle.getY() - shape.getY());

                        rectangle.setBounds((int) rectangle.getX(), shape.getY(), (int) rectangle.getWidth(),
                                (int) (rectangle.getHeight() + grow));
                    }
                    if (shape.getX() + shape.getWidth() > rectangle.getX() + rectangle.getWidth()) {
                        rectangle.setSize((int) (shape.getX() + shape.getWidth() - rectangle.getX()),
                                (int) rectangle.getHeight());
                    }
                    if (shape.getY() + shape.getHeight() > rectangle.getY() + rectangle.getHeight()) {
                        rectangle.setSize((int) rectangle.getWidth(),
                                (int) (shape.getY() + shape.getHeight() - rectangle.getY()));
                    }
                }
            }
        }
        rectangle.setFrame(rectangle.getX() + frame.getMargin(), rectangle.getY() + frame.getMargin(),
                rectangle.getWidth() - frame.getMargin() * 2, rectangle.getHeight() - frame.getMargin() * 2);
        return rectangle;
    }

    /**
     * Resizes each selected floating shape by the handle, or, as a group, the rubber band set to
     * their joint bounds.
     */
    public void resizeSelected(int handle, int dx, int dy, boolean asGroup) {
        if (!asGroup) {
            for (int i = 0; i < floatingShapes.size(); i++) {
                ContainerItem shape = (ContainerItem) floatingShapes.get(i);

                if (shape.selected) {
                    resizeBounds(new ComponentBounds(shape), handle, dx, dy);
                }
            }
            rubberBand.setShowing(false);
        } else {
            rubberBand.setFrame(getSelectedBounds());
            ComponentBounds bounds = new ComponentBounds(rubberBand);

            rubberBand.setShowing(true);
            resizeBounds(bounds, handle, dx, dy);
        }
        repaint();
    }

    // handles 0-8 move or resize the bounds, 9 and 10 rotate the shape
    protected void resizeBounds(ComponentBounds bounds, int handle, int dx, int dy) {
        // Handles by edge: 0 top-left, 1 top, 2 top-right, 3 left, 4 right, 5 bottom-left, 6
        // bottom, 7 bottom-right, and 8 moves without resizing. A moved top or left edge shifts
        // the position by dy or dx and shrinks the size by the same, so the opposite edge stays
        // put. Handles 9 and 10 need a CanvasElement target and store dx as "rotate" or "srotate".
        if (handle == 0) {
            setSnappedBounds(bounds, bounds.getX2() + dx, bounds.getY2() + dy, bounds.getWidth2() - dx, bounds.getHeight2() - dy);
        } else if (handle == 1) {
            setSnappedBounds(bounds, bounds.getX2(), bounds.getY2() + dy, bounds.getWidth2(), bounds.getHeight2() - dy);
        } else if (handle == 2) {
            setSnappedBounds(bounds, bounds.getX2(), bounds.getY2() + dy, bounds.getWidth2() + dx, bounds.getHeight2() - dy);
        } else if (handle == 3) {
            setSnappedBounds(bounds, bounds.getX2() + dx, bounds.getY2(), bounds.getWidth2() - dx, bounds.getHeight2());
        } else if (handle == 4) {
            setSnappedBounds(bounds, bounds.getX2(), bounds.getY2(), bounds.getWidth2() + dx, bounds.getHeight2());
        } else if (handle == 5) {
            setSnappedBounds(bounds, bounds.getX2() + dx, bounds.getY2(), bounds.getWidth2() - dx, bounds.getHeight2() + dy);
        } else if (handle == 6) {
            setSnappedBounds(bounds, bounds.getX2(), bounds.getY2(), bounds.getWidth2(), bounds.getHeight2() + dy);
        } else if (handle == 7) {
            setSnappedBounds(bounds, bounds.getX2(), bounds.getY2(), bounds.getWidth2() + dx, bounds.getHeight2() + dy);
        } else if (handle == 8) {
            setSnappedBounds(bounds, bounds.getX2() + dx, bounds.getY2() + dy, bounds.getWidth2(), bounds.getHeight2());
        } else if (handle == 9) {
            ((CanvasElement) bounds.target).setProperty("rotate", String.valueOf(dx));
        } else if (handle == 10) {
            ((CanvasElement) bounds.target).setProperty("srotate", String.valueOf(dx));
        }
    }

    /**
     * Offsets and view sizes used by layout, hit testing and painting; this class uses 0 and the
     * component's own size.
     */
    protected int getTopOffset() {
        return 0;
    }

    protected int getLeftOffset() {
        return 0;
    }

    protected int getViewWidth() {
        return getWidth();
    }

    protected int getViewHeight() {
        return getHeight();
    }

    public void sameWidth(boolean linked) {
        makeSameSize(true, linked);
    }

    public void sameHeight(boolean linked) {
        makeSameSize(false, linked);
    }

    // gives the selected shapes the width or height of the focused one, optionally as a linked expression
    private void makeSameSize(boolean width, boolean linked) {
        // The focused shape is the reference, and one has to exist as soon as any other shape is
        // selected, since its size is read.
        CanvasElement focused = null;

        for (int i = 0; i < floatingShapes.size() + embeddedShapes.size(); i++) {
            CanvasElement shape;

            if (i < floatingShapes.size()) {
                shape = (CanvasElement) floatingShapes.get(i);
            } else {
                shape = (CanvasElement) embeddedShapes.get(i - floatingShapes.size());
            }
            if (shape.isFocusOwner()) {
                focused = shape;
                break;
            }
        }
        for (int i = 0; i < floatingShapes.size() + embeddedShapes.size(); i++) {
            CanvasElement shape;

            if (i < floatingShapes.size()) {
                shape = (CanvasElement) floatingShapes.get(i);
            } else {
                shape = (CanvasElement) embeddedShapes.get(i - floatingShapes.size());
            }
            if (shape.selected && !shape.equals(focused)) {
                // Linked: the property becomes a field reference to the reference shape's size, so
                // it follows later changes. Unlinked: the property is "0" and only the current
                // size is copied.
                if (linked) {
                    if (width) {
                        shape.setProperty("width", DocUtil.fieldRef(focused.getName(), "width", true));
                    } else {
                        shape.setProperty("height", DocUtil.fieldRef(focused.getName(), "height", true));
                    }
                } else if (width) {
                    shape.setProperty("width", "0");
                } else {
                    shape.setProperty("height", "0");
                }
                if (width) {
                    shape.setSize(focused.getWidth(), shape.getHeight());
                } else {
                    shape.setSize(shape.getWidth(), focused.getHeight());
                }
            }
        }
        frame.refreshView();
    }

    public void arrangeVertically(boolean linked) {
        arrange(true, linked);
    }

    public void arrangeHorizontally(boolean linked) {
        arrange(false, linked);
    }

    // lines the selected shapes up one after the other, starting from the focused shape
    private void arrange(boolean vertical, boolean linked) {
        // The focused shape comes first and stays in place; the rest follow sorted by position,
        // each placed right after the previous one's content edge.
        ArrayList list = getSelectedSorted(!vertical);
        int pos = 0;
        int fixed = 0;
        String expr = "";

        for (int i = 0; i < list.size(); i++) {
            CanvasElement shape = (CanvasElement) list.get(i);

            // pos starts at the far content edge of the first shape. Vertical example with margin
            // 4: a first shape at y 20 with height 58 gives pos 70; a next shape 38 high goes to y
            // 70, and pos becomes 100.
            if (i == 0) {
                if (vertical) {
                    pos = shape.getY() + shape.getHeight() - frame.getMargin() * 2;
                    fixed = shape.getX();
                } else {
                    pos = shape.getX() + shape.getWidth() - frame.getMargin() * 2;
                    fixed = shape.getY();
                }
            } else {
                // Linked: top or left becomes expr, an expression adding the previous shape's top
                // or left and its total size. Unlinked: "0".
                if (linked) {
                    if (vertical) {
                        shape.setProperty("top", expr);
                    } else {
                        shape.setProperty("left", expr);
                    }
                } else if (vertical) {
                    shape.setProperty("top", "0");
                } else {
                    shape.setProperty("left", "0");
                }
                if (vertical) {
                    shape.setLocation(fixed, pos);
                    pos += shape.getHeight() - frame.getMargin() * 2;
                } else {
                    shape.setLocation(pos, fixed);
                    pos += shape.getWidth() - frame.getMargin() * 2;
                }
            }
            // expr is rebuilt after each shape, so it always names the shape just placed.
            if (linked) {
                if (vertical) {
                    expr = "{%to_int(" + DocUtil.fieldRef(shape.getName(), "top", false) + ") + "
                            + DocUtil.fieldRef(shape.getName(), "totalHeight", false) + "%}";
                } else {
                    expr = "{%to_int(" + DocUtil.fieldRef(shape.getName(), "left", false) + ") + "
                            + DocUtil.fieldRef(shape.getName(), "totalWidth", false) + "%}";
                }
            }
        }
        frame.refreshView();
    }

    // selected floating shapes sorted by x or y, the focused shape first
    private ArrayList getSelectedSorted(boolean byX) {
        // Inserts each selected shape before the first listed one with a larger x (or y), which
        // keeps equal positions in list order; the focus owner is held back and put first.
        ArrayList list = new ArrayList();
        CanvasElement focused = null;

        for (int i = 0; i < floatingShapes.size(); i++) {
            ContainerItem shape = (CanvasElement) floatingShapes.get(i);

            if (shape.selected) {
                if (!shape.isFocusOwner()) {
                    boolean inserted = false;

                    for (int k = 0; k < list.size(); k++) {
                        ContainerItem other = (ContainerItem) list.get(k);

                        if (byX) {
                            if (shape.getX() < other.getX()) {
                                list.add(k, shape);
                                inserted = true;
                                break;
                            }
                        } else if (shape.getY() < other.getY()) {
                            list.add(k, shape);
                            inserted = true;
                            break;
                        }
                    }
                    if (!inserted) {
                        list.add(shape);
                    }
                    continue;
                }
                focused = (CanvasElement) shape;
            }
        }
        if (focused != null) {
            list.add(0, focused);
        }
        return list;
    }

    /**
     * Paints nothing in this class.
     */
    protected void paintComponent(Graphics graphics) {
    }

    /**
     * Draws rows in order until the summed heights, starting from getTopOffset, exceed the view
     * height, so rows further down are not drawn.
     */
    protected void paintRows(Graphics graphics) {
        int top = getTopOffset();
        int height = getViewHeight();

        for (int i = 0; i < rows.size(); i++) {
            TextRow row = (TextRow) rows.get(i);

            row.drawAtRow(graphics, getLeftOffset());
            top += row.rowHeight;
            if (top > height) {
                break;
            }
        }
    }

    // x is the paragraph index, y the character offset inside that paragraph
    private Point toGridPoint(TextPos pos) {
        // Example: the paragraph's earlier row holds "abc" and a shape, and the position is offset
        // 2 of element 1 after a run "de". y = 2 + 2 + 3 + 1 = 8, each shape counting as one
        // character.
        Point point = new Point();
        TextRow row = (TextRow) rows.get(pos.row);
        TextHolder column = row.column;

        point.x = paragraphs.indexOf(column);
        point.y = pos.offset;
        for (int i = 0; i < pos.element; i++) {
            if (row.items.get(i) instanceof StyledText) {
                point.y += ((StyledText) row.items.get(i)).getText().length();
            } else {
                point.y++;
            }
        }
        for (int i = pos.row - 1; i >= 0; i--) {
            TextRow previous = (TextRow) rows.get(i);

            if (previous.column != column) {
                break;
            }
            for (int k = 0; k < previous.items.size(); k++) {
                if (previous.items.get(k) instanceof StyledText) {
                    point.y += ((StyledText) previous.items.get(k)).getText().length();
                } else {
                    point.y++;
                }
            }
        }
        return point;
    }

    /**
     * Inverse of toGridPoint: counts characters through the paragraph's items and stops at the
     * first item whose end reaches y, so a boundary resolves to the end of the earlier item. For
     * rows "abc" and "de", y 3 gives offset 3 in "abc" and y 4 gives offset 1 in "de". A shape
     * there gives offset 1; with no match the position stays row 0, element 0, offset 0.
     */
    public TextPos fromGridPoint(Point point) {
        TextPos pos = new TextPos();
        TextHolder column = (TextHolder) paragraphs.get(point.x);
        boolean inParagraph = false;
        boolean found = false;
        int count = 0;

        for (int k = 0; k < rows.size(); k++) {
            TextRow row = (TextRow) rows.get(k);

            if (row.column == column) {
                inParagraph = true;
            }
            if (inParagraph) {
                for (int h = 0; h < row.items.size(); h++) {
                    if (row.items.get(h) instanceof StyledText) {
                        if (count + ((StyledText) row.items.get(h)).getText().length() >= point.y) {
                            pos.row = k;
                            pos.element = h;
                            pos.offset = point.y - count;
                            found = true;
                            break;
                        }
                        count += ((StyledText) row.items.get(h)).getText().length();
                    } else {
                        if (count + 1 >= point.y) {
                            pos.row = k;
                            pos.element = h;
                            pos.offset = 1;
                            found = true;
                            break;
                        }
                        count++;
                    }
                }
            }
            if (found) {
                break;
            }
        }
        return pos;
    }

    // selected floating shapes become embedded at their location, selected embedded shapes become floating
    public void toggleEmbedding() {
        // Each selected floating shape is put into the text after the item found at its top-left
        // corner; the touched paragraphs are laid out again at the end.
        ArrayList changed = new ArrayList();

        for (int i = 0; i < floatingShapes.size(); i++) {
            CanvasElement shape = (CanvasElement) floatingShapes.get(i);

            if (shape.selected) {
                removeFloatingShape(shape);
                // i steps back because the shape has left the list.
                i--;
                TextPos pos = locateCaretAt(shape.getLocation());
                TextRow row = (TextRow) rows.get(pos.row);

                row.items.add(pos.element + 1, shape);
                addEmbeddedShape(shape);
                shape.selected = false;
                changed.add(row.column);
            }
        }
        // Selected embedded shapes in the range's rows leave the text and float 50 pixels right of
        // and below where they were.
        if (selection.hasRange()) {
            for (int k = selection.start.row; k <= selection.end.row; k++) {
                TextRow row = (TextRow) rows.get(k);

                for (int i = 0; i < row.items.size(); i++) {
                    Object item = row.items.get(i);

                    if (item instanceof CanvasElement) {
                        CanvasElement shape = (CanvasElement) item;

                        if (shape.selected) {
                            row.items.remove(i);
                            i--;
                            removeEmbeddedShape(shape);
                            shape.setLocation(shape.getLocation().x + 50, shape.getLocation().y + 50);
                            addFloatingShape(shape);
                            changed.add(row.column);
                        }
                    }
                }
            }
        }
        // A lone paragraph left without children gets an empty run.
        if (paragraphs.size() == 1) {
            TextHolder para = (TextHolder) paragraphs.get(0);

            if (para.children.size() == 0) {
                para.children.add(new StyledText(para, createDocument()));
            }
        }
        for (int i = 0; i < changed.size(); i++) {
            relayoutParagraph((TextHolder) changed.get(i));
        }
    }

    public void dragEnter(DropTargetDragEvent event) {
        // Entering as a drop target borrows the caret component and marks the item selected and
        // active for dropping.
        cursorView = frame.getSettings();
        add(frame.getSettings());
        syncCursorView();
        selected = true;
        this.dropActive = true;
        // Non-text drags show the rubber band as a preview: of the default size, or for a dragged shape
        // selection its own size shifted by the grab point.
        if (!frame.isTextDrag(event)) {
            rubberBand.setShowing(true);
            Point location = event.getLocation();
            DataFlavor[] flavors = event.getCurrentDataFlavors();
            Dimension size = frame.getPageSize();

            rubberBand.setBounds(location.x, location.y, size.width, size.height);
            for (int i = 0; i < flavors.length; i++) {
                if (flavors[i] == DragUtil.sRectXmlFlavor) {
                    rubberBand.setBounds(location.x - DragUtil.dragRect.x, location.y - DragUtil.dragRect.y,
                            DragUtil.dragRect.width, DragUtil.dragRect.height);
                    break;
                }
            }
        } else {
            cursorView = frame.getSettings();
            add(cursorView);
        }
        repaint();
    }

    public void dragOver(DropTargetDragEvent event) {
        // Non-text drags only move the preview, shifted by the grab point for a dragged shape
        // selection. Text drags move the caret to the pointer, clearing the selection flags, when
        // the pointer has moved since the last event.
        if (!frame.isTextDrag(event)) {
            Point location = event.getLocation();
            DataFlavor[] flavors = event.getCurrentDataFlavors();

            rubberBand.setLocation(location);
            for (int i = 0; i < flavors.length; i++) {
                if (flavors[i] == DragUtil.sRectXmlFlavor) {
                    rubberBand.setLocation(location.x - DragUtil.dragRect.x, location.y - DragUtil.dragRect.y);
                    break;
                }
            }
            repaint();
            return;
        }
        if (!event.getLocation().equals(lastDragPoint)) {
            lastDragPoint = event.getLocation();
            caret = locateCaretAt(event.getLocation());
            clearSelectionFlags();
            syncCursorView();
        }
    }

    public void dropActionChanged(DropTargetDragEvent event) {
    }

    public void dragExit(DropTargetEvent event) {
        // Leaving hides the preview.
        if (rubberBand != null) {
            rubberBand.setShowing(false);
        }
        dropActive = false;
        repaint();
    }

    /**
     * Accepts the drop as a copy and pastes the transfer at the drop point. For a shape selection
     * the point moves back by the grab offset and the margin, so shapes land where the preview
     * showed them. The xdata flavor reports the drop complete before the paste, any other after
     * it.
     */
    public void drop(DropTargetDropEvent event) {
        this.dropActive = false;
        event.acceptDrop(DnDConstants.ACTION_COPY);
        Point location = event.getLocation();
        DataFlavor[] flavors = event.getTransferable().getTransferDataFlavors();
        boolean completed = false;
        Transferable transferable = event.getTransferable();

        for (int i = 0; i < flavors.length; i++) {
            if (flavors[i] == DragUtil.sRectXmlFlavor) {
                location = new Point(location.x - DragUtil.dragRect.x - frame.getMargin(),
                        location.y - DragUtil.dragRect.y - frame.getMargin());
            } else if (flavors[i] == DragUtil.xdataFlavor) {
                event.getDropTargetContext().dropComplete(true);
                completed = true;
            }
        }
        pasteTransfer(transferable, location);
        if (!completed) {
            event.getDropTargetContext().dropComplete(true);
        }
        rubberBand.setShowing(false);
        repaint();
        requestFocus();
    }

    /**
     * Paragraphs joined by "\n", with shapes left out; setPlainText reads this form back.
     */
    public String getPlainText() {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < paragraphs.size(); i++) {
            if (i > 0) {
                buffer.append("\n");
            }
            TextHolder para = (TextHolder) paragraphs.get(i);

            for (int k = 0; k < para.children.size(); k++) {
                Object item = para.children.get(k);

                if (item instanceof StyledText) {
                    buffer.append(((StyledText) item).getText());
                }
            }
        }
        return buffer.toString();
    }

    // replaces the content with plain text, keeping the attributes of the first paragraph and text
    public void setPlainText(String content) {
        // Each line becomes a paragraph with one run built from the saved attribute maps; input
        // without lines, such as "\n", still gives one empty paragraph.
        String[] lines = content.split("\n");
        HashMap paraAtts = new HashMap();
        HashMap textAtts = new HashMap();

        if (paragraphs.size() > 0) {
            paraAtts = ((TextHolder) paragraphs.get(0)).attrs.getAttMap();
            if (((TextHolder) paragraphs.get(0)).children.size() > 0
                    && ((TextHolder) paragraphs.get(0)).children.get(0) instanceof StyledText) {
                textAtts = ((StyledText) ((TextHolder) paragraphs.get(0)).children.get(0)).style.getAttMap();
            }
        }
        paragraphs.clear();
        if (lines.length == 0) {
            lines = new String[]{""};
        }
        for (int i = 0; i < lines.length; i++) {
            TextHolder para = new TextHolder(frame, new Paragraph2(createDocument(), paraAtts));
            StyledText text = new StyledText(para, new TextElement(createDocument(), textAtts));

            text.setText(lines[i]);
            para.children.add(text);
            paragraphs.add(para);
        }
        buildRows();
        repaint();
    }

    /**
     * Replaces references in the paragraph text and inside the floating shapes, then rebuilds the
     * rows.
     */
    public void renameReference(String from, String to, int mode) {
        for (int i = 0; i < paragraphs.size(); i++) {
            ((TextHolder) paragraphs.get(i)).replaceText(from, to, mode);
        }
        for (int i = 0; i < floatingShapes.size(); i++) {
            ((CanvasElement) floatingShapes.get(i)).renameReference(from, to, mode);
        }
        buildRows();
        repaint();
    }

    /**
     * False only for exactly one row holding one empty run; no rows at all counts as text.
     */
    public boolean hasText() {
        return rows.size() != 1 || ((TextRow) rows.get(0)).items.size() != 1
                || !(((TextRow) rows.get(0)).items.get(0) instanceof StyledText)
                || ((StyledText) ((TextRow) rows.get(0)).items.get(0)).style.text.length() != 0;
    }

    /**
     * Floating shapes count as content; otherwise there must be rows that are not a single empty
     * run.
     */
    public boolean hasContent() {
        return floatingShapes.size() != 0 || rows.size() != 0 && (rows.size() != 1 || ((TextRow) rows.get(0)).items.size() != 1
                || !(((TextRow) rows.get(0)).items.get(0) instanceof StyledText)
                || ((StyledText) ((TextRow) rows.get(0)).items.get(0)).style.text.length() != 0);
    }

    /**
     * True for a text range or for any selected floating shape.
     */
    public boolean hasSelection() {
        boolean range = selection.hasRange();

        if (!range) {
            for (int i = 0; i < floatingShapes.size(); i++) {
                if (((CanvasElement) floatingShapes.get(i)).selected) {
                    return true;
                }
            }
            return range;
        }
        return range;
    }

    /**
     * Inserts text at the caret as if typed, without bracket pairing or completion. In a run the
     * caret then moves right once per character; on a shape a new run goes before or after it.
     * Text ending in "()", such as "sum()", leaves the caret before the ")".
     */
    public void insertText(String text) {
        Object elem = getCurrentElement();

        if (elem instanceof StyledText) {
            ((StyledText) elem).insertText(caret.offset, text);
            ensureParagraphListed();
            for (int i = 0; i < text.length(); i++) {
                moveCaretRight();
            }
        } else {
            TextRow row = getCurrentRow();
            StyledText styled = new StyledText(row.column, createDocument());

            styled.insertText(0, text);
            if (caret.offset == 1) {
                row.items.add(caret.element + 1, styled);
                caret.element++;
            } else {
                row.items.add(caret.element, styled);
            }
            caret.offset = text.length();
            ensureParagraphListed();
        }
        // the caret ends up between the parentheses of an inserted function call
        if (text.endsWith("()")) {
            moveCaretLeft();
        }
        anchor.copyFrom(caret);
        repaint();
        frame.refreshView();
    }

    /**
     * Looks for a shape by element name, ignoring case: direct children first, then inside each
     * child shape in turn.
     */
    public CanvasElement findShape(String name) {
        Component[] components = getComponents();

        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof CanvasElement && ((CanvasElement) components[i]).element.name.equalsIgnoreCase(name)) {
                return (CanvasElement) components[i];
            }
        }
        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof CanvasElement) {
                CanvasElement found = ((CanvasElement) components[i]).findShape(name);

                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // creates a shape of the given type that takes over the attributes and content of the source shape
    public static CanvasElement convertShape(DocEditor editor, CanvasElement source, String type) {
        // Finds the type's index in shapeTypeNames and builds the matching element from the
        // source's attribute map; the index, not the name, picks the class, and a few types add
        // more.
        XDoc doc = editor.getCurrentPanel().createDocument();
        CanvasElement result = null;
        int i = 0;

        while (i < shapeTypeNames.length) {
            if (!shapeTypeNames[i].equals(type)) {
                i++;
                continue;
            }
            if (i == 0) {
                EllipseElement elem = new EllipseElement(doc, source.element.getAttMap());

                result = new CloneableShape(editor, elem);
            } else if (i == 1) {
                Element2 elem = new Element2(doc, source.element.getAttMap());

                result = new CanvasElement(editor, elem);
            } else if (i == 2) {
                PolygonModel elem = new PolygonModel(doc, source.element.getAttMap());

                result = new PolygonItem(editor, elem);
            } else if (i == 3) {
                // The source outline is turned into path data, closed with "Z" when it is not
                // already.
                Element2 elem = new PathElement2(doc, source.element.getAttMap());
                String path = ImageUtil.toPath(source.element.buildShape(DocConstants.measureGraphics));

                if (path.length() > 0 && !path.endsWith("Z")) {
                    path = path + "Z";
                }
                elem.setAttribute("path", path);
                result = new PathElement(editor, (PathElement2) elem);
            } else if (i == 4) {
                ForData elem = new ForData(doc, source.element.getAttMap());

                result = new TextDataSource(editor, elem);
            } else if (i == 5) {
                ConditionElement elem = new ConditionElement(doc, source.element.getAttMap());

                result = new ShapeDocument(editor, elem);
            } else if (i == 6) {
                CountLoopElement elem = new CountLoopElement(doc, source.element.getAttMap());

                result = new TableShape(editor, elem);
            } else if (i == 7) {
                WhileLoopBlock elem = new WhileLoopBlock(doc, source.element.getAttMap());

                result = new WhileElement(editor, elem);
            } else if (i == 8) {
                RowSetDocument elem = new RowSetDocument(doc, source.element.getAttMap());

                result = new TableDataSource(editor, elem);
            } else if (i == 9) {
                ValueProperties elem = new ValueProperties(doc, source.element.getAttMap());

                result = new CrossTableShape(editor, elem);
            } else if (i == 10) {
                GroupData elem = new GroupData(doc, source.element.getAttMap());

                result = new GroupShape(editor, elem);
            } else if (i == 11) {
                CrossTabElement elem = new CrossTabElement(doc, source.element.getAttMap());

                result = new CrossTableView(editor, elem);
            } else if (i == 12) {
                DocSource elem = new DocSource(doc, source.element.getAttMap());

                result = new GroupRowSource(editor, elem);
            } else if (i == 13) {
                QueryItem elem = new QueryItem(doc, source.element.getAttMap());

                elem.setGridSize(1, 1);
                result = new TableEditor2(editor, elem);
            } else if (i == 14) {
                // The source is rendered to an image stored as encoded src, and its outline
                // becomes the "shape" attribute.
                Element2 elem = new ImageElement(doc, source.element.getAttMap());

                elem.setAttribute("src", ImageUtil.encode(Control.toImage((Control) source.element)));
                String path = ImageUtil.toPath(elem.buildShape(DocConstants.measureGraphics));

                if (path.length() > 0 && !path.endsWith("Z")) {
                    path = path + "Z";
                }
                elem.setAttribute("shape", path);
                result = new XDocShape(editor, (ImageElement) elem);
            } else if (i == 15) {
                ChartElement elem = new ChartElement(doc, source.element.getAttMap());

                result = new ChartDocument(editor, elem);
            } else if (i == 16) {
                // The new element embeds a document holding the source: a table source as one
                // table in a "table" view, any other source as its paragraphs and shapes.
                EmbedDocShape elem = new EmbedDocShape(doc, source.element.getAttMap());

                elem.embeddedDoc = new XDoc();
                if (source instanceof TableEditor2) {
                    elem.embeddedDoc.setView("table");
                    Paragraph2 para = new Paragraph2(elem.embeddedDoc);

                    para.children.add(source.toElement());
                    elem.embeddedDoc.paraList.add(para);
                } else {
                    elem.embeddedDoc.paraList.addAll(source.element.getParagraphs());
                    elem.embeddedDoc.shapeList.addAll(source.element.getShapes());
                }
                result = new GShape(editor, elem);
            } else if (i == 17) {
                ExtEleElement elem = new ExtEleElement(doc, source.element.getAttMap());

                result = new ExtEleShape(editor, elem);
            } else if (i == 18) {
                GShapeRef elem = new GShapeRef(doc, source.element.getAttMap());

                // The whole source element is kept as XML in groupName.
                elem.groupName = XmlWriter.toElement(source.element).asXML();
                result = new XmlShape(editor, elem);
            } else if (i == 19) {
                EmbeddedTextShape elem = new EmbeddedTextShape(doc, source.element.getAttMap());

                result = new DictionaryEditor(editor, elem);
            } else if (i == 20) {
                Element2 elem = new LabelElement(doc, source.element.getAttMap());
                // The first line of the source's text becomes the element name when it is not
                // empty.
                String label = source.element.toString().trim();

                if (label.indexOf("\n") > 0) {
                    label = label.substring(0, label.indexOf("\n"));
                }
                if (label.length() > 0) {
                    elem.name = label;
                }
                result = new InputTypes(editor, (LabelElement) elem);
            } else if (i == 21) {
                TableCell2 elem = new TableCell2(doc, source.element.getAttMap());

                result = new DataItem(editor, elem);
            } else if (i == 22) {
                EleBarcode barcode = new EleBarcode(doc, source.element.getAttMap());

                result = new BarcodeShape(editor, barcode);
            } else if (i == 23) {
                DicData elem = new DicData(doc, source.element.getAttMap());

                result = new DictionaryDoc(editor, elem);
            } else if (i == 24) {
                SwitchNode elem = new SwitchNode(doc, source.element.getAttMap());

                result = new SwitchView(editor, elem);
            } else if (i == 25) {
                Rectangle bounds = source.getBounds();
                // The source's place on the page, without the page offset the view adds on placing.
                bounds.setLocation(editor.toPixels(source.element.x), editor.toPixels(source.element.y));
                LineElement elem = new LineElement(doc, source.element.getAttMap());

                result = new RotatableFrame(editor, elem);
                result.setBounds(bounds);
            } else {
                Element2 elem = new Element2(doc, source.element.getAttMap());

                result = new CanvasElement(editor, elem);
            }
            break;
        }
        // For the other targets the source content is carried over: XML kept in a GShapeRef's
        // groupName is parsed back into an inner shape with external entities and external DTDs
        // switched off, floating shapes and paragraphs move over, and a GShape's embedded document
        // is merged in.
        if (!(result instanceof TableEditor2) && !(result instanceof XmlShape) && !(result instanceof InputTypes) && !(result instanceof GShape)) {
            if (source.element instanceof GShapeRef && ((GShapeRef) source.element).groupName.startsWith("<")) {
                try {
                    SAXReader reader = new SAXReader();

                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    DocNode parsed = XmlWriter.fromElement(source.createDocument(),
                            reader.read(new StringReader(((GShapeRef) source.element).groupName)).getRootElement());

                    if (parsed instanceof Control) {
                        CanvasElement inner = CanvasElement.create(editor, (Control) parsed);

                        inner.setBounds(0, 0, inner.getWidth(), inner.getHeight());
                        result.addFloatingShape(inner);
                    }
                } catch (Exception e) {
                }
            }
            // The same shape and paragraph objects are moved, not copied; addFloatingShape also
            // makes each shape a child of result, and adding a Swing component to a new parent
            // removes it from the old one.
            for (int k = 0; k < source.floatingShapes.size(); k++) {
                result.addFloatingShape((CanvasElement) source.floatingShapes.get(k));
            }
            if (source.paragraphs.size() > 0) {
                result.paragraphs.clear();
                result.paragraphs.addAll(source.paragraphs);
                result.buildRows();
            }
            // The result is rebuilt from an element holding its own content plus the embedded
            // document's paragraphs and shapes; a blank result element is emptied first.
            if (source instanceof GShape && ((EmbedDocShape) source.element).embeddedDoc != null) {
                Element2 rect = (Element2) result.toElement();

                if (Element2.isBlank(rect)) {
                    rect.children.clear();
                }
                rect.children.addAll(((EmbedDocShape) source.element).embeddedDoc.paraList);
                rect.children.addAll(((EmbedDocShape) source.element).embeddedDoc.shapeList);
                result = CanvasElement.create(editor, rect);
            }
            return result;
        }
        return result;
    }

    public CanvasElement convertShape(CanvasElement shape, String type) {
        // Replaces the shape with the converted one in the same place. A floating shape keeps its
        // stacking index: the new one is added at the end and moved to the old index. An embedded
        // shape keeps its index in embeddedShapes and takes the old one's place in the caret row,
        // which has to hold it.
        CanvasElement result = convertShape(frame, shape, type);

        if (floatingShapes.contains(shape)) {
            int index = floatingShapes.indexOf(shape);

            removeFloatingShape(shape);
            // A DocumentView adds the result through addPage.
            if (this instanceof DocumentView) {
                ((DocumentView) this).addPage(result);
            } else {
                addFloatingShape(result);
            }
            floatingShapes.add(index, floatingShapes.remove(floatingShapes.size() - 1));
        } else {
            int index = embeddedShapes.indexOf(shape);

            removeEmbeddedShape(shape);
            addEmbeddedShape(result);
            embeddedShapes.add(index, embeddedShapes.remove(embeddedShapes.size() - 1));
            TextRow row = getCurrentRow();
            int position = row.items.indexOf(shape);

            row.items.remove(shape);
            row.items.add(position, result);
            ensureParagraphListed();
        }
        frame.refreshView();
        relayoutShapes();
        return result;
    }

    /**
     * One step toward the end of the list, which is one step toward the front; the last shape
     * stays where it is.
     */
    public void shiftUp(CanvasElement shape) {
        int index = floatingShapes.indexOf(shape);

        if (index < floatingShapes.size() - 1) {
            floatingShapes.remove(shape);
            floatingShapes.add(index + 1, shape);
        }
        relayoutShapes();
    }

    /**
     * One step toward the back; the first shape stays where it is.
     */
    public void shiftDown(CanvasElement shape) {
        int index = floatingShapes.indexOf(shape);

        if (index > 0) {
            floatingShapes.remove(shape);
            floatingShapes.add(index - 1, shape);
        }
        relayoutShapes();
    }

    /**
     * Moves the shape in front of all other floating shapes.
     */
    public void moveToEnd(CanvasElement shape) {
        if (floatingShapes.indexOf(shape) < floatingShapes.size() - 1) {
            floatingShapes.remove(shape);
            floatingShapes.add(shape);
        }
        relayoutShapes();
    }

    /**
     * Moves the shape behind all other floating shapes.
     */
    public void moveToStart(CanvasElement shape) {
        if (floatingShapes.indexOf(shape) > 0) {
            floatingShapes.remove(shape);
            floatingShapes.add(0, shape);
        }
        relayoutShapes();
    }

    // rotated shapes only get a dashed outline and a handle here; other children paint themselves
    protected void paintChildren(Graphics graphics) {
        // A rotated shape gets a dashed gray outline and an orange circle the size of the margin
        // at its origin; the outline is scaled by frame.getScale(), moved past the margin and
        // rotated about the bounds' center. Other child components paint into a clipped copy of
        // the graphics, while unrotated shapes are not painted here. The rubber band comes last,
        // on top.
        Component[] components = getComponents();

        for (int i = 0; i < components.length; i++) {
            if (components[i].isVisible()) {
                if (components[i] instanceof CanvasElement) {
                    if (((CanvasElement) components[i]).element.rotate != 0) {
                        CanvasElement shape = (CanvasElement) components[i];
                        Graphics2D g2 = (Graphics2D) graphics;
                        Shape outline = shape.element.buildShape(g2);
                        Ellipse2D.Double handle = new Ellipse2D.Double(0.0, 0.0, frame.getMargin(), frame.getMargin());
                        AffineTransform transform = new AffineTransform();
                        Rectangle bounds = shape.getBounds();

                        transform.rotate(Math.toRadians(shape.element.rotate), bounds.getCenterX(), bounds.getCenterY());
                        transform.translate(bounds.getX() + shape.frame.getMargin(), bounds.getY() + shape.frame.getMargin());
                        transform.scale(frame.getScale(), frame.getScale());
                        Shape rotatedOutline = transform.createTransformedShape(outline);
                        Shape rotatedHandle = transform.createTransformedShape(handle);

                        g2.setStroke(new BasicStroke(1.0F, 0, 2, 0.0F, new float[]{4.0F}, 0.0F));
                        g2.setColor(Color.ORANGE);
                        g2.fill(rotatedHandle);
                        g2.setColor(Color.GRAY);
                        g2.draw(rotatedOutline);
                    }
                } else {
                    Graphics cg = graphics.create(components[i].getX(), components[i].getY(), components[i].getWidth(),
                            components[i].getHeight());
                    components[i].paint(cg);
                    cg.dispose();
                }
            }
        }
        if (rubberBand != null) {
            rubberBand.draw(graphics);
        }
    }

    /**
     * Rebuilds paragraphs from rows as layoutRows does, then inserts the element as the first
     * child of every paragraph and rebuilds the rows.
     */
    public void prependToParagraphs(DocNode element) {
        paragraphs.clear();
        TextHolder parag = null;

        for (int i = 0; i < rows.size(); i++) {
            TextRow row = (TextRow) rows.get(i);

            if (parag != null && parag.equals(row.column)) {
                parag.children.addAll(row.items);
            } else {
                parag = row.column;
                parag.children.clear();
                parag.children.addAll(row.items);
                paragraphs.add(parag);
            }
        }
        refreshAllParagraphs();
        for (int i = 0; i < paragraphs.size(); i++) {
            ((Paragraph2) paragraphs.get(i)).children.add(0, element);
        }
        buildRows();
    }

    /**
     * Drag source callbacks; only dragExit acts, and it hides the rubber band.
     */
    public void dragEnter(DragSourceDragEvent event) {
    }

    public void dragOver(DragSourceDragEvent event) {
    }

    public void dropActionChanged(DragSourceDragEvent event) {
    }

    public void dragExit(DragSourceEvent event) {
        if (rubberBand != null) {
            rubberBand.setShowing(false);
        }
    }

    public void dragDropEnd(DragSourceDropEvent event) {
    }

    /**
     * Starts a drag, with the copy cursor when Ctrl is held. An embedded item in editing mode
     * hands the drag to its parent when dragsParent is true, Alt is held, or it is editable but
     * empty.
     */
    public void dragGestureRecognized(DragGestureEvent event) {
        Cursor cursor;

        if (event.getTriggerEvent().isControlDown()) {
            cursor = DragSource.DefaultCopyDrop;
        } else {
            cursor = DragSource.DefaultMoveDrop;
        }
        ContainerItem source = null;

        if (isEmbedded() && frame.getInsertState() == 0 && (dragsParent() || event.getTriggerEvent().isAltDown() || canEdit() && !hasContent())) {
            source = (ContainerItem) getParent();
            textDragging = true;
        }
        // A text drag carries this item's range when it has one, otherwise the parent's when the
        // check above chose it. Without Ctrl the range is deleted at once, making the drag a move;
        // with Ctrl it is only unmarked.
        if (textDragging) {
            if (selection.hasRange()) {
                source = this;
            }
            if (source != null) {
                event.startDrag(cursor, new DocTransferable((Element2) source.copySelection(true, false).toElement(), true), source);
                if (event.getTriggerEvent().isControlDown()) {
                    source.clearSelectionFlags();
                    if (source.getParent() instanceof ContainerItem) {
                        ((ContainerItem) source.getParent()).rubberBand.setShowing(false);
                    }
                } else {
                    source.deleteSelection();
                }
                repaint();
            }
        } else if (event.getTriggerEvent().isAltDown()) {
            // Alt drags the parent's selected floating shapes. Their joint bounds go into
            // DragUtil.dragRect, located at the grab point less the margin, which the drop target
            // reads to offset the preview and the drop. Without Ctrl the shapes are removed from
            // the parent.
            DragUtil.dragRect = ((ContainerItem) getParent()).getSelectedBounds();
            DragUtil.dragRect.setLocation((int) event.getDragOrigin().getX() - frame.getMargin(),
                    (int) event.getDragOrigin().getY() - frame.getMargin());
            event.startDrag(cursor, new DocTransferable((Element2) ((ContainerItem) getParent()).copySelection(false, true).toElement(), false), this);
            if (!event.getTriggerEvent().isControlDown()) {
                ((ContainerItem) getParent()).removeSelectedShapes();
            }
        }
        textDragging = false;
    }

    /**
     * Searches from the very start of the text.
     */
    public boolean find(String text, boolean ignoreCase) {
        caret.row = 0;
        caret.element = 0;
        caret.offset = 0;
        return findNext(text, ignoreCase);
    }

    /**
     * Searches forward from the caret, character by character across runs and rows, so a match may
     * span runs; a shape breaks a partial match and is searched inside. On a hit the match is
     * selected, the caret goes after it and the item takes focus. Without a hit in the text, the
     * floating shapes are searched from their start. ignoreCase compares lower-case forms.
     */
    public boolean findNext(String text, boolean ignoreCase) {
        int matched = 0;
        boolean restart = false;
        TextPos start = new TextPos();

        while (caret.row < rows.size()) {
            TextRow row = (TextRow) rows.get(caret.row);

            if (caret.element < row.items.size()) {
                Object item = row.items.get(caret.element);

                if (!(item instanceof CanvasElement)) {
                    String content = ((StyledText) item).getText();

                    for (int k = caret.offset; k < content.length(); k++) {
                        if (matched == 0) {
                            start.row = caret.row;
                            start.element = caret.element;
                            start.offset = k;
                        }
                        if (content.charAt(k) != text.charAt(matched)
                                && (!ignoreCase || Character.toLowerCase(content.charAt(k)) != Character.toLowerCase(text.charAt(matched)))) {
                            // A partial match starts over one character after its first character.
                            if (matched > 0) {
                                // After a partial match fails, the search resumes one character
                                // after its first character. Searching "ab" in "aab": 'a' matches
                                // at 0, 'a' at 1 fails against 'b', the search restarts at 1 and
                                // finds offsets 1 to 3.
                                caret.row = start.row;
                                caret.element = start.element;
                                caret.offset = start.offset + 1;
                                matched = 0;
                                restart = true;
                                break;
                            }
                            matched = 0;
                        } else {
                            matched++;
                            if (matched == text.length()) {
                                caret.offset = k + 1;
                                setSelectionRange(start, caret);
                                frame.setActiveTarget(this);
                                requestFocus();
                                syncCursorView();
                                return true;
                            }
                        }
                    }
                    if (restart) {
                        restart = false;
                        continue;
                    }
                } else {
                    matched = 0;
                    if (((CanvasElement) item).find(text, ignoreCase)) {
                        return true;
                    }
                }
            }
            if (caret.element < row.items.size() - 1) {
                caret.element++;
                caret.offset = 0;
                continue;
            }
            if (caret.row >= rows.size() - 1) {
                break;
            }
            caret.row++;
            caret.element = 0;
            caret.offset = 0;
        }
        for (int i = 0; i < floatingShapes.size(); i++) {
            if (((ContainerItem) floatingShapes.get(i)).find(text, ignoreCase)) {
                return true;
            }
        }
        return false;
    }

    public void clearSelection() {
        // Clears the text range flags and every shape selection.
        clearSelectionFlags();
        deselectOthers(null);
    }

    /**
     * Maps EditableText to the plain text form.
     */
    public String getText() {
        return getPlainText();
    }

    public void setText(String text) {
        setPlainText(text);
    }

    /**
     * The plain text, as the value of a form field (EditableText).
     */
    public String getValue() {
        return getText();
    }

    public void setValue(String value) {
        setText(value);
    }

    /**
     * start and end are owned objects, changed by copying values into them.
     */
    class Selection {
        public TextPos start;
        public TextPos end;

        Selection() {
            start = new TextPos();
            end = new TextPos();
        }

        /**
         * A range exists when the two ends differ in any field.
         */
        public boolean hasRange() {
            return !start.equals(end);
        }

        public void collapse() {
            start.copyFrom(end);
        }
    }

    /**
     * row indexes rows, element indexes that row's items, and offset is a character index in a run
     * or, on a shape, 0 before it and 1 after it.
     */
    class TextPos {
        public int row;
        public int element;
        public int offset;

        public TextPos(int row, int element, int offset) {
            this.row = row;
            this.element = element;
            this.offset = offset;
        }

        public TextPos() {
            row = 0;
            element = 0;
            offset = 0;
        }

        /**
         * Orders by row, then element, then offset. One place can have two forms, such as the end
         * of one run and the start of the next, and these compare unequal.
         */
        public int compareTo(TextPos other) {
            int result;

            if (row > other.row) {
                result = 1;
            } else if (row < other.row) {
                result = -1;
            } else if (element > other.element) {
                result = 1;
            } else if (element < other.element) {
                result = -1;
            } else if (offset > other.offset) {
                result = 1;
            } else if (offset < other.offset) {
                result = -1;
            } else {
                result = 0;
            }
            return result;
        }

        public void copyFrom(TextPos other) {
            row = other.row;
            element = other.element;
            offset = other.offset;
        }

        public boolean equals(Object o) {
            if (o instanceof TextPos) {
                TextPos other = (TextPos) o;
                if (row == other.row && element == other.element && offset == other.offset) {
                    return true;
                }
                return false;
            }
            return false;
        }
    }
}
