/*
 * Draws a gauge or ruler scale from the element's from, to, major, minor, value and unit
 * attributes, and supplies the shape to fill up to a fill value. The type attribute selects one of
 * three layouts: a ring or full circle, a horizontal ruler when the element is wider than tall, or
 * otherwise a vertical ruler. paint works in two passes over the same layout choice. The first
 * draws tick lines and the pointer; the second recomputes the geometry and draws tick labels and
 * the value text. getShape uses the same ring radius and centre so that the filled band lines up
 * with the drawn ticks.
 */
package com.obdatix.doc;

import com.talvezo.util.ColorParser;
import com.talvezo.util.NumberParser;
import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * type
 * 当type="ring度数"(如ring270)时，表示圆环仪表，circle表示整圆仪表，其他值表示直尺刻度
 * major 主刻度，不大于0时取 to-from
 * minor 小刻度
 * from  起始值
 * to 截止值
 * value 标识值
 * unit 单位
 * */
public class EleTick extends ExtEle{
	
	/**
	 * Point size for the value text and for drawOutlinedText; tick labels use 14.
	 */
	private static final int FONT_SIZE_LARGE = 18;
	
	@Override
	public void paint(Graphics2D graphics) {
		double xsize = getWidth();
		double ysize = getHeight();
		double from = NumberParser.parseDouble(getAttribute("from"));
		double to = NumberParser.parseDouble(getAttribute("to"));
		// An empty or reversed range draws nothing, which also keeps every later division by
		// to-from positive.
		if(to<=from) return;
		String type = getAttribute("type");
		double major = NumberParser.parseDouble(getAttribute("major"));
		double minor = NumberParser.parseDouble(getAttribute("minor"));
		String valueStr = getAttribute("value");
		String unitStr = getAttribute("unit");
		Graphics2D g2d = graphics;
		setStroke(g2d);//设置色彩属性
		if(getColor()==null) g2d.setColor(Color.BLACK);// 默认刻度颜色为黑色
		int FONT_SIZE_NORMAL = 14;// 刻度数字字号
		g2d.setFont(new Font("Serif",Font.PLAIN,FONT_SIZE_NORMAL));
		// With no major step there are only two major ticks, at from and at to.
		if(major<=0) major = to-from;
		double angle = 0;
		double a = 0;
		// First pass: tick lines and pointer only; labels are drawn in the second pass below.
		if(type.startsWith("ring")||type.equals("circle")){//圆环仪表 
			if(type.equals("circle")){//整圆仪表
			    angle = 360;
			    a = Math.PI/2;
			}else{
				angle = NumberParser.parseDouble(type.substring(4));//环表的圆弧角度
				// Centres the arc about the top: ring270 gives a = (180+45)/180·π = 225°, so the
				// arc runs clockwise from 225° to -45°.
				a = (180+((angle-180)/2))/180*Math.PI;// 起始角度
			}
			//r是环的外径
			double r = (angle<=180?Math.min(xsize/2, ysize): Math.min(xsize/2, ysize/2));
			// Arcs over 180° need a whole circle, so the centre moves up by r to mid-height;
			// smaller arcs sit on the bottom edge, which is why r may use the full height there.
			double shifty = angle<=180?0:r;//圆弧向y轴正方向平移的距离
			// Radians per unit value, e.g. 1.5π/100 for ring270 over 0..100; angles are subtracted
			// from a and y is flipped by ysize-…, so values grow clockwise on screen.
			double pv = angle/180*Math.PI/(to-from);
			//画刻度线
			for( int i=0; i<=(to-from)/major ; i++){
				// Major ticks run from the outer radius in to 0.75r; minor ticks stop at 0.875r.
				g2d.draw(new Line2D.Double(xsize/2+r*Math.cos(a-i*major*pv),ysize-shifty-r*Math.sin(a-i*major*pv),
						                   xsize/2+r*Math.cos(a-i*major*pv)*0.75,ysize-shifty-r*Math.sin(a-i*major*pv)*0.75));
				// The bound is fractional when major does not divide the range: 0..100 by 30 gives
				// majors up to 90, and the check below keeps minors after 90 short of to.
				if(minor>0 && i<(to-from)/major){// 画次刻度线
					for(int j=1;j<major/minor; j++){
						if((i*major+j*minor)<(to-from))
						g2d.draw(new Line2D.Double(xsize/2+r*Math.cos(a-(i*major+j*minor)*pv),ysize-shifty-r*Math.sin(a-(i*major+j*minor)*pv),
					                   xsize/2+r*Math.cos(a-(i*major+j*minor)*pv)*0.875,ysize-shifty-r*Math.sin(a-(i*major+j*minor)*pv)*0.875));
					}
				}
			}
			// 画指针
			if(valueStr.length()>0){
			    double v = NumberParser.parseDouble(valueStr);// 指针的值 
			    GeneralPath path = new GeneralPath();
			    // Thin triangle with its tip at 0.875r and a 4 px base across the centre,
			    // perpendicular to the needle.
			    path.moveTo(xsize/2+r*Math.cos(a-(v-from)*pv)*0.875, ysize-shifty-r*Math.sin(a-(v-from)*pv)*0.875); // 设置指针尖
			    path.lineTo(xsize/2+Math.cos(a-(v-from)*pv+Math.PI/2)*2,ysize-shifty-Math.sin(a-(v-from)*pv+Math.PI/2)*2); // 设置指针尾部
			    path.lineTo(xsize/2+Math.cos(a-(v-from)*pv-Math.PI/2)*2,ysize-shifty-Math.sin(a-(v-from)*pv-Math.PI/2)*2); // 设置指针另一个尾部
			    path.closePath();
			    // A white colour would hide the needle on a light page, so it is switched to
			    // black.
			    if(Color.WHITE.equals(g2d.getColor())){
			    	g2d.setColor(Color.BLACK);// 设置指针颜色
			    }
				g2d.fill(path); // 填充指针
			}
		}			
		else if(xsize>ysize){
			// Pixels per unit across the width; the bottom FONT_SIZE_NORMAL pixels are left for
			// labels.
			double pv = xsize/(to-from);
			// 画刻度线
			for( int i=0; i<=(to-from)/major ; i++){
				g2d.draw(new Line2D.Double(i*major*pv,0,i*major*pv,ysize-FONT_SIZE_NORMAL));
				if(i<(to-from)/major && minor>0){// 画次刻度线
					for(int j=1;j<major/minor; j++){
						if((i*major+j*minor)<(to-from))
						g2d.draw(new Line2D.Double((i*major+j*minor)*pv,0,
						                            (i*major+j*minor)*pv,(ysize-FONT_SIZE_NORMAL)/2));
					}
				}
			}
			// 画指针
			if(valueStr.length()>0){
		    	double v = NumberParser.parseDouble(valueStr);// 指针的值 
		    	GeneralPath path = new GeneralPath();
		    	// Triangle pointing up from the foot of the ticks, 8 px wide at its base, with its
		    	// tip at half tick height.
		    	path.moveTo((v-from)*pv,(ysize-FONT_SIZE_NORMAL)/2); // 设置指针尖
		    	path.lineTo((v-from)*pv-4,ysize-FONT_SIZE_NORMAL); // 设置指针尾部
		    	path.lineTo((v-from)*pv+4,ysize-FONT_SIZE_NORMAL); // 设置指针另一个尾部
		    	path.closePath();
				g2d.fill(path);// 填充指针
		    }
		}
		else{ 
			// A right-hand strip as wide as the wider of the from and to labels is kept free for
			// labels.
			int fixSize = (int)Math.max(getTextBounds(g2d,formatNumber(from)).getWidth(),
					getTextBounds(g2d,formatNumber(to)).getWidth());
			double pv = ysize/(to-from);
			// 画刻度线
			for( int i=0; i<=(to-from)/major ; i++){
				g2d.draw(new Line2D.Double(0,ysize-i*major*pv,xsize-fixSize,ysize-i*major*pv));
				if(i<(to-from)/major && minor>0){// 画次刻度线
					for(int j=1;j<major/minor; j++){
						if((i*major+j*minor)<(to-from))
						g2d.draw(new Line2D.Double(0,ysize-(i*major+j*minor)*pv,
	                            (xsize-fixSize)/2,ysize-(i*major+j*minor)*pv));
					}
				}
			}
			// 画指针
			if(valueStr.length()>0){
		    	double v = NumberParser.parseDouble(valueStr);// 指针的值 
		    	GeneralPath path = new GeneralPath();
		    	// Points left, with its tip at minor-tick length and its base on the edge of the
		    	// label strip.
		    	path.moveTo((xsize-fixSize)/2,ysize-(v-from)*pv); // 设置指针尖
		    	path.lineTo(xsize-fixSize,ysize-(v-from)*pv-4); // 设置指针尾部
		    	path.lineTo(xsize-fixSize,ysize-(v-from)*pv+4); // 设置指针另一个尾部
		    	path.closePath();
		    	g2d.fill(path);// 填充指针
		    }
		}
		// Second pass: labels and value text, with the ring geometry recalculated as in the first
		// pass.
		if(type.startsWith("ring")||type.equals("circle")){// 环表
			if(type.equals("circle")){
			    angle = 360;
			    a = Math.PI/2;
			}else{
				angle = NumberParser.parseDouble(type.substring(4));
				a = (180+((angle-180)/2))/180*Math.PI;
			}
			//r是环的外径
			double r = (angle<=180?Math.min(xsize/2, ysize): Math.min(xsize/2, ysize/2));
			double shifty = angle<=180?0:r;
			double pv = angle/180*Math.PI/(to-from);
			int fixX = 0,fixY = 0;
			// On a full circle the to value ends where from starts, so label 0 is skipped to avoid
			// two labels on one spot.
			for( int i=(type.equals("circle")?1:0); i<=(to-from)/major ; i++){
			    String s = formatNumber(from+i*major);
			    // Normalises the label angle into [0, 2π) so the sector tests apply; for a circle
			    // with a = π/2, the last tick at -3π/2 gives π/2.
			    double deltaA = (a-i*major*pv+Math.PI*2)%(Math.PI*2);
			    fixX = 0;
			    fixY = 0;
			    // 根据角度重新设置fixX，fixY以对刻度数字进行定位
			    if(deltaA>=0&&deltaA<Math.PI/4){
			        fixX = -(int)getTextBounds(g2d,s).getWidth();
			        fixY = FONT_SIZE_NORMAL/2;
			        if(deltaA == 0 && angle ==180){
			        	fixY = 0;
			        }
			    }else if(isNearlyEqual(deltaA, Math.PI/2)){
			        fixX = -(int)getTextBounds(g2d,s).getWidth()/2;
			        fixY = FONT_SIZE_NORMAL;
			    }else if(deltaA>=Math.PI/4 && deltaA<Math.PI/2){
			        fixX = -(int)getTextBounds(g2d,s).getWidth();
			        fixY = FONT_SIZE_NORMAL;
			    }else if(deltaA>=Math.PI/2 && deltaA<Math.PI*3/4){
			        fixY = FONT_SIZE_NORMAL;
			    }else if(deltaA>=Math.PI*3/4 && deltaA<Math.PI){
			        fixY = FONT_SIZE_NORMAL/2;
			    }else if(isNearlyEqual(deltaA, Math.PI)){
			    	fixX = 1;
			        fixY = FONT_SIZE_NORMAL/2;
			        if(angle == 180){
			        	fixY = 0;
			        }
			    }else if(deltaA>=Math.PI && deltaA<Math.PI*5/4){
			        fixY = FONT_SIZE_NORMAL/4;
			    }else if(isNearlyEqual(deltaA, Math.PI*3/2)){
			        fixX = -(int)getTextBounds(g2d,s).getWidth()/2;
			    }else if(deltaA>=Math.PI*3/2 && deltaA<Math.PI*2){
			        fixX = -(int)getTextBounds(g2d,s).getWidth();
			    }
				// Labels sit at 0.75r, just inside the major ticks.
				g2d.drawString(s,(int)(xsize/2+r*Math.cos(deltaA)*0.75)+fixX,
						         (int)(ysize-shifty-r*Math.sin(deltaA)*0.75)+fixY);// 画刻度数字
			}
			//画正中心显示的值
			g2d.setFont(new Font("Serif",Font.BOLD,FONT_SIZE_LARGE));
			String cstr = valueStr+unitStr;
			if(cstr.length()>0){
				// Arcs up to 180° put the text 10 px above the bottom edge; fuller rings put its
				// baseline 7 px below the centre.
				double dis = angle<=180?10:r-FONT_SIZE_NORMAL/2;
				drawOutlinedText(g2d, cstr, (int)(xsize/2-getTextBounds(g2d,cstr).getWidth()/2), (int)(ysize-dis));
			}
		}
		else if(xsize>ysize){
			double pv = xsize/(to-from);
			for( int i=0; i<=(to-from)/major;i++){
				String s = formatNumber(from+i*major);
				int fixX = 0;
				// The first label carries the unit and starts at the left edge. The last is
				// right-aligned only when major divides the range exactly, because i must equal
				// the quotient. Other labels are centred on their tick.
				if(i==0) s += unitStr;
				else if(i==(to-from)/major) fixX = (int)-getTextBounds(g2d,s).getWidth();
				else fixX = (int)(-getTextBounds(g2d,s).getWidth()/2);
				g2d.drawString(s,(int)(i*major*pv)+fixX,(int)(ysize-2));// 画刻度数字
			}
			if(valueStr.length()>0){
				double v = NumberParser.parseDouble(valueStr);
				String cstr = formatNumber(v)+unitStr;
				int fixX = 0;
				if(v==from)
					fixX = 0;
				else if(v==to)
					fixX = (int)-getTextBounds(g2d,cstr).getWidth();
				else
					fixX = (int)(-getTextBounds(g2d,cstr).getWidth()/2);
				// 画指针名称
				if((ysize-FONT_SIZE_NORMAL)/2>=FONT_SIZE_NORMAL){
					drawOutlinedText(g2d,cstr, (int)((v-from)*pv)+fixX, (int)((ysize-FONT_SIZE_NORMAL)/2));
				} else {
					drawOutlinedText(g2d,cstr, (int)((v-from)*pv)+fixX, FONT_SIZE_NORMAL);
				}
			}
		}
		else{
			double pv = ysize/(to-from);
			int fixSize = (int)Math.max(getTextBounds(g2d,formatNumber(from)).getWidth(),
					getTextBounds(g2d,formatNumber(to)).getWidth());
			for( int i=0; i<=(to-from)/major;i++){
				String s = formatNumber(from+i*major);
				int fixY = 0;// 刻度数字上下偏移量
				// Baseline on the tick for the bottom label; a full line lower for the top label
				// so it stays inside; half a line otherwise to centre it.
				if(i==0) fixY = 0;
				else if(i==(to-from)/major) fixY = FONT_SIZE_NORMAL;
				else fixY = FONT_SIZE_NORMAL/2;
				g2d.drawString(s,(int)(xsize-fixSize+1),(int)(ysize-i*major*pv)+fixY);// 画刻度数字
			}
			if(unitStr.length()>0){
				g2d.drawString(unitStr,(int)((xsize-fixSize)/2+1),(int)(ysize-FONT_SIZE_NORMAL));// 画单位
			}
			if(valueStr.length()>0){
				double v = NumberParser.parseDouble(valueStr);
				String cstr = formatNumber(v)+unitStr;
				int fixY = 0;
				// Offsets use FONT_SIZE_LARGE because the value text is drawn in the large bold
				// font.
				if(v==from) {
					fixY = 0;
				}
				else if(v==to) {
					fixY = FONT_SIZE_LARGE;
				}
				else {
					fixY = FONT_SIZE_LARGE/2;
				}
				// 画指针名称
				drawOutlinedText(g2d,cstr, (int)((xsize-getTextBounds(graphics,cstr).getWidth())/2), 
						(int)(ysize-(v-from)*pv+fixY));
			}
		}
	}
	/**
	 * Draws the string four times at diagonal one-pixel offsets in ColorParser.contrastColor of
	 * the current colour, then once in the current colour on top, which outlines it against the
	 * ticks. The bold font it sets stays on g afterwards.
	 */
	private void drawOutlinedText(Graphics2D g,String str,int x,int y){
		g.setFont(new Font("Serif",Font.BOLD,FONT_SIZE_LARGE));// 设置加粗大号字体
		Color originColor = g.getColor();
		g.setColor(ColorParser.contrastColor(originColor));
		g.drawString(str, x-1, y-1);
		g.drawString(str, x+1, y-1);
		g.drawString(str, x-1, y+1);
		g.drawString(str, x+1, y+1);
		g.setColor(originColor);
		g.drawString(str, x, y);
	}
	/**
	 * 将数字转换为字符串，整数值不带小数部分
	 */
	private String formatNumber(double d){
		// Whole values drop the fraction: 5.0 gives "5", 2.5 gives "2.5".
		return (int)d==d?String.valueOf((int)d):String.valueOf(d);
	}
	@Override
	public Shape getShape(Graphics2D g2d) {
		// Returns the area to fill: a bar up to fillValue for rulers, a ring band for ring and
		// circle types, or otherwise the default shape.
		String type = getAttribute("type");
		double xsize = getWidth();
		double ysize = getHeight();
		String fillValue = getAttribute("fillValue");
		// 当不是环表，且设置填充值属性时
		if(!type.startsWith("ring")&&!type.equals("circle")&&fillValue.length()>0){				
			double from = NumberParser.parseDouble(getAttribute("from"));
			double to = NumberParser.parseDouble(getAttribute("to"));
			if(xsize>ysize){
				double pv = xsize/(to-from);
				// The bar grows from the left: a width of 200 over 0..100 with fillValue 25 gives
				// a 50 px wide rectangle.
				return new Rectangle2D.Double(0,0,(NumberParser.parseDouble(fillValue)-from)*pv,ysize);
			}
			else{
				double pv = ysize/(to-from);
				// A vertical bar grows up from the bottom edge.
				return new Rectangle2D.Double(0,ysize-(NumberParser.parseDouble(fillValue)-from)*pv,xsize,(NumberParser.parseDouble(fillValue)-from)*pv);
			}
		}
		// 环表
		if(type.startsWith("ring")||type.equals("circle")){
			double angle = 0;// 环表的圆弧角度
			double a = 0;// 起始角度（度）
			if(type.equals("circle")){
			    angle = 360;
			    a = 90;
			}else{
				angle = NumberParser.parseDouble(type.substring(4));
				a = 180+((angle-180)/2);
			}
			double angle_ = angle;
			//r是环的外径
			double r = (angle<=180?Math.min(xsize/2, ysize): Math.min(xsize/2, ysize/2));
			double shifty = angle<=180?0:r;
			// 如果有填充值
			if(fillValue.length()>0){
				double from = NumberParser.parseDouble(getAttribute("from"));
				double to = NumberParser.parseDouble(getAttribute("to"));
				// Degrees per unit here, since Arc2D takes degrees; ring270 over 0..100 with
				// fillValue 50 gives angle_ = 135, so the band covers 225° down to 90°.
				double pv = angle/(to-from);
				angle_ = (NumberParser.parseDouble(fillValue)-from)*pv;
			}
			// The outer arc sweeps clockwise from a and the inner one runs back counter-clockwise,
			// so together they trace the band outline in one direction.
			Arc2D outerArc = new Arc2D.Double(xsize/2-r, ysize-shifty-r, r*2, r*2, a, -angle_,
					Arc2D.OPEN);
			Arc2D innerArc = new Arc2D.Double(xsize/2-r*0.75, ysize-shifty-r*0.75, r*1.5, r*1.5, a-angle_,
					angle_, Arc2D.OPEN);
			GeneralPath path = new GeneralPath();
			path.moveTo(outerArc.getStartPoint().getX(), outerArc.getStartPoint().getY());
			path.append(outerArc, false);
			// A full 360° band has coincident ends, so the connecting lines are left out.
			if(angle_<360){
				path.append(new Line2D.Double(outerArc.getEndPoint(),innerArc.getStartPoint()), true);
			}
			path.append(innerArc, true);
			if(angle_<360){
				path.append(new Line2D.Double(innerArc.getEndPoint(),outerArc.getStartPoint()), true);
			}
			return path;
		}
		return super.getShape(g2d);
	}
	/**
	 * Math.round(x*1e6) 保留6位小数取整后比较
	 */
	private boolean isNearlyEqual(double a,double b){
		// Absorbs floating error: angles equal to six decimal places count as equal.
		if(Math.round(a*1e6)==Math.round(b*1e6)) return true;
		return false;
	}
	/**
	 * 获取指定font对于字符串str能产生的bounds，高度小于字号时调整为字号加1
	 */
	private static Rectangle2D getTextBounds(Graphics2D g2d,String str){
		Font font = g2d.getFont();
		Rectangle2D rect = font.getStringBounds(str, g2d.getFontRenderContext());
		// Raises a smaller measured height to size + 1; within this class only widths are read.
		if(rect.getHeight()<font.getSize()){
			rect.setFrame(rect.getX(), rect.getY(), rect.getWidth(), font.getSize()+1);// 修改文本bounds的高度，使其大于字号大小
		}
		return rect;
	}
}
