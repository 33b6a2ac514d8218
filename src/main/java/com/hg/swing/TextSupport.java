/*
 * Wires a text component to a popup menu whose actions call its own cut, copy, paste and
 * select-all, and to an UndoManager fed by every undoable edit of its document, with Ctrl+Z bound
 * to that manager under the action key "undo".
 */
package com.hg.swing;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 * Adds the usual editing support to a text field: a cut, copy, paste and select-all popup menu,
 * and undo on Ctrl+Z.
 */
public class TextSupport {
  public static void install(final JTextComponent text) {
    JPopupMenu menu = new JPopupMenu();
    menu.add(new AbstractAction("剪切") {
      public void actionPerformed(ActionEvent e) {
        text.cut();
      }
    });
    menu.add(new AbstractAction("复制") {
      public void actionPerformed(ActionEvent e) {
        text.copy();
      }
    });
    menu.add(new AbstractAction("粘贴") {
      public void actionPerformed(ActionEvent e) {
        text.paste();
      }
    });
    menu.addSeparator();
    menu.add(new AbstractAction("全选") {
      public void actionPerformed(ActionEvent e) {
        // Focus is requested first because a text component shows its selection only while
        // focused.
        text.requestFocusInWindow();
        text.selectAll();
      }
    });
    text.setComponentPopupMenu(menu);

    // Edits are recorded only for the document the component has now.
    final UndoManager undo = new UndoManager();
    text.getDocument().addUndoableEditListener(new UndoableEditListener() {
      public void undoableEditHappened(UndoableEditEvent e) {
        undo.addEdit(e.getEdit());
      }
    });
    // This is the focused input map, so Ctrl+Z undoes only while this component has focus.
    text.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), "undo");
    text.getActionMap().put("undo", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        try {
          // An empty history does nothing; any CannotUndoException is swallowed.
          if (undo.canUndo()) {
            undo.undo();
          }
        }
        catch (CannotUndoException ex) {
        }
      }
    });
  }
}
