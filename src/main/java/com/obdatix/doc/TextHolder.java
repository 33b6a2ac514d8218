/*
 * Holds one paragraph for the editor as a list of text runs (StyledText) and embedded canvas
 * elements, backed by a Paragraph2 node whose attributes it reads and writes. The constructor
 * converts the node's children into that list, and editing works on the list. flush writes the
 * list back into the node after merging runs, so toString goes through flush. layoutLines turns
 * the list into TextRow objects for a page width: it splits runs at newlines and overflow, applies
 * alignment and indent, and attaches the numbering prefix to the first row.
 */
package com.obdatix.doc;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;

public class TextHolder implements Cloneable
{
	/**
	 * Each child is copied through its own clone, and the attribute map is copied into a fresh
	 * Paragraph2 on the same document.
	 */
	public Object clone()
	{
		TextHolder th=new TextHolder(context,attrs.doc);
		th.attrs.setAttMap(attrs.getAttMap());
		for(int i=0;i<children.size();i++)
		{
			Object obj=children.get(i);
			if(obj instanceof StyledText)
				th.children.add(((StyledText)obj).clone());
			else
				th.children.add(((CanvasElement)obj).clone());
		}
		return th;
	}

	public String toString()
	{
		// Flushes first, so calling it also normalizes children and rebuilds attrs.children.
		return flush().toString();
	}
	public int getLeftMargin()
	{
		return attrs.lineSpacing;
	}
	public int getRightMargin()
	{
		return attrs.indent;
	}
	public boolean isJustified()
	{
		return attrs.pageBreak;
	}

	public void setLineSpacing(int lineSpacing)
	{
		attrs.setAttribute("lineSpacing",String.valueOf(lineSpacing));
	}
	public void setIndent(int indent)
	{
		attrs.setAttribute("indent",String.valueOf(indent));
	}
	public int getIndent()
	{
		return attrs.indent;
	}
	public int getLineSpacing()
	{
		return attrs.lineSpacing;
	}
	public boolean isBreakPage()
	{
		return attrs.pageBreak;
	}
	public String getAlign()
	{
		return attrs.align;
	}
	public void setAlign(String align)
	{
		attrs.setAttribute("align",align);
	}
	public TextHolder(DocEditor designer,XDoc d)
	{
		this(designer,new Paragraph2(d));
	}
	public TextHolder(DocEditor designer, Paragraph2 paragraph2)
	{
		this.context=designer;
		this.attrs=paragraph2;
		// Only TextElement and Control children enter the list; other node kinds are left out.
		for(int i=0;i<paragraph2.children.size();i++)
		{
			DocNode node=(DocNode)paragraph2.children.get(i);
			if(node instanceof TextElement)
			{
				children.add(new StyledText(this,(TextElement)node));
			}
			else if(node instanceof Control)
			{
				children.add(CanvasElement.create(designer, (Control) node));
			}
		}
	}
	/**
	 * Indented row width from the last full layout; the single-empty-run shortcut leaves it
	 * unchanged.
	 */
	public int lineWidth=0;

	/**
	 * Breaks the paragraph content into rows that fit the given width.
	 *
	 * @param pageWidth available width in pixels
	 * @return a list of <code>TextRow</code>
	 */
	public ArrayList layoutLines(int pageWidth)
	{
		// An empty paragraph gets one blank run so that it still lays out a row; this changes
		// children itself.
		if(children.size()==0)
		{
			TextElement te=new TextElement(attrs.doc);
			children.add(new StyledText(this,te));
		}
		if(children.size()==1 && children.get(0) instanceof StyledText)
		{
			StyledText st=(StyledText)children.get(0);
			if(st.getText().length()==0)
			{
				ArrayList lineList=new ArrayList();
				// A lone empty run yields a single row whose height is the line spacing plus the
				// default line height, in pixels.
				TextRow row=new TextRow(this,new ArrayList(),context.toPixels(attrs.lineSpacing+TextElement.defaultLineHeight));
				// This shortcut row takes its offset from the ruler and skips the alignment and
				// indent pass below.
				row.offset=context.rulerPanel.getIndentValue();
				row.items.add(st);
				row.hasNewline=true;
				lineList.add(row);
				return lineList;
			}
		}

		// The indent narrows every row. For example, a 600 px page with a 40 px indent gives
		// rowWidth 560.
		int rowWidth=pageWidth-context.toPixels(attrs.indent);
		lineWidth=rowWidth;
		ArrayList lineObjs=new ArrayList();//list of <TextRow>

		int width=0;//width accumulative
		int rowHeight=0;//max height of a row
		ArrayList items=new ArrayList();//elements in the current row
		int step=1;
		Object sct=null;
		StyledText bullet=null;
		// A numbering prefix borrows the style of the first run, or a default run if there is
		// none, and its width counts against the first row.
		if(attrs.prefix.length()!=0)
		{
			for(int i=0;i<children.size();i++)
			{
				if(children.get(i) instanceof StyledText)
				{
					bullet=new StyledText((StyledText)children.get(i));
					break;
				}
			}
			if(bullet==null)
			{
				bullet=new StyledText(this,attrs.doc);
			}
			bullet.setText(attrs.prefix);
			width=(int)bullet.getWidth3();
		}
		loop1:
		for(int i=0;i<children.size();i++)
		{
			// After a split, step 0 and i-- make the next pass reuse this index with sct still
			// holding the remainder, instead of re-reading the child.
			if(step!=0)
				sct=children.get(i);
			if(sct instanceof StyledText)
			{
				StyledText st=new StyledText((StyledText)sct);
				Rectangle2D r2d=StyledText.measureText(st.getScaledFont(),st.getText());
				if(r2d.getHeight()>rowHeight)
				{
					rowHeight=(int)r2d.getHeight();
				}
				// Runs that overflow or contain a newline are split; others are appended whole and
				// their width added.
				if(width+r2d.getWidth()>rowWidth || st.getText().indexOf('\n')>=0)
				{
					int j;
					// Walks the characters, adding each width to the row, until the row overflows
					// or a newline is found at j.
					for(j=0;j<st.getText().length();j++)
					{
						if(st.getText().charAt(j)!='\n')
						{
							r2d=StyledText.measureText(st.getScaledFont(),String.valueOf(st.getText().charAt(j)));
							width+=r2d.getWidth();
						}
						if(width>rowWidth || st.getText().charAt(j)=='\n')
							break;
					}
					// no break point found: the text is skipped
					if(j>=st.getText().length())
						continue loop1;
					StyledText st1=new StyledText(st);
					st1.setFontColor(st.getFontColor());
					// A newline, or one character wider than the whole row, stays on this row;
					// otherwise the overflowing character starts the next row. Example: row width
					// 100, 30 px characters and an empty row; "abcdef" stops at j=3, giving "abc"
					// here and "def" next.
					if(r2d.getWidth()>=rowWidth ||st.getText().charAt(j)=='\n')
					{
						st1.setText(st.getText().substring(0,j+1));
					}
					else
					{
						st1.setText(st.getText().substring(0,j));
					}
					items.add(st1);
					width=0;
					TextRow tr=new TextRow(this,items,rowHeight);
					lineObjs.add(tr);
					rowHeight=0;
					items=new ArrayList();
					StyledText st2=new StyledText(st);
					if(r2d.getWidth()>=rowWidth ||st.getText().charAt(j)=='\n')
					{
						st2.setText(st.getText().substring(j+1));
					}
					else
					{
						st2.setText(st.getText().substring(j));
					}
					step=0;
					sct=st2;
					i--;
				}
				else
				{
					width+=r2d.getWidth();
					items.add(st);
					step=1;
				}
			}
			else if(sct instanceof CanvasElement)
			{
				CanvasElement co=(CanvasElement)sct;
				int boundH=co.getHeight();
				if(co instanceof RotatableFrame)
				{
					boundH+=context.toPixels(((RotatableFrame)co).element.lineWidth);
				}
				// Element sizes are counted without the editor margin on both sides; a
				// RotatableFrame also adds its line width to its height.
				if(width+co.getWidth()-context.getMargin()*2>rowWidth)
				{
					// An element wider than the row that meets an empty row is placed there alone.
					if(width==0 && co.getWidth()>=rowWidth+context.getMargin()*2)
					{
						items.add(co);
						width+=co.getWidth()-context.getMargin()*2;
						if(boundH-context.getMargin()*2>rowHeight)
						{
							rowHeight=boundH-context.getMargin()*2;
						}
					}
					TextRow tr=new TextRow(this,items,rowHeight);
					if(width<rowWidth)
					{
						// Centring rounds the offset down to a multiple of the margin: row 560 and
						// content 300 give 130, which becomes 128 with margin 4.
						if(getAlign().equals("center"))
						{
							tr.offset=(rowWidth-width)/2;
							if(context.getMargin()>0)
								tr.offset-=tr.offset%context.getMargin();
						}
						else if(getAlign().equals("right"))
						{
							tr.offset=rowWidth-width;
						}
					}
					lineObjs.add(tr);
					items=new ArrayList();
					// An element that fits starts the next row, and its width and height seed the
					// new totals.
					if(co.getWidth()<=rowWidth+context.getMargin()*2)
					{
						items.add(co);
						width=co.getWidth()-context.getMargin()*2;
						rowHeight=boundH-context.getMargin()*2;
					}
					else
					{
						width=0;
						rowHeight=0;
					}
				}
				else
				{
					if(boundH-context.getMargin()*2>rowHeight)
					{
						rowHeight=boundH-context.getMargin()*2;
					}
					width+=co.getWidth()-context.getMargin()*2;
					items.add(co);
				}
				step=1;
			}
		}
		if(items.size()>0)
		{
			TextRow tr=new TextRow(this,items,rowHeight);
			if(width<rowWidth)
			{
				if(getAlign().equals("center"))
				{
					tr.offset=(rowWidth-width)/2;
					if(context.getMargin()>0)
						tr.offset-=tr.offset%context.getMargin();
				}
				else if(getAlign().equals("right"))
				{
					tr.offset=rowWidth-width;
				}
			}
			lineObjs.add(tr);
		}
		// Runs after alignment, so the indent shifts every row; each row also grows by
		// getLeftMargin() in pixels.
		for(int i=0;i<lineObjs.size();i++)
		{
			TextRow tr=(TextRow)lineObjs.get(i);
			tr.rowHeight+=context.toPixels(getLeftMargin());
			tr.offset+=context.toPixels(attrs.indent);
		}
		// Only the first row carries the prefix.
		if(bullet!=null && lineObjs.size()>0)
		{
			((TextRow)lineObjs.get(0)).leadingPart=bullet;
		}
		// Marks the paragraph end on the last row.
		if(lineObjs.size()>0)
		{
			((TextRow)lineObjs.get(lineObjs.size()-1)).hasNewline=true;
		}
		return lineObjs;
	}
	/**
	 * StyledText runs and CanvasElements in document order, the only kinds the other methods
	 * handle.
	 */
	public ArrayList children=new ArrayList();
	/**
	 * Supplies toPixels, the element margin and the ruler used by layout.
	 */
	public DocEditor context;
	public Paragraph2 attrs;
	public DocNode flush()
	{
		// Rebuilds the node's children from scratch, so it overwrites any edits made only to them.
		attrs.children.clear();
		normalizeChildren();
		// A paragraph holding a single empty run is written with no children.
		if(children.size()==1 && children.get(0) instanceof StyledText && ((StyledText)children.get(0)).isEmptyRun())
		{

		}
		else
		{
			for(int i=0;i<children.size();i++)
			{
				Object obj=children.get(i);
				if(obj instanceof StyledText)
				{
					attrs.children.add(((StyledText)obj).style);
				}
				else if(obj instanceof CanvasElement)
				{
					attrs.children.add(((CanvasElement)obj).toElement());
				}
			}
		}
		return attrs;
	}
	/**
	 * Drops empty runs (no text and no open or close tag) and merges adjacent runs that share a style. A canvas element between runs
	 * stops merging. At least one run always remains.
	 */
	public void normalizeChildren()
	{
		// st2 is the last kept run that a following run may merge into; an element in between
		// resets it.
		StyledText st2=null;
		for(int i=0;i<children.size();i++)
		{
			Object obj=children.get(i);
			if(obj instanceof StyledText)
			{
				StyledText st=(StyledText)obj;
				// Removing at i and stepping back keeps the scan on the item that moved into slot
				// i. For example, bold "ab", an empty run and bold "cd" become one bold "abcd".
				if(st.isEmptyRun())
				{
					children.remove(i);
					i--;
				}
				else
				{
					if(st2==null)
					{
						st2=st;
					}
					else
					{
						if(st2.isSameStyle(st))
						{
							st2.setText(st2.getText()+st.getText());
							children.remove(i);
							i--;
						}
						else
						{
							st2=st;
						}
					}
				}
			}
			else
			{
				st2=null;
			}
		}
		if(children.size()==0)
		{
			StyledText st=new StyledText(this,attrs.doc);
			children.add(st);
		}
	}

	/**
	 * Applies the replacement to element references, to run values and to every template attribute
	 * value of the node.
	 */
	public void replaceText(String text, String label, int item)
	{
		for(int i=0;i<children.size();i++)
		{
			Object obj=children.get(i);
			if(obj instanceof CanvasElement)
			{
				((CanvasElement)(obj)).renameReference(text,label,item);
			}
			else if(obj instanceof StyledText)
			{
				((StyledText)obj).replaceInValues(text,label,item);
			}
		}
		// Only values change; keys stay the same, so putting each value back under its key adds no
		// entries.
		for(Iterator it=attrs.templateAttrs.keySet().iterator();it.hasNext();)
		{
			String key=(String)it.next();
			String value=(String)attrs.templateAttrs.get(key);
			value=StringReplacer.replace(value,text,label,item);
			attrs.templateAttrs.put(key,value);
		}
	}

	public void setJustified(boolean justified)
	{
		attrs.pageBreak=justified;
	}

	/**
	 * Copies the attribute map only; runs and elements are untouched.
	 */
	public void copyAttributes(TextHolder pt)
	{
		attrs.setAttMap(pt.attrs.getAttMap());
	}
}
