/*
 * A laid-out line inside a TextHolder. It holds styled text runs and embedded canvas elements, an
 * optional leading part and an indent, and draws them left to right, advancing x by each item's
 * width. An embedded element counts as its width less two context margins, since its bounds carry
 * a margin on each side. The row also gives caret rectangles and can split off its tail at a given
 * position.
 */
package com.obdatix.doc;

import com.hg.swing.Resource;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;

/** 表示排版后的文字行 */
public class TextRow
{
	//左边位置
	public int left = 0; 
	//在纸面上层容器中的顶部位置，单位是像素
	public int top = 0;
	//行高，单位是像素
	public int rowHeight = 20;
	//可以直接容纳此行的容器
	public TextHolder column; 
	// 行首部分
	public StyledText leadingPart = null;
	//StyledText或CanvasElement的列表
	public ArrayList items = new ArrayList();
	//是否在行末显示换行符图标
	public static boolean showEnterIcon = false;
	public boolean hasNewline = false;
	public int offset = 0;//缩进
	//在容器rows中的序号, 由容器排版时设置
	public int row = 0;
	/**
	 * Loaded on first use and kept per row.
	 */
	private Image enterIcon = null;
	public TextRow(TextHolder column)
	{
		this.column = column;
	}
	public TextRow(TextHolder column,ArrayList items,int rowHeight)
	{
		this.column = column;
		this.items = items;
		this.rowHeight = rowHeight;
	}

	/** 在已经确定好top,rowHeight的情况下,调整和绘制嵌入项的位置 */
	public void drawAtRow(Graphics g,int left)
	{
		drawItems(g,left,top);
	}
	public void drawItems(Graphics g,int left,int top)
	{
		//绘制背景
		if (column.attrs.backColor != null) 
		{
			g.setColor(column.attrs.backColor);
			// The background starts at left plus the column's right margin in pixels and spans the
			// column's line width.
			g.fillRect(left+column.context.toPixels(column.getRightMargin()), top, column.lineWidth,rowHeight);
		}
		int x = left+offset;
		// The column's line spacing in pixels is passed to each text run, but only when valign is
		// 0; otherwise 0 is passed.
		int fontSize = column.context.toPixels(column.attrs.lineSpacing);
		if(leadingPart!=null)//绘制行首的部分文字
		{
			leadingPart.paint((Graphics2D)g,x,top,rowHeight,fontSize);
			x += leadingPart.getWidth3();
		}
		for(int i=0;i<items.size();i++)
		{
			Object item = items.get(i);
			if(item instanceof StyledText)
			{
				((StyledText)item).paint((Graphics2D)g,x,top,rowHeight,column.attrs.valign==0?fontSize:0);
				x+=((StyledText)item).getWidth3();
			}
			else
			{
				CanvasElement control = (CanvasElement)item;
				int yOffset = 0;
				// Elements sit on the row bottom by default. "top" raises them by
				// rowHeight-fontSize-height and "center" by half that; e.g. rowHeight 30, fontSize
				// 6 and height 14 give 10 and 5.
				if(control.element.valign != null)
				{
					if(control.element.valign.equals("top"))
						yOffset = rowHeight-fontSize-control.getHeight();
					else if(control.element.valign.equals("center"))
						yOffset = (rowHeight-fontSize-control.getHeight())/2;
				}
				// The element's bounds are set to the same spot it is printed at, shifted left by
				// the margin so its inner area starts at x.
				control.setBounds((x)-column.context.getMargin(),(top+column.context.getMargin()+rowHeight)-control.getHeight()-yOffset,control.getWidth(),control.getHeight());
				Graphics cg = g.create((x)-column.context.getMargin(),(top+column.context.getMargin()+rowHeight)-control.getHeight()-yOffset,control.getWidth(),control.getHeight());
				control.print(cg);
				cg.dispose();
				// For a RotatableFrame, its LineElement's decoration is also painted on the row
				// graphics after the element is printed.
				if(control instanceof RotatableFrame){
					LineElement line = (LineElement)((RotatableFrame)control).element;
					line.paintDecoration((Graphics2D)g,x, top+column.context.getMargin()*2+rowHeight-control.getHeight()-yOffset-column.context.toPixels(line.lineWidth/2.0));
				}
				x+=((CanvasElement)item).getWidth()-column.context.getMargin()*2;
			}
		}
		if(showEnterIcon && hasNewline)
		{
			if(enterIcon== null)
				enterIcon = Resource.getIcon("enter").getImage();
			((Graphics2D)g).drawImage(enterIcon,x,(top+rowHeight)-column.context.toPixels(enterIcon.getHeight(null)),column.context.toPixels(enterIcon.getWidth(null)),column.context.toPixels(enterIcon.getHeight(null)),null);
		}
	}
	/** 分割从index开始到末行的部分,并把index项中从offset开始的部分拆分到新的一行中去 */
	public ArrayList extractFrom(int index,int offset)
	{
		ArrayList result = new ArrayList();
		Object splitItem = items.get(index);
		if( splitItem instanceof StyledText)
		{
			StyledText stext = (StyledText)splitItem;
			result.add(stext.splitAt(offset));
		}
		else if(offset == 0)
		{
			result.add(items.get(index));
		}
		for(int i=index+1;i<items.size();i++)
		{
			result.add(items.get(i));
		}
		int i=index+1;
		while(i<items.size())
		{
			// Removing at index+1 repeatedly shrinks the list until index is the last item.
			items.remove(i);
		}
		return result;
	}
	/** 返回指定项中某位置的光标矩形,宽为1,高为行高 */
	public Rectangle getItemBounds(int index, int textOffset)
	{
		// Sums the indent, the leading part and the widths of the earlier items. Within a text
		// item it adds the width up to textOffset; for an element it adds the element's full inner
		// width, which puts the caret after it.
		int itemLeft = offset;
		if(leadingPart!=null)
			itemLeft+=leadingPart.getWidth3();
		for(int i=0;i<index;i++)
		{
			Object item = items.get(i);
			if(item instanceof StyledText)
			{
				itemLeft+=((StyledText)item).getWidth3();
			}
			else
				itemLeft+=((CanvasElement)item).getWidth()-column.context.getMargin()*2;
		}
		Object item = items.get(index);
		if(item instanceof StyledText)
			itemLeft+=((StyledText)item).getSubstringWidth(0,textOffset);
		else
			itemLeft+=((CanvasElement)item).getWidth()-column.context.getMargin()*2;
		
		return new Rectangle(itemLeft, top,1,rowHeight);
	}
	public void resetStates() //清除选择状态
	{
		for(int i=0;i<items.size();i++)
		{
			Object item = items.get(i);
			if(item instanceof StyledText)
			{
				StyledText stext =(StyledText)item;
				stext.collapseSelection();
			}
			else
			{
				((CanvasElement)item).selected=false;
			}
		}
	}
}
