/*
 * Applies a named image filter with a text parameter. applyFilter first looks for an extension
 * filter, loaded once by getFilters from the comma-separated class names in the doc.xImgFilter
 * property. It then tries the built-in filters for gradient alpha, transparency, rotation, shear,
 * 3d shadow, edge and binarize, then the optional filters library, and finally draws a placeholder
 * naming the filter. Most built-ins return a new ARGB image of the source size, and any failure
 * returns the source unchanged.
 */
package com.obdatix.doc;

import com.talvezo.util.ColorParser;
import com.talvezo.util.ConfigUtil;
import com.talvezo.util.ErrorLog;
import com.talvezo.util.NumberParser;
import com.talvezo.util.SysMgr;
import com.hg.xdoc.XImgFilter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * 图像滤镜
 */
public class ImageFilters {

    /**
     * The extension filters (XImgFilter); null until getFilters() loads them, so setting it to
     * null makes the next use read the configuration again.
     */
    public static ArrayList filters = null;

    public static ArrayList getFilters() {
        if (filters == null) {
            ArrayList list = new ArrayList();
            // Class names are separated by commas; empty entries, such as the one an unset
            // property gives, are skipped.
            String[] filterNames = SysMgr.getProperty("doc.xImgFilter", "").split(",");
            for (int i = 0; i < filterNames.length; i++)
                if (filterNames[i].length() > 0)
                    try {
                        // Each class must have a public no-argument constructor and implement
                        // XImgFilter; a class that fails to load or cast is logged and left out,
                        // and the rest still load.
                        list.add((XImgFilter)Class.forName(filterNames[i]).newInstance());
                    } catch (Throwable e) {
                        ErrorLog.log("初始化扩展滤镜" + filterNames[i] + "失败:" + e.getMessage());
                    }
            // Cached even when empty, so an unset property is not read again on every call.
            filters = list;
        }
        return filters;
    }

    /**
     * 应用滤镜，只能实现单个的滤镜
     * @param img 原始图像
     * @param filterName 滤镜名
     * @param params 滤镜参数
     */
    public static BufferedImage applyFilter(BufferedImage img, String filterName, String params) {
        BufferedImage ret = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        try {
            // Extension filters are checked before the built-in names, so an extension named
            // rotate takes the place of the built-in one.
            XImgFilter filter = findFilter(filterName);
            // Unparsable parameters fall back to defaults: style 1 for gradual and alpha, alpha
            // 128 for transparent, 45 degrees for rotate and 30 degrees for shear.
            if (filter != null)
                ret = filter.filter(img, params);

            else if (filterName.equals("gradual") || filterName.equals("alpha"))
                ret = applyHatch(img, NumberParser.parseInt(params, 1));

            else if (filterName.equals("transparent"))
                ret = applyTransparency(img, NumberParser.parseInt(params, 128));

            else if (filterName.equals("rotate"))
                ret = rotate(img, NumberParser.parseInt(params, 45));

            else if (filterName.equals("shear"))
                ret = shear(img, (float)(NumberParser.parseDouble(params, 30.0) * Math.PI / 180d));

            else if (filterName.equals("3d")) {
                // 3d parameters are depth,offsetX,offsetY with defaults 10,1,1; "5,-2" gives depth
                // 5, offsetX -2 and offsetY 1.
                String[] p = params.split(",");
                int depth = NumberParser.parseInt(p[0], 10);
                int offsetX = 1;
                int offsetY = 1;
                if (p.length > 1)
                    offsetX = NumberParser.parseInt(p[1], offsetX);
                if (p.length > 2)
                    offsetY = NumberParser.parseInt(p[2], offsetY);
                ret = applyShadow(img, depth, offsetX, offsetY);
            }

            else if (filterName.equals("edge")) {
                // params的格式threshold,darkColor,lightColor
                String[] p = params.split(",");
                // Threshold defaults to 128, and colors that are missing or fail to parse stay
                // black and white.
                int threshold = NumberParser.parseInt(p[0], 128);
                Color darkColor = Color.BLACK;
                Color lightColor = Color.WHITE;
                if (p.length > 1)
                    darkColor = ColorParser.parse(p[1], Color.BLACK);
                if (p.length > 2)
                    lightColor = ColorParser.parse(p[2], Color.WHITE);
                ret = applyEdge(img, threshold, darkColor, lightColor);
            }

            else if (filterName.equals("bin")) {
                // params的格式threshold,darkColor,lightColor
                String[] p = params.split(",");
                int threshold = NumberParser.parseInt(p[0], 128);
                Color darkColor = Color.BLACK;
                Color lightColor = Color.WHITE;
                if (p.length > 1)
                    darkColor = ColorParser.parse(p[1], Color.BLACK);
                if (p.length > 2)
                    lightColor = ColorParser.parse(p[2], Color.WHITE);
                ret = binarize(img, threshold, darkColor, lightColor);
            }
            else if (ConfigUtil.hasLibrary("filters")) {
            	// Reached only when no earlier name matched and the filters library is configured.
            	ret = ImageFilter.applyFilter(img, filterName, params);
            }
            else
                ret = drawPlaceholder(img, filterName);

        } catch (Throwable e) {
            // Any failure returns the source image itself, for example a null params string
            // reaching split or an alpha outside 0..255 reaching the Color constructor.
            ret = img;
        }
        return ret;
    }

    /**
     * 绘制图像透明蒙版
     * @param img 原始图像
     * @param level 透明度
     */
    private static BufferedImage applyTransparency(BufferedImage img, int level) {
        // Each pixel keeps its red, green and blue but gets the same alpha level. The source alpha
        // is dropped because Color(int) reads only the RGB bits, and the default level 128 gives
        // about half opacity.
        BufferedImage ret = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < img.getWidth(); i++)
            for (int j = 0; j < img.getHeight(); j++) {
                Color c = new Color(img.getRGB(i, j));
                ret.setRGB(i, j, new Color(c.getRed(), c.getGreen(), c.getBlue(), level).getRGB());
            }
        return ret;
    }

    /**
     * 绘制阴影
     * @param img 原始图像
     * @param depth 阴影深度
     * @param offsetX 水平偏移
     * @param offsetY 垂直偏移
     */
    private static BufferedImage applyShadow(BufferedImage img, int depth, int offsetX, int offsetY) {
        BufferedImage ret = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        // With no offset the shadow is drawn repeatedly, inset by i pixels on every side, giving
        // nested copies; a depth of 3 draws copies inset by 0, 1 and 2 pixels.
        if (offsetX == 0 && offsetY == 0) {
            BufferedImage shadow = ImageUtil.toShadow(img, Color.WHITE);
            Graphics g = ret.getGraphics();
            // A negative depth draws from the deepest inset out to 0, so |depth|+1 copies are
            // drawn and the full-size copy ends on top.
            if (depth > 0)
                for (int i = 0; i < depth; i++)
                    g.drawImage(shadow, i, i, shadow.getWidth() - i * 2, shadow.getHeight() - i * 2, null);
            else
                for (int i = Math.abs(depth); i >= 0; i--)
                    g.drawImage(shadow, i, i, shadow.getWidth() - i * 2, shadow.getHeight() - i * 2, null);
            g.dispose();
            shadow = null;
        }
        else {
            // The image is shrunk by depth times the offset on each axis so that every shifted
            // copy fits: 100x100 with depth 5 and offsets 2,-1 gives 90x95.
            BufferedImage o = new BufferedImage(
                    img.getWidth() - Math.abs(depth * offsetX), img.getHeight() - Math.abs(depth * offsetY),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics g = o.getGraphics();
            g.drawImage(img, 0, 0, o.getWidth(), o.getHeight(), null);
            g.dispose();
            BufferedImage shadow = ImageUtil.toShadow(o, Color.WHITE);
            o = null;
            g = ret.getGraphics();
            // A negative offset starts that axis at |depth| times the offset size so the copies
            // step back toward 0. In the example startY is 5, so copies land at y 5, 4, 3, 2, 1
            // while x goes 0, 2, 4, 6, 8.
            int startX = offsetX <= 0 ? -Math.abs(depth) * offsetX : 0;
            int startY = offsetY <= 0 ? -Math.abs(depth) * offsetY : 0;
            // A positive depth draws copies 0 to depth-1, leaving the farthest copy on top; a
            // negative depth draws from |depth| down to 0, leaving the unshifted copy on top.
            if (depth > 0)
                for (int i = 0; i < depth; i++)
                    g.drawImage(shadow, startX + i * offsetX, startY + i * offsetY, null);
            else
                for (int i = Math.abs(depth); i >= 0; i--)
                    g.drawImage(shadow, startX + i * offsetX, startY + i * offsetY, null);
            g.dispose();
            shadow = null;
        }
        return ret;
    }

    /**
     * 绘制占位图
     * @param filterName 滤镜名
     */
    public static BufferedImage drawPlaceholder(BufferedImage ret, String filterName) {
        // Writes "NO:" and the filter name as black text over a light gray copy offset by 2
        // pixels. It draws on the image passed in, so through applyFilter the source image itself
        // is marked and returned.
        String desc = "NO:" + filterName;
        Graphics g = ret.getGraphics();
        g.setColor(Color.lightGray);
        g.setFont(FontManager.getFont("Dialog", Font.PLAIN, 22.0F));
        g.drawString(desc, 2, 24);
        g.setColor(Color.BLACK);
        g.drawString(desc, 0, 22);
        return ret;
    }

    /**
     * Returns the first loaded filter whose getName equals the name exactly, or null; getFilters
     * loads the list on first use.
     */
    public static XImgFilter findFilter(String name) {
        ArrayList list = getFilters();
        for (int i = 0; i < list.size(); i++)
            if (name.equals(((XImgFilter)list.get(i)).getName()))
                return (XImgFilter)list.get(i);
        return null;
    }

    /**
     * 二值化
     */
    private static BufferedImage binarize(BufferedImage img, int threshold, Color darkColor, Color lightColor) {
        BufferedImage ret = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        int w = img.getWidth();
        int h = img.getHeight();
        int rgb, gray;
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++) {
                rgb = img.getRGB(x, y);
                // The weights 77, 151 and 28 sum to 256, so the shift by 8 divides by 256: pure
                // red gives 255*77 >> 8 = 76, which is dark at the default threshold 128. A pixel
                // exactly at the threshold also counts as dark.
                gray = (((rgb >> 16) & 0xff) * 77 + ((rgb >> 8) & 0xff) * 151 + (rgb & 0xff) * 28) >> 8;
                if (gray > threshold)
                    ret.setRGB(x, y, lightColor.getRGB());
                else
                    ret.setRGB(x, y, darkColor.getRGB());
            }
        return ret;
    }

    /**
     * 边框化
     */
    private static BufferedImage applyEdge(BufferedImage img, int threshold, Color darkColor, Color lightColor) {
        return ImageUtil.detectEdge(img, threshold, darkColor, lightColor);
    }

    /**
     * 图像旋转
     * @param src 源图像
     * @param angle 角度
     */
    private static BufferedImage rotate(BufferedImage src, int angle) {
        // The canvas side is the image diagonal, so no corner is cut off by the turn: a 300x400
        // image gives a 500x500 canvas.
        int size = (int)Math.ceil(Math.pow(Math.pow(src.getWidth(), 2) + Math.pow(src.getHeight(), 2), 0.5));
        BufferedImage target = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D)target.getGraphics();
        // Rotates about the canvas center, then centers the source on the canvas.
        g.rotate(Math.toRadians(angle), size / 2, size / 2);
        g.translate((size - src.getWidth()) / 2, (size - src.getHeight()) / 2);
        g.drawImage(src, 0, 0, null);
        BufferedImage ret = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        // The rotated canvas is scaled into a centered square whose side is about the shorter
        // source side. For 300x400 that is a 300-pixel square at (0, 50), and the rest of the
        // result stays transparent.
        int rh = Math.min(src.getWidth(), src.getHeight());
        double r = (double)rh / size;
        rh = (int)(r * size);
        g = (Graphics2D)ret.getGraphics();
        g.drawImage(target, (src.getWidth() - rh) / 2, (src.getHeight() - rh) / 2, rh, rh, null);
        g.dispose();
        target = null;
        return ret;
    }

    /**
     * 图像变形
     * @param source 源图像
     * @param rad 变形率
     */
    private static BufferedImage shear(BufferedImage source, double rad) {
        // A zero angle returns the source itself, not a copy.
        if (rad == 0) return source;
        AffineTransform srcAT = new AffineTransform();
        AffineTransform at = new AffineTransform();
        // The angle in radians is used directly as the shear factor, so x moves by rad times y. At
        // the default 30 degrees (about 0.52), row 100 shifts about 52 pixels right, and whatever
        // passes the right edge is cut off.
        at.setToShear(rad, 0);
        BufferedImage ret = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D)ret.getGraphics();
        g.setTransform(at);
        g.drawImage(source, srcAT, null);
        g.dispose();
        return ret;
    }

    /**
     * 绘制透明蒙版
     * @param img 原始图像
     * @param index 渐变样式
     */
    private static BufferedImage applyHatch(BufferedImage img, int index) {
        BufferedImage ret = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D)ret.getGraphics();
        // The style index wraps modulo 19, and index-1 is then split into a gradient type
        // (quotient by 4) and a variant (remainder by 4): index 6 gives type 1, variant 1.
        index = index % 19;
        g.setPaint(GradientFactory.createPaint(
                new Rectangle(0, 0, img.getWidth(), img.getHeight()),
                (index - 1) / 4, (index - 1) % 4, Color.BLACK, Color.WHITE));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++) {
                // Gradient brightness becomes alpha: where the gradient is black the pixel stays
                // opaque, and where it is white the pixel becomes fully transparent. The source
                // alpha is dropped.
                Color c = new Color(img.getRGB(x, y));
                Color alpha = new Color(ret.getRGB(x, y));
                ret.setRGB(x, y, new Color(c.getRed(), c.getGreen(), c.getBlue(), 255 - alpha.getRed()).getRGB());
            }
        // 铺底白色
        BufferedImage base = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        // The faded image is flattened onto white in an RGB image, so the result has no alpha and
        // transparent areas show as white.
        g = (Graphics2D)base.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.drawImage(ret, 0, 0, img.getWidth(), img.getHeight(), null);
        g.dispose();
        return base;
    }

}
