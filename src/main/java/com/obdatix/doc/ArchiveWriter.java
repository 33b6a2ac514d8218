/*
 * Holds the whole archive in memory until finish() writes it in one pass: write() appends page
 * text to a buffer, addImage() encodes each image to bytes at once and stores its name and bytes
 * at matching indexes of two lists, and finish() assembles the MIME text. All page text and images
 * must be supplied before finish(). close() only closes the stream, so finish() must be called
 * first or nothing is written.
 */
package com.obdatix.doc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Writes a web archive (MHTML, multipart/related): the text written to this writer is the HTML
 * page, addImage adds the images it refers to by name, finish() writes the archive.
 */
public class ArchiveWriter extends Writer {
	/**
	 * Parts are base64, whose alphabet has no '-', so this boundary cannot occur inside any part.
	 */
	private static final String BOUNDARY = "----=_NextPart_Doc_MHT";

	private final OutputStream out;
	private final String charset;
	private final StringBuffer html = new StringBuffer();
	/**
	 * Index i here pairs with index i of images.
	 */
	private final ArrayList names = new ArrayList();
	private final ArrayList images = new ArrayList();

	public ArchiveWriter(OutputStream out, String charset) {
		this.out = out;
		this.charset = charset;
	}

	public void write(char[] cbuf, int off, int len) {
		html.append(cbuf, off, len);
	}

	/** Adds an image part, encoded in the format of the name's extension. */
	public void addImage(String name, BufferedImage image) throws IOException {
		// The extension picks both the ImageIO format and the content type. For example, "a.JPG"
		// gives "jpg".
		String fmt = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		// Formats other than png and gif get a white RGB copy, so any transparency is flattened
		// onto white.
		if (!fmt.equals("png") && !fmt.equals("gif") && image.getType() != BufferedImage.TYPE_INT_RGB) {
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
			g.drawImage(image, 0, 0, null);
			g.dispose();
			image = rgb;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(image, fmt, bos);
		names.add(name);
		images.add(bos.toByteArray());
	}

	/** Writes the archive: the page, then the images. */
	public void finish() throws IOException {
		StringBuffer sb = new StringBuffer();
		sb.append("MIME-Version: 1.0\r\n");
		sb.append("Content-Type: multipart/related; boundary=\"").append(BOUNDARY)
				.append("\"; type=\"text/html\"\r\n\r\n");
		sb.append("--").append(BOUNDARY).append("\r\n");
		sb.append("Content-Type: text/html; charset=\"").append(charset).append("\"\r\n");
		sb.append("Content-Transfer-Encoding: base64\r\n");
		sb.append("Content-Location: index.htm\r\n\r\n");
		// The page is encoded in the given charset before base64, so the archive itself stays
		// ASCII.
		sb.append(Base64.getMimeEncoder().encodeToString(html.toString().getBytes(charset))).append("\r\n");
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.get(i);
			String fmt = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
			sb.append("--").append(BOUNDARY).append("\r\n");
			// "jpg" becomes image/jpeg; any other extension is used as the subtype unchanged.
			sb.append("Content-Type: image/").append(fmt.equals("jpg") ? "jpeg" : fmt).append("\r\n");
			sb.append("Content-Transfer-Encoding: base64\r\n");
			sb.append("Content-Location: ").append(name).append("\r\n\r\n");
			sb.append(Base64.getMimeEncoder().encodeToString((byte[]) images.get(i))).append("\r\n");
		}
		sb.append("--").append(BOUNDARY).append("--\r\n");
		out.write(sb.toString().getBytes("US-ASCII"));
		out.flush();
	}

	/**
	 * Nothing reaches the stream before finish(), so there is nothing to flush.
	 */
	public void flush() throws IOException {
	}

	public void close() throws IOException {
		out.close();
	}
}
