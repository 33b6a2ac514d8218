package com.hg.mgr.builder;

import com.hg.data.Field;
import com.hg.swing.BaseDialog;
import com.hg.swing.EditableComboBox;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 交叉分析: the user picks the row fields, the column fields, a value field and an aggregate of
 * a query's result, and buildSql groups the query by them:
 * "select R, C, SUM(V) from (query) t group by R, C order by R, C".
 */
public class ViewBuilderDialog extends BaseDialog {
	private String sql;
	private JList rowList;
	private JList columnList;
	private EditableComboBox valueCombo = new EditableComboBox();
	private EditableComboBox aggregateCombo = new EditableComboBox();

	/**
	 * @param fields the result's fields, Field objects
	 */
	public ViewBuilderDialog(String sql, ArrayList fields) {
		this.sql = sql;
		String[] names = new String[fields.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((Field) fields.get(i)).name;
			valueCombo.addItem(names[i]);
		}
		rowList = new JList(names);
		columnList = new JList(names);
		aggregateCombo.addItem("SUM");
		aggregateCombo.addItem("COUNT");
		aggregateCombo.addItem("AVG");
		aggregateCombo.addItem("MAX");
		aggregateCombo.addItem("MIN");
		JPanel lists = new JPanel(new GridLayout(1, 2));
		lists.add(titled(new JScrollPane(rowList), "行字段"));
		lists.add(titled(new JScrollPane(columnList), "列字段"));
		JPanel value = new JPanel();
		value.add(titled(valueCombo, "值字段"));
		value.add(titled(aggregateCombo, "统计"));
		JPanel center = new JPanel(new BorderLayout());
		center.add(lists, BorderLayout.CENTER);
		center.add(value, BorderLayout.SOUTH);
		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setTitle("交叉分析");
		setModal(true);
		setSize(420, 360);
		centerOnScreen();
	}

	private static JPanel titled(java.awt.Component c, String title) {
		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(BorderFactory.createTitledBorder(title));
		p.add(c, BorderLayout.CENTER);
		return p;
	}

	/** The grouped query over the chosen fields; without any row or column field, the query itself. */
	public String buildSql() {
		StringBuffer group = new StringBuffer();
		List picked = new ArrayList(rowList.getSelectedValuesList());
		picked.addAll(columnList.getSelectedValuesList());
		for (int i = 0; i < picked.size(); i++) {
			if (!containsName(group, (String) picked.get(i))) {
				group.append(group.length() > 0 ? ", " : "").append(picked.get(i));
			}
		}
		if (group.length() == 0) {
			return sql;
		}
		return "select " + group + ", " + aggregateCombo.getSelectedItem() + "("
				+ valueCombo.getSelectedItem() + ")\n  from (" + sql + ") t\n group by " + group
				+ "\n order by " + group;
	}

	private static boolean containsName(StringBuffer list, String name) {
		String[] names = list.toString().split(", ");
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return true;
			}
		}
		return false;
	}
}
