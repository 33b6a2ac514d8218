package com.obdatix.doc;

/**
 * Canvas shape whose content is a CountLoopElement, written under the "for" tag.
 */
public class TableShape extends CanvasElement {

    /**
     * Create table with content & designer.
     * @param editor a DocEditor instance.
     * @param loop a CountLoopElement instance.
     */
    public TableShape(DocEditor editor, CountLoopElement loop) {
        super(editor, loop);
    }

    /**
     * Create table with specified designer.
     * @param editor a DocEditor instance.
     * @param doc a XDoc instance.
     */
    public TableShape(DocEditor editor, XDoc doc) {
        this(editor, new CountLoopElement(doc));
    }

    /**
     * The copy gets a clone of the content rather than this shape's own element.
     */
    protected CanvasElement copy() {
        return new TableShape(designer, (CountLoopElement) content.clone());
    }

    protected String getTagName() {
        return "for";
    }

}
