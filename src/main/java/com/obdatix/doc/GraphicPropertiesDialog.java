package com.obdatix.doc;

import com.hg.swing.BaseDialog;
import com.hg.swing.ColorButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Alternating row colours ("隔行变色") of the active shape: the odd-row colour becomes the fill
 * colour, the even-row colour the second fill colour, and the fill expression is marked "$rows"
 * so a later manual colour pick keeps it.
 */
public class GraphicPropertiesDialog extends BaseDialog {
	private DocEditor editor;
	private ColorButton oddButton;
	private ColorButton evenButton;

	public GraphicPropertiesDialog(DocEditor editor) {
		this.editor = editor;
		setTitle("隔行变色");
		setModal(true);
		Element2 element = target().element;
		oddButton = new ColorButton(element.fillColor != null ? element.fillColor : Color.WHITE);
		evenButton = new ColorButton(element.fillColor2 != null ? element.fillColor2 : new Color(0xEEEEEE));
		JPanel panel = new JPanel(new GridLayout(2, 2, 8, 8));
		panel.add(new JLabel("奇数行"));
		panel.add(oddButton);
		panel.add(new JLabel("偶数行"));
		panel.add(evenButton);
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		pack();
		centerOnScreen();
	}

	private CanvasElement target() {
		return (CanvasElement) editor.getActiveTarget();
	}

	/** Shows the dialog; on OK the colours go to the active shape. */
	public void showDialog() {
		setVisible(true);
		if (accepted) {
			CanvasElement shape = target();
			shape.setFillColor(oddButton.getColor());
			shape.setFillColor2(evenButton.getColor());
			shape.element.fillColorExpr = "$rows";
			editor.showTarget(shape, true);
		}
	}
}
