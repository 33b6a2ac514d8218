/*
 * Draws an element as a linear barcode or a QR code, using its "type" and "value" attributes. The
 * attribute map feeds both fields and is also used to copy and clone the element. When painting,
 * QR codes go to QrCodeDrawer. Every other type reaches a BarcodeFactory method through the
 * factory method name or reflection. Failures are drawn as text instead of the code. autoSize
 * sizes the element from the barcode's preferred size unless a Control child is present.
 */
package com.obdatix.doc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import com.talvezo.util.ConfigUtil;
import com.talvezo.util.AttrUtil;

import net.sourceforge.barbecue.Barcode;
import net.sourceforge.barbecue.BarcodeFactory;

/**
 * 条码元素
 */
public class EleBarcode extends Element2 {
    private String barcodeType; //条码类型, 如 EAN13、Bookland、UCC128、QRCode
    private String barcodeValue;

    /**
     * The copy is built from the current attribute map, so only state held in the map carries
     * over.
     */
    protected DocNode createCopy(XDoc xdoc) {
        return new EleBarcode(xdoc, getAttMap());
    }

    public EleBarcode(XDoc xdoc, HashMap map) {
        super(xdoc, map);
    }

    public EleBarcode(XDoc xdoc) {
        super(xdoc);
    }

    public Object clone() {
        return new EleBarcode(doc, getAttMap());
    }

    /**
     * Clears the type and value so that createBarcode returns null until both are set. It also
     * drops any cached rendering.
     */
    protected void initIdentity() {
        super.initIdentity();
        bodyText = "barcode";
        barcodeType = "";
        barcodeValue = "";

        cache = null;
    }

    public void setAttMap(HashMap map) {
        super.setAttMap(map);
        // A missing key keeps the current field value rather than clearing it.
        barcodeType = AttrUtil.getString(map, "type", barcodeType);
        barcodeValue = AttrUtil.getString(map, "value", barcodeValue);
    }

    public HashMap getAttMap() {
        HashMap map = super.getAttMap();
        map.put("type", barcodeType);
        map.put("value", barcodeValue);
        return map;
    }

    /**
     * 按条码类型通过 BarcodeFactory 创建条码, 类型或值为空时返回 null
     */
    private Barcode createBarcode() throws Exception {
        Barcode barcode = null;
        // If the type or value is empty, no factory call is made and the method returns null.
        if (barcodeType.length() > 0 && barcodeValue.length() > 0) {
            String v = barcodeValue;

            // A 13-character EAN13 value is cut to its first 12 characters before it reaches the
            // factory.
            if (barcodeType.equals("EAN13") && v.length() == 13) {
                v = v.substring(0, 12);
            } else if (barcodeType.equals("Bookland") && v.length() == 13) {
                //省略前 3 位
                v = v.substring(3);
            }

            if (barcodeType.equals("UCC128")) {
                //格式: 值,附加部分
                String[] sv = v.split(",");
                // For example, "abc,12" gives createUCC128("abc", "12"); a value with no comma
                // passes "" as the second part.
                barcode = BarcodeFactory.createUCC128(sv[0], (sv.length > 1) ? sv[1] : "");
            } else {
                int ti = 0;
                Method method = null;
                try {
                    // The factory method name is built from the type, so type "X" looks up
                    // createX(String).
                    method = BarcodeFactory.class.getMethod("create" + barcodeType,
                            new Class[]{String.class});
                } catch (Throwable e) {
                    //改用带 boolean 参数的重载
                    if (method == null) {
                        try {
                            method = BarcodeFactory.class.getMethod("create" + barcodeType,
                                    new Class[]{String.class, boolean.class});
                            // Set to 1 so the invoke below passes Boolean.TRUE as the extra
                            // argument.
                            ti = 1;
                        } catch (Throwable e1) {
                        }
                    }
                }

                // If neither overload exists, method stays null and the result is null, which
                // draws nothing.
                if (method != null) {
                    if (ti == 0)
                        barcode = (Barcode) method.invoke(null, new Object[]{v});
                    else
                        barcode = (Barcode) method.invoke(null, new Object[]{v, Boolean.TRUE});
                }
            }
        }
        return barcode;
    }

    /**
     * 绘制条码或二维码, 出错时绘制错误信息
     */
    protected void paintContent(Graphics2D gg, Shape shape) {
        try {
            if (isQRCode()) {
                // Checked before any QR drawing, so a failure here is shown by the catch block as
                // a label.
                ConfigUtil.checkLibrary("zxing");
                // 绘制二维码
                Rectangle rect = shape.getBounds();

                QrCodeDrawer qrcodeDrawer = new QrCodeDrawer(barcodeValue);
                qrcodeDrawer.drawQrCode(gg, (int) rect.getWidth(), (int) rect.getHeight());
            } else {

                Barcode barcode = createBarcode();
                if (barcode != null) {
                    // The bar height is the element height minus 20, which leaves room for text;
                    // EAN13 and Bookland use the full height. For example, height 80 gives bars 60
                    // high for other types.
                    barcode.setBarHeight(height - ((barcodeType.equals("EAN13") || barcodeType.equals("Bookland")) ? 0 : 20));
                    // The alpha is 0, so the background is transparent.
                    barcode.setBackground(new Color(255, 255, 255, 0));
                    barcode.setFont(DocLoader.defaultFont());
                    barcode.print(gg);
                }
            }
        } catch (Throwable e) {
            // Errors from reflective factory calls arrive wrapped, so they are unwrapped here to
            // show the factory's own message.
            if (e instanceof InvocationTargetException) {
                e = ((InvocationTargetException) e).getTargetException();
            }
            drawLabel(gg, e.getMessage());
        }
    }

    private boolean isQRCode() {
        return barcodeType.equals("QRCode");
    }


    public void autoSize() {
        boolean hasCombination = false;
        // A Control child switches sizing to the superclass logic.
        for (int i = 0; i < this.children.size(); i++) {
            if (this.children.get(i) instanceof Control) {
                hasCombination = true;
                break;
            }
        }
        if (hasCombination == false) {
            try {
                if (isQRCode() == false) {
                    Barcode barcode = createBarcode();
                    if (barcode != null) {
                        Dimension dim = barcode.getPreferredSize();
                        // Only the width changes. It is set only in autosize or autowidth mode,
                        // when the preferred size is not 0x0 and the element is not fixed size.
                        if ((dim.width != 0 || dim.height != 0) && (sizeMode.equals("autosize") || sizeMode.equals("autowidth"))) {
                            if (!isFixedSize(this))
                                width = dim.width;
                        }
                    }
                } else {
                    if (sizeMode.equals("autosize") && !isFixedSize(this)) {
                        // A QR code is made square using the smaller side; for example, 120x80
                        // becomes 80x80.
                        width = Math.min(width, height);
                        height = width;
                    }
                }
            } catch (Throwable e) {
            }
        } else {
            super.autoSize();
        }
    }
}
