/*
 * Key listener for text components that inserts the closing partner of a typed opening character
 * and opens a completion popup when '.' is typed or Ctrl+1 is pressed. attach and forDoc give
 * every component the listener tied to one DocEditor, which is handed to each CompletionPopup. Any
 * exception while typing is printed and otherwise ignored.
 */
package com.obdatix.doc;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/*
 * 自动补全括号、引号等成对字符，输入'.'或Ctrl+1时弹出提示
 */
public class CompletionKeyListener implements KeyListener {
	/**
	 * Listener shared by consecutive forDoc calls for the same editor; a different editor gets a
	 * new listener, so every attached component keeps the editor it was attached with.
	 */
	private static CompletionKeyListener instance;
	private DocEditor doc;

	public static CompletionKeyListener forDoc(DocEditor doc) {
		if (instance == null || instance.doc != doc) {
			instance = new CompletionKeyListener();
		}
		instance.doc = doc;
		return instance;
	}

	public void keyTyped(KeyEvent e) {
		try {
			char c = 0;
			int caretPos = 0;
			JTextComponent tp;
			if (e.getSource() instanceof JTextComponent) {
				tp = (JTextComponent) e.getSource();
				c = e.getKeyChar();
				caretPos = tp.getCaretPosition();
				// Openers and closers are matched by index in the two strings, so '(' at index 6
				// yields ')' and '<' at index 4 yields '>'.
				if ("#%'\"<{([\u3016\u3010\u300a\uff08".indexOf(c) >= 0) {
					if (tp.getSelectedText() != null
							&& tp.getSelectedText().length() > 0) {
						// A selection is deleted first, so the pair is inserted where the
						// selection began.
						caretPos = tp.getSelectionStart();
						tp.replaceSelection("");
						tp.setCaretPosition(caretPos);
					}
					if (tp instanceof JTextArea) {
						((JTextArea) tp).insert(
								String.valueOf("#%'\">})]\u3017\u3011\u300b\uff09".charAt("#%'\"<{([\u3016\u3010\u300a\uff08"
										.indexOf(c))), caretPos);
					} else { // 其它文本组件
						String val = tp.getText();
						// Components other than JTextArea have their whole text rebuilt with the
						// closer spliced in at the caret.
						tp.setText(val.substring(0, caretPos)
								+ "#%'\">})]\u3017\u3011\u300b\uff09".charAt("#%'\"<{([\u3016\u3010\u300a\uff08".indexOf(c))
								+ val.substring(caretPos));
					}
					// The caret goes back in front of the closer, so the typed opener is inserted
					// before it and the caret ends up between the two.
					tp.setCaretPosition(caretPos);
				} else {
					if (c == '.') {// 提示函数
						Point caretInPanel = tp.getCaret()
								.getMagicCaretPosition();
						// With no stored caret point the popup falls back to the component's
						// top-left corner.
						if (caretInPanel == null) {
							caretInPanel = new Point(0, 0);
						}
						CompletionPopup pop = new CompletionPopup(doc);
						// Passes the text up to the caret; adding the font size to y places the
						// popup below the current line.
						pop.showCompletion(tp, tp.getText(0, caretPos), caretInPanel.x,
								caretInPanel.y + tp.getFont().getSize());
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void keyPressed(KeyEvent e) {
		if (e.getSource() instanceof JTextComponent) {
			JTextComponent tp = (JTextComponent) e.getSource();
			if (e.isControlDown() && e.getKeyChar() == '1') {// 提示函数
				Point caretInPanel = tp.getCaret().getMagicCaretPosition();
				if (caretInPanel == null) {
					caretInPanel = new Point(0, 0);
				}
				CompletionPopup pop = new CompletionPopup(doc);
				// Unlike the '.' case, the popup gets only "." instead of the text before the
				// caret.
				pop.showCompletion(tp, ".", caretInPanel.x, caretInPanel.y
						+ tp.getFont().getSize());
			}
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public static void attach(DocEditor doc, JTextComponent com) {
		com.addKeyListener(CompletionKeyListener.forDoc(doc));
	}
}
