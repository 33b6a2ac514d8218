/*
 * A small working replacement of the maker's JPD library (com.hg.jpd), which no package registry
 * serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.jpd;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * One page of a Jpd: a Graphics2D that records what is drawn on it (shapes, text and images with
 * the transform, clip, paint, stroke, font and composite in force), to be replayed later onto a
 * real Graphics2D. Besides the drawing a page keeps its link areas, tool tip areas and form inputs,
 * all in page coordinates. Graphics made by create() record into the same page; dispose() of the
 * page returned by Jpd.addPage ends the page.
 */
public class JpdPage extends Graphics2D {

	/** What a page holds; this is what a Jpd file stores. */
	static class Data implements Serializable {
		private static final long serialVersionUID = 1L;
		ArrayList<Op> ops = new ArrayList<Op>();
		ArrayList<Area> links = new ArrayList<Area>();
		ArrayList<Area> toolTips = new ArrayList<Area>();
		ArrayList<Item> inputs = new ArrayList<Item>();

		/** Replays the drawing onto g, the page's top left corner at g's origin. */
		void paint(Graphics2D g) {
			AffineTransform base = g.getTransform();
			Shape baseClip = g.getClip();
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				for (int i = 0; i < ops.size(); i++) {
					g2.setTransform(base);
					g2.setClip(baseClip);
					ops.get(i).paint(g2);
				}
			} finally {
				g2.dispose();
			}
		}

		/** The area of list that contains the page point p, or null. */
		static Area find(ArrayList<Area> list, double x, double y) {
			for (int i = list.size() - 1; i >= 0; i--) {
				if (list.get(i).bounds.contains(x, y)) {
					return list.get(i);
				}
			}
			return null;
		}
	}

	/** A link or tool tip area: its text and its bounds on the page. */
	static class Area implements Serializable {
		private static final long serialVersionUID = 1L;
		String text;
		Rectangle bounds;

		Area(String text, Shape shape) {
			this.text = text;
			this.bounds = shape.getBounds();
		}
	}

	/** One recorded drawing operation with the graphics state it was drawn in. */
	static class Op implements Serializable {
		private static final long serialVersionUID = 1L;
		static final int FILL = 0, DRAW = 1, TEXT = 2, IMAGE = 3;
		static final int AA = 1, TEXT_AA = 2, FRACTIONAL = 4, SMOOTH_IMAGES = 8;

		int kind;
		/** FILL, DRAW: the shape in user space. */
		Shape shape;
		/** TEXT: the string at x, y. */
		String text;
		float x, y;
		Font font;
		/** IMAGE: the image, drawn through imageTransform into user space. */
		transient BufferedImage image;
		AffineTransform imageTransform;
		/** User space to page space. */
		AffineTransform transform;
		/** Clip in page space, null for none. */
		Shape clip;
		transient Paint paint;
		/** DRAW: BasicStroke width, cap, join, miter limit, dash phase, then the dash array. */
		float[] stroke;
		int rule = AlphaComposite.SRC_OVER;
		float alpha = 1f;
		int hints;

		void paint(Graphics2D g) {
			if (clip != null) {
				g.clip(clip);
			}
			g.transform(transform);
			g.setComposite(AlphaComposite.getInstance(rule, alpha));
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					(hints & AA) != 0 ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, (hints & TEXT_AA) != 0
					? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, (hints & FRACTIONAL) != 0
					? RenderingHints.VALUE_FRACTIONALMETRICS_ON : RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
			if (paint != null) {
				g.setPaint(paint);
			}
			if (kind == FILL) {
				g.fill(shape);
			} else if (kind == DRAW) {
				g.setStroke(toStroke(stroke));
				g.draw(shape);
			} else if (kind == TEXT) {
				g.setFont(font);
				g.drawString(text, x, y);
			} else if (kind == IMAGE) {
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, (hints & SMOOTH_IMAGES) != 0
						? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
				g.drawImage(image, imageTransform, null);
			}
		}

		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
			out.writeObject(paintData(paint));
			out.writeObject(image == null ? null : png(image));
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			paint = toPaint(in.readObject());
			byte[] png = (byte[]) in.readObject();
			image = png == null ? null : ImageIO.read(new ByteArrayInputStream(png));
		}
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** A serialisable form of a paint: a Color, or an array for gradient and texture paints. */
	static Object paintData(Paint p) throws IOException {
		if (p instanceof GradientPaint) {
			GradientPaint gp = (GradientPaint) p;
			return new Object[] { "gradient", new float[] { (float) gp.getPoint1().getX(), (float) gp.getPoint1().getY(),
					(float) gp.getPoint2().getX(), (float) gp.getPoint2().getY() }, gp.getColor1(), gp.getColor2(),
					Boolean.valueOf(gp.isCyclic()) };
		}
		if (p instanceof TexturePaint) {
			TexturePaint tp = (TexturePaint) p;
			return new Object[] { "texture", png(tp.getImage()), tp.getAnchorRect() };
		}
		if (p instanceof Color) {
			return p;
		}
		// Any other Paint is stored as gray, so once the page has been written and read back it
		// replays gray, whereas a Graphics2D draws with whatever Paint it is given.
		return Color.GRAY;
	}

	static Paint toPaint(Object o) throws IOException {
		if (o instanceof Object[]) {
			Object[] a = (Object[]) o;
			if ("gradient".equals(a[0])) {
				float[] f = (float[]) a[1];
				return new GradientPaint(f[0], f[1], (Color) a[2], f[2], f[3], (Color) a[3],
						((Boolean) a[4]).booleanValue());
			}
			BufferedImage img = ImageIO.read(new ByteArrayInputStream((byte[]) a[1]));
			return new TexturePaint(img, (Rectangle2D) a[2]);
		}
		return (Paint) o;
	}

	static Stroke toStroke(float[] s) {
		float[] dash = null;
		if (s.length > 5) {
			dash = new float[s.length - 5];
			System.arraycopy(s, 5, dash, 0, dash.length);
		}
		return new BasicStroke(s[0], (int) s[1], (int) s[2], s[3], dash, s[4]);
	}

	private static final Graphics2D scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

	private final Jpd jpd;
	final Data data;
	private final boolean root;
	private boolean disposed;

	private AffineTransform transform = new AffineTransform();
	/** Snapshot of transform shared by the ops recorded while it does not change. */
	private AffineTransform transformCopy;
	private Shape clip;
	private Paint paint = Color.BLACK;
	private Color background = Color.WHITE;
	private Stroke stroke = new BasicStroke();
	private Font font = new Font("Dialog", Font.PLAIN, 12);
	private Composite composite = AlphaComposite.SrcOver;
	private RenderingHints hints = new RenderingHints(null);

	JpdPage(Jpd jpd, Data data) {
		this.jpd = jpd;
		this.data = data;
		this.root = true;
	}

	private JpdPage(JpdPage parent) {
		this.jpd = parent.jpd;
		this.data = parent.data;
		this.root = false;
		transform = new AffineTransform(parent.transform);
		transformCopy = parent.transformCopy;
		clip = parent.clip;
		paint = parent.paint;
		background = parent.background;
		stroke = parent.stroke;
		font = parent.font;
		composite = parent.composite;
		hints = (RenderingHints) parent.hints.clone();
	}

	// ------------------------------------------------------------ page items

	/** A link: clicking the area in the viewer opens href. */
	public void addLink(String href, Shape bounds) {
		data.links.add(new Area(href, bounds));
	}

	/** A tool tip shown while the mouse is over the area. */
	public void addToolTip(String text, Shape bounds) {
		data.toolTips.add(new Area(text, bounds));
	}

	/** A form input (see Item) the viewer places over the page. */
	public void addInput(String name, Rectangle bounds, String type, Map attributes) {
		data.inputs.add(new Item(name, bounds, type, attributes));
	}

	// ------------------------------------------------------------ recording

	private Op op(int kind) {
		Op op = new Op();
		op.kind = kind;
		if (transformCopy == null) {
			transformCopy = new AffineTransform(transform);
		}
		op.transform = transformCopy;
		op.clip = clip;
		op.paint = paint;
		// Only an AlphaComposite is recorded; with any other Composite set, the op keeps SRC_OVER
		// at alpha 1, whereas a Graphics2D would draw through the composite that is set.
		if (composite instanceof AlphaComposite) {
			op.rule = ((AlphaComposite) composite).getRule();
			op.alpha = ((AlphaComposite) composite).getAlpha();
		}
		// Only four hints are kept, each as a bit that is on or off, so other hints such as
		// rendering quality or stroke control are not replayed. Any text antialiasing value other
		// than off or default, the LCD modes included, replays as plain on. Any interpolation
		// other than nearest neighbour, bicubic included, replays as bilinear.
		int h = 0;
		if (RenderingHints.VALUE_ANTIALIAS_ON.equals(hints.get(RenderingHints.KEY_ANTIALIASING))) {
			h |= Op.AA;
		}
		Object t = hints.get(RenderingHints.KEY_TEXT_ANTIALIASING);
		if (t != null && !RenderingHints.VALUE_TEXT_ANTIALIAS_OFF.equals(t)
				&& !RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT.equals(t)) {
			h |= Op.TEXT_AA;
		}
		if (RenderingHints.VALUE_FRACTIONALMETRICS_ON.equals(hints.get(RenderingHints.KEY_FRACTIONALMETRICS))) {
			h |= Op.FRACTIONAL;
		}
		Object ip = hints.get(RenderingHints.KEY_INTERPOLATION);
		if (ip != null && !RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR.equals(ip)) {
			h |= Op.SMOOTH_IMAGES;
		}
		op.hints = h;
		if (!disposed) {
			data.ops.add(op);
		}
		return op;
	}

	public void fill(Shape s) {
		op(Op.FILL).shape = new Path2D.Float(s);
	}

	public void draw(Shape s) {
		if (stroke instanceof BasicStroke) {
			BasicStroke b = (BasicStroke) stroke;
			float[] dash = b.getDashArray();
			float[] f = new float[5 + (dash == null ? 0 : dash.length)];
			f[0] = b.getLineWidth();
			f[1] = b.getEndCap();
			f[2] = b.getLineJoin();
			f[3] = b.getMiterLimit();
			f[4] = b.getDashPhase();
			if (dash != null) {
				System.arraycopy(dash, 0, f, 5, dash.length);
			}
			Op op = op(Op.DRAW);
			op.shape = new Path2D.Float(s);
			op.stroke = f;
		} else {
			fill(stroke.createStrokedShape(s));
		}
	}

	public void drawString(String str, float x, float y) {
		// A null string is skipped silently here, whereas Graphics2D.drawString throws
		// NullPointerException for a null string.
		if (str == null || str.length() == 0) {
			return;
		}
		if (jpd != null && jpd.embedFont) {
			// with embedded fonts the text is kept as glyph outlines, independent of installed fonts
			fill(font.createGlyphVector(getFontRenderContext(), str).getOutline(x, y));
			return;
		}
		Op op = op(Op.TEXT);
		op.text = str;
		op.x = x;
		op.y = y;
		op.font = font;
	}

	public void drawString(String str, int x, int y) {
		drawString(str, (float) x, (float) y);
	}

	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		if (iterator.getEndIndex() > iterator.getBeginIndex()) {
			new TextLayout(iterator, getFontRenderContext()).draw(this, x, y);
		}
	}

	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		drawString(iterator, (float) x, (float) y);
	}

	public void drawGlyphVector(GlyphVector g, float x, float y) {
		fill(g.getOutline(x, y));
	}

	private static BufferedImage toBuffered(Image img) {
		if (img instanceof BufferedImage) {
			return (BufferedImage) img;
		}
		if (img.getWidth(null) < 0) {
			img = new ImageIcon(img).getImage();
		}
		int w = img.getWidth(null), h = img.getHeight(null);
		if (w <= 0 || h <= 0) {
			return null;
		}
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = b.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return b;
	}

	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		BufferedImage b = img == null ? null : toBuffered(img);
		if (b != null) {
			Op op = op(Op.IMAGE);
			op.image = b;
			op.imageTransform = xform == null ? new AffineTransform() : new AffineTransform(xform);
		}
		return true;
	}

	public void drawImage(BufferedImage img, BufferedImageOp filter, int x, int y) {
		drawImage(filter == null ? img : filter.filter(img, null), AffineTransform.getTranslateInstance(x, y), null);
	}

	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		if (img instanceof BufferedImage) {
			drawImage((BufferedImage) img, xform, null);
			return;
		}
		BufferedImage b = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = b.createGraphics();
		g.drawRenderedImage(img, new AffineTransform());
		g.dispose();
		drawImage(b, xform, null);
	}

	public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
		drawRenderedImage(img.createDefaultRendering(), xform);
	}

	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		return drawImage(img, AffineTransform.getTranslateInstance(x, y), observer);
	}

	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
		BufferedImage b = toBuffered(img);
		if (b != null) {
			fillBack(bgcolor, x, y, b.getWidth(), b.getHeight());
			drawImage(b, x, y, observer);
		}
		return true;
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
		BufferedImage b = toBuffered(img);
		if (b != null) {
			AffineTransform t = AffineTransform.getTranslateInstance(x, y);
			t.scale((double) width / b.getWidth(), (double) height / b.getHeight());
			drawImage(b, t, observer);
		}
		return true;
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
		fillBack(bgcolor, x, y, width, height);
		return drawImage(img, x, y, width, height, observer);
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
			ImageObserver observer) {
		BufferedImage b = toBuffered(img);
		int sx = Math.max(0, Math.min(sx1, sx2)), sy = Math.max(0, Math.min(sy1, sy2));
		if (b == null || sx >= b.getWidth() || sy >= b.getHeight()) {
			return true;
		}
		int sw = Math.min(b.getWidth(), Math.max(sx1, sx2)) - sx;
		int sh = Math.min(b.getHeight(), Math.max(sy1, sy2)) - sy;
		if (sw <= 0 || sh <= 0) {
			return true;
		}
		AffineTransform t = AffineTransform.getTranslateInstance(dx1, dy1);
		t.scale((double) (dx2 - dx1) / (sx2 - sx1), (double) (dy2 - dy1) / (sy2 - sy1));
		t.translate(sx - sx1, sy - sy1);
		return drawImage(b.getSubimage(sx, sy, sw, sh), t, observer);
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
			Color bgcolor, ImageObserver observer) {
		fillBack(bgcolor, Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1));
		return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
	}

	private void fillBack(Color c, int x, int y, int w, int h) {
		if (c != null) {
			Paint p = paint;
			paint = c;
			fill(new Rectangle(x, y, w, h));
			paint = p;
		}
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		draw(new Line2D.Float(x1, y1, x2, y2));
	}

	public void fillRect(int x, int y, int width, int height) {
		fill(new Rectangle(x, y, width, height));
	}

	public void clearRect(int x, int y, int width, int height) {
		fillBack(background, x, y, width, height);
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		fill(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	public void drawOval(int x, int y, int width, int height) {
		draw(new Ellipse2D.Float(x, y, width, height));
	}

	public void fillOval(int x, int y, int width, int height) {
		fill(new Ellipse2D.Float(x, y, width, height));
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
	}

	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		if (nPoints < 1) {
			return;
		}
		Path2D.Float p = new Path2D.Float();
		p.moveTo(xPoints[0], yPoints[0]);
		for (int i = 1; i < nPoints; i++) {
			p.lineTo(xPoints[i], yPoints[i]);
		}
		draw(p);
	}

	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		draw(new Polygon(xPoints, yPoints, nPoints));
	}

	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		fill(new Polygon(xPoints, yPoints, nPoints));
	}

	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		// a recording has no pixels to copy
	}

	// ------------------------------------------------------------ state

	public Graphics create() {
		return new JpdPage(this);
	}

	/** Ends this graphics; for the page itself, ends the page: later drawing is not recorded. */
	public void dispose() {
		if (root) {
			disposed = true;
		}
	}

	public void translate(int x, int y) {
		translate((double) x, (double) y);
	}

	public void translate(double tx, double ty) {
		transform.translate(tx, ty);
		transformCopy = null;
	}

	public void rotate(double theta) {
		transform.rotate(theta);
		transformCopy = null;
	}

	public void rotate(double theta, double x, double y) {
		transform.rotate(theta, x, y);
		transformCopy = null;
	}

	public void scale(double sx, double sy) {
		transform.scale(sx, sy);
		transformCopy = null;
	}

	public void shear(double shx, double shy) {
		transform.shear(shx, shy);
		transformCopy = null;
	}

	public void transform(AffineTransform tx) {
		transform.concatenate(tx);
		transformCopy = null;
	}

	public void setTransform(AffineTransform tx) {
		transform = new AffineTransform(tx);
		transformCopy = null;
	}

	public AffineTransform getTransform() {
		return new AffineTransform(transform);
	}

	public Color getColor() {
		return paint instanceof Color ? (Color) paint : Color.BLACK;
	}

	public void setColor(Color c) {
		if (c != null) {
			paint = c;
		}
	}

	public void setPaint(Paint p) {
		if (p != null) {
			paint = p;
		}
	}

	public Paint getPaint() {
		return paint;
	}

	public void setPaintMode() {
		composite = AlphaComposite.SrcOver;
	}

	public void setXORMode(Color c1) {
		// not kept: the recording paints in paint mode
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font f) {
		if (f != null) {
			font = f;
		}
	}

	public FontMetrics getFontMetrics(Font f) {
		synchronized (scratch) {
			scratch.setRenderingHints(hints);
			return scratch.getFontMetrics(f);
		}
	}

	public FontRenderContext getFontRenderContext() {
		Object aa = hints.get(RenderingHints.KEY_TEXT_ANTIALIASING);
		Object fm = hints.get(RenderingHints.KEY_FRACTIONALMETRICS);
		return new FontRenderContext(null, aa == null ? RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT : aa,
				fm == null ? RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT : fm);
	}

	public void setStroke(Stroke s) {
		if (s != null) {
			stroke = s;
		}
	}

	public Stroke getStroke() {
		return stroke;
	}

	public void setComposite(Composite comp) {
		if (comp != null) {
			composite = comp;
		}
	}

	public Composite getComposite() {
		return composite;
	}

	public void setBackground(Color color) {
		background = color;
	}

	public Color getBackground() {
		return background;
	}

	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
		hints.put(hintKey, hintValue);
	}

	public Object getRenderingHint(RenderingHints.Key hintKey) {
		return hints.get(hintKey);
	}

	public void setRenderingHints(Map<?, ?> h) {
		hints = new RenderingHints(null);
		hints.putAll(h);
	}

	public void addRenderingHints(Map<?, ?> h) {
		hints.putAll(h);
	}

	public RenderingHints getRenderingHints() {
		return (RenderingHints) hints.clone();
	}

	public GraphicsConfiguration getDeviceConfiguration() {
		return scratch.getDeviceConfiguration();
	}

	// ------------------------------------------------------------ clip (kept in page space)

	public Shape getClip() {
		if (clip == null) {
			return null;
		}
		try {
			return transform.createInverse().createTransformedShape(clip);
		} catch (NoninvertibleTransformException e) {
			return null;
		}
	}

	public Rectangle getClipBounds() {
		Shape c = getClip();
		return c == null ? null : c.getBounds();
	}

	public void setClip(Shape s) {
		clip = s == null ? null : new Path2D.Float(transform.createTransformedShape(s));
	}

	public void setClip(int x, int y, int width, int height) {
		setClip(new Rectangle(x, y, width, height));
	}

	public void clip(Shape s) {
		if (s == null) {
			return;
		}
		Shape t = transform.createTransformedShape(s);
		if (clip == null) {
			clip = new Path2D.Float(t);
		} else {
			java.awt.geom.Area a = new java.awt.geom.Area(clip);
			a.intersect(new java.awt.geom.Area(t));
			clip = new Path2D.Float(a);
		}
	}

	public void clipRect(int x, int y, int width, int height) {
		clip(new Rectangle(x, y, width, height));
	}

	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		if (onStroke) {
			s = stroke.createStrokedShape(s);
		}
		return transform.createTransformedShape(s).intersects(rect);
	}
}
