/*
 * Represents one run of text with a single style: the characters are kept as the TEXT property of
 * a TextElement, and the formatting lives in that element's fields. setProperty maps editor
 * property names such as fontBold, zoom or href onto the style. paint splits the run at
 * selectionStart and selectionEnd and draws the selected part with contrasting colours. Painted
 * sizes come from getScaledFont, which multiplies the font size by the owner context's scale. All
 * widths go through measureText, which expands tabs to four spaces the same way drawText does, so
 * measured and drawn widths agree.
 */
package com.obdatix.doc;

import com.talvezo.util.ColorParser;
import com.talvezo.util.NumberParser;
import com.talvezo.util.TextUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Set;

public class StyledText implements Cloneable {
  /**
   * Selection indices into the text, with selectionEnd exclusive as used by substring; paint
   * treats the selection as empty unless selectionEnd > selectionStart.
   */
  public int selectionStart, selectionEnd;
  public TextElement style;
  /**
   * Supplies context.getScale() for the scaled font and for the shadow offset.
   */
  private TextHolder owner;

  /**
   * Measures with the shared DocConstants.measureGraphics render context. Heights below the font
   * size are raised to size + 1; for example, a 12-point font measuring 10 high becomes 13.
   */
  public static Rectangle2D measureText(Font font, String s) {
    if (s.indexOf("\t") >= 0) {
      s = TextUtils.replace(s, "\t", "    ");
    }
    Rectangle2D bounds = font.getStringBounds(s,
      DocConstants.measureGraphics.getFontRenderContext());
    if (bounds.getHeight() < font.getSize())
      bounds.setFrame(bounds.getX(), bounds.getY(), bounds.getWidth(), font.getSize() + 1);
    return bounds;
  }

  public Font getFont() {
    return style.font;
  }

  /**
   * Resolves the font through the style's translation, then multiplies the size by the scale and
   * truncates; for example, 11 at scale 1.5 gives 16.
   */
  public Font getScaledFont() {
    Font font = TextElement.resolveFont(this.style.font, style.translation);
    return FontManager.getFont(
      font.getName(), font.getStyle(), (int) (font.getSize() * owner.context.getScale()));
  }

  public void setFont(Font font) {
    style.font = font;
  }

  public Color getFontColor() {
    return style.fontColor;
  }

  public void setFontColor(Color fontColor) {
    style.fontColor = fontColor;
  }

  public Color getBackColor() {
    return style.backColor;
  }

  public void setBackColor(Color backColor) {
    style.backColor = backColor;
  }

  public int getUnderline() {
    return style.underline;
  }

  public boolean isStrikethrough() {
    return style.strikethrough;
  }

  public void setUnderline(int underline) {
    style.underline = underline;
  }

  public void setStrikethrough(boolean strikethrough) {
    style.strikethrough = strikethrough;
  }

  public void setVerticalAlign(String valign) {
    style.valign = valign;
  }

  /**
   * A missing TEXT property reads as an empty string, so callers never get null.
   */
  public String getText() {
    String text = (String) style.getProperty("TEXT");
    return text == null ? "" : text;
  }

  public void setText(String text) {
    style.setProperty("TEXT", text);
  }

  /** No text and no open or close tag: the run holds nothing. */
  public boolean isEmptyRun() {
    return (style.openTag + getText() + style.closeTag).length() == 0;
  }

  /**
   * Clones the style so that edits to the copy leave the original alone; the owner is shared, and
   * the selection starts at 0..0.
   */
  public StyledText(StyledText other) {
    this(other.owner, (TextElement) other.style.clone());
  }

  public StyledText(TextHolder owner, TextElement style) {
    this.style = style;
    this.owner = owner;
  }

  public StyledText(TextHolder owner, XDoc doc) {
    this(owner, new TextElement(doc));
  }

  /**
   * 设置style/meta之类的属性，并不改变text中实际字符
   *
   * @param propertyName  String
   * @param propertyValue Object
   */
  public void setProperty(String propertyName, Object propertyValue) {
    // Names that match no branch and do not start with ':' are ignored.
    if (propertyName.equals("fontColor"))
      setFontColor((Color) propertyValue);
    else if (propertyName.equals("backColor"))
      setBackColor((Color) propertyValue);
    else if (propertyName.equals("fontName")) {
      setFont(FontManager.getFont((String) propertyValue,
        getFont().getStyle(), getFont().getSize()));
    } else if (propertyName.equals("fontSize")) {
      // A fontSize that cannot be parsed falls back to TextElement.defaultFontSize; the font name
      // and style are kept.
      setFont(FontManager.getFont(getFont().getName(), getFont().getStyle(),
        NumberParser.parseInt((Object) (String) propertyValue, TextElement.defaultFontSize)));
    } else if (propertyName.equals("fontUnderline"))
      setUnderline(NumberParser.parseInt(propertyValue));
    else if (propertyName.equals("fontThroughline"))
      setStrikethrough(Boolean.valueOf((String) propertyValue).booleanValue());
    else if (propertyName.equals("fontShadow"))
      style.shadow = Boolean.valueOf((String) propertyValue);
    else if (propertyName.equals("fontOutline"))
      style.outline = Boolean.valueOf((String) propertyValue);
    else if (propertyName.equals("fontCircle"))
      style.circle = Boolean.valueOf((String) propertyValue);
    else if (propertyName.equals("fontStress"))
      style.stress = Boolean.valueOf((String) propertyValue);
    else if (propertyName.equals("valign"))
      setVerticalAlign((String) propertyValue);
    else if (propertyName.equals("fontBold")) {
      // Rebuilds the style bits from the current italic flag plus bold when the value is "true";
      // for example, an italic font given "false" ends up ITALIC only.
      int style = 0;
      if (getFont().isItalic()) {
        style = Font.ITALIC;
      }
      if (Boolean.valueOf((String) propertyValue).booleanValue()) {
        style |= Font.BOLD;
      }
      setFont(FontManager.getFont(
        getFont().getName(), style, getFont().getSize()));
    } else if (propertyName.equals("fontItalic")) {
      // Mirrors fontBold: the current bold flag is kept and ITALIC is added only for "true".
      int style = 0;
      if (getFont().isBold()) {
        style = Font.BOLD;
      }
      if (Boolean.valueOf((String) propertyValue).booleanValue()) {
        style |= Font.ITALIC;
      }
      setFont(FontManager.getFont(
        getFont().getName(), style, getFont().getSize()));
    } else if (propertyName.equals("zoom")) {
      // The offset is signed and is applied only if the result stays positive; size 10 with -3
      // gives 7, and with -12 it stays 10. A value that is not numeric makes Integer.parseInt
      // throw NumberFormatException.
      int offset = Integer.parseInt((String) propertyValue);
      Font oldFont = getFont();
      int size = oldFont.getSize();
      if (size + offset > 0)
        size += offset;
      setFont(FontManager.getFont(
        oldFont.getName(), oldFont.getStyle(), size));
    } else if (propertyName.equals("href")) {
      style.setProperty(propertyName, propertyValue);
      // A non-empty link gives a single underline in blue; an empty link resets to no underline
      // and black.
      setUnderline(propertyValue.toString().length() > 0 ? 1 : 0);
      setFontColor(propertyValue.toString().length() > 0 ? Color.BLUE : Color.BLACK);
    } else if (propertyName.startsWith("$translate$")) {
      // The property value is ignored. A non-empty text is wrapped once as {%t('...')%},
      // and text that already contains a template marker is left as is.
      String s = style.text;
      // For example, the text Hello becomes {%t('Hello')%}.
      if (s.length() > 0 && s.indexOf("{%") < 0 && s.indexOf("%}") < 0) {
        style.text = new StringBuffer("{%t('").
          append(s).append("')%}").toString();
      }
    } else if (propertyName.equals("underlineColor")) {
      // A non-null colour turns on a single underline when none is set; null leaves the underline
      // level unchanged.
      style.underlineColor = (Color) propertyValue;
      if (propertyValue != null && style.underline == 0)
        style.underline = 1;
    } else if (propertyName.startsWith(":")) {
      // The ':' prefix stores a raw property under the rest of the name; ":title" is stored as
      // "title".
      style.setProperty(propertyName.substring(1), propertyValue);
    }
  }

  /**
   * index must be between 0 and the text length, otherwise StringBuffer.insert throws.
   */
  public void insertChar(int index, char ch) {
    StringBuffer sb = new StringBuffer(getText());
    sb.insert(index, ch);
    setText(sb.toString());
  }

  public void insertText(int index, String s) {
    StringBuffer sb = new StringBuffer(getText());
    sb.insert(index, s);
    setText(sb.toString());
  }

  /**
   * Draws the run in a box of the given height whose top is at y. The background is filled across
   * the full text width before any text is drawn.
   */
  public void paint(Graphics2D g2, int x, int y, int height, int inset) {
    String text = getText();
    if (text.length() == 0)
      return;
    if (selectionEnd > text.length()) selectionEnd = text.length();
    Font font = getScaledFont();
    Rectangle2D bounds = measureText(font, text);
    if (!style.outline && getBackColor() != null) {
      g2.setColor(getBackColor());
      g2.fill(new Rectangle2D.Double(x, y, bounds.getWidth(), height));
    }

    // getY is the negative ascent, so base is roughly the descent; with y = -12 and height 16,
    // base is 4 and the baseline is at y + height - 4.
    int base = (int) (bounds.getHeight() + bounds.getY());
    g2.setFont(font);

    int vcenter = 0;
    // With no valign, or one that is neither top nor center, the text sits at the bottom. With
    // height 30, inset 2 and text 16 high, top lifts it by 12 and center by 6.
    if (style.valign != null) {
      if (style.valign.equals("top"))
        vcenter = height - inset - (int) bounds.getHeight();
      else if (style.valign.equals("center"))
        vcenter = (height - inset - (int) bounds.getHeight()) / 2;
    }
    /// 以上处理竖直方向位置

    /* 以下处理所选文字的风格 */
    if (selectionEnd > selectionStart) {
      int offset = 0;
      if (selectionStart > 0) {
        Rectangle2D bounds2 = (measureText(font, text.substring(0, selectionStart)));
        int width2 = (int) bounds2.getWidth();
        drawText(g2, text.substring(0, selectionStart), x, y + height - base - vcenter, false);
        if (isStrikethrough()) {
          // Strikethrough is drawn half the segment's text height above the box bottom, and
          // underline sits one pixel above the bottom.
          int top = y + height - (int) bounds2.getHeight() / 2 - vcenter;
          drawLine(g2, x, top, x + width2, false);
        }
        if (getUnderline() > 0) {
          if (style.underlineColor != null)
            g2.setColor(style.underlineColor);
          drawLine(g2, x, y + height - 1 - vcenter, x + width2, true);

        }
        x += width2;
      }
      Rectangle2D bounds2 = measureText(font, text.substring(selectionStart, selectionEnd));
      int width2 = (int) bounds2.getWidth();
      if (!style.outline) {
        // The highlight is the contrast of the background colour, or black when there is none; the
        // selected text is then drawn with contrast colours.
        g2.setColor(getBackColor() == null ? Color.BLACK : ColorParser.contrastColor(getBackColor()));
        g2.fill(new Rectangle2D.Double(x, y, width2, height));
      }

      drawText(g2, text.substring(selectionStart, selectionEnd), x, y + height - base - vcenter, true);

      if (isStrikethrough()) {
        int top = y + height - (int) bounds2.getHeight() / 2 - vcenter;
        drawLine(g2, x, top, x + width2, false);
      }
      if (getUnderline() > 0) {
        if (style.underlineColor != null)
          g2.setColor(style.underlineColor);
        drawLine(g2, x, y + height - 1 - vcenter, x + width2, true);
      }
      x += width2;
      if (selectionEnd < text.length()) {
        bounds2 = measureText(font, text.substring(selectionEnd));
        drawText(g2, text.substring(selectionEnd), x, y + height - base - vcenter, false);
        if (isStrikethrough()) {
          int top = y + height - (int) bounds2.getHeight() / 2 - vcenter;
          drawLine(g2, x, top, x + (int) bounds2.getWidth(), false);
        }
        if (getUnderline() > 0) {
          if (style.underlineColor != null)
            g2.setColor(style.underlineColor);
          drawLine(g2, x, y + height - 1 - vcenter, x + (int) bounds2.getWidth(), true);
        }
      }
    } else { /* 不处理部分文字，即所有文字采用当前风格 */
      // With no selection, the whole text is drawn once using the full bounds.
      drawText(g2, text, x, y + height - base - vcenter, false);
      if (isStrikethrough()) {
        int top = y + height - (int) bounds.getHeight() / 2 - vcenter;
        drawLine(g2, x, top, x + (int) bounds.getWidth(), false);
      }
      if (getUnderline() > 0) {
        if (style.underlineColor != null)
          g2.setColor(style.underlineColor);
        drawLine(g2, x, y + height - 1 - vcenter, x + (int) bounds.getWidth(), true);
      }
    }
  }

  /**
   * Tabs are expanded here as well so the drawn text matches measureText. The outline is a 2-pixel
   * round stroke in the background colour (white by default). The shadow is a light-gray fill
   * offset by ceil(scale) pixels in both directions. The main text is drawn last, on top of both.
   */
  private void drawText(Graphics2D g2, String text, int x, int y, boolean selected) {
    if (text.length() == 0)
      return;
    if (text.indexOf("\t") >= 0) {
      text = TextUtils.replace(text, "\t", "    ");
    }
    if (style.outline || style.shadow) {
      TextLayout layout = new TextLayout(text, g2.getFont(), g2.getFontRenderContext());
      if (style.outline) {
        g2.setColor(selected ? ColorParser.contrastColor(style.backColor != null ? style.backColor :
          Color.white) : style.backColor != null ? style.backColor : Color.white);
        g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        AffineTransform move = new AffineTransform();
        move.translate(x, y);
        g2.draw(layout.getOutline(move));
        g2.setStroke(new BasicStroke());
      }
      if (style.shadow) {
        g2.setColor(selected ? ColorParser.contrastColor(Color.LIGHT_GRAY) : Color.LIGHT_GRAY);
        AffineTransform move = new AffineTransform();
        move.translate(x + (int) Math.ceil(owner.context.getScale()), y + (int) Math.ceil(owner.context.getScale()));
        g2.fill(layout.getOutline(move));
      }
    }
    // Selected text uses the contrast of the font colour, with black used when no font colour is
    // set.
    g2.setColor(selected ? ColorParser.contrastColor(style.fontColor != null ? style.fontColor : Color.black) :
      style.fontColor != null ? style.fontColor : Color.black);
    drawMarks(g2, text, x, y, style.stress, style.circle);
    g2.drawString(text, x, y);
  }

  /** The stress dots and character circles of text whose baseline starts at (x, y), in g2's font. */
  static void drawMarks(Graphics2D g2, String text, int x, int y, boolean stress, boolean circle) {
    int lastWidth = 0;
    if (stress || circle) {
      int R = g2.getFont().getSize() / 5;
      for (int i = 0; i < text.length(); i++) {
        Rectangle2D bounds = measureText(g2.getFont(), String.valueOf(text.charAt(i)));
        if (text.charAt(i) != ' ') {
          if (stress)
            g2.fillOval(x + lastWidth + ((int) bounds.getWidth()) / 2 - R / 2,
              y + (int) (bounds.getHeight() + bounds.getY()), R, R);
          if (circle)
            g2.drawOval(x + lastWidth, y + (int) bounds.getY(), (int) bounds.getWidth(),
              (int) bounds.getHeight());
        }
        lastWidth += (int) bounds.getWidth();
      }
    }
  }

  /**
   * With outline or shadow on, a halo line is drawn first in the background colour and the colour
   * is then reset to the font colour. Underlines use the style's underlineStroke, and
   * strikethrough uses a 1-pixel stroke.
   */
  private void drawLine(Graphics2D g2, int x1, int y1, int x2, boolean underline) {
    if (style.outline || style.shadow) {
      g2.setColor(style.backColor != null ? style.backColor : Color.white);
      if (style.outline) {
        g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 20));
        g2.draw(new Line2D.Float(x1, y1, x2, y1));
      }
      if (style.shadow) {
        g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 20));
        g2.draw(new Line2D.Float(x1 + 1, y1 + 1, x2 + 1, y1 + 1));
      }
      g2.setColor(style.fontColor != null ? style.fontColor : Color.BLACK);
    }
    if (underline)
      g2.setStroke(style.underlineStroke());
    else
      g2.setStroke(new BasicStroke(1f));
    g2.draw(new Line2D.Float(x1, y1, x2, y1));
  }


  /**
   * Width of the whole text at the scaled font.
   */
  public double getWidth3() {
    String s = getText();
    return measureText(getScaledFont(), s).getWidth();
  }

  public void selectAll() {
    selectionStart = 0;
    selectionEnd = getText().length();
  }

  public void selectFrom(int from) {
    selectionStart = from;
    selectionEnd = getText().length();
  }
  public void setSelection(int start, int end) {
    selectionStart = start;
    selectionEnd = end;
  }
  public void collapseSelection() {
    selectionStart = selectionEnd = 0;
  }

  /**
   * The returned run keeps a cloned style and the text from offset on, while this run keeps the
   * prefix; "Hello" split at 2 leaves "He" and returns "llo".
   */
  public StyledText splitAt(int offset) {
    StyledText newText = new StyledText(this);
    newText.setText(getText().substring(offset));
    setText(getText().substring(0, offset));
    return newText;
  }

  public void resetSelection() {
    selectionStart = selectionEnd = 0;
  }

  /**
   * Clamps both ends to the text; an x1 past the end becomes length - 1, so for "abc" (5, 5)
   * measures "c".
   */
  public int getSubstringWidth(int x1, int x2) {
    if (x1 > getText().length()) x1 = getText().length() - 1;
    if (x1 < 0) x1 = 0;
    if (x2 > getText().length()) x2 = getText().length();
    if (x2 < 0) x2 = 0;
    String s = getText().substring(x1, x2);
    return (int) measureText(getScaledFont(), s).getWidth();
  }

  /**
   * 使用指定宽度的位于文本端点中间的位置，返回一个粗略的字符索引
   *
   * @param width int
   * @return int
   */
  public int getOffsetAtWidth(int width) {
    // Adds per-character scaled widths and returns the index of the first character that would
    // pass width, or the text length when none does. For example, with widths of 7 and a width of
    // 20, the sums are 7 and 14, and 21 > 20 at i = 2, so the result is 2.
    int sum = 0;
    String text = getText();
    int target = -1;
    int i;
    int w;
    for (i = 0; i < text.length(); i++) {
      w = (int) measureText(getScaledFont(), text.substring(i, i + 1)).getWidth();
      if (sum + w > width) {
        target = i;
        break;
      }
      sum += w;
    }
    if (target < 0) target = text.length();
    return target;
  }

  /**
   * Delegates to the copy constructor, so the style is cloned and the selection is not copied.
   */
  public Object clone() {
    return new StyledText(this);
  }

  /**
   * Compares font name, size and style, colours (null-safe), underline, valign, strikethrough,
   * shadow, circle, stress, outline, and link target and anchor. Text, other properties and
   * underlineColor are not compared, and linkTarget and linkAnchor must be non-null on this run.
   */
  public boolean isSameStyle(StyledText other) {
    Font font = style.font, font2 = other.style.font;
    if (!font.getName().equals(font2.getName()) || font.getSize() != font2.getSize() ||
      font.getStyle() != font2.getStyle() ||
      !(getFontColor() == null && other.getFontColor() == null || getFontColor() != null && getFontColor().equals(other.getFontColor())) ||
      !(getBackColor() == null && other.getBackColor() == null || getBackColor() != null && getBackColor().equals(other.getBackColor())) ||
      getUnderline() != other.getUnderline() || !(style.valign == null && other.style.valign == null || style.valign != null && style.valign.equals(other.style.valign)) ||
      isStrikethrough() != other.isStrikethrough() || style.shadow != other.style.shadow || style.circle != other.style.circle ||
      style.stress != other.style.stress || style.outline != other.style.outline ||
      !style.linkTarget.equals(other.style.linkTarget) || !style.linkAnchor.equals(other.style.linkAnchor))
      return false;
    return true;
  }

  /**
   * Each property value is cast to String and passed through StringReplacer, and then the text is
   * replaced as well.
   */
  public void replaceInValues(String oldstr, String newstr, int newstart) {
    for (String key : (Set<String>) style.properties.keySet()) {
      String value = (String)style.properties.get(key);
      style.properties.put(key, StringReplacer.replace(value, oldstr, newstr, newstart));
    }
    setText(StringReplacer.replace(getText(), oldstr, newstr, newstart));

  }
}
