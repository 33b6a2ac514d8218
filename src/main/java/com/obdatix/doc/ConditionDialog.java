/*
 * Provides a non-modal dialog that edits conditional rules for one visual property of the
 * document's active target and writes them back as a single case expression. The top toggle
 * buttons pick the property, which is stored in currentProperty, and swap the editor of the result
 * column to suit it. The second toolbar appends, inserts and deletes rows in a MapTableModel whose
 * row maps use the keys var, rela, val and attVal. applyConditions turns those rows into the
 * expression and sends it to either a text property or a shape property of the target.
 */
package com.obdatix.doc;

import com.hg.sql.SqlText;
import com.hg.swing.ColorButton;
import com.hg.swing.EditableComboBox;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.hg.swing.MapTableModel;
import com.hg.swing.Resource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

import com.talvezo.util.AttrUtil;
import com.talvezo.util.TextUtils;

public class ConditionDialog extends InputDialog {
	private JTable conditionTable;
	private MapTableModel conditionModel;
	/**
	 * Parallel to propertyLabels: entry i of each array describes the same toggle button, so both
	 * arrays must keep the same length and order.
	 */
	private String[] propertyNames = new String[] { "fillColor", "fillImg", "color", "strokeImg", "fontColor",
			"backColor", "visible" };
	private String[] propertyLabels = new String[] { "填充色", "填充图", "边框色", "边框图", "字体颜色", "字体背景色", "显示" };
	/**
	 * The constructor ends by clicking the first toggle button, so this initial value is replaced
	 * by "fillColor" before the user can apply anything.
	 */
	private String currentProperty = "class";
	private DocEditor ownerDoc;

	public ConditionDialog(DocEditor ownerDoc) {
		this.ownerDoc = ownerDoc;
		setTitle("条件属性");
		OverflowToolBar toolbar = new OverflowToolBar("工具条");
		toolbar.setRollover(true);
		// switch the value editor to match the chosen property
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The button's name was set from propertyNames when it was created, so it is the
				// property key itself and not the Chinese label.
				ConditionDialog.this.currentProperty = ((JToggleButton) e.getSource()).getName();
				JComponent comp;
				// The two image properties get an image picker, "visible" gets a true/false combo
				// box, and every other property gets a colour button that starts at black.
				if (ConditionDialog.this.currentProperty.equals("fillImg")
						|| ConditionDialog.this.currentProperty.equals("strokeImg")) {
					comp = new ImageSelectPanel(ConditionDialog.this.ownerDoc);
				} else if (ConditionDialog.this.currentProperty.equals("visible")) {
					EditableComboBox cbo = new EditableComboBox();
					cbo.addItem("true");
					cbo.addItem("false");
					comp = cbo;
				} else {
					comp = new ColorButton(Color.BLACK);
				}
				// Column 3 is attVal. A new editor replaces the previous one on each switch, so
				// values already in the rows stay as they were and only new edits use the new
				// component.
				ConditionDialog.this.conditionTable.getColumnModel().getColumn(3)
						.setCellEditor(new FormCellEditor(new FormField("", "", comp)));
			}
		};
		ButtonGroup group = new ButtonGroup();
		// Only the first button starts selected, which matches the state produced by the click at
		// the end of the constructor.
		for (int i = 0; i < this.propertyNames.length; i++) {
			JToggleButton button = new JToggleButton(this.propertyLabels[i]);
			button.setName(this.propertyNames[i]);
			button.setSelected((i == 0));
			group.add(button);
			button.addActionListener(l);
			toolbar.add(button);
		}
		getContentPane().add(toolbar, "North");
		JToolBar bar = new JToolBar("工具条");
		bar.setRollover(true);
		JButton button2 = new JButton(Resource.getIcon("appendRow"));
		button2.setToolTipText("添加条件");
		button2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ConditionDialog.this.appendCondition();
			}
		});
		bar.add(button2);
		button2 = new JButton(Resource.getIcon("addRow"));
		button2.setToolTipText("插入条件");
		button2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ConditionDialog.this.insertCondition();
			}
		});
		bar.add(button2);
		button2 = new JButton(Resource.getIcon("delRow"));
		button2.setToolTipText("删除条件");
		button2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ConditionDialog.this.deleteCondition();
			}
		});
		bar.add(button2);
		button2 = new JButton(Resource.getIcon("ok"));
		button2.setText("应用");
		button2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ConditionDialog.this.applyConditions();
			}
		});
		bar.add(button2);
		JPanel panel = new JPanel(new BorderLayout());
		com.hg.swing.EditableComboBox op = new com.hg.swing.EditableComboBox();
		op.addItem("=");
		op.addItem(">");
		op.addItem(">=");
		op.addItem("<");
		op.addItem("<=");
		op.addItem("!=");
		// The first array gives the keys under which each row map stores its cells, and
		// applyConditions reads the same keys; the second array gives the visible headers. The
		// list of rows starts empty.
		this.conditionModel = new MapTableModel(new String[] { "var", "rela", "val", "attVal" },
				new String[] { "变量", "关系", "值", "属性值" }, null, new ArrayList<HashMap<String, Object>>());
		this.conditionTable = new JTable(this.conditionModel);
		this.conditionTable.setRowHeight(24);
		// 0 is JTable.AUTO_RESIZE_OFF, so the preferred column widths set below are kept and a
		// wide table scrolls instead of squeezing its columns.
		this.conditionTable.setAutoResizeMode(0);
		this.conditionTable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(op));
		TableColumn column = this.conditionTable.getColumnModel().getColumn(0);
		column.setPreferredWidth(160);
		InputField fld = new InputField();
		// The variable column and the value column each get their own InputField with a completion
		// listener built from the owning document.
		fld.addKeyListener(CompletionKeyListener.forDoc(ownerDoc));
		column.setCellEditor(new FormCellEditor(new FormField("", "", fld)));
		column = this.conditionTable.getColumnModel().getColumn(2);
		fld = new InputField();
		fld.addKeyListener(CompletionKeyListener.forDoc(ownerDoc));
		column.setCellEditor(new FormCellEditor(new FormField("", "", fld)));
		column.setPreferredWidth(100);
		this.conditionTable.getColumnModel().getColumn(3).setPreferredWidth(160);
		panel.add(bar, "North");
		panel.add(new JScrollPane(this.conditionTable), "Center");
		getContentPane().add(panel, "Center");
		setSize(560, 380);
		centerOnScreen();
		setModal(false);
		((JToggleButton) toolbar.getComponent(0)).doClick();
	}

	// builds a "{%case when ... then ... end%}" expression from the table rows
	protected void applyConditions() {
		// a value picked in a cell editor reaches the rows only when the edit stops
		if (this.conditionTable.isEditing())
			this.conditionTable.getCellEditor().stopCellEditing();
		List conditions = this.conditionModel.rows;
		StringBuffer js = new StringBuffer();
		// With no rows the expression stays empty, and the empty string is still written to the
		// property below.
		if (conditions.size() > 0) {
			js.append("{%case ");
			for (int i = 0; i < conditions.size(); i++) {
				// Example: a row with var "{%age%}", rela ">", val "18" and attVal "red" becomes "
				// when age>18 then " followed by the quoted form of "red".
				HashMap map = (HashMap) conditions.get(i);
				String variable = AttrUtil.getString(map, "var", "");
				// The "{%" and "%}" markers are stripped because every condition is nested inside
				// the single outer "{%case ... end%}" block.
				if (variable.indexOf("{%") >= 0)
					variable = TextUtils.replaceAll2(variable, new String[] { "{%", "%}" }, new String[] { "", "" });
				// A blank variable and a blank value both default to "1" and a blank relation
				// defaults to "=", so an empty row becomes "when 1=1", which always matches.
				if (variable.trim().length() == 0)
					variable = "1";
				String relation = AttrUtil.getString(map, "rela", "");
				if (relation.length() == 0)
					relation = "=";
				String value = AttrUtil.getString(map, "val", "");
				if (value.trim().length() == 0)
					value = "1";
				String result = AttrUtil.getString(map, "attVal", "");
				result = SqlText.quote(result);
				js.append(" when ").append(variable).append(relation).append(value).append(" then ").append(result);
			}
			js.append(" end%}");
		}
		ContainerItem item = this.ownerDoc.getActiveTarget();
		// The two text-colour properties go through applyTextProperty. The other properties are
		// set on the shape, which is then shown again through showTarget. The key is prefixed with
		// ":" in both cases.
		if (this.currentProperty.equals("fontColor") || this.currentProperty.equals("backColor")) {
			item.applyTextProperty(":" + this.currentProperty, js.toString());
		} else {
			item.setShapeProperty(":" + this.currentProperty, js.toString());
			this.ownerDoc.showTarget(item, true);
		}
	}

	protected void insertCondition() {
		// The new row goes before the selected row, or at the top when nothing is selected.
		int index = this.conditionTable.getSelectedRow();
		if (index < 0)
			index = 0;
		this.conditionModel.rows.add(index, new HashMap<>());
		// Selecting index + 1 keeps the row that was selected before, which has moved down by one.
		// Example: with row 2 selected, the new row takes index 2 and the selection moves to row
		// 3.
		if (this.conditionModel.rows.size() > 1)
			this.conditionTable.setRowSelectionInterval(index + 1, index + 1);
		// The rows list is changed directly and no model event is fired, so updateUI is what makes
		// the table show the change.
		this.conditionTable.updateUI();
	}

	protected void deleteCondition() {
		int rows = this.conditionTable.getSelectedRowCount();
		int[] selected = this.conditionTable.getSelectedRows();
		// getSelectedRows returns indices in ascending order, so removing from the last one back
		// keeps the indices still to be removed valid.
		for (int i = rows - 1; i >= 0; i--) {
			if (this.conditionModel.rows.size() > 0)
				this.conditionModel.rows.remove(selected[i]);
		}
		// After a delete, the selection resets to the first remaining row if one exists.
		if (this.conditionModel.rows.size() > 0)
			this.conditionTable.setRowSelectionInterval(0, 0);
		this.conditionTable.updateUI();
	}

	protected void appendCondition() {
		// The new row goes right after the selected row, or at the end when the table is empty or
		// no row is selected.
		if (this.conditionModel.rows.size() == 0 || this.conditionTable.getSelectedRow() < 0)
			this.conditionModel.rows.add(new HashMap<>());
		else
			this.conditionModel.rows.add(this.conditionTable.getSelectedRow() + 1, new HashMap<>());
		this.conditionTable.updateUI();
	}
}
