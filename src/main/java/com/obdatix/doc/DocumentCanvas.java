/*
 * Paints a spreadsheet-style grid whose cells, sizes, merges and selection all live in the scroll
 * pane's selectionHandler grid, and turns mouse, keyboard, drag-and-drop and paste input into
 * changes on that grid. paintComponent records the visible selection bounds in hoverRect.
 * mouseMoved reads hoverRect to pick a cursor, and that cursor then decides whether mouseDragged
 * and mouseReleased extend, move, fill or insert. At most one cell is edited in place at a time,
 * through activeElement, and any open editor is written back to the grid before another cell is
 * opened or the mouse is pressed. mousePressed stores the anchor cell that later drags span from.
 */
package com.obdatix.doc;

import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.talvezo.util.TextUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.util.HashMap;
import java.util.List;

/**
 * Spreadsheet editor canvas
 */
public class DocumentCanvas extends ContainerItem implements MouseListener, MouseMotionListener, KeyListener
{
  /**
   * Scroll pane that owns this canvas; nearly every method reads and writes cells, sizes and
   * selection through its selectionHandler grid.
   */
  private GridScrollPane editor;

  /**
   * hoverRect holds the selection outline from the last paint, or null when it was not visible;
   * dragRect is the move or fill outline drawn while dragging and reset to null on release.
   */
  private Rectangle hoverRect=null, dragRect=null;
  /**
   * The single in-place cell editor, added as a child component; null when no cell is being
   * edited.
   */
  private CanvasElement activeElement;

  public DocumentCanvas(GridScrollPane scrollPane)
  {
    super(scrollPane.getDesign());
    editor=scrollPane;

    this.rubberBand=new SelectionBox(this, false);

    setFocusable( true );
    addMouseListener(this);
    addMouseMotionListener(this);
    addKeyListener(this);

    // The canvas registers itself both as the drop listener (see dragOver) and as the drag gesture
    // listener for copy or move.
    DropTarget dropTarget=new DropTarget(this, this);
    DragSource dragSource=DragSource.getDefaultDragSource();
    dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
  }

  /**
   * Cell under the pointer at the last mouse press; updateSelection spans the selection from here
   * to the current cell.
   */
  private Point2 anchor2=new Point2();

  /**
   * Cells are walked row by row from cell (0,0), adding scaled column widths to x and row heights
   * to y, but only cells meeting the visible rectangle are drawn. Selection outline, drag outline
   * and page breaks are painted on top afterwards.
   */
  protected void paintComponent(Graphics g)
  {
    Graphics2D g2d=(Graphics2D)g;

    // Anti-aliasing hints are set only when the design enables it; the text hint is skipped when
    // ImageUtil supplies none.
    if(editor.getDesign().isAntiAlias()) {
      if(ImageUtil.textAntialiasing!=null) {
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, ImageUtil.textAntialiasing);
      }
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    int x=0, y=0, r=0, c=0;

    // One-pixel stroke with 2-pixel dashes, shared by cell edges, merged-region edges and
    // page-break rectangles.
    BasicStroke dashed = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
        BasicStroke.JOIN_BEVEL, 0.0f, new float[] {2.0f}, 0.0f);

    // The visible rectangle, not the Graphics clip, decides which cells and page frames are drawn.
    Rectangle clip=getVisibleRect();

    g2d.setColor(Color.WHITE);
    g2d.fill(clip);

    do {
      Rectangle r2=new Rectangle(x, y, editor.selectionHandler.scaledColumnWidth(c),
          editor.selectionHandler.scaledRowHeight(r));

      if(clip.intersects(r2)) { // Do not draw invisible cells

        Element2 cell=editor.selectionHandler.getCell(c, r);
        boolean merged=editor.selectionHandler.isInMergedRegion(c, r);

        if(cell!=null) {
          // For the top-left cell of a merged region r2 grows to the whole region, so the cell
          // paints across it and only the region's outer right and bottom edges get a line.
          if(merged) {
            // Draw merged range borders in gray
            r2=editor.selectionHandler.cellBounds(c, r);
            g2d.setStroke(dashed);
            g2d.setColor(Color.LIGHT_GRAY);
            java.awt.geom.Line2D line;
            line=new Line2D.Double(r2.x, r2.y+r2.height, r2.x+r2.width, r2.y+r2.height);
            g2d.draw(line);
            line=new Line2D.Double(r2.x+r2.width, r2.y, r2.x+r2.width, r2.y+r2.height);
            g2d.draw(line);
          }
          // The cell's size is set in unscaled document units from the pixel bounds, and it paints
          // at its own origin into a child context moved to r2 and scaled by the document scale.
          // The extra pixel keeps the right and bottom border inside the clip.
          cell.width=cell.doc.unintScale(r2.width);
          cell.height=cell.doc.unintScale(r2.height);
          cell.x=0; cell.y=0;
          Graphics2D child=(Graphics2D)g2d.create(r2.x, r2.y, r2.width+1, r2.height+1);
          child.scale(cell.doc.scale, cell.doc.scale);

          // Labels are painted hidden, and the icon for their input type plus their name is drawn
          // over them instead.
          if(cell instanceof LabelElement) {
            ((LabelElement)cell).visible=false;
          }
          cell.paint(child);

          if(cell instanceof LabelElement) {
            LabelElement el=(LabelElement)cell;
            Image image=Resource.getIcon(InputTypes.iconName(el.type)).getImage();
            child.drawImage(image, 0, 0, null);

            child.setColor(Color.BLACK);
            child.setFont(new Font("", Font.PLAIN, 14));
            // The name is offset by the view width plus 16 and 14 pixels so it sits to the right
            // of and below the icon's corner.
            child.drawString(el.name, frame.getViewWidth()+16, frame.getViewWidth()+14);
          }
          child.dispose();
        }
        else {
            // An empty cell draws only its right and bottom edges, and its neighbours supply the
            // left and top. Empty cells covered by a merged region draw nothing, so no lines
            // appear inside the region.
            if(!merged) { // Draw cell boundaries
              g2d.setStroke(dashed);
              g2d.setColor(Color.LIGHT_GRAY);
              java.awt.geom.Line2D line;
              line=new Line2D.Double(r2.x, r2.y+r2.height, r2.x+r2.width, r2.y+r2.height);
              g2d.draw(line);
              line=new Line2D.Double(r2.x+r2.width, r2.y, r2.x+r2.width, r2.y+r2.height);
              g2d.draw(line);
            }
        }
        // The selection tint is filled after the content so it overlays it; empty covered cells of
        // a merged region are skipped because the region's top-left cell already fills the whole
        // region.
        if(cell!=null || !merged) {
          if(editor.selectionHandler.inSelection(c, r)) { // Fill selected cells
            g2d.setColor(SwingUtil.getSelectionColor());
            g2d.fill(r2);
          }
        }
        if(cell!=null) {
          if(cell instanceof TableCell2) {
            TableCell2 cell2=(TableCell2)cell;
            // A table cell with SQL text gets a direction arrow at its top-left corner, "down"
            // when direction is 0 and "right" otherwise, drawn unscaled on the outer context.
            if(cell2.sqlText.length()>0) { // Db cell
              Image image=Resource.getIcon(cell2.direction==0 ? "down" : "right").getImage();
              g.drawImage(image, r2.x, r2.y, null);
            }
          }
        }
      }
      x+=editor.selectionHandler.scaledColumnWidth(c);
      c++;

      // Rows wrap once x passes the visible right edge. With a 300-pixel-wide view and 100-pixel
      // columns, columns at x=0, 100, 200 and 300 are visited, and x=400 starts the next row.
      if(x>(clip.x+clip.width)) {
        y+=editor.selectionHandler.scaledRowHeight(r);
        x=0; c=0; r++;
      }
    }
    while(y<=(clip.y+clip.height));

    // Reset on every paint, so mouseMoved never offers handles for a selection that is off screen
    // or not in cell mode.
    hoverRect=null;

    if(editor.selectionHandler.selectionMode==CellGrid.SELECT_CELLS) {
      Rectangle r2=editor.selectionHandler.getSelectionBounds();
      if(clip.intersects(r2)) { // Draw handles of selection If visible
        hoverRect=r2;
        g2d.setStroke(new BasicStroke(frame.getViewWidth()));
        g2d.setColor(SwingUtil.getSelectionColor());
        g2d.draw(r2);
        // Fill handle: a square one view width wide centred on the selection's bottom-right
        // corner.
        g2d.fill(new Rectangle(hoverRect.x+hoverRect.width-frame.getViewWidth()/2,
            hoverRect.y+hoverRect.height-frame.getViewWidth()/2, frame.getViewWidth(), frame.getViewWidth()));
      }
    }
    if(dragRect!=null) {
      g2d.setStroke(new BasicStroke(frame.getViewWidth()));
      g2d.setColor(SwingUtil.getSelectionColor());
      g2d.draw(dragRect);
    }

    // Page breaks: print width and height are turned into pixels, and page-sized rectangles
    // shifted one pixel up and left are tiled across and down the view.
    PageSetup pageSetup=editor.design.createDocument().getPaper();

    int xrow=0, xcol=0;
    g2d.setStroke(dashed);
    g2d.setColor(Color.GRAY);

    int colw=editor.getDesign().toPixels(pageSetup.getPrintWidth());
    int colh=editor.getDesign().toPixels(pageSetup.getPrintHeight());

    // xrow counts pages across and xcol counts pages down. When a page's left edge passes the
    // visible right edge, counting restarts on the next page row, and the loop stops once a page
    // row's top passes the visible bottom.
    do {
        Rectangle r2=new Rectangle(xrow*colw-1, (xcol)*colh-1, colw, colh);

        if(clip.intersects(r2)) {
            g2d.draw(r2);
        }
        if((xrow*colw)>(clip.x+clip.width)) {
            xrow=0;
            if((xcol*colh)>(clip.y+clip.height)) {
                break;
            }
            xcol++;
        }
        else {
            xrow++;
        }
    }
    while(true);
  }

  /**
   * A left click on a cell that is already selected opens it for editing; in every left-click case
   * the selection is then spanned from the press anchor to the click point.
   */
  public void mouseClicked(MouseEvent e)
  {
    if(e.getButton()==MouseEvent.BUTTON1) {

        Point2 p=editor.selectionHandler.cellAt(e.getPoint());

        if(editor.selectionHandler.inSelection(p.x, p.y)) { // Click on selection -

          openCellEditor(p.x, p.y); // open cell for modification
        }
      updateSelection(e.getPoint());
    }
  }

  /**
   * The cell is fetched with creation requested, the same flag pasteText sets for non-empty
   * fields. An editor already open on another cell is converted back to an element, unlinked from
   * its editor, stored at its own column and row, and removed. An editor already open on this cell
   * is kept and only focused.
   */
  private void openCellEditor(int x, int y)
  {
    Element2 element=editor.selectionHandler.getCell(x, y, true);

    // If active element shown - commit changes to model
    if(activeElement!=null && (activeElement.element.col!=x || activeElement.element.row!=y)) {
      Element2 previous=(Element2)activeElement.toElement();
      previous.canvasElement=null;
      editor.selectionHandler.setCell(previous.col, previous.row, previous);
      remove(activeElement);
      activeElement=null;
    }
    // create editor for the element
    if(activeElement==null) {

      activeElement=CanvasElement.create(editor.getDesign(), element);
      activeElement.selectable=false;
      add(activeElement);

      // place activeElement to occupy selection area, a little larger than the cell
      // to leave room for a border of view width around the editor
      Rectangle r=editor.selectionHandler.cellBounds(x, y);
      // The editor is enlarged by the view width on every side. A cell at (100,40) sized 80x20
      // with a view width of 2 gives editor bounds (98,38) sized 84x24.
      int sw=editor.getDesign().getViewWidth();
      activeElement.adjusting=true;
      activeElement.setBounds(r.x-sw, r.y-sw, r.width+2*sw, r.height+2*sw);
      activeElement.adjusting=false;
    }
    // Move focus to editor
    activeElement.requestFocus();
  }

  /**
   * Writes the open editor's content back into the grid at its own cell and drops the editor; it
   * does nothing when no cell is open.
   */
  public void closeEditor()
  {
    if(activeElement!=null) {
      Element2 element=(Element2)activeElement.toElement();
      element.canvasElement=null;
      editor.selectionHandler.setCell(element.col, element.row, element);
      remove(activeElement);
      activeElement=null;
    }
  }

  public CanvasElement getEditor()
  {
    return activeElement;
  }

  /**
   * Any open editor is committed before the press is handled, so clicking elsewhere keeps the
   * edits. The pressed cell becomes the drag anchor, and in insert mode it also becomes a one-cell
   * selection.
   */
  public void mousePressed(MouseEvent e)
  {
    closeEditor();
    requestFocus();

    frame.setActiveTarget(this);
    anchor2=editor.selectionHandler.cellAt(e.getPoint());

    if(frame.getInsertState()!=0) { // Select clicked cell
      Point2 p=editor.selectionHandler.cellAt(e.getPoint());
      editor.selectionHandler.setSelection(CellGrid.SELECT_CELLS,
          new SelectionRange(p.x, p.y, 1, 1));
    }
    repaint();
  }

  /**
   * The action is chosen by the cursor that mouseMoved or mouseDragged set; comparing with ==
   * works because predefined cursors are shared instances.
   */
  public void mouseReleased(MouseEvent e)
  {
    if(frame.formatPainter.toggleButton.isSelected()) {
      // With the format painter on, each selected cell is opened in turn so the brush is applied
      // while it is the active editor, then committed.
      List list=getModel().getSelectedCells();
      for(int i=0; i<list.size(); i++) {
        Element2 el=(Element2)list.get(i);
        openCellEditor(el.col, el.row);
        frame.formatPainter.applyBrush();
        closeEditor();
      }
      repaint();
    }

    if(frame.getInsertState()==0) {

      if(getCursor()==Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)) { // Move selection
        dragRect=null;

        // Move: the selection goes to the clipboard and is deleted unless Ctrl is held. Its origin
        // is moved to the released cell while width and height are kept, and the clipboard is
        // pasted there.
        copy(); // copy selection to clipboard

        if(!e.isControlDown()) { // delete source if ctrl not pressed
          deleteSelectionAndShapes();
        }
        Point2 p=editor.selectionHandler.cellAt(e.getPoint());
        SelectionRange range=editor.selectionHandler.getSelection();
        range.x=p.x; range.y=p.y;
        editor.selectionHandler.setSelection(CellGrid.SELECT_CELLS, range);
        paste(); // paste from clipboard
      }
      else if(getCursor()==Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR)) { // Fill cells
        // Fill: the drag outline is shrunk by one pixel per side so its corner points fall in its
        // own first and last cells, not in the neighbours on the border line.
        copy();
        Point p=dragRect.getLocation();
        p.translate(1, 1);
        Point2 f=editor.selectionHandler.cellAt(p);
        p.translate(dragRect.width-2, dragRect.height-2);
        Point2 t=editor.selectionHandler.cellAt(p);
        SelectionRange range=editor.selectionHandler.getSelection();

        // The source block is pasted as tiles stepping by its own width and height. A 1x2
        // selection at row 3 dragged down to row 8 is pasted at rows 3, 5 and 7.
        for(int ix=f.x; ix<=t.x; ix+=range.width) {
          for(int iy=f.y; iy<=t.y; iy+=range.height) {
            editor.selectionHandler.setSelection(CellGrid.SELECT_CELLS, new SelectionRange(ix, iy, 1, 1));
            paste(); // paste from clipboard
          }
        }
        // Continue numeric sequences of the source cells across the filled area
        for(int ix=0; ix<range.width; ix++) {
          for(int iy=0; iy<range.height; iy++) {
            Element2 cell=editor.selectionHandler.getCell(f.x+ix, f.y+iy);

            if(cell!=null) {
              if(Element2.isSequence(cell)) {
                try{
                  // Only the first text run of the first paragraph is read; a missing child, a
                  // failed cast or a number too large for int throws, is swallowed, and leaves
                  // that cell's pasted text unchanged.
                  Paragraph2 paragraph=(Paragraph2)cell.children.get(0);
                  TextElement textElement=(TextElement)paragraph.children.get(0);
                  String text=textElement.text, numstr="";

                  // Collects the trailing digits: "Row09" gives "09" and body "Row"; "A12B" gives
                  // nothing.
                  for(int i=text.length()-1; i>=0; i--) { // Find tail with digits
                    if(!Character.isDigit(text.charAt(i))) {
                      break;
                    }
                    numstr=text.charAt(i)+numstr;
                  }

                  if(numstr.length()>0) {
                    int num=Integer.parseInt(numstr);
                    String body=text.substring(0, text.length()-numstr.length());

                    for(int ix2=f.x; ix2<=t.x; ix2+=range.width) {
                      for(int iy2=f.y; iy2<=t.y; iy2+=range.height) {
                        // Tile number = column of tiles times tiles per column, plus row of tiles.
                        // Source "Item07" filled over a 2x3 area of 1x1 tiles gives 07, 08, 09
                        // down the first column and 10, 11, 12 down the second; shorter results
                        // are zero-padded to the source width.
                        String num2=String.valueOf(num+(ix2-f.x)*(int)Math.ceil((double)(t.y-f.y+1)/range.height)+(iy2-f.y)/range.height);
                        if(num2.length()<numstr.length()) {
                          num2=TextUtils.padLeft(num2, numstr.length(), "0");
                        }
                        Element2.setText(editor.selectionHandler.getCell(ix2+ix, iy2+iy), body+num2);
                      }
                    }
                  }
                }
                catch(Exception ex) {
                }
              }
              // Increment sequence in cell names
              try{
                // Cell names are continued by the same rule whether or not the text is a sequence;
                // any exception, such as a null name, skips renaming for that source cell.
                String text=cell.name, numstr="";

                for(int i=text.length()-1; i>=0; i--) { // Find tail with digits
                  if(!Character.isDigit(text.charAt(i))) {
                    break;
                  }
                  numstr=text.charAt(i)+numstr;
                }
                if(numstr.length()>0) {
                  int num=Integer.parseInt(numstr);
                  String body=text.substring(0, text.length()-numstr.length());

                  for(int ix2=f.x; ix2<=t.x; ix2+=range.width) {
                    for(int iy2=f.y; iy2<=t.y; iy2+=range.height) {
                      String num2=String.valueOf(num+(ix2-f.x)*(int)Math.ceil((double)(t.y-f.y+1)/range.height)+(iy2-f.y)/range.height);
                      if(num2.length()<numstr.length()) {
                        num2=TextUtils.padLeft(num2, numstr.length(), "0");
                      }
                      editor.selectionHandler.getCell(ix2+ix, iy2+iy).name=body+num2;
                    }
                  }
                }
              }
              catch(Exception ex) {
              }
            }
          }
        }
        dragRect=null; // Clear selection indicator
        // The final selection covers the whole filled area.
        editor.selectionHandler.setSelection(CellGrid.SELECT_CELLS, new SelectionRange(f.x, f.y, t.x-f.x+1, t.y-f.y+1));
        return;
      }
    }
    else { // Create a shape from tool at position
      // Insert mode: a shape built from the current tool is placed at the released cell, or, when
      // an area was dragged, that area is merged and the shape goes into its top-left cell.
      Point2 p=editor.selectionHandler.cellAt(e.getPoint());

      CanvasElement element=null;

      element=createShapeFromTool();
      Element2 element2=(Element2)element.toElement();
      element2.col=p.x; element2.row=p.y;

      if(dragRect!=null) { // if an area was dragged

        Point loc=dragRect.getLocation();
        loc.translate(1, 1);
        Point2 f=editor.selectionHandler.cellAt(loc);
        // The bottom-right point is taken one pixel inside the outline so the last covered cell is
        // found, not the next one.
        Point corner=new Point(dragRect.x+dragRect.width-1, dragRect.y+dragRect.height-1);
        Point2 t=editor.selectionHandler.cellAt(corner);

        editor.selectionHandler.setSelection(CellGrid.SELECT_CELLS, new SelectionRange(
            f.x, f.y, t.x-f.x+1, t.y-f.y+1));
        editor.selectionHandler.mergeSelection();
        editor.selectionHandler.setCell(f.x, f.y, element2);
        dragRect=null; // Clear selection indicator
      }
      else {
        editor.selectionHandler.setCell(p.x, p.y, element2);
      }
      repaint();
    }
  }

  public XDoc createDocument()
  {
    // The grid's document owns new and copied elements, such as those built in replaceCellType and
    // pasteTemplate.
    return editor.selectionHandler.getDocument();
  }

  public void mouseEntered(MouseEvent e)
  {
  }

  public void mouseExited(MouseEvent e)
  {
  }

  public void mouseDragged(MouseEvent e)
  {
    // With the default or brush cursor a drag extends the selection. A move drag copies the last
    // selection outline and places its corner at the hovered cell. A fill drag outlines the union
    // of the hovered cell and the selection's origin cell.
    if(getCursor()==Cursor.getDefaultCursor() || getCursor()==frame.formatPainter.brushCursor) {

      updateSelection(e.getPoint());
    }
    else if(getCursor()==Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)) {
      dragRect=(Rectangle)(hoverRect.clone());
      dragRect.setLocation(editor.selectionHandler.getCellBounds(e.getPoint()).getLocation());
      repaint();
    }
    else if(getCursor()==Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR)) {
      Rectangle r=editor.selectionHandler.getCellBounds(e.getPoint()).getBounds();
      Point p=editor.selectionHandler.getSelection().getOrigin();
      r.add(editor.selectionHandler.cellBounds(p.x, p.y));
      dragRect=r;
      repaint();
    }
  }

  /**
   * Spans from anchor2 to the pointer's cell: anchor (3,5) and pointer (1,7) give a selection at
   * (1,5) sized 3x3. Leaving another selection mode repaints the whole scroll pane; otherwise only
   * the canvas is repainted.
   */
  private void updateSelection(Point point)
  {
    Point2 p=editor.selectionHandler.cellAt(point);
    int mode=editor.selectionHandler.selectionMode;

    editor.selectionHandler.setSelection(CellGrid.SELECT_CELLS, new SelectionRange(
        Math.min(anchor2.x, p.x), Math.min(anchor2.y, p.y),
            Math.abs(anchor2.x-p.x)+1, Math.abs(anchor2.y-p.y)+1));

    if(mode!=CellGrid.SELECT_CELLS) {
      editor.repaint();
    }
    else {
      repaint();
    }
  }

  /**
   * Brush cursor beats the insert crosshair, which beats the default. Over the fill handle the
   * cursor becomes a crosshair, and in the band around the selection outline it becomes the move
   * cursor.
   */
  public void mouseMoved(MouseEvent e)
  {
    Cursor cursor=Cursor.getDefaultCursor();
    if(frame.formatPainter.toggleButton.isSelected()) {
      cursor=frame.formatPainter.brushCursor;
    }
    else if(frame.getInsertState()!=0) {
      cursor=Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }
    if(hoverRect!=null) {
      // The handle hit area is twice the view width, centred on the bottom-right corner, so it is
      // larger than the drawn handle and easier to grab.
      Rectangle handle=new Rectangle(hoverRect.x+hoverRect.width-frame.getViewWidth(),
          hoverRect.y+hoverRect.height-frame.getViewWidth(),
          frame.getViewWidth()*2, frame.getViewWidth()*2);

      if(handle.contains(e.getPoint())) {
        cursor=Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
      }
      else {
        // With a view width of 2 and a selection at (100,100) sized 50x20, the outer box is
        // (98,98) sized 54x24 and the inner box (102,102) sized 48x18; points in the outer box but
        // not the inner one get the move cursor.
        Rectangle bounds=new Rectangle(hoverRect.x-frame.getViewWidth(), hoverRect.y-frame.getViewWidth(),
            hoverRect.width+frame.getViewWidth()*2, hoverRect.height+frame.getViewWidth()*2);

        if(bounds.contains(e.getPoint())) {
          bounds=new Rectangle(hoverRect.x+frame.getViewWidth(), hoverRect.y+frame.getViewWidth(),
              hoverRect.width-frame.getViewWidth(), hoverRect.height-frame.getViewWidth());

          if(!bounds.contains(e.getPoint())) {
            cursor=Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
          }
        }
      }
    }
    setCursor(cursor);
    Point2 p=editor.selectionHandler.cellAt(e.getPoint());
    Element2 el=editor.selectionHandler.getCell(p.x, p.y);
    // The tooltip shows the name of the cell under the pointer, or nothing over an empty cell.
    setToolTipText(el!=null ? el.name : null);
  }

  /**
   * Enter opens the selection's origin cell. Tab, Escape, Backspace, Delete and Ctrl or Alt
   * combinations are ignored here. Any other character opens the cell and is passed to the editor,
   * so typing starts editing at once.
   */
  public void keyTyped(KeyEvent e)
  {
    char c=e.getKeyChar();

    if(c==KeyEvent.VK_ENTER) {
      Point2 p=editor.selectionHandler.getSelectionOrigin();
      openCellEditor(p.x, p.y);
    }
    else if(c==KeyEvent.VK_TAB || e.isControlDown() || e.isAltDown() || c==KeyEvent.VK_ESCAPE || c==KeyEvent.VK_BACK_SPACE ||
        c==KeyEvent.VK_DELETE) {
      // skip
    }
    else { // Put characters to cell
      Point2 p=editor.selectionHandler.getSelectionOrigin();
      openCellEditor(p.x, p.y);
      activeElement.onKeyTyped(e);
    }
  }

  public void keyPressed(KeyEvent e)
  {
    int c=e.getKeyCode();
    // The shortcuts that the sheet's right-click menu shows (cut, copy, paste, delete, ...) run its items.
    if(runShortcut(frame.getPopupMenu(), e)) {
      return;
    }

    // Arrow keys move a one-cell selection by one cell, and coordinates are clamped at 0 so the
    // selection never moves above or left of cell (0,0). Home jumps to (0,0); End only collapses
    // the selection to its origin.
    if(c==KeyEvent.VK_LEFT || c==KeyEvent.VK_RIGHT || c==KeyEvent.VK_UP || c==KeyEvent.VK_DOWN ||
        c==KeyEvent.VK_HOME || c==KeyEvent.VK_END) {

      Point2 p=editor.selectionHandler.getSelectionOrigin();

      // Left and right change the column p.x, up and down the row p.y.
      if(c==KeyEvent.VK_LEFT) {
        p.x--;
      }
      else if(c==KeyEvent.VK_RIGHT) {
        p.x++;
      }
      else if(c==KeyEvent.VK_UP) {
        p.y--;
      }
      else if(c==KeyEvent.VK_DOWN) {
        p.y++;
      }
      else if(c==KeyEvent.VK_HOME) {
        p.x=0; p.y=0;
      }
      if(p.x<0) p.x=0;
      if(p.y<0) p.y=0;

      editor.selectionHandler.setSelection(CellGrid.SELECT_CELLS,
          new SelectionRange(p.x, p.y, 1, 1));
      editor.repaint();
    }
  }

  public void keyReleased(KeyEvent e)
  {
  }

  public void resizeSelected(int i, int j, int increment, boolean b)
  {
  }

  /**
   * Only the in-place editor is painted among the children. Its inner area, inset by the view
   * width, is cleared to white first so grid lines and selection tint do not show through.
   */
  protected void paintChildren(Graphics g)
  {
    if(activeElement!=null) {
      Rectangle rect=activeElement.getBounds();
      activeElement.showBorder=false;
      g.setColor(Color.WHITE);
      g.fillRect(rect.x+frame.getViewWidth(), rect.y+frame.getViewWidth(),
          rect.width-frame.getViewWidth()*2, rect.height-frame.getViewWidth()*2);
      Graphics cg=g.create(rect.x, rect.y, rect.width, rect.height);
      activeElement.paint(cg);
      cg.dispose();
    }
  }

  public void setShapeProperty(String prop, Object value)
  {
    // Style, cell style and cell attribute changes each go to their own grid method and are
    // followed by a canvas repaint.
    editor.selectionHandler.setStyleProperty(prop, value);
    // redraw
    repaint();
  }

  public void applyPropertyToRange(String prop, Object value)
  {
    editor.selectionHandler.applyCellStyle(prop, value);
    // redraw
    repaint();
  }

  public void applyTextProperty(String prop, Object value)
  {
    editor.selectionHandler.applyCellAttribute(prop, value);
    // redraw
    repaint();
  }

  public void copy()
  {
    editor.selectionHandler.copySelection();
  }

  public boolean hasSelection()
  {
    return true;
  }

  public void paste()
  {
    Transferable t=Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
    // The system clipboard's contents are passed to pasteTransfer with a zero location, and the
    // whole scroll pane is repainted afterwards.
    pasteTransfer(t, new Point(0, 0));
    editor.repaint();
  }

  public void insertColumns()
  {
    editor.selectionHandler.insertColumns();
    editor.repaint();
  }

  public void insertRows()
  {
    editor.selectionHandler.insertRows();
    editor.repaint();
  }

  /** Splits the selection when it starts in a merged region, otherwise merges it. */
  public void toggleMerge()
  {
    SelectionRange s=editor.selectionHandler.getSelection();
    if(editor.selectionHandler.isInMergedRegion(s.x, s.y)) {
      editor.selectionHandler.unmergeSelection();
    }
    else {
      editor.selectionHandler.mergeSelection();
    }
    repaint();
  }

  public void selectAll()
  {
    editor.selectionHandler.setSelection(CellGrid.SELECT_ALL, null);
    repaint();
  }

  public void deleteSelectionAndShapes()
  {
    editor.selectionHandler.deleteSelection();
    // Cell-mode deletions repaint the canvas; other selection modes, such as select-all, repaint
    // the whole scroll pane.
    if(editor.selectionHandler.selectionMode==CellGrid.SELECT_CELLS) {
      repaint();
    }
    else {
      editor.repaint();
    }
  }

  public void dragOver(DropTargetDragEvent dtde)
  {
    // While a drag hovers, the cell under it becomes a one-cell selection, so pasting code that
    // starts at the selection origin lands there.
    Point2 p=editor.selectionHandler.cellAt(dtde.getLocation());
    editor.selectionHandler.setSelection(CellGrid.SELECT_CELLS, new SelectionRange(p.x, p.y, 1, 1));
    repaint();
  }

  public void dragEnter(DropTargetDragEvent dtde)
  {
  }

  /**
   * Text is laid out from the selection origin, one line per row.
   */
  protected void pasteText(String text)
  {
    Point2 anchor=editor.selectionHandler.getSelectionOrigin();
    String[] lines=text.split("\n");
    String sep="\t";
    // The separator is taken from the first line only: a comma after its first character wins,
    // then a space, else a tab. For "a,b\nc d" the second line stays one field, "c d". Splitting
    // only on "\n" leaves any "\r" at the end of the last field.
    if(lines[0].indexOf(",")>0) {
      sep=",";
    }
    else
    if(lines[0].indexOf(" ")>0) {
      sep=" ";
    }
    for(int i=0; i<lines.length; i++) {
      String[] cells;
      // A line wrapped in "{%" and "%}" is kept whole in one cell, even when it contains the
      // separator.
      if(lines[i].startsWith("{%") && lines[i].endsWith("%}")) { // db sql string
        cells=new String[]{lines[i]};
      }
      else {
        cells=lines[i].split(sep);
      }
      // Populate cells of rows
      for(int k=0; k<cells.length; k++) {
        // Line i goes to row anchor.y+i, field k to column anchor.x+k. An empty field does not
        // create a cell, and a failing cell is skipped without stopping the paste.
        try {
          Element2.setText(editor.selectionHandler.getCell(anchor.x+k,
              anchor.y+i, (cells[k].length()>0)), cells[k]);
        }
        catch(Exception ex) {
        }
      }
    }
  }

  /**
   * The template's cells are copied row by row into the grid from the selection origin, with each
   * cell's content deep-copied into this document.
   */
  protected void pasteTemplate(TableEditor2 t)
  {
    Point2 p=editor.selectionHandler.getSelectionOrigin();

    // Copy template cells and their merged regions
    for(int i=0; i<t.rowHeights.length; i++) {
      for(int k=0; k<t.columnWidths.length; k++) {
        try {
          // Positions already inside a merged region are skipped, including positions covered by
          // spans created earlier in this same loop, so a spanning template cell keeps only its
          // top-left content. A failing cell is skipped.
          if(!editor.selectionHandler.isInMergedRegion(p.x+k, p.y+i)) {
            editor.selectionHandler.setCell(p.x+k, p.y+i,
                (Element2)DocNode.copyTree(createDocument(), t.cells[i][k].getContent()));
            if(t.cells[i][k].colSpan>1 || t.cells[i][k].rowSpan>1) {
              editor.selectionHandler.setMergedRegion(p.x+k, p.y+i,
                  t.cells[i][k].colSpan, t.cells[i][k].rowSpan);
            }
          }
        }
        catch(Exception ex) {
          // skip
        }
      }
    }
    // Sizes are applied after all cells are copied: template column widths from column p.x, row
    // heights from row p.y.
    for(int k=0; k<t.columnWidths.length; k++) {
      editor.selectionHandler.setColumnWidth(p.x+k, t.columnWidths[k]);
    }
    for(int i=0; i<t.rowHeights.length; i++) {
      editor.selectionHandler.setRowHeight(p.y+i, t.rowHeights[i]);
    }
  }

  protected void moveSelectionDown()
  {
    // Selects the single cell directly below the origin; getModel is the same grid as
    // selectionHandler.
    Point2 p=editor.selectionHandler.getSelectionOrigin();
    getModel().setSelection(CellGrid.SELECT_CELLS, new SelectionRange(p.x, p.y+1, 1, 1));
  }

  protected void insertShape(CanvasElement shape)
  {
    Point2 p=editor.selectionHandler.getSelectionOrigin();

    // A template embed is not placed in the grid: a non-empty URL opens that document with its
    // parameter, otherwise an embedded document, if present, is added to the frame.
    if((shape instanceof GShape) && ((EmbedDocShape)shape.element).run.equals("__template")) {
      EmbedDocShape sd=(EmbedDocShape)shape.element;
      if(sd.url.length()>0) { // External file
        frame.openDocument(sd.url, sd.param, true);
      }
      else { // Embedded document
        if(sd.embeddedDoc!=null) {
          frame.addDocument(sd.embeddedDoc);
        }
      }
      return;
    }
    Element2 b=(Element2)shape.toElement();
    b.col=p.x; b.row=p.y;

    // A row-set element becomes a database table cell that keeps its attributes, SQL text,
    // connection name and children, so paintComponent shows it with a direction arrow.
    if(b instanceof RowSetDocument) { // Convert to a db table cell
      TableCell2 cell=new TableCell2(b.doc);
      cell.setAttMap(b.getAttMap());
      cell.sqlText=((RowSetDocument)b).sqlText;
      cell.connName=((RowSetDocument)b).connName;
      cell.children.addAll(b.children);
      b=cell;
    }
    editor.selectionHandler.setCell(p.x, p.y, b);
  }

  public void pasteShape(CanvasElement shapes, Point location)
  {
    // Several floating shapes or a group go in as one element; a single copied table is re-laid
    // cell by cell as a template; a container with no floating shapes inserts nothing.
    if(shapes.floatingShapes.size()>1 || shapes.isGroup()) {
      insertShape(shapes);
    }
    else if(shapes.floatingShapes.size()==1) {
      CanvasElement shape=(CanvasElement)shapes.floatingShapes.get(0);
      if(shape instanceof TableEditor2) { // pasting copied table - paste it as is
        pasteTemplate((TableEditor2)shape);
      }
      else {
        insertShape(shape);
      }
    }
  }

  protected void pasteXDoc(XDoc doc, Point location)
  {
    // A document holding no shapes and exactly one paragraph with one query item is treated as a
    // copied table and pasted with its spans and sizes. Any other document has its paragraphs and
    // shapes wrapped in one element, copied into this document and pasted as a shape.
    if(doc.shapeList.size()==0 && doc.paraList.size()==1 && ((Paragraph2)doc.paraList.get(0)).children.size()==1 &&
        (((Paragraph2)doc.paraList.get(0)).children.get(0) instanceof QueryItem)) {

      TableEditor2 te=(TableEditor2)CanvasElement.create(frame, (Control)(((Paragraph2)doc.paraList.get(0)).children.get(0)));
      pasteTemplate(te);
    }
    else {
      Element2 e=new Element2(doc);
      e.children.addAll(doc.paraList);
      e.children.addAll(doc.shapeList);
      pasteShape(new CanvasElement(frame, DocLoader.copyElement(createDocument(), e)), location);
    }
  }

  public void replaceCellType(String tp)
  {
    Element2 element=null;

    // Each selected cell is rebuilt in place as the requested type at its own column and row.
    List list=editor.selectionHandler.getSelectedCells();

    for(int i=0; i<list.size(); i++) {

      Element2 b=(Element2)list.get(i);
      HashMap attMap=b.getAttMap();
      // The type's position in shapeTypeNames selects the class; an unknown type leaves the cell
      // unchanged. Attributes carry over to the new element.
      for(int k=0; k<shapeTypeNames.length; k++) {
        if(shapeTypeNames[k].equals(tp)) {
          if(k==0) element=new EllipseElement(createDocument(), attMap);
          else if(k==1) element=new Element2(createDocument(), attMap);
          else if(k==2) element=new PolygonModel(createDocument(), attMap);
          else if(k==3) {
            // The path type keeps the old cell's outline: its shape is turned into path data and
            // closed with "Z".
            Shape sh=b.buildShape((Graphics2D)getGraphics());
            element=new PathElement2(createDocument(), attMap);
            element.setAttribute("path", ImageUtil.toPath(sh)+"Z");
          }
          else if(k==4) element=new ForData(createDocument(), attMap);
          else if(k==5) element=new ConditionElement(createDocument(), attMap);
          else if(k==6) element=new CountLoopElement(createDocument(), attMap);
          else if(k==7) element=new WhileLoopBlock(createDocument(), attMap);
          else if(k==8) {
            element=new RowSetDocument(createDocument(), attMap);
          }
          else if(k==9) element=new ValueProperties(createDocument(), attMap);
          else if(k==10) element=new GroupData(createDocument(), attMap);
          else if(k==11) element=new CrossTabElement(createDocument(), attMap);
          else if(k==12) element=new DocSource(createDocument(), attMap);
          else if(k==13) {
            element=new QueryItem(createDocument(), attMap);
            ((QueryItem)element).setGridSize(1, 1);
          }
          else if(k==14) {
            element=new ImageElement(createDocument(), attMap);
            ((ImageElement)element).src=ImageUtil.encode(Control.toImage((Control)b));
          }
          else if(k==15) element=new ChartElement(createDocument(), attMap);
          else if(k==16) element=new EmbedDocShape(createDocument(), attMap);
          else if(k==17) element=new ExtEleElement(createDocument(), attMap);
          else if(k==18) {
            element=new GShapeRef(createDocument(), attMap);
            ((GShapeRef)element).groupName=XmlWriter.toElement(b).asXML();
          }
          else if(k==19) element=new EmbeddedTextShape(createDocument(), attMap);
          else if(k==20) {
            element=new LabelElement(createDocument(), attMap);

            // A label is named after the first line of the old cell's trimmed text, so
            // "Total\nSum" gives "Total"; empty text keeps the name from the attributes.
            String text=b.toString().trim();
            if(text.indexOf("\n")>0) {
              text=text.substring(0, text.indexOf("\n"));
            }
            if(text.length()>0) {
              element.name=text;
            }
          }
          else if(k==21) element=new TableCell2(createDocument(), attMap);

          // Labels and group references do not take the old children; every other new type
          // receives them all.
          if(!(element instanceof LabelElement) && !(element instanceof GShapeRef)) {
            element.children.addAll(b.children);
          }
          editor.selectionHandler.setCell(b.col, b.row, element);
          break;
        }
      }
    }
    // The frame's selection is reset after the cells are replaced, then the canvas is repainted.
    frame.resetSelection();
    repaint();
  }

  public CellGrid getModel()
  {
    return editor.selectionHandler;
  }

  public Point toPoint(TextPos p, int block)
  {
    return new Point();
  }
}
