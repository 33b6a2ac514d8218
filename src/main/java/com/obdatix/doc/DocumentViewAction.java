/*
 * Button panel tied to a document editor; before each action it sets its text to the name the
 * editor gives for index 1.
 */
package com.obdatix.doc;

import com.hg.swing.FieldButtonPanel;

/**
 * 文档的查看动作。
 */
public class DocumentViewAction extends FieldButtonPanel {
  private DocEditor owner;

  /**
   * 构造器。
   */
  public DocumentViewAction(DocEditor owner) {
    this.owner = owner;
  }

  /**
   * 执行动作前。
   */
  protected void beforeAction() {
    String name = owner.getNameFor(1);
    // A null name leaves the current text unchanged.
    if (name != null) {
      setText(name);
    }
  }
}
