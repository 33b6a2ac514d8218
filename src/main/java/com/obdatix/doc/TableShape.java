package com.obdatix.doc;

/**
 * Canvas shape whose element is a CountLoopElement, written under the "for" tag.
 */
public class TableShape extends CanvasElement {

    /**
     * Create table with element & frame.
     * @param frame a DocEditor instance.
     * @param loop a CountLoopElement instance.
     */
    public TableShape(DocEditor frame, CountLoopElement loop) {
        super(frame, loop);
    }

    /**
     * Create table with specified frame.
     * @param frame a DocEditor instance.
     * @param doc a XDoc instance.
     */
    public TableShape(DocEditor frame, XDoc doc) {
        this(frame, new CountLoopElement(doc));
    }

    /**
     * The copy gets a clone of the element rather than this shape's own element.
     */
    protected CanvasElement createCopy() {
        return new TableShape(frame, (CountLoopElement) element.clone());
    }

    protected String getTypeName() {
        return "for";
    }

}
