/*
 * Provides a modal dialog that asks for a text and a font family and turns the text into an
 * outline shape stretched over a rectangle. The font list holds an empty entry followed by every
 * locally available family. Picking a font previews it in the text field, falling back to the
 * default font when the text contains a character the chosen font cannot show.
 */
package com.obdatix.doc;

import com.hg.sql.SqlText;
import com.hg.swing.EditableComboBox;
import com.hg.swing.FormField;
import com.hg.swing.InputField;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class FontTextDialog extends InputDialog {
	private EditableComboBox fontCombo;

	public FontTextDialog() {
		checkInput();
		setModal(true);
		setTitle("文字");
	}

	public void checkInput() {
		this.fontCombo = new EditableComboBox();
		this.fontCombo.setEditable(true);
		String[] fontNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		this.fontCombo.addItem("");
		for (int i = 0; i < fontNames.length; i++)
			this.fontCombo.addItem(fontNames[i]);
		this.fontCombo.setSelectedItem("");
		this.items.add(new FormField("text", "文字", new InputField("A")));
		this.items.add(new FormField("font", "字体", this.fontCombo));
		this.fontCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// fall back to the default font when the chosen one cannot display the text
				Font font = FontManager.getFont(FontTextDialog.this.getValue("font"), 0, 12.0F);
				FormField ff = FontTextDialog.this.findItem("text");
				if (ff != null) {
					InputField fld = (InputField) ff.component;
					String str = fld.getText();
					// Space characters are skipped. A single character the font cannot show sends
					// the whole field back to the default font at 12 points.
					for (int i = 0; i < str.length(); i++) {
						if (!Character.isSpaceChar(str.charAt(i)) && !font.canDisplay(str.charAt(i))) {
							fld.setFont(FontManager.getFont("", 0, 12.0F));
							return;
						}
					}
					fld.setFont(font);
				}
			}
		});
		getContentPane().add(createTablePanel(), "Center");
		getContentPane().add(createButtonPanel(), "South");
		setSize(260, 140);
		centerOnScreen();
	}

	public String getQuotedValue(String key) {
		return SqlText.quote(getValue(key));
	}

	public Shape createTextShape(Rectangle rect) {
		String str = getValue("text");
		if (str.length() > 0) {
			// The 1000-point size gives a detailed outline; only its proportions matter, because
			// the shape is rescaled to the rectangle below.
			Font font = FontManager.getFont(getValue("font"), 0, 1000.0F);
			GlyphVector glyph = font.createGlyphVector(
					DocConstants.measureGraphics.getFontRenderContext(), str);
			Shape shape = glyph.getOutline();
			// stretch the outline to the rectangle, then move it to the rectangle's origin
			Rectangle2D rect2 = shape.getBounds2D();
			AffineTransform af = new AffineTransform();
			// The aspect ratio is not kept. Example: a 200x50 rectangle and outline bounds of
			// 4000x700 give factors of 0.05 and about 0.071. The translation that follows moves
			// the scaled bounds' top-left corner onto the rectangle's corner.
			af.scale(rect.width / rect2.getWidth(), rect.height / rect2.getHeight());
			shape = af.createTransformedShape(shape);
			rect2 = shape.getBounds2D();
			af = new AffineTransform();
			af.translate(rect.getX() - rect2.getX(), rect.getY() - rect2.getY());
			return af.createTransformedShape(shape);
		}
		// An empty text yields no shape.
		return null;
	}
}
