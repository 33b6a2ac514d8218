/*
 * Shows one DocumentView's scroll pane filling a BorderLayout panel and lets that view be
 * replaced, carrying the old view's ruler over to the new one.
 */
package com.obdatix.doc;

import java.awt.BorderLayout;

import javax.swing.JComponent;

public class DocViewPanel extends JComponent {
    private DocumentView editor;

    public DocViewPanel(DocumentView editor) {
        super();
        this.editor = editor;
        setLayout(new BorderLayout());
        add(this.editor.getScrollPane(), BorderLayout.CENTER);
    }

    public DocumentView getEditor() {
        return editor;
    }

    public void setEditor(DocumentView editor) {
        removeAll();
        // With no previous view, the new view's ruler becomes null.
        EmbedDocShape rs = null;
        if (this.editor != null)
            rs = this.editor.ruler;
        this.editor = editor;
        this.editor.ruler = rs;
        add(this.editor.getScrollPane(), BorderLayout.CENTER);
        repaint();
    }
}
