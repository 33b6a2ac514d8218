package com.hg.mgr;

import com.hg.swing.ErrorDialog;
import com.hg.swing.XmlTreePanel;
import com.hg.swing.tree.AttributeNode;
import com.hg.swing.tree.AttributeUserObject;
import com.hg.swing.tree.DocTreeNode;
import com.talvezo.util.UrlStream;
import com.talvezo.util.XmlUtil;

import java.awt.BorderLayout;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.ccil.cowan.tagsoup.Parser;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * A modal viewer of the DOM tree of a table's data file, shared by the table dialogs: the field
 * below the tree shows the XPath of the selected node, for the row and field mappings. Set "url"
 * (and "charset", "type") before showing it.
 */
public class XmlDomForm extends JDialog {
	private static XmlDomForm instance;
	private HashMap values = new HashMap();
	private XmlTreePanel treePanel = new XmlTreePanel();
	private JTextField pathField = new JTextField();

	private XmlDomForm() {
		setTitle("XML树");
		setModal(true);
		pathField.setEditable(false);
		getContentPane().add(treePanel, BorderLayout.CENTER);
		getContentPane().add(pathField, BorderLayout.SOUTH);
		treePanel.tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				Object node = e.getPath().getLastPathComponent();
				Object user = node instanceof DocTreeNode ? ((DocTreeNode) node).getUserObject() : null;
				if (user instanceof AttributeNode) {
					pathField.setText(((AttributeNode) user).element.getPath());
				} else if (user instanceof AttributeUserObject) {
					pathField.setText(((AttributeUserObject) user).attribute.getPath());
				}
			}
		});
		setSize(500, 500);
		setLocationRelativeTo(null);
	}

	public static XmlDomForm getInstance() {
		if (instance == null) {
			instance = new XmlDomForm();
		}
		return instance;
	}

	/** Sets "type" (XML or HTML), "url" or "charset". */
	public void setValue(String key, String value) {
		values.put(key, value);
	}

	/** Showing reads the document at "url" (in "charset" when set) into the tree. */
	public void setVisible(boolean visible) {
		if (visible) {
			try {
				treePanel.setDocument(read());
				pathField.setText("");
			} catch (Exception e) {
				ErrorDialog.show(this, e);
				return;
			}
		}
		super.setVisible(visible);
	}

	private Document read() throws Exception {
		String url = (String) values.get("url");
		String charset = (String) values.get("charset");
		if ("HTML".equals(values.get("type"))) {
			Parser parser = new Parser();
			parser.setFeature(Parser.namespacesFeature, false);
			InputStream in = new UrlStream(url).openStream();
			try {
				return charset == null || charset.length() == 0 ? new SAXReader(parser).read(in, url)
						: new SAXReader(parser).read(new InputStreamReader(in, charset), url);
			} finally {
				in.close();
			}
		}
		if (charset == null || charset.length() == 0) {
			return XmlUtil.read(url);
		}
		InputStream in = new UrlStream(url).openStream();
		try {
			return XmlUtil.createSAXReader().read(new InputStreamReader(in, charset), url);
		} finally {
			in.close();
		}
	}
}
