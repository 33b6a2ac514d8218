/*
 * Wraps a TableCell2 as a canvas element that paints the cell inside the frame margin, draws a
 * black outline and the rubber band over it, and hands row queries to the cell.
 */
package com.obdatix.doc;

import com.hg.data.RowSet;
import com.hg.sql.SqlSession;
import com.talvezo.util.HgException;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/** 编排区里的动态数据项 */
public class DataItem extends CanvasElement 
{
	public TableEditor2 rowHolder;

	public DataItem(DocEditor doc,TableCell2 dataElement) {
		super( doc,dataElement);
	}
	protected void paintFrame(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		// Inset by the frame margin on each side, less one pixel so the outline fits inside the
		// component; e.g. width 200 with margin 4 gives an outline width of 200-8-1 = 191.
		Rectangle r = new Rectangle(frame.getMargin(),frame.getMargin(),this.getWidth()-frame.getMargin()*2-1,this.getHeight()-frame.getMargin()*2-1);
		// The cell is rendered into a clipped, scaled copy, disposed in finally, so the scale
		// never reaches the outline and rubber band drawn after it.
		Graphics2D cg = (Graphics2D)g2.create(r.x,r.y,r.width,r.height);
		cg.scale(frame.getScale(), frame.getScale());
		try {
			((TableCell2)element).render(cg);
		} finally {
			cg.dispose();
		}
		g2.setColor(Color.BLACK);
		g2.draw(r);
		rubberBand.draw(g);
	}


	public RowSet queryRows(SqlSession queryParams) throws HgException {
		return ((TableCell2)element).queryRows(queryParams);
	}
	protected void updateCursorForMouse(MouseEvent e) {
		super.updateCursorForMouse(e);
	}
}
