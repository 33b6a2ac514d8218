package com.obdatix.doc;

/**
 * Canvas element for a switch node, typed "switch". Copies are built on model.clone().
 */
public class SwitchView
    extends CanvasElement {
  public SwitchView(DesignerWindow window, SwitchNode node) {
    super(window, node);
  }

  public SwitchView(DesignerWindow window, XDoc doc) {
    this(window, new SwitchNode(doc));
  }

  protected CanvasElement createCopy() {
    CanvasElement copy = new SwitchView(window, (SwitchNode) model.clone());
    return copy;
  }

  protected String getTypeName() {
    return "switch";
  }
}
