package com.obdatix.doc;

/**
 * Canvas element for a switch node, typed "switch". Copies are built on element.clone().
 */
public class SwitchView
    extends CanvasElement {
  public SwitchView(DocEditor frame, SwitchNode node) {
    super(frame, node);
  }

  public SwitchView(DocEditor frame, XDoc doc) {
    this(frame, new SwitchNode(doc));
  }

  protected CanvasElement createCopy() {
    CanvasElement copy = new SwitchView(frame, (SwitchNode) element.clone());
    return copy;
  }

  protected String getTypeName() {
    return "switch";
  }
}
