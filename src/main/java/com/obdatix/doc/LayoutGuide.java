package com.obdatix.doc;

import com.hg.doc.outline.BaseItem;
import com.hg.doc.outline.ElementItem;
import com.hg.doc.outline.OutlineNode;
import com.hg.swing.ErrorDialog;
import com.talvezo.util.HgException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A layout guide of the designer, one per layout kind (DocEditor.getViewer: 0 list, 1 group
 * detail, 2 crosstab, 3 paged list, 4 table list, 5 group table, 6 cross table). It shows the
 * properties of the data element being laid out, in the import wizard's layout step or in a
 * dialog of its own, and binds grid tables to a data set.
 */
public class LayoutGuide {
	private DocEditor editor;
	private PropertyPanel properties;
	private CanvasElement source;

	public LayoutGuide(DocEditor editor) {
		this.editor = editor;
		properties = new PropertyPanel(editor);
	}

	/**
	 * The element the guide lays out; a list without content gets a line of its source's fields,
	 * and a table list's data cell (DataItem of its rowHolder) a column per field: the field's name
	 * in the row above the cell, the field in the cell's row.
	 */
	public void setSource(CanvasElement source) {
		this.source = source;
		if (source instanceof TableDataSource && source.getPlainText().trim().length() == 0) {
			source.setPlainText(fieldsText(source));
		}
		if (source instanceof DataItem && ((DataItem) source).rowHolder != null) {
			TableEditor2 table = ((DataItem) source).rowHolder;
			ArrayList fields = fields(source);
			table.ensureColumns(fields.size());
			for (int j = 0; j < fields.size(); j++) {
				table.setCellValue(0, j, fields.get(j).toString());
				table.setCellValue(1, j, ((BaseItem) fields.get(j)).text());
			}
		}
		properties.refreshProperties(source);
	}

	/** A grid table whose selected cell takes the rows of data set setName. */
	public void bindSource(TableEditor2 table, String setName) {
		table.cells[table.selectionStart.x][table.selectionStart.y].dataSet = setName;
		setSource(table);
	}

	public JComponent getComponent() {
		return properties.rootPanel;
	}

	/** Lays the element out again after its properties changed. */
	public void refresh() {
		if (source != null) {
			// refresh() puts the element at its model position; it stays where the view placed it
			java.awt.Point at = source.getLocation();
			source.refresh();
			source.setLocation(at);
			source.repaint();
		}
		editor.refreshView();
	}

	/** The fields of a data element as the outline lists them (字段), each as its dragged text. */
	private String fieldsText(CanvasElement element) {
		StringBuffer b = new StringBuffer();
		ArrayList fields = fields(element);
		for (int j = 0; j < fields.size(); j++) {
			b.append(j > 0 ? " " : "").append(((BaseItem) fields.get(j)).text());
		}
		return b.toString();
	}

	/** The outline items of a data element's fields (字段). */
	private ArrayList fields(CanvasElement element) {
		ArrayList items = new ArrayList();
		try {
			ArrayList groups = new ElementItem(editor, element).children();
			for (int i = 0; i < groups.size(); i++) {
				OutlineNode group = (OutlineNode) groups.get(i);
				if (group.toString().equals("字段")) {
					ArrayList fields = ((BaseItem) group.getUserObject()).children();
					for (int j = 0; j < fields.size(); j++) {
						items.add(((OutlineNode) fields.get(j)).getUserObject());
					}
				}
			}
		} catch (HgException e) {
			ErrorDialog.show(editor, e);
		}
		return items;
	}

	/** Opens the guide on a table of the document. */
	public void apply(TableEditor2 table) {
		show(table);
	}

	/** Opens the guide on an element in a modal dialog; closing it lays the element out again. */
	public void show(CanvasElement element) {
		setSource(element);
		final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(editor), "布局向导");
		dialog.setModal(true);
		JButton ok = new JButton("确定");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(ok);
		dialog.getContentPane().add(properties.rootPanel, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.setSize(420, 560);
		dialog.setLocationRelativeTo(editor);
		dialog.setVisible(true);
		dialog.getContentPane().remove(properties.rootPanel);
		dialog.dispose();
		refresh();
	}
}
