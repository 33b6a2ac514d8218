/*
 * Holds the data flavors that identify each kind of drag payload, plus one rectangle shared by all
 * drag code. Each flavor is built once, in the static block, with DragUtil as its representation
 * class and its own name.
 */
package com.obdatix.doc;

import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;

/**
 * 元素拖拽辅助类
 */
public class DragUtil {

    //画布拖入内置变量树
    public static final DataFlavor varTreeFlavor;
    public static final DataFlavor xdataFlavor;
    public static final DataFlavor compTypeFlavor;
    public static final DataFlavor mRectXmlFlavor;
    public static final DataFlavor sRectXmlFlavor;
    public static final DataFlavor sRectXmlTxtFlavor;
    public static final DataFlavor slideFlavor;

    /**
     * 保存当前拖动图形的位置
     */
    public static Rectangle dragRect;

    static {
        // Each flavor gets DragUtil as its representation class and differs from the others only
        // by the presentable name passed here.
        varTreeFlavor = new DataFlavor(DragUtil.class, "varTree");
        xdataFlavor = new DataFlavor(DragUtil.class, "xdataFlavor");
        compTypeFlavor = new DataFlavor(DragUtil.class, "compType");
        mRectXmlFlavor = new DataFlavor(DragUtil.class, "mRectXml");
        sRectXmlFlavor = new DataFlavor(DragUtil.class, "sRectXml");
        sRectXmlTxtFlavor = new DataFlavor(DragUtil.class, "sRectXmlTxt");
        slideFlavor = new DataFlavor(DragUtil.class, "slideFlavor");

        // One mutable rectangle is shared across the whole program, and any drag code may
        // overwrite it.
        dragRect = new Rectangle();
    }
}
