/*
 * Pairs a small toolbar with a text input for one canvas element: setTarget copies the element's
 * text into the input, the OK button writes the input back, and the refresh button reloads the
 * element's text, discarding unsaved edits.
 */
package com.obdatix.doc;

import com.hg.swing.ActionBase;
import com.hg.swing.ColorEditor;
import com.hg.swing.Resource;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class TextEditPanel extends JPanel {
	private ColorEditor editor;
	CanvasElement target;

	public TextEditPanel(DocEditor d) {
		JToolBar bar = new JToolBar("编辑文本");
		bar.setRollover(true);

		// 更新按钮
		JButton button = new JButton(Resource.getIcon("ok"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyText();
			}
		});
		button.setToolTipText("确定");
		bar.add(button);

		// 复位按钮
		button = new JButton("", Resource.getIcon("refresh"));
		button.addActionListener(new ActionBase(this) {
			public void actionPerformed(ActionEvent e) {
				if (target != null)
					setTarget(target);
			}
		});
		button.setToolTipText("刷新");
		bar.add(button);

		// 文字面板
		editor = new InputPanel(d);
		setLayout(new BorderLayout());
		add(bar, BorderLayout.NORTH);
		add(editor, BorderLayout.CENTER);
	}

	protected void applyText() {
		if (target != null) {
			target.setText(editor.getText());
		}
	}

	public void setTarget(CanvasElement c) {
		target = c;
		// c is dereferenced here, so it must not be null; it is kept for later apply and refresh.
		editor.setText(c.getText());
	}
}
