/*
 * Lets the user cut a region out of a full-screen snapshot and paste it into the editor.
 * captureScreen hides the owner window, grabs the whole screen with Robot and shows the image in
 * an undecorated, always-on-top frame; the CaptureArea panel in that frame draws the image, the
 * selection rectangle and its handles. Mouse events on the panel draw, move and resize the
 * selection. A double click inside the selection copies those pixels to the system clipboard,
 * closes the overlay, reshows the owner and pastes into the editor's active target.
 */
package com.obdatix.doc;

import com.hg.swing.ImageTransferable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class ScreenCapture {
	
	public static void captureScreen(JFrame owner, DocEditor app){
		try{
			owner.setVisible(false);  // 捕获全屏前，隐藏窗口
			Thread.sleep(500);	// 隐藏窗口等待0.5秒才开始截屏，不然截图中包括本窗口图像
			// 创建一个Robot对象,并抓取一副屏幕图像
			Robot robot = new Robot();
			Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
			Rectangle rectangle = new Rectangle(0, 0, dimension.width, dimension.height);
			BufferedImage screenImage = robot.createScreenCapture(rectangle);

			JFrame frTemp = new JFrame();
			CaptureArea area = new CaptureArea(owner, frTemp, app, screenImage, dimension.width, dimension.height);
			frTemp.getContentPane().add(area, BorderLayout.CENTER);
			frTemp.setUndecorated(true);
			frTemp.setSize(dimension);
			frTemp.setVisible(true);
			// setAlwaysOnTop is invoked reflectively, after the overlay frame is already visible.
			frTemp.getClass().getMethod("setAlwaysOnTop", new Class[]{boolean.class}).invoke(frTemp, new Object[]{new Boolean(true)});
		}catch(Exception ex){
			owner.setVisible(true);
			ex.printStackTrace();
		}		
	}
	
	/**
	 * Wraps the image in ImageTransferable and places it on the system clipboard with no owner to
	 * be told when the contents are replaced.
	 */
	public static void copyToClipboard(JFrame frTemp, BufferedImage image){
		Toolkit kit = Toolkit.getDefaultToolkit();
        Clipboard clipboard = kit.getSystemClipboard();
		clipboard.setContents(new ImageTransferable(image), null);		
	}
	
	/**
	 * Full-screen panel that holds the selection state. startX/startY and endX/endY are opposite
	 * corners in whatever order they were dragged, so either one may be the larger. paintComponent
	 * turns them into rectSelect and the hit handles, and the mouse handlers then read those.
	 */
	static class CaptureArea extends JPanel implements MouseListener, MouseMotionListener {
		private BufferedImage screenImage;
		private int screenWidth;
		private int screenHeight;
		private int startX;
		private int startY;
		private int endX;
		private int endY;
		/**
		 * Pointer position at the press or at the previous drag step; each drag applies the
		 * difference from it and then advances it.
		 */
		private int lastX;
		private int lastY;
		private JFrame frTemp;
		private java.awt.Rectangle rectSelect = new java.awt.Rectangle(0, 0, 0, 0);
		private Cursor defaultCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
		private CursorType cursorType = CursorType.defaultCursor;
		/**
		 * Eight 10x10 hit areas, indexed clockwise from the top-left corner and rebuilt on every
		 * paint.
		 */
		private java.awt.Rectangle[] rectHandle;
		public static final int HANDLE_TOP = 1;
		public static final int HANDLE_MOVE = 2;
		public static final int HANDLE_LEFT = 3;
		public static final int HANDLE_RIGHT = 4;
		/**
		 * Which coordinate an edge drag moves: direX 1 moves startX and 3 moves endX, direY 2
		 * moves startY and 4 moves endY, and 0 moves neither.
		 */
		private int direX;
		private int direY;
		private Point mousePoint = new Point();
		/**
		 * True until the first mouse press; while it is true, the hint box follows the pointer.
		 */
		private boolean isBegin = true;
		public JFrame frMain;
		private DocEditor app;

		public CaptureArea(JFrame frMain, JFrame frTemp, DocEditor app, BufferedImage screenImage, int screenWidth, int screenHeight) {
			this.frMain = frMain;
			this.app = app;
			this.frTemp = frTemp;
			this.screenImage = screenImage;
			this.screenWidth = screenWidth;
			this.screenHeight = screenHeight;
			this.addMouseListener(this);
			this.addMouseMotionListener(this);
			initHandle();
		}
		
		private void initHandle(){
			rectHandle = new java.awt.Rectangle[8];
			for(int i=0; i<rectHandle.length; i++){
				rectHandle[i] = new java.awt.Rectangle();
			}					
		}
		
		/**
		 * rectSelect and rectHandle are recomputed on every paint, so hit testing in updateCursor
		 * uses the geometry from the last repaint. The visible squares are 5x5 and the hit areas
		 * 10x10, both centred on the corners and edge midpoints.
		 */
		public void paintComponent(Graphics g){
			g.drawImage(screenImage, 0, 0, screenWidth, screenHeight, this);
			g.setColor(Color.RED);
			g.drawLine(startX, startY, endX, startY);
			g.drawLine(startX, endY, endX, endY);
			g.drawLine(startX, startY, startX, endY);
			g.drawLine(endX, startY, endX, endY);
			int x1 = (startX < endX) ? startX : endX;
			int y1 = (startY < endY) ? startY : endY;
			// Example: start (300,200) and end (100,50) give x=100, y=50, width 200, height 150.
			rectSelect = new java.awt.Rectangle(x1, y1, Math.abs(endX - startX), Math.abs(endY - startY));
			int centerX = (startX + endX) / 2;
			int centerY = (startY + endY) / 2;
			g.fillRect(centerX - 2, startY - 2, 5, 5); // 上边中点
			g.fillRect(centerX - 2, endY - 2, 5, 5); // 下边中点
			g.fillRect(startX - 2, centerY - 2, 5, 5); // 左边中点
			g.fillRect(endX - 2, centerY - 2, 5, 5); // 右边中点
			g.fillRect(startX - 2, startY - 2, 5, 5); // 左上角
			g.fillRect(startX - 2, endY - 2, 5, 5); // 左下角
			g.fillRect(endX - 2, startY - 2, 5, 5); // 右上角
			g.fillRect(endX - 2, endY - 2, 5, 5); // 右下角
			rectHandle[0] = new java.awt.Rectangle(x1 - 5, y1 - 5, 10, 10); // 左上角
			rectHandle[1] = new java.awt.Rectangle(centerX - 5, y1 - 5, 10, 10); // 上边中点
			rectHandle[2] = new java.awt.Rectangle(((startX > endX) ? startX : endX) - 5, y1 - 5, 10, 10); // 右上角
			rectHandle[3] = new java.awt.Rectangle(((startX > endX) ? startX : endX) - 5, centerY - 5, 10, 10); // 右边中点
			rectHandle[4] = new java.awt.Rectangle(((startX > endX) ? startX : endX) - 5, ((startY > endY) ? startY : endY) - 5, 10, 10);// 右下角
			rectHandle[5] = new java.awt.Rectangle(centerX - 5, ((startY > endY) ? startY : endY) - 5, 10, 10);// 下边中点
			rectHandle[6] = new java.awt.Rectangle(x1 - 5, ((startY > endY) ? startY : endY) - 5, 10, 10); // 左下角
			rectHandle[7] = new java.awt.Rectangle(x1 - 5, centerY - 5, 10, 10); // 左边中点
			if(isBegin){
				g.setColor(Color.WHITE);
				g.fillRect(mousePoint.x, mousePoint.y, 170, 20);
				g.setColor(Color.RED);
				g.drawRect(mousePoint.x, mousePoint.y, 170, 20);				
				g.setColor(Color.BLACK);
				g.drawString("按下鼠标左键不放选择截图区", mousePoint.x + 2, mousePoint.y + 15);				
			}else{				
				g.drawString("双击鼠标完成截图", x1 + 2, y1 + 15);				
			}			
		}
		
	    /**
	     * Picks which stored coordinate an edge drag moves, based on whether start or end
	     * currently forms that edge. Example: on the right edge with startX=100 and endX=300, endX
	     * is the right side, so direX=3 and endX moves; with the values swapped, direX=1 and
	     * startX moves.
	     */
	    private void setDirection(CursorType ct){
	    	if(ct == CursorType.defaultCursor){
	    		direX = 0;
	    		direY = 0;
	    	}else if(ct == CursorType.eCursor){
	    		direX = (endX > startX) ? 3 : 1;
	    		direY = 0;
	    	}else if(ct == CursorType.wCursor){
	    		direX = (endX > startX) ? 1 : 3;
	    		direY = 0;
	    	}else if(ct == CursorType.nCursor){
	    		direX = 0;
	    		direY = (startY > endY) ? 4 : 2;	    		
	    	}else if(ct == CursorType.sCursor){
	    		direX = 0;
	    		direY = (startY > endY) ? 2 : 4;
	    	}else if(ct == CursorType.neCursor){
	    		direY = (startY > endY) ? 4 : 2;
	    		direX = (endX > startX) ? 3 : 1;	    		
	    	}else if(ct == CursorType.nwCursor){
	    		direY = (startY > endY) ? 4 : 2;
	    		direX = (endX > startX) ? 1 : 3;
	    	}else if(ct == CursorType.seCursor){
	    		direY = (startY > endY) ? 2 : 4;
	    		direX = (endX > startX) ? 3 : 1;
	    	}else if(ct == CursorType.swCursor){
	    		direY = (startY > endY) ? 2 : 4;
	    		direX = (endX > startX) ? 1 : 3;	    		
	    	}else{
	    		direX = 0;
	    		direY = 0;	    		
	    	}    		
	    }
		
		/**
		 * Direction is fixed here, while no button is held, so it stays the same for a whole drag
		 * even if the dragged edge crosses the opposite one.
		 */
		public void mouseMoved(MouseEvent e){
			updateCursor(e);
			setDirection(cursorType);
			if(isBegin){
				mousePoint = e.getPoint();
				this.repaint();
			}
		}
		
		private void updateCursor(MouseEvent evt){
			// The selection body is checked before the handles, so only the part of a handle
			// outside rectSelect starts a resize; the inner part moves the selection.
			if (!rectSelect.contains(evt.getPoint())) {
				// Ordered to match the rectHandle indices, so handle i maps to ct[i]; the loop
				// reaches only the first eight entries.
				CursorType[] ct = new CursorType[] { CursorType.nwCursor,
													 CursorType.nCursor,
													 CursorType.neCursor,
													 CursorType.eCursor,
													 CursorType.seCursor,
													 CursorType.sCursor,
													 CursorType.swCursor,
													 CursorType.wCursor,
													 CursorType.moveCursor,
													 CursorType.defaultCursor};
				for (int i = 0; i < rectHandle.length; i++) { 
					if (rectHandle[i].contains(evt.getPoint())) {
						cursorType = ct[i];
						this.setCursor(ct[i].getCursor());
						return;
					}
				}
				this.setCursor(defaultCursor);
				cursorType = CursorType.defaultCursor;
				
			}else{ // 光标在矩形区域内
				this.setCursor(new Cursor(Cursor.MOVE_CURSOR));
				cursorType = CursorType.moveCursor;				
			}			
		}			

		public void mouseExited(MouseEvent mouseEvent) {			
		}

		public void mouseEntered(MouseEvent mouseEvent) {			
		}
		
		public void mouseDragged(MouseEvent evt){
			int x = evt.getX();
			int y = evt.getY();
			if(cursorType == CursorType.moveCursor){  // 移动矩形框位置
				startX += (x - lastX);
				startY += (y - lastY);
				endX += (x - lastX);
				endY += (y - lastY);
				lastX = x;
				lastY = y;
			}else if(cursorType == CursorType.eCursor || cursorType == CursorType.wCursor){				
				// Only the coordinate chosen by setDirection moves, so the opposite edge stays
				// where it is.
				if(direX == 1){
					startX += (x - lastX);
					lastX = x;
				}else{
					endX += (x - lastX);
					lastX = x;
				}
			}else if(cursorType == CursorType.nCursor || cursorType == CursorType.sCursor){
				if(direY == 2){
					startY += (y - lastY);
					lastY = y;
				}else{
					endY += (y - lastY);
					lastY = y;
				}
			}else if(cursorType == CursorType.neCursor || cursorType == CursorType.nwCursor ||
					 cursorType == CursorType.seCursor || cursorType == CursorType.swCursor){
				if(direY == 2){
					startY += (y - lastY);
					lastY = y;
				}else{
					endY += (y - lastY);
					lastY = y;
				}
				if(direX == 1){
					startX += (x - lastX);
					lastX = x;					
				}else{
					endX += (x - lastX);
					lastX = x;
				}				
			}else{
				// With the default cursor a new selection is drawn from the press point, which
				// stays in lastX/lastY because this branch never advances it, to the current
				// pointer.
				startX = lastX;
				startY = lastY;
				endX = evt.getX();
				endY = evt.getY();
			}			
			this.repaint();
		}
		
		public void mousePressed(MouseEvent evt){
			// Ends the hint phase and records the press point, which is the anchor for a new
			// selection and the base for the deltas of other drags.
			isBegin = false;
			lastX = evt.getX();
			lastY = evt.getY();			
		}
		
		public void mouseReleased(MouseEvent mouseEvent) {
			// A popup-trigger release over the selection body clears the selection back to the
			// start hint; anywhere else it closes the overlay without copying.
			if(mouseEvent.isPopupTrigger()){
				if(cursorType == CursorType.moveCursor){
					isBegin = true;
					mousePoint = mouseEvent.getPoint();
					startX = 0;
					startY = 0;
					endX = 0;
					endY = 0;
					repaint();
				}else{
					frTemp.dispose();
					closeOverlay();  // 点击右键取消截图
				}
			}
		}
		
		public void mouseClicked(MouseEvent mouseEvent) {
			if(mouseEvent.getClickCount() == 2){
				Point pt = mouseEvent.getPoint();
				if(rectSelect.contains(pt)){
					// A selection lying wholly inside the panel is copied as it is. The comparison
					// is strict, so a selection touching the right or bottom border takes the
					// clipping branch.
					if(rectSelect.x >= 0 && rectSelect.y >= 0 && rectSelect.x + rectSelect.width < getWidth() && rectSelect.y + rectSelect.height < getHeight()){
						ScreenCapture.copyToClipboard(frTemp, screenImage.getSubimage(rectSelect.x, rectSelect.y, rectSelect.width, rectSelect.height));
						frTemp.dispose();
						closeOverlay();
						
					}else{
						// Clips the selection to the panel. Example: x=-20 with width 100 gives
						// x=0 and width 80; on a 1920-wide panel, x=1900 with width 50 gives width
						// 20.
						int x = Math.max(rectSelect.x, 0);
						int y = Math.max(rectSelect.y, 0);
						int width = rectSelect.x + rectSelect.width - x;
						int height = rectSelect.y + rectSelect.height - y;
						if(x + width >= getWidth()){
							width = getWidth() - x;							
						}
						if(y + height >= getHeight()){
							height = getHeight() - y;							
						}
						ScreenCapture.copyToClipboard(frTemp, screenImage.getSubimage(x, y, width, height));
						frTemp.dispose();
						closeOverlay();						
					}
					// Runs after the overlay is disposed and the owner is reshown, when the image
					// is already on the clipboard.
					app.getActiveTarget().paste();
				}
			}			
		}
		
		private void closeOverlay(){
			frMain.setVisible(true);			
		}		
	}	
}
