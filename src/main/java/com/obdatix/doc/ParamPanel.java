package com.obdatix.doc;

import com.hg.swing.EditableText;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.talvezo.util.XmlUtil;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The parameter values of a sub-document in the property panel: one input per parameter of the
 * embedded document. Its value (the "param" attribute) is one "name=value" line per parameter,
 * the value attribute-encoded (as GShape.getDocument writes it).
 */
public class ParamPanel extends JPanel implements EditableText {
	private com.hg.swing.ParamPanel form = new com.hg.swing.ParamPanel();

	public ParamPanel(DocEditor editor) {
		super(new BorderLayout());
		add(new JScrollPane(form), BorderLayout.CENTER);
	}

	/** One input per parameter (a list of NamedValue), each starting with its default value. */
	public void setParams(List params) {
		form.items.clear();
		for (int i = 0; i < params.size(); i++) {
			NamedValue nv = (NamedValue) params.get(i);
			form.addField(new FormField(nv.name, nv.getDisplayName(), new InputField(nv.value)));
		}
		form.build();
	}

	public com.hg.swing.ParamPanel getFormPanel() {
		return form;
	}

	public String getValue() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < form.items.size(); i++) {
			FormField f = (FormField) form.items.get(i);
			if (buf.length() > 0) {
				buf.append("\n");
			}
			buf.append(f.name).append("=").append(XmlUtil.attEncode(f.getValue()));
		}
		return buf.toString();
	}

	/** Sets the inputs from "name=value" lines; names without an input are ignored. */
	public void setValue(String value) {
		String[] lines = value == null ? new String[0] : value.split("\n");
		for (int i = 0; i < lines.length; i++) {
			int k = lines[i].indexOf('=');
			FormField f = k > 0 ? form.getField(lines[i].substring(0, k)) : null;
			if (f != null) {
				f.setValue(XmlUtil.attDecode(lines[i].substring(k + 1)));
			}
		}
	}
}
