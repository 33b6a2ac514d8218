/*
 * Implements a format brush: a toggle button that, when switched on, captures the style at the
 * editor's active target into copiedStyle and changes the editor cursor, and applyBrush later
 * replays that capture onto whatever target is active. A capture has up to three parts (shape,
 * paragraph and text attributes), each held in a new element built on a private scratch XDoc.
 * readStyleAt chooses which parts to fill from the runtime type of the target. applyStyleTo pushes
 * each captured attribute through the target's range, text and shape property setters, with ':'
 * put before each key.
 */
package com.obdatix.doc;

import com.hg.swing.Resource;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JToggleButton;

/**
 * 管理一个格式刷工具
 *
 * 格式刷有三部分：文字、段落和边框，因此格式刷需要依据
 * 当前的Grip找出文字的位置、段落的位置和形状的位置，保存它们的信息，在
 * 刷的时相分别刷它们。
 */

public class BrushTool {

  /**
   * Hotspot sits at (0,10) inside the brush icon; the cursor is shown only while the toggle button
   * is selected.
   */
  public Cursor brushCursor = Toolkit.getDefaultToolkit().createCustomCursor(Resource.getIcon("curbrush").getImage(), new Point(0,10),"brush");

  public JToggleButton toggleButton;

  /**
   * Replaced on every capture; any of its three parts may be null, and applyStyleTo skips the null
   * ones.
   */
  public ElementWrapper copiedStyle = new ElementWrapper();
  
  /**
   * Used only as the owner document for the elements created while capturing a style.
   */
  private XDoc tempDoc = new XDoc();

  private DocEditor editor;

  public BrushTool(DocEditor dc){
    editor = dc;
    toggleButton = new JToggleButton(Resource.getIcon("brush"));
    toggleButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent evt){
        // The capture happens at the moment the button turns on, so it reflects the target active
        // then; turning the button off only restores the default cursor and leaves copiedStyle as
        // it was.
        if(((JToggleButton)evt.getSource()).isSelected()){
          captureStyle();
          editor.setCursor(brushCursor);
        }else {
          editor.setCursor(Cursor.getDefaultCursor());
        }
      }
    });
    toggleButton.setToolTipText("格式刷");
  }

  /**
   * 读取当前的格式
   */
  
  public void captureStyle(){
    copiedStyle = captureCurrentStyle();
  }

  /**
   * 读取选中区的格式，不修改之
   * @return ElementWrapper
   */

  public ElementWrapper captureCurrentStyle(){
    // Passes followBorder as true, so the captured text part records the class of its enclosing
    // shape or paragraph.
    return readStyleAt(true);
  }

  /**
   * 读取插入点的格式，不修改之
   */
  public ElementWrapper readStyleAt(boolean followBorder) {
    ElementWrapper style = new ElementWrapper();
    ContainerItem target = editor.getActiveTarget();
    if(target instanceof TableEditor2){
    	TableEditor2 shp = (TableEditor2)target;
        // Cells are indexed [row][column], so selectionStart.y picks the row and .x the column.
        if (shp.hasMultiSelection()) {
          style.shapeElem = new Element2(tempDoc, shp.cells[shp.selectionStart.y][shp.
                                   selectionStart.x].getContent().getAttMap());    	
        }
      else {
        style.shapeElem = new Element2(tempDoc, shp.element.getAttMap());
      }
    }
    else if(target instanceof CanvasElement){
      CanvasElement shp = (CanvasElement)target;
      style.shapeElem = new Element2(tempDoc, shp.element.getAttMap());
    }
    else if(target instanceof DocumentCanvas){
      DocumentCanvas dc = (DocumentCanvas)target;
      Point2 loc = dc.getModel().getSelectionOrigin();
      Element2 box = dc.getModel().getCell(loc.x, loc.y);
      // The cell element itself is stored, not a new one; when getCell returns null, no paragraph
      // or text part is captured for this target.
      style.shapeElem = box;
      if(box!=null){
        ArrayList pars = box.getParagraphs();
        if(pars.size()>0){
          Paragraph2 ch = (Paragraph2) pars.get(0);
          style.paraElem = new Paragraph2(tempDoc, ch.getAttMap());
          // Only the first child of the first paragraph is examined, and only if it is a
          // TextElement.
          if(ch.children.size()>0 && ch.children.get(0) instanceof TextElement){
            style.textElem = new TextElement(tempDoc,((TextElement)ch.children.get(0)).getAttMap());
          }
        }
      }
    }
    else {
      style.shapeElem = null;
    }

    // The paragraph and text parts of a table always come from the cell at selectionStart, whether
    // or not several cells are selected.
    if(target instanceof TableEditor2){
    	TableEditor2 tbe = (TableEditor2)target;
    	Point loc = tbe.selectionStart;
        
        Element2 shp =
                ((TableEditor2)target).cells[loc.y][loc.x].getContent();
    	
        ArrayList pars = shp.getParagraphs();
        if(pars.size()>0){
          Paragraph2 ch = (Paragraph2) pars.get(0);

          style.paraElem = new Paragraph2(tempDoc,ch.getAttMap());
          if(ch.children.size()>0 && ch.children.get(0) instanceof TextElement){
            style.textElem = new TextElement(tempDoc,((TextElement)ch.children.get(0)).getAttMap());
          }
        }    	

    }else if(!(target instanceof DocumentCanvas)){
      // For plain text containers the paragraph style comes from the attributes of the column on
      // the caret's row, and the text style from the item at caret.element; any item that is not
      // StyledText yields an empty TextElement.
      TextRow loc = (TextRow)target.rows.get(target.caret.row);
      style.paraElem = new Paragraph2(tempDoc,loc.column.attrs.getAttMap());
      if(loc.items.get(target.caret.element) instanceof StyledText){
          StyledText text = (StyledText) loc.items.get(target.caret.element);
          style.textElem = new TextElement(tempDoc,text.style.getAttMap());
        }else{
          style.textElem = new TextElement(tempDoc);
        }
    }
    
    // The text part takes the shape's class when a shape was captured and the paragraph's class
    // otherwise; a DocumentCanvas with no cell has no text part and skips this step.
    if(followBorder && style.textElem != null){
      if (style.shapeElem != null) {
        style.textElem.parentClass = style.shapeElem.
            className;
      }
      else {
        style.textElem.parentClass = style.paraElem.
            className;
      }
    }
    
    return style;
  }

  public void applyBrush(){
    // Does nothing unless the brush is switched on; the view is refreshed after each application.
    if(toggleButton.isSelected()){
      applyStyleTo(editor.getActiveTarget());
      editor.refreshView();
    }
  }

  private void applyStyleTo(ContainerItem target){
    if(copiedStyle.paraElem != null){
      HashMap atts = copiedStyle.paraElem.getAttMap();
      Set ks = atts.keySet();
      for(Iterator it=ks.iterator();it.hasNext();){
        String key = (String)it.next();
        // "name" is skipped, so the target paragraph keeps its own name.
        if(!key.equals("name")){
          target.applyPropertyToRange(new StringBuffer(":").append(key).toString(),atts.get(key));
        }
      }
    }
    if(copiedStyle.textElem != null){
      HashMap atts = copiedStyle.textElem.getAttMap();
      Set ks = atts.keySet();
      for(Iterator it=ks.iterator();it.hasNext();){
        String key = (String)it.next();
        // "TEXT" is skipped along with "name", so only formatting is copied and the target's text
        // content is left alone.
        if(!key.equals("name") && !key.equals("TEXT")){
          target.applyTextProperty(new StringBuffer(":").append(key).toString(),atts.get(key));
        }
      }
    }
    if(copiedStyle.shapeElem != null){
      HashMap atts = copiedStyle.shapeElem.getAttMap();
      // Keys listed in DocLoader.NON_STYLE_ATTRS are removed from the map before the loop, so only
      // style attributes reach setShapeProperty.
      for(int i=0;i<DocLoader.NON_STYLE_ATTRS.length;i++){
        atts.remove(DocLoader.NON_STYLE_ATTRS[i]);
      }
      Set ks = atts.keySet();
      for(Iterator it=ks.iterator();it.hasNext();){
        String key = (String)it.next();
        target.setShapeProperty(new StringBuffer(":").append(key).toString(),atts.get(key));
      }
    }
  }


}
