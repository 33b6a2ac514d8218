package com.obdatix.doc;

import com.hg.xdoc.XImgLib;
import com.talvezo.util.ErrorLog;
import com.talvezo.util.SysMgr;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Static image helpers: image sources as text and back, render hints, shape path text, image
 * effects (edge, shadow, colour replacement) and the image libraries (XImgLib plug-ins and the
 * built-in images).
 *
 * An image source is one of: "" (none); "data:image/png;base64,..." (or "BASE64:..."); "?name" (a
 * built-in image, or "?x" + library + "_" + image from an XImgLib); document XML text starting with "&lt;"
 * (rendered page 1); a path on the connected server (DocLoader.pathPrefix + path, read through
 * DocLoader.connector); a URL; a file path (relative to the document's url). A leading "$" marks a
 * pattern, whose dark pixels take the fore colour and light pixels the back colour.
 *
 * Shape path text: commands m (move), l (line), c (cubic), q (quad), x or z (close), e (end), in
 * either case, with absolute coordinates separated by spaces or commas.
 */
public class ImageUtil {

	/**
	 * The desktop's text antialiasing hint, or null when there is none (headless, or not set).
	 */
	public static Object textAntialiasing = null;

	private static List libraries = null;

	/** Recently loaded images by source (see loadImage), at most 64. */
	private static Map cache = new LinkedHashMap(16, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry eldest) {
			return size() > 64;
		}
	};

	private static final Pattern TOKEN = Pattern.compile("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?|[A-Za-z]");

	static {
		try {
			if (!GraphicsEnvironment.isHeadless()) {
				Map hints = (Map) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
				if (hints != null) {
					textAntialiasing = hints.get(RenderingHints.KEY_TEXT_ANTIALIASING);
				}
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Forgets the loaded image libraries and cached images, so the next getLibraries() reads
	 * doc.xImgLib again (the applet calls this before it sets the configuration).
	 */
	public static void init() {
		libraries = null;
		synchronized (cache) {
			cache.clear();
		}
	}

	/**
	 * Antialiasing, text antialiasing (the desktop's, else on), quality rendering and bilinear
	 * image scaling.
	 */
	public static void applyRenderHints(Graphics2D g) {
		if (g == null) {
			return;
		}
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				textAntialiasing != null ? textAntialiasing : RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
	}

	/**
	 * Encodes the image as a PNG data URI, "data:image/png;base64,...". Null gives "".
	 */
	public static String encode(Image img) {
		if (img == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(toBufferedImage(img), "png", out);
			return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (Exception e) {
			ErrorLog.log("图像编码错误:" + e.getMessage());
			return "";
		}
	}

	private static BufferedImage toBufferedImage(Image img) {
		if (img instanceof BufferedImage) {
			return (BufferedImage) img;
		}
		BufferedImage bi = new BufferedImage(Math.max(1, img.getWidth(null)), Math.max(1, img.getHeight(null)),
				BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.getGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return bi;
	}

	/**
	 * Loads an image source (see the class comment). Relative paths resolve against base, else
	 * against doc.url. The colours recolour a "$" pattern (null leaves it as is). With useCache the
	 * image is kept (with the last 64) and given again for the same source, document url, base and
	 * colours. Returns null when the source is empty or unreadable.
	 */
	public static BufferedImage loadImage(XDoc doc, String base, String src, Color fore, Color back,
			boolean useCache) {
		if (src == null || src.length() == 0) {
			return null;
		}
		String key = (doc != null ? doc.url : "") + "\n" + base + "\n" + fore + "\n" + back + "\n" + src;
		if (useCache) {
			synchronized (cache) {
				if (cache.containsKey(key)) {
					return (BufferedImage) cache.get(key);
				}
			}
		}
		BufferedImage img = null;
		try {
			boolean pattern = src.startsWith("$");
			String s = pattern ? src.substring(1) : src;
			if (s.startsWith("?")) {
				img = readImage(s.substring(1));
			} else if (s.startsWith("data:")) {
				int i = s.indexOf(',');
				img = decode(s.substring(i + 1));
			} else if (s.startsWith("BASE64:")) {
				img = decode(s.substring(7));
			} else if (s.trim().startsWith("<")) {
				img = render(XmlWriter.parse(s));
			} else {
				img = readUrl(doc, base, s);
			}
			if (img != null && pattern && fore != null && back != null) {
				img = recolor(img, fore, back);
			}
		} catch (Throwable e) {
			ErrorLog.log("读取图像错误:" + e.getMessage());
			img = null;
		}
		if (useCache && img != null) {
			synchronized (cache) {
				cache.put(key, img);
			}
		}
		return img;
	}

	private static BufferedImage decode(String base64) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
	}

	private static BufferedImage readUrl(XDoc doc, String base, String s) throws Exception {
		if (DocLoader.isServerPath(s)) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DocLoader.connector.download(bos, s.substring(DocLoader.pathPrefix.length()));
			return ImageIO.read(new ByteArrayInputStream(bos.toByteArray()));
		}
		if (s.indexOf(":/") > 1 && !new File(s).exists()) {
			return ImageIO.read(new URL(s));
		}
		File f = new File(s);
		if (f.isAbsolute() || f.exists()) {
			return ImageIO.read(f);
		}
		if (base == null && doc != null) {
			base = doc.url;
		}
		if (base != null && base.length() > 0) {
			if (base.indexOf(":/") > 1 && !new File(base).exists()) {
				return readUrl(doc, base, new URL(new URL(base), s).toString());
			}
			File dir = new File(base);
			if (!dir.isDirectory()) {
				dir = dir.getParentFile();
			}
			return ImageIO.read(new File(dir, s));
		}
		return null;
	}

	/**
	 * Renders page 1 of a document at the paper's size.
	 */
	private static BufferedImage render(XDoc doc) throws Exception {
		PrintState p = new PrintState(doc, true);
		PageSetup paper = doc.getPaper();
		BufferedImage img = new BufferedImage(Math.max(1, paper.getScaledWidth()),
				Math.max(1, paper.getScaledHeight()), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		applyRenderHints(g);
		p.print(g, null, 0);
		g.dispose();
		return img;
	}

	/**
	 * Dark pixels take fore and light pixels back, in proportion to their grey level; alpha is
	 * kept.
	 */
	private static BufferedImage recolor(BufferedImage img, Color fore, Color back) {
		int w = img.getWidth();
		int h = img.getHeight();
		BufferedImage ret = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				int rgb = img.getRGB(x, y);
				int gray = (((rgb >> 16) & 0xff) * 77 + ((rgb >> 8) & 0xff) * 151 + (rgb & 0xff) * 28) >> 8;
				int r = (fore.getRed() * (255 - gray) + back.getRed() * gray) / 255;
				int g = (fore.getGreen() * (255 - gray) + back.getGreen() * gray) / 255;
				int b = (fore.getBlue() * (255 - gray) + back.getBlue() * gray) / 255;
				ret.setRGB(x, y, (rgb & 0xff000000) | (r << 16) | (g << 8) | b);
			}
		}
		return ret;
	}

	/**
	 * Reads a named image: "x" + library + "_" + image from an XImgLib, else the built-in image
	 * resource img/&lt;name&gt; beside XDoc.class. Null when there is none.
	 */
	public static BufferedImage readImage(String name) {
		try {
			if (name.startsWith("x")) {
				List libs = getLibraries();
				for (int i = 0; i < libs.size(); i++) {
					XImgLib lib = (XImgLib) libs.get(i);
					String prefix = "x" + lib.getName() + "_";
					if (name.startsWith(prefix)) {
						return lib.getImg(name.substring(prefix.length()));
					}
				}
			}
			InputStream in = XDoc.class.getResourceAsStream("img/" + name);
			if (in != null) {
				try {
					return ImageIO.read(in);
				} finally {
					in.close();
				}
			}
		} catch (Throwable e) {
			ErrorLog.log("读取图像" + name + "错误:" + e.getMessage());
		}
		return null;
	}

	/**
	 * Names of the built-in images, one a line in the resource "imgs" beside XDoc.class (names
	 * start with t for textures, p for patterns, l for list images). Empty when it is missing.
	 */
	public static String[] listNames() {
		ArrayList names = new ArrayList();
		try {
			InputStream in = XDoc.class.getResourceAsStream("imgs");
			if (in != null) {
				BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				while ((line = r.readLine()) != null) {
					if (line.trim().length() > 0) {
						names.add(line.trim());
					}
				}
				r.close();
			}
		} catch (Exception e) {
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	/**
	 * The XImgLib plug-ins named in doc.xImgLib (comma list), loaded once; a class that fails is
	 * logged and left out.
	 */
	public static List getLibraries() {
		if (libraries == null) {
			List list = new ArrayList();
			String[] names = SysMgr.getProperty("doc.xImgLib", "").split(",");
			for (int i = 0; i < names.length; i++) {
				if (names[i].trim().length() > 0) {
					try {
						list.add((XImgLib) Class.forName(names[i].trim()).newInstance());
					} catch (Throwable e) {
						ErrorLog.log("初始化扩展图片库" + names[i] + "失败:" + e.getMessage());
					}
				}
			}
			libraries = list;
		}
		return libraries;
	}

	/**
	 * A chosen file path or URL as an image source: backslashes become slashes and a "file:" URL
	 * becomes its path. Null stays null.
	 */
	public static String normalizePath(String path) {
		if (path == null) {
			return null;
		}
		String s = path.replace('\\', '/');
		if (s.startsWith("file:")) {
			s = s.substring(5);
			while (s.startsWith("//")) {
				s = s.substring(1);
			}
			if (s.length() > 2 && s.charAt(0) == '/' && s.charAt(2) == ':') {
				s = s.substring(1);
			}
		}
		return s;
	}

	/**
	 * Scales the image down so neither side exceeds max; a smaller image is returned as is.
	 */
	public static BufferedImage compressImage(BufferedImage img, int max) {
		if (img == null || (img.getWidth() <= max && img.getHeight() <= max)) {
			return img;
		}
		double s = Math.min(max / (double) img.getWidth(), max / (double) img.getHeight());
		int w = Math.max(1, (int) (img.getWidth() * s));
		int h = Math.max(1, (int) (img.getHeight() * s));
		BufferedImage ret = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = ret.createGraphics();
		applyRenderHints(g);
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		return ret;
	}

	/**
	 * Draws the image fitted into (0, 0, w, h) keeping its proportions, centred.
	 */
	public static void drawScaled(Graphics g, Image img, int w, int h) {
		int iw = img.getWidth(null);
		int ih = img.getHeight(null);
		if (iw <= 0 || ih <= 0 || w <= 0 || h <= 0) {
			return;
		}
		double s = Math.min(w / (double) iw, h / (double) ih);
		int dw = (int) Math.round(iw * s);
		int dh = (int) Math.round(ih * s);
		if (g instanceof Graphics2D) {
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		}
		g.drawImage(img, (w - dw) / 2, (h - dh) / 2, dw, dh, null);
	}

	/**
	 * Parses shape path text (see the class comment). Unknown characters are skipped; a missing
	 * coordinate counts as 0.
	 */
	public static Shape parseShape(String text) {
		GeneralPath path = new GeneralPath();
		if (text == null) {
			return path;
		}
		ArrayList tokens = new ArrayList();
		Matcher m = TOKEN.matcher(text);
		while (m.find()) {
			tokens.add(m.group().toLowerCase());
		}
		char cmd = 'm';
		int i = 0;
		boolean started = false;
		while (i < tokens.size()) {
			String t = (String) tokens.get(i);
			if (Character.isLetter(t.charAt(0))) {
				cmd = t.charAt(0);
				i++;
				if (cmd == 'x' || cmd == 'z') {
					if (started) {
						path.closePath();
					}
				}
				continue;
			}
			int n = cmd == 'c' ? 6 : cmd == 'q' ? 4 : 2;
			float[] v = new float[n];
			for (int k = 0; k < n; k++) {
				if (i < tokens.size() && !Character.isLetter(((String) tokens.get(i)).charAt(0))) {
					try {
						v[k] = Float.parseFloat((String) tokens.get(i));
					} catch (NumberFormatException e) {
						v[k] = 0;
					}
					i++;
				}
			}
			if (cmd == 'm' || !started) {
				path.moveTo(v[0], v[1]);
				started = true;
				if (cmd == 'm') {
					cmd = 'l';
				}
				if (n == 2) {
					continue;
				}
			}
			if (cmd == 'l') {
				path.lineTo(v[0], v[1]);
			} else if (cmd == 'c') {
				path.curveTo(v[0], v[1], v[2], v[3], v[4], v[5]);
			} else if (cmd == 'q') {
				path.quadTo(v[0], v[1], v[2], v[3]);
			}
		}
		return path;
	}

	/**
	 * Writes a shape as path text, "m x,y l x,y c x1,y1,x2,y2,x,y q x1,y1,x,y x" (whole numbers
	 * without decimals, others with up to two), which parseShape reads back and VML accepts.
	 */
	public static String toPath(Shape shape) {
		StringBuffer sb = new StringBuffer();
		PathIterator it = shape.getPathIterator(null);
		double[] v = new double[6];
		while (!it.isDone()) {
			int type = it.currentSegment(v);
			if (sb.length() > 0) {
				sb.append(' ');
			}
			switch (type) {
			case PathIterator.SEG_MOVETO:
				sb.append("m ").append(num(v[0])).append(',').append(num(v[1]));
				break;
			case PathIterator.SEG_LINETO:
				sb.append("l ").append(num(v[0])).append(',').append(num(v[1]));
				break;
			case PathIterator.SEG_QUADTO:
				sb.append("q ");
				for (int i = 0; i < 4; i++) {
					sb.append(i > 0 ? "," : "").append(num(v[i]));
				}
				break;
			case PathIterator.SEG_CUBICTO:
				sb.append("c ");
				for (int i = 0; i < 6; i++) {
					sb.append(i > 0 ? "," : "").append(num(v[i]));
				}
				break;
			case PathIterator.SEG_CLOSE:
				sb.append('x');
				break;
			}
			it.next();
		}
		return sb.toString();
	}

	private static String num(double d) {
		long r = Math.round(d * 100);
		if (r % 100 == 0) {
			return String.valueOf(r / 100);
		}
		String s = String.valueOf(r / 100.0);
		return s;
	}

	/**
	 * A wavy outline of the shape: each sub-path is walked along its length and moved in and out
	 * along its normal by a sine wave with density waves per sub-path. The amplitude is a fraction of
	 * half a wave length.
	 */
	public static Shape waveOutline(Shape shape, double amplitude, int density) {
		GeneralPath ret = new GeneralPath();
		PathIterator it = shape.getPathIterator(null, 0.5);
		ArrayList pts = new ArrayList();
		double[] v = new double[6];
		while (!it.isDone()) {
			int type = it.currentSegment(v);
			if (type == PathIterator.SEG_MOVETO) {
				addWave(ret, pts, amplitude, density);
				pts.clear();
				pts.add(new double[] { v[0], v[1] });
			} else if (type == PathIterator.SEG_LINETO) {
				pts.add(new double[] { v[0], v[1] });
			} else if (type == PathIterator.SEG_CLOSE && pts.size() > 0) {
				pts.add(pts.get(0));
			}
			it.next();
		}
		addWave(ret, pts, amplitude, density);
		return ret;
	}

	private static void addWave(GeneralPath ret, List pts, double amplitude, int density) {
		if (pts.size() < 2) {
			return;
		}
		double len = 0;
		for (int i = 1; i < pts.size(); i++) {
			double[] a = (double[]) pts.get(i - 1);
			double[] b = (double[]) pts.get(i);
			len += Math.hypot(b[0] - a[0], b[1] - a[1]);
		}
		if (len == 0 || density <= 0) {
			return;
		}
		double amp = amplitude * len / density / 2;
		double step = len / (density * 16.0);
		double pos = 0;
		boolean first = true;
		for (int i = 1; i < pts.size(); i++) {
			double[] a = (double[]) pts.get(i - 1);
			double[] b = (double[]) pts.get(i);
			double seg = Math.hypot(b[0] - a[0], b[1] - a[1]);
			if (seg == 0) {
				continue;
			}
			double nx = (b[1] - a[1]) / seg;
			double ny = -(b[0] - a[0]) / seg;
			for (double d = 0; d < seg; d += step) {
				double off = amp * Math.sin(2 * Math.PI * density * (pos + d) / len);
				float x = (float) (a[0] + (b[0] - a[0]) * d / seg + nx * off);
				float y = (float) (a[1] + (b[1] - a[1]) * d / seg + ny * off);
				if (first) {
					ret.moveTo(x, y);
					first = false;
				} else {
					ret.lineTo(x, y);
				}
			}
			pos += seg;
		}
		ret.closePath();
	}

	/**
	 * Edge image: pixels where the grey gradient (Sobel) exceeds threshold take dark, the others
	 * light.
	 */
	public static BufferedImage detectEdge(BufferedImage img, int threshold, Color dark, Color light) {
		int w = img.getWidth();
		int h = img.getHeight();
		int[][] gray = new int[w][h];
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				int rgb = img.getRGB(x, y);
				gray[x][y] = (((rgb >> 16) & 0xff) * 77 + ((rgb >> 8) & 0xff) * 151 + (rgb & 0xff) * 28) >> 8;
			}
		}
		BufferedImage ret = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				int x0 = Math.max(0, x - 1), x1 = Math.min(w - 1, x + 1);
				int y0 = Math.max(0, y - 1), y1 = Math.min(h - 1, y + 1);
				int gx = gray[x1][y0] + 2 * gray[x1][y] + gray[x1][y1] - gray[x0][y0] - 2 * gray[x0][y] - gray[x0][y1];
				int gy = gray[x0][y1] + 2 * gray[x][y1] + gray[x1][y1] - gray[x0][y0] - 2 * gray[x][y0] - gray[x1][y0];
				int g = (int) Math.sqrt(gx * gx + gy * gy);
				ret.setRGB(x, y, (g > threshold ? dark : light).getRGB());
			}
		}
		return ret;
	}

	/**
	 * A faint black silhouette of the image: pixels that are neither transparent nor the
	 * background colour become translucent black, the others transparent. Stacking copies darkens
	 * it.
	 */
	public static BufferedImage toShadow(BufferedImage img, Color background) {
		int w = img.getWidth();
		int h = img.getHeight();
		BufferedImage ret = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int bg = background.getRGB() & 0xffffff;
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				int rgb = img.getRGB(x, y);
				if ((rgb >>> 24) > 0 && (rgb & 0xffffff) != bg) {
					ret.setRGB(x, y, 0x20000000);
				}
			}
		}
		return ret;
	}

	/**
	 * Replaces every pixel of colour from (alpha ignored) by colour to, keeping its alpha.
	 */
	public static BufferedImage replaceColor(BufferedImage img, Color from, Color to) {
		int w = img.getWidth();
		int h = img.getHeight();
		BufferedImage ret = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int f = from.getRGB() & 0xffffff;
		int t = to.getRGB() & 0xffffff;
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				int rgb = img.getRGB(x, y);
				ret.setRGB(x, y, (rgb & 0xffffff) == f ? (rgb & 0xff000000) | t : rgb);
			}
		}
		return ret;
	}

	/**
	 * A copy of the image drawn over an opaque fill of the colour.
	 */
	public static BufferedImage fillBackground(BufferedImage img, Color color) {
		BufferedImage ret = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = ret.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return ret;
	}
}
