/*
 * A canvas element for a PolygonModel that lets the user edit its vertices with the mouse. addMode
 * and removeMode pick the behaviour, and addMode is checked first. In add mode a vertex is
 * appended on mouse press and on release. In remove mode, vertices inside the rubber band go on
 * press and one vertex near the mouse goes on release. Otherwise a vertex lying within the frame
 * margin of the mouse can be grabbed and moved, and the base element's handling is used when none
 * is hit. Vertices are stored in model units, converted with toPixels and toUnits and offset by
 * the frame margin; each vertex edit calls syncPointsString.
 */
package com.obdatix.doc;

import com.hg.swing.Resource;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;

/** 编排区中多边形等自定义形状元素 */
public class PolygonItem extends CanvasElement
{
	/**
	 * Loaded once and shared by every PolygonItem.
	 */
	public static Cursor editCursor = Resource.getCursor("edit");
	public static Cursor clearCursor = Resource.getCursor("clear");

	public PolygonItem(DocEditor frame,PolygonModel element)
	{
		super(frame,element);
	}

	public PolygonItem(DocEditor frame, XDoc tpl) 
	{
		this(frame, new PolygonModel(tpl));
	}
	protected CanvasElement createCopy(){
		// The copy wraps a model cloned from this one's attribute map.
		return new PolygonItem(frame,(PolygonModel)this.element.clone());
	}

	protected String getTypeName() {
		return "polygon";
	}
	/**
	 * The model's shape is shifted by the frame margin so it lines up with the element's inner
	 * area.
	 */
	protected Shape createOffsetShape(Graphics2D g){ // 返回相对编排区的偏移量后的形状
		Shape shape = element.buildShape(g);
		AffineTransform t = new AffineTransform();
		t = new AffineTransform();
		t.translate(this.frame.getMargin(), this.frame.getMargin());
		return t.createTransformedShape(shape);
	}

	public boolean removeMode = false;
	public boolean addMode = false;
	protected void updateCursorForMouse(MouseEvent e)
	{
		if(this.addMode)
			this.setCursor(PolygonItem.editCursor);
		else if(this.removeMode)
			this.setCursor(PolygonItem.clearCursor);
		else
		{
			// A vertex counts as hit when its pixel position is within the frame margin of the
			// stored mousePoint on both axes; e.g. with margin 4, a vertex at (40,40) is hit from
			// (43,37) but not from (45,40).
			boolean found = false;
			PolygonModel polygon = (PolygonModel)this.element;
			if(polygon.pointList!=null && polygon.pointList.size()>0)
			{
				Point dot = new Point();
				for(int i=0;i<polygon.pointList.size();i++)
				{
					dot.setLocation((Point)polygon.pointList.get(i));
					dot.setLocation(this.frame.toPixels(dot.x)+this.frame.getMargin(), this.frame.toPixels(dot.y)+this.frame.getMargin());
					if(dot.x>=this.mousePoint.x-this.frame.getMargin() && dot.x<=this.mousePoint.x+this.frame.getMargin() && dot.y>=this.mousePoint.y-this.frame.getMargin() && dot.y<=this.mousePoint.y+this.frame.getMargin())
					{
						this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
						found = true;
						this.repaint();
						break;
					}
				}
			}
			if(!found)
				super.updateCursorForMouse(e);
		}
	}
	protected void onMouseDragged(int x, int y,MouseEvent e) {
		// In add or remove mode a drag does nothing here apart from hiding the rubber band below.
		if(this.addMode || this.removeMode)
			;
		else
		{
			boolean found = false;
			PolygonModel polygon = (PolygonModel)this.element;
			if(polygon.pointList!=null && polygon.pointList.size()>0)
			{
				Point dot = new Point();
				for(int i=0;i<polygon.pointList.size();i++)
				{
					dot.setLocation((Point)polygon.pointList.get(i));
					dot.setLocation(this.frame.toPixels(dot.x)+this.frame.getMargin(), this.frame.toPixels(dot.y)+this.frame.getMargin());
					if(dot.x>=this.mousePoint.x-this.frame.getMargin() && dot.x<=this.mousePoint.x+this.frame.getMargin() && dot.y>=this.mousePoint.y-this.frame.getMargin() && dot.y<=this.mousePoint.y+this.frame.getMargin())
					{
						this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						((Point)polygon.pointList.get(i)).setLocation(this.frame.toUnits(x-this.frame.getMargin()),this.frame.toUnits(y-this.frame.getMargin()));
						polygon.syncPointsString();
						this.frame.showTarget(this.frame.getActiveTarget(),true);
						found = true;
						this.repaint();
						break;
					}
				}
			}
			if(!found)
				super.onMouseDragged(x, y, e);
		}
		// The rubber band is hidden after every drag, whatever the mode.
		this.rubberBand.setShowing(false);
	}
	protected void paintComponent(Graphics g){
		super.paintComponent(g);
		// Vertex handles are drawn only while this element has focus.
		if(!this.hasFocus())
			return;
		Graphics2D g2 = (Graphics2D) g;
		PolygonModel polygon = (PolygonModel)this.element;
		if(polygon.pointList!=null && polygon.pointList.size()>0)
		{
			g2.setStroke(new BasicStroke(1,BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
			Point dot = new Point();
			Ellipse2D.Double ellipse = new Ellipse2D.Double();
			for(int i=0;i<polygon.pointList.size();i++)
			{
				dot.setLocation((Point)polygon.pointList.get(i));
				dot.setLocation(this.frame.toPixels(dot.x)+this.frame.getMargin(), this.frame.toPixels(dot.y)+this.frame.getMargin());
				// Each handle is a circle of diameter twice the frame margin, centred on the
				// vertex; the first vertex is green and the rest are yellow.
				ellipse.setFrame(dot.x-this.frame.getMargin(),dot.y-this.frame.getMargin(),this.frame.getMargin()*2,this.frame.getMargin()*2);
				g2.setColor(i==0?Color.GREEN:Color.YELLOW);
				g2.fill(ellipse);
				g2.setColor(Color.BLACK);
				g2.draw(ellipse);
			}
		}
	}
	/**
	 * dx and dy are added straight to the stored points, so they are in model units, not pixels.
	 */
	public void movePoints(int dx,int dy)
	{
		PolygonModel polygon = (PolygonModel)this.element;
		if(polygon.pointList!=null && polygon.pointList.size()>0)
		{
			for(int i=0;i<polygon.pointList.size();i++)
			{
				Point dot = (Point)polygon.pointList.get(i);
				dot.setLocation(dot.x+dx,dot.y+dy);
			}
		}
		polygon.syncPointsString();
		this.repaint();
	}
	public void scalePoints(double portion){
		PolygonModel polygon = (PolygonModel)this.element;
		if(polygon.pointList!=null && polygon.pointList.size()>0)
		{
			for(int i=0;i<polygon.pointList.size();i++)
			{
				Point dot = (Point)polygon.pointList.get(i);
				// Scales about the origin, and Point.setLocation(double,double) rounds; e.g.
				// portion 1.5 turns (3,5) into (5,8).
				dot.setLocation(dot.x*portion,dot.y*portion);
			}
		}
		polygon.syncPointsString();
		this.repaint();
	}

	protected void onMousePressedAt(int x, int y,MouseEvent e) {
		// Press adds a vertex only when more than 250 ms have passed since the last addPoint,
		// while release adds one unconditionally.
		if(addMode ) //距上次添加超过250毫秒时，在鼠标按下位置添加点
		{
			if(System.currentTimeMillis()-lastAddTime>250)
				this.addPoint(new Point(this.frame.toUnits(x-this.frame.getMargin()),this.frame.toUnits(y-this.frame.getMargin())));
		}
		else if(this.removeMode)
		{
			// The base press handler runs first, and then every vertex inside the rubber band is
			// removed; i-- re-checks the index that the next vertex has shifted into.
			this.mousePoint = new Point(x,y);
			super.onMousePressedAt(x, y, e);
			PolygonModel polygon = (PolygonModel)this.element;
			if(polygon.pointList!=null && polygon.pointList.size()>0)
			{
				Point dot = new Point();
				for(int i=0;i<polygon.pointList.size();i++)
				{
					dot.setLocation((Point)polygon.pointList.get(i));
					dot.setLocation(this.frame.toPixels(dot.x)+this.frame.getMargin(), this.frame.toPixels(dot.y)+this.frame.getMargin());
					if(this.rubberBand.contains(dot))
					{
						polygon.pointList.remove(i);
						i--;
					}
				}
				polygon.syncPointsString();
				this.repaint();
			}
		}
		else
		{
			boolean found = false;
			int state = this.frame.getInsertState();
			this.mousePoint = new Point(x,y);
			{
				// A vertex is grabbed only when the frame's insert state is 0; in any other state
				// the base handler takes the press.
				if(state==0)
				{
					PolygonModel polygon = (PolygonModel)this.element;
					if(polygon.pointList!=null && polygon.pointList.size()>0)
					{
						Point dot = new Point();
						for(int i=0;i<polygon.pointList.size();i++)
						{
							dot.setLocation((Point)polygon.pointList.get(i));
							dot.setLocation(this.frame.toPixels(dot.x)+this.frame.getMargin(), this.frame.toPixels(dot.y)+this.frame.getMargin());
							if(dot.x>=this.mousePoint.x-this.frame.getMargin() && dot.x<=this.mousePoint.x+this.frame.getMargin() && dot.y>=this.mousePoint.y-this.frame.getMargin() && dot.y<=this.mousePoint.y+this.frame.getMargin())
							{
								this.mousePoint.setLocation(x, y);
								((Point)polygon.pointList.get(i)).setLocation(this.frame.toUnits(x-this.frame.getMargin()),this.frame.toUnits(y-this.frame.getMargin()));
								polygon.syncPointsString();
								found = true;
								this.repaint();
								break;
							}
						}
					}
				}
				if(!found)
					super.onMousePressedAt(x, y, e);
			}
		}
	}
	/**
	 * Starts at construction time, so a press in add mode within 250 ms of creation adds no
	 * vertex.
	 */
	private long lastAddTime=System.currentTimeMillis();
	private void addPoint(Point point){
		this.lastAddTime=System.currentTimeMillis();
		PolygonModel polygon = (PolygonModel)this.element;
		if(polygon.pointList==null)
			polygon.pointList=new ArrayList();
		polygon.pointList.add(point);
		polygon.syncPointsString();
		this.repaint();
	}
	protected void onMouseReleasedAt(int x, int y,MouseEvent e) {
		if(this.addMode)
			this.addPoint(new Point(this.frame.toUnits(x-this.frame.getMargin()),this.frame.toUnits(y-this.frame.getMargin())));
		else if(this.removeMode)
		{
			PolygonModel polygon = (PolygonModel)this.element;
			if(polygon.pointList!=null && polygon.pointList.size()>0)
			{
				Point dot = new Point();
				for(int i=0;i<polygon.pointList.size();i++)
				{
					dot.setLocation((Point)polygon.pointList.get(i));
					dot.setLocation(this.frame.toPixels(dot.x)+this.frame.getMargin(), this.frame.toPixels(dot.y)+this.frame.getMargin());
					// Removes at most one vertex, the first found near mousePoint.
					if(dot.x>=this.mousePoint.x-this.frame.getMargin() && dot.x<=this.mousePoint.x+this.frame.getMargin() && dot.y>=this.mousePoint.y-this.frame.getMargin() && dot.y<=this.mousePoint.y+this.frame.getMargin())
					{
						polygon.pointList.remove(i);
						polygon.syncPointsString();
						this.repaint();
						break;
					}
				}
			}
		}
	}
	public void setSides(int sides) {
		PolygonModel polygon = (PolygonModel)this.element;
		// Clears the vertex list and stores the side count as the points string, which
		// PolygonModel.buildShape turns into a regular polygon.
		polygon.pointList = new ArrayList();
		polygon.pointsAttr=String.valueOf(sides);
		frame.showTarget(this,true);
		this.repaint();
	}

}
