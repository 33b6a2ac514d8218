/*
 * Paints by evaluating the "script" attribute, with this element bound to "comp" and the graphics
 * bound to "g". For graphics classes whose simple name starts with "Sun", the script draws into a
 * cached ARGB image. That image is redrawn only when the size or the script changes. Any exception
 * is painted as red text.
 */
package com.obdatix.doc;

import com.talvezo.util.ScriptUtil;
import com.hg.xdoc.ExtEle;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;

/**
 * 脚本元素
 */
public class EleScript extends ExtEle {
    private String lastScript = "";
    private BufferedImage buffer = null; //缓存

    public void paint(Graphics2D g) {
        try {
            int w = getWidth();
            int h = getHeight();
            String script = getAttribute("script");
            //按 Graphics2D 实现类区分: Sun 实现时先绘制到缓存图像
            String headc = g.getClass().getSimpleName();
            if (headc.startsWith("Sun")) {
                // The image is rebuilt when there is none yet, when the size differs, or when the
                // script text has changed.
                if (buffer == null || w != buffer.getWidth()
                        || h != buffer.getHeight() || !script.equals(lastScript)) {
                    // A zero or negative size skips the rebuild, so any older buffer is still
                    // drawn.
                    if (w > 0 && h > 0) {
                        buffer = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
                        Graphics graphics = buffer.getGraphics();

                        graphics.setColor(Color.black);

                        ((Graphics2D) graphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);

                        HashMap map = new HashMap();
                        map.put("comp", this);
                        map.put("g", graphics);
                        try {
                            ScriptUtil.eval(script, map);
                        } finally {
                            graphics.dispose();
                        }
                        // Updated only after eval returns; if the script throws, the next paint
                        // tries again.
                        lastScript = script;
                    }
                }
                if (buffer != null)
                    g.drawImage(buffer, 0, 0, null);
            } else {//其它实现
                // Here the script draws directly, on every paint, with no caching.
                HashMap map = new HashMap();
                map.put("comp", this);
                map.put("g", g);
                ScriptUtil.eval(script, map);
            }
        } catch (Exception e) {
            g.setFont(FontManager.getFont("", 0, TextElement.defaultFontSize));
            g.setColor(Color.RED);
            // A null message falls back to the exception's toString.
            g.drawString(e.getMessage() != null ? e.getMessage() : e.toString(), 0, TextElement.defaultFontSize);
        }
    }
}
