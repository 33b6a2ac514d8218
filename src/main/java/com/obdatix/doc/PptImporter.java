/*
 * Converts a legacy PowerPoint slide show, read with Apache POI HSLF, into an XDoc in slide view.
 * load sizes the paper to the slide size with no margin and turns the first slide's master shapes
 * into the background. It then turns each slide into one paragraph holding a frame of converted
 * shapes. convertShape maps each POI shape by kind to an image, box, ellipse, path, line or nested
 * group. It uses isRectangular to choose between box and path, and addTextRuns to build styled
 * paragraphs from a shape's text.
 */
package com.obdatix.doc;

import com.talvezo.util.HgException;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Map;

import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.model.Hyperlink;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.usermodel.RichTextRun;

/**
 * 导入PowerPoint 2003格式( ppt)
 */
public class PptImporter
{
	/**
	 * 读取数据，并使织XDoc对象
	 *
	 * @param is 数据流
	 * @param params 数据参数
	 * @throws Exception 读取或解析错误
	 */
	public XDoc load(InputStream is,Map params) throws Exception
	{
		try
		{
			XDoc doc = new XDoc();
			doc.metaMap.put("view","slide");
			HSLFSlideShow ppt = new HSLFSlideShow(is);
			org.apache.poi.hslf.usermodel.SlideShow pptDoc = new org.apache.poi.hslf.usermodel.SlideShow(ppt);
			PageSetup ps = doc.getPaper();
			ps.width = pptDoc.getPageSize().width;
			ps.height = pptDoc.getPageSize().height;
			ps.margin = 0;
			org.apache.poi.hslf.model.Slide[] slides = pptDoc.getSlides();
			// When only the first page is wanted, the loop stops before the second slide, so the
			// master shapes and slide one are still converted.
			boolean slideOnly = DocLoader.isFirstPageOnly(params);
			
			for(int i=0; i<slides.length; i++)
			{
				if(i == 0)
				{
					org.apache.poi.hslf.model.Sheet masters = slides[i].getMasterSheet();
					Shape[] shapes = masters.getShapes();
					for(int j=0; j<shapes.length; j++)
					{
						Element2 element = convertShape(doc,shapes[j],false,false);
						if(element != null)
						{
							doc.backRect.children.add(element);
						}
					}
				}
				else if(slideOnly) break;

				// Each slide becomes a paragraph holding one borderless frame sized to the paper's
				// printable area.
				Element2 frame = new Element2(doc);
				frame.lineColor = null;
				frame.width = doc.getPaper().getPrintWidth();
				frame.height = doc.getPaper().getPrintHeight();
				Paragraph2 p = new Paragraph2(doc);
				p.children.add(frame);
				doc.paraList.add(p);

				Shape[] shapes = slides[i].getShapes();
				for(int j=0; j<shapes.length; j++)
				{
					// The first shape of each slide is treated as the title line, so its text
					// becomes a heading 1 paragraph. Master shapes pass readText false and bring
					// no text at all.
					Element2 element = convertShape(doc,shapes[j],(j == 0),true);
					if(element != null)
					{
						frame.children.add(element);
					}
				}
			}

			if(doc.paraList.size() > 0)
			{
				doc.metaMap.put("title",doc.paraList.get(0).toString());
			}
			DocMetadataReader.applyMetadata(doc,ppt.getSummaryInformation());
			return doc;
		}
		catch(Exception e)
		{
			// Any failure, including a POI parse error, is rethrown wrapped in HgException.
			throw new HgException(e);
		}
	}

	/** Places the element at the shape's anchor. */
	private static void setAnchor(Control c, java.awt.Rectangle r) {
		c.x = r.x;
		c.y = r.y;
		c.width = r.width;
		c.height = r.height;
	}

	private Element2 convertShape(XDoc doc,org.apache.poi.hslf.model.Shape shape,boolean titleLine,boolean readText)
	{
		Element2 element = null;

		// 图片
		if(shape instanceof org.apache.poi.hslf.model.Picture)
		{
			ImageElement pic = new ImageElement(doc);
			Rectangle rect = shape.getOutline().getBounds();
			pic.lineColor = null;
			pic.fillColor = Color.white;
			pic.x = rect.x;
			pic.y = rect.y;
			pic.width = rect.width;
			pic.height = rect.height;
			// A zero width or height makes this BufferedImage constructor throw, and load then
			// wraps that error.
			BufferedImage image = new BufferedImage(pic.width,pic.height,BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = (Graphics2D)image.getGraphics();
			g2d.setColor(Color.white);
			g2d.fill(new Rectangle(0,0,image.getWidth(),image.getHeight()));
			// Translating by the outline origin draws the shape at the image's top left corner. A
			// draw error is ignored and leaves a plain white image.
			g2d.translate(-rect.x,-rect.y);
			try {shape.draw(g2d);} catch(Exception e){}
			pic.src = ImageUtil.encode(image);
			element = pic;
		}
		// 单行文本区、文本框、多行文本框、自动形状
		else if(shape instanceof org.apache.poi.hslf.model.TextShape)
		{
			org.apache.poi.hslf.model.TextShape txtBox = (org.apache.poi.hslf.model.TextShape)shape;
			java.awt.Shape path = shape.getOutline();
			if(isRectangular(path))
			{
				element = new Element2(doc);
			}
			else if(path instanceof Ellipse2D)
			{
				element = new EllipseElement(doc);
			}
			else
			{
				PathElement2 drawing = new PathElement2(doc);
				drawing.pathData = ImageUtil.toPath(path);
				element = drawing;
			}
			setAnchor(element, txtBox.getAnchor());
			element.lineColor = null;
			element.fillColor = txtBox.getFillColor();

			if(readText)
			{
				org.apache.poi.hslf.model.TextRun textRun = txtBox.getTextRun();
				if(textRun != null)
				{
					addTextRuns(element,textRun,titleLine);
				}
			}
		}
		// 组合形状
		else if(shape instanceof org.apache.poi.hslf.model.ShapeGroup)
		{
			org.apache.poi.hslf.model.ShapeGroup drawing = (org.apache.poi.hslf.model.ShapeGroup)shape;
			element = new Element2(doc);
			element.name = "__blank";
			element.lineColor = null;
			setAnchor(element, drawing.getAnchor());
			Shape[] shapes = drawing.getShapes();

			for(int i=0; i<shapes.length; i++)
			{
				Element2 element2 = convertShape(doc,shapes[i],titleLine,readText);
				if(element2 != null)
				{
					element.children.add(element2);
					// Children are converted in absolute slide coordinates and then shifted by the
					// group origin. A group at (100,50) with a child at (120,70) leaves the child
					// at (20,20).
					element2.x -= element.x;
					element2.y -= element.y;
				}
			}
		}
		else if(shape instanceof org.apache.poi.hslf.model.Line)
		{
			org.apache.poi.hslf.model.Line line = (org.apache.poi.hslf.model.Line)shape;
			Line2D shape2d = (Line2D)line.getOutline();
			LineElement drawing = new LineElement(doc);
			drawing.lineColor = line.getLineColor();
			drawing.x1 = (int)shape2d.getX1();
			drawing.y1 = (int)shape2d.getY1();
			drawing.x2 = (int)shape2d.getX2();
			drawing.y2 = (int)shape2d.getY2();
			element = drawing;
		}
		else
		{

			java.awt.Shape path = shape.getOutline();
			PathElement2 drawing = new PathElement2(doc);
			setAnchor(drawing, shape.getAnchor());
			drawing.pathData = ImageUtil.toPath(path);
			element = drawing;
		}

		return element;
	}

	/**
	 * Accepts a Rectangle2D, or a path of exactly five move or line points whose edges run
	 * horizontal, vertical, horizontal, vertical in that order. Close segments are ignored, and
	 * any curve rejects the shape.
	 */
	private boolean isRectangular(java.awt.Shape shape)
	{
		if(shape instanceof Rectangle2D) return true;

		java.awt.geom.PathIterator pi = shape.getPathIterator(null);
		Point2D.Double[] coords = new Point2D.Double[5];
		int count = 0;
		while(!pi.isDone())
		{
			double[] coord = new double[6];
			switch(pi.currentSegment(coord))
			{
			case java.awt.geom.PathIterator.SEG_MOVETO:
				if(count > 4) return false;
				coords[count] = new Point2D.Double(coord[0],coord[1]);
				count++;
				break;

			case PathIterator.SEG_LINETO:
				if(count > 4) return false;
				coords[count] = new Point2D.Double(coord[0],coord[1]);
				count++;
				break;

			case PathIterator.SEG_QUADTO:
				return false;

			case PathIterator.SEG_CUBICTO:
				return false;
			}

			pi.next();
		}

		// For moveTo(0,0) followed by lineTo (10,0), (10,5), (0,5) and (0,0), every check holds
		// and the result is true. A path that starts with a vertical edge, such as (0,0) to (0,5),
		// fails the first check.
		if(count == 5)
		{
			if(coords[0].y == coords[1].y && coords[1].x == coords[2].x
				&& coords[2].y == coords[3].y && coords[3].x == coords[4].x)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds one paragraph per text line inside element, with one span per rich text run that has
	 * text. Each span carries its run's bold, italic, shadow, strikethrough, underline, font and
	 * color, and bullets and alignment go on the current paragraph.
	 */
	private void addTextRuns(Element2 element,org.apache.poi.hslf.model.TextRun textRun,boolean titleLine)
	{
		XDoc doc = element.doc;
		RichTextRun[] runs = textRun.getRichTextRuns();
		Hyperlink[] links = textRun.getHyperlinks();
		Paragraph2 p = new Paragraph2(doc);
		if(titleLine) p.heading = 1;
		element.children.add(p);

		for(int j=0; j<runs.length; j++)
		{
			String text = "";
			try {text = runs[j].getText();} catch(Exception e) {}
			// A run whose text is empty or cannot be read is skipped and adds no span.
			if(text == null || text.length() == 0) continue;
			TextElement span = new TextElement(doc);
			p.children.add(span);

			int fontStyle = 0;
			if(runs[j].isBold()) fontStyle |= Font.BOLD;
			if(runs[j].isItalic()) fontStyle |= Font.ITALIC;
			span.shadow = runs[j].isShadowed();
			span.strikethrough = runs[j].isStrikethrough();
			span.underline = runs[j].isUnderlined() ? 1 : 0;
			// Alignment 1 gives center and 2 gives right. Other values leave the alignment as it
			// is, and a later run overrides an earlier one.
			if(runs[j].getAlignment() == 1)
			{
				p.align = "center";
			}
			else if(runs[j].getAlignment() == 2)
			{
				p.align = "right";
			}
			if(runs[j].isBullet())
			{
				p.prefix = "●  ";
			}

			span.font = new Font(runs[j].getFontName(),fontStyle,runs[j].getFontSize());
			span.fontColor = runs[j].getFontColor();
			span.setText(runs[j].getText());
			if(span.text.indexOf("\n") >= 0)
			{
				// Each piece after the first gets a new paragraph and span that copy the current
				// attributes, and later runs continue in the last new paragraph. For example, A, a
				// line break, then B puts A in the current paragraph and B in a new one. split
				// drops trailing empty pieces, and text made only of line breaks splits to nothing
				// and stays unchanged.
				String[] texts = span.text.split("\n");
				if(texts.length > 0)
				{
					span.text = texts[0];
					for(int i=1; i<texts.length; i++)
					{
						Paragraph2 p2 = new Paragraph2(doc,p.getAttMap());
						element.children.add(p2);
						TextElement span2 = new TextElement(doc,span.getAttMap());
						p2.children.add(span2);
						span2.text = texts[i];
						p = p2;
					}
				}
			}

			if(links != null)
			{
				for(int k=0; k<links.length; k++)
				{
					// A link is attached only when the span's text, which after a split is just
					// its first line, equals the link title exactly. The first such link wins.
					if(span.text.equals(links[k].getTitle()))
					{
						span.href = links[k].getAddress();
						break;
					}
				}
			}
		}
	}
}
