package com.obdatix.doc;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

/**
 * Completion list for expressions: after "#" or "." (or Ctrl+1) it offers the parameter and data
 * set names of the current document; the chosen name is typed into the text component or the
 * container the popup was opened on.
 */
public class CompletionPopup extends JPopupMenu {
	private DocEditor editor;
	private JList list = new JList();
	private Component target;

	public CompletionPopup(DocEditor editor) {
		this.editor = editor;
		add(new JScrollPane(list));
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					choose();
				}
			}
		});
		list.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					choose();
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					setVisible(false);
				}
			}
		});
	}

	/**
	 * Shows the names at x, y of the component. The text typed so far is the prefix: after its last
	 * "." or "#" only names starting with the rest are listed.
	 */
	public void showCompletion(Component c, String prefix, int x, int y) {
		target = c;
		String start = prefix;
		int k = Math.max(prefix.lastIndexOf('.'), prefix.lastIndexOf('#'));
		if (k >= 0) {
			start = prefix.substring(k + 1);
		}
		ArrayList names = new ArrayList();
		DocumentView view = editor.getCurrentPanel();
		if (view != null) {
			XDoc doc = view.saveDocument();
			for (int i = 0; i < doc.params.size(); i++) {
				names.add(((NamedValue) doc.params.get(i)).name);
			}
			for (Iterator it = doc.rowSetMap.keySet().iterator(); it.hasNext();) {
				names.add(String.valueOf(it.next()));
			}
		}
		ArrayList shown = new ArrayList();
		for (int i = 0; i < names.size(); i++) {
			if (((String) names.get(i)).startsWith(start)) {
				shown.add(((String) names.get(i)).substring(start.length()));
			}
		}
		if (shown.isEmpty()) {
			return;
		}
		list.setListData(shown.toArray());
		list.setSelectedIndex(0);
		show(c, x, y);
		list.requestFocus();
	}

	private void choose() {
		Object value = list.getSelectedValue();
		setVisible(false);
		if (value == null) {
			return;
		}
		if (target instanceof JTextComponent) {
			((JTextComponent) target).replaceSelection(value.toString());
		} else if (target instanceof ContainerItem) {
			((ContainerItem) target).insertText(value.toString());
		}
		target.requestFocus();
	}
}
