/*
 * Hosts the editing area for one shown document item: a toolbar, page view, two rulers and the
 * item's canvas element, all placed by hand under a null layout. showItem swaps the shown element
 * and fits it to the paper's printable area, while refresh and relayout lay out the frame's views
 * again. Painting is done only in paintComponent through paintChild, and paintChildren is empty so
 * Swing draws no child a second time. mergeChildren copies into the shown item any named child of
 * another item that it does not have yet.
 */
package com.obdatix.doc;

import com.hg.swing.Resource;
import com.talvezo.util.HgException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;

public class DocEditorPane extends JComponent 
{
	private EditorFrame frame;
	public CanvasElement selectedItem;
	public EditorFrame getEditor(){
		return frame;
	}

	public DocEditorPane(EditorFrame frame) {
		this.frame=frame;
		JButton docProperties = new JButton(Resource.getIcon("txt"));
		docProperties.setToolTipText("文档属性");
		docProperties.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				frame.frame.propertyView.refreshProperties(null);
			}
		});
		frame.toolBar.addSeparator();
		frame.toolBar.add(docProperties);
		frame.toolBar.setSize(frame.toolBar.getPreferredSize().width, 24);
		// With a null layout each child needs explicit bounds, set by updateBounds, relayout and
		// the frame's layoutComponent.
		setLayout(null);
	}

	public Dimension getPreferredSize() {
		Dimension s = this.frame.pageView.getSize();
		// Adds 24 pixels in each direction to the page view size, the same 24-pixel offset used to
		// place the toolbar and the shown item.
		s.setSize(s.width+24, s.height+24);
		return s;
	}



	/** 在编排区显示一个项 */
	public void showItem(Element2 item) {
		// Only one item element is a child at a time, so the old one is removed before its
		// replacement is created.
		if(this.selectedItem!=null)
			this.remove(this.selectedItem);
		this.selectedItem = CanvasElement.create(frame.frame, item);
		this.selectedItem.movable=false;
		// Bounds are set before the element is added and focused.
		this.updateBounds();
		this.add(this.selectedItem);
		this.selectedItem.requestFocus();
	}
	private void updateBounds(){
		int mg = frame.frame.getMargin();
		PageSetup paper=this.frame.document.getPaper();
		// The element is placed at 24 pixels plus the paper margin, less the frame margin, and
		// grows by two margins, so its inner area matches the printable area; e.g. frame margin 4
		// and a left margin of 50 px give x = 24-4+50 = 70, with content starting at 74.
		selectedItem.setBounds(24-mg+frame.frame.toPixels(paper.getLeftMargin()), 24-mg+frame.frame.toPixels(paper.getTopMargin())
		,frame.frame.toPixels(paper.getPrintWidth())+mg*2,frame.frame.toPixels(paper.getPrintHeight())+mg*2);
	}

	public void refresh() {
		// The page view and both rulers are laid out again even when no item is shown.
		if (this.selectedItem!=null){
			this.selectedItem.refresh();
			updateBounds();
		}
		this.frame.pageView.refreshLayout();
		this.frame.horizontalRuler.refreshLayout();
		this.frame.verticalRuler.refreshLayout();
		this.frame.layoutComponent(frame.pageView);
		this.frame.layoutComponent(frame.horizontalRuler);
		this.frame.layoutComponent(frame.verticalRuler);
		this.repaint();
	}

    protected void paintComponent(Graphics g) 
    {
		// Draws the toolbar, then one view picked by visibility: the vertical ruler first, else
		// the horizontal ruler, else the page view.
		paintChild(g, frame.toolBar);
        Graphics2D g2 = (Graphics2D)g;
		if(frame.frame.isAntiAlias()){
			if (ImageUtil.textAntialiasing != null)
			{ // 设置文字的反锯齿
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, ImageUtil.textAntialiasing);
			}
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}
		Rectangle r = this.frame.pageView.getBounds();
		final int mg = this.frame.frame.getMargin();
		// The page view bounds are inset by the frame margin, and the page decorator is started
		// and ended at that inner corner.
		r.setBounds(r.x+mg,r.y+mg,r.width-mg*2,r.height-mg*2);
		frame.pageDecorator.paintBegin(g2, r.x, r.y);
		if (this.frame.verticalRuler.isVisible()) {
			this.paintChild(g, frame.verticalRuler);
		}
		else if (this.frame.horizontalRuler.isVisible()) {
			this.paintChild(g, frame.horizontalRuler);
		}
		else if(frame.pageView.isVisible()){
			this.paintChild(g, frame.pageView);
		}
		else
		{
			paintChild(g, frame.pageView);
			g.setColor(new Color(255,255,255,128));
			((Graphics2D)g).fill(r);
			this.selectedItem.drawFrame=false;
			paintChild(g, this.selectedItem);
			paintChild(g, frame.horizontalRuler);
			// drawFrame is set back to true after this one-off paint.
			this.selectedItem.drawFrame=true;
		}
		frame.pageDecorator.paintEnd(g2, r.x, r.y);
    }
	private void paintChild(Graphics g,JComponent child){
		// Each child is drawn at its own location through a clipped, translated copy of the
		// graphics that is disposed in finally.
		Graphics cg = g.create(child.getX(),child.getY(),child.getWidth(),child.getHeight());
		try {
			child.paint(cg);
		} finally {
			cg.dispose();
		}
	}
	protected void paintChildren(Graphics g) {
		
	}

	/**
	 * Children are matched by name, and only Element2 children on either side are compared. A new
	 * child whose name is already present is skipped. Any other child is copied into the old
	 * item's document, wrapped in a TableCell2 when the old item is a QueryItem. A copy that
	 * throws HgException is passed over silently. The item is shown again only when at least one
	 * child was added, but the document view is refreshed in every case.
	 */
	public void mergeChildren(Element2 newItem) {
		Element2 oldItem = (Element2)this.selectedItem.toElement();
		oldItem.className = newItem.className;

		boolean hasMerged = false;
		for(int i=0;i<newItem.children.size();i++)
		{
			if(!(newItem.children.get(i) instanceof Element2))
				continue;
			Element2 childA = (Element2)newItem.children.get(i);
			boolean found = false;
			for(int j=0;j<oldItem.children.size();j++)
			{
				if(!(oldItem.children.get(j) instanceof Element2))
					continue;
				Element2 childB = (Element2)oldItem.children.get(j);
				if(childA.name.equals(childB.name)){
					found = true;
					break;
				}
			}
			if(!found){
				Element2 newChild;
				try {
					newChild = (Element2)DocNode.copyTree(oldItem.doc,childA);
					if(oldItem instanceof QueryItem)
						oldItem.children.add(new TableCell2(newChild));
					else
						oldItem.children.add(newChild);
					hasMerged = true;
				} catch (HgException e) {
				}
			}
		}
		if (hasMerged) {
			this.showItem(oldItem);
		}
		this.frame.frame.refreshView();
	}

	/** 返回编排区顶层项的克隆 */
	public Element2 cloneSelected() {
		Element2 selectedItemClone = (Element2)this.selectedItem.toElement();
		// Clears the cache on the element returned by toElement before handing it out.
		selectedItemClone.cache=null;
		return selectedItemClone;
	}
	/** 重新添加并布局控件 */
	public void relayout(){
		// Removes all children, then adds the toolbar at (24,0), the page view and both rulers,
		// and lays each one out; the shown item, if any, is added last and sized again.
		this.removeAll();
		this.add(frame.toolBar);
		frame.toolBar.setLocation(24,0);
		this.add(frame.pageView);
		this.add(frame.horizontalRuler);
		this.add(frame.verticalRuler);
		frame.layoutComponent(frame.pageView);
		frame.layoutComponent(frame.horizontalRuler);
		frame.layoutComponent(frame.verticalRuler);
		if(selectedItem!=null){
			this.add(selectedItem);
			updateBounds();
		}
	}
	public DocEditor getDocument() {
		return this.frame.frame;
	}


	
}
