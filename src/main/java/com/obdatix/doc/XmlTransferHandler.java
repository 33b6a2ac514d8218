/*
 * Drag and drop for a DocTree that shows an XML document. createTransferable turns the selected
 * element and attribute nodes into expression strings chosen by the owning XmlEditPane's selected
 * type. When that pane is editable, it also adds detached copies under a new xml root and records
 * the dragged tree nodes in selectedNodes. importData drops the copies under the currently
 * selected node through insertElement, which clears selectedNodes entries that the drop lands
 * inside. exportDone then removes the remaining originals after a MOVE and clears selectedNodes.
 */
package com.obdatix.doc;

import com.hg.swing.MultiTransferable;
import com.hg.swing.tree.AttributeNode;
import com.hg.swing.tree.AttributeUserObject;
import com.hg.swing.tree.DocTree;
import com.hg.swing.tree.DocTreeNode;
import com.talvezo.util.TextUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * XmlTransferHandler: transferHandler class to import/export XML data via Drag&Drop
 *
 */
public class XmlTransferHandler extends TransferHandler {
    /**
     * State shared by the steps of one drag: set by createTransferable, pruned by insertElement,
     * then used and cleared by exportDone; null means nothing is removed.
     */
    private DocTreeNode [] selectedNodes;
    /**
     * Flavor carrying a dom4j Element; canImport and importData compare by identity, so only this
     * exact instance matches.
     */
    public static final DataFlavor elementFlavor = new DataFlavor(org.dom4j.Element.class, "dom4jElement");
    private XmlEditPane getTreeOwner(DocTree tree){
        // The tree must be nested exactly five containers below its XmlEditPane, or the cast
        // fails.
        return (XmlEditPane)tree.getParent().getParent().getParent().getParent().getParent();
    }
	public boolean canImport(javax.swing.JComponent comp, DataFlavor [] transferFlavors) {
        // Drops are refused outright on a non-editable pane, whatever the flavors.
        if (!getTreeOwner((DocTree)comp).isEditable()) return false;
        for(int i = 0; i < transferFlavors.length; i ++)
            if (transferFlavors[i] == elementFlavor) return true;
        return false;
	}

	protected Transferable createTransferable(JComponent c) {
		if (c instanceof DocTree) {
            DocTree tree = (DocTree)c;
            XmlEditPane treePane=getTreeOwner(tree);
			TreePath [] selectedPaths = tree.getSelectionPaths();
			if (selectedPaths != null) {
                // The pane's selected type picks the expression built for each node; formats holds
                // one string per selected path and buf joins them with newlines.
                String valueallowed=treePane.getSelectedType();
				DocTreeNode node;
				Attribute attr;
				Element elt;
				String path;
				StringBuffer buf;
				String [] formats;
				formats = new String[selectedPaths.length];
				buf = new StringBuffer();
				Object userObject = null;
				for (int i = 0; i < selectedPaths.length; i ++) {
					node = (DocTreeNode)selectedPaths[i].getLastPathComponent();
					userObject = node.getUserObject();
					// AttributeNode wraps an element and AttributeUserObject wraps an attribute;
					// both give a unique path.
					if (userObject instanceof AttributeNode) {
						elt = ((AttributeNode)userObject).element;
						path = elt.getUniquePath();
					} else {
						attr = ((AttributeUserObject)userObject).attribute;
						path = attr.getUniquePath();
					}
                    if (valueallowed.equals("list")) {
                        // The list, guide and default branches drop only the last [n] predicate,
                        // so "/a[1]/b[3]/@c" becomes "/a[1]/b/@c"; the test requires the first "["
                        // to be past index 0.
                        if(path.indexOf("[")>0)
                           path=path.substring(0,path.lastIndexOf("["))+
                                path.substring(path.lastIndexOf("]")+1);
                        formats[i] = "from xs(" + TextUtils.quote(path)+")";
                    }
                    else if (valueallowed.equals("guide")){
                        if(path.indexOf("[")>0)
                           path=path.substring(0,path.lastIndexOf("["))+
                                path.substring(path.lastIndexOf("]")+1);
                        formats[i] = "guide:" + path;
                    }
                    else if (valueallowed.equals("txt"))
                        formats[i] = "{%xv(" +TextUtils.quote(path)+")%}";
                    else if (valueallowed.equals("stxt"))
                        formats[i] = "stxt:{%xv(" +TextUtils.quote(path)+")%}";
                    else if (valueallowed.equals("dic"))
                        formats[i] = "dic:{%xv(" +TextUtils.quote(path)+")%}";
                    else if (valueallowed.equals("img"))
                        formats[i] = "img:{%xv(" +TextUtils.quote(path)+")%}";
                    else if (valueallowed.equals("barcode"))
                        formats[i] = "barcode:{%xv(" +TextUtils.quote(path)+")%}";
                    else if (valueallowed.equals("input")){
                        // The input and name types use the bare node name instead of its path;
                        // input adds an "input:" prefix.
                        if (userObject instanceof AttributeNode) {
                            elt = ((AttributeNode)userObject).element;
                            formats[i] =elt.getName();
                        } else {
                            attr = ((AttributeUserObject)userObject).attribute;
                            formats[i] =attr.getName();
                        }
                        formats[i] = "input:" +formats[i];
                    }
                    else if (valueallowed.equals("name")){
                        if (userObject instanceof AttributeNode) {
                            elt = ((AttributeNode)userObject).element;
                            formats[i] =elt.getName();
                        } else {
                            attr = ((AttributeUserObject)userObject).attribute;
                            formats[i] =attr.getName();
                        }
                    }
                    else if (valueallowed.equals("ml"))
                        formats[i] = "{%xv(" +TextUtils.quote(path)+",'',true)%}";
                    else {
                        if(path.indexOf("[")>0)
                           path=path.substring(0,path.lastIndexOf("["))+
                                path.substring(path.lastIndexOf("]")+1);
                        boolean isNumber=false;
                        // For max and min the value is wrapped in double() when the node's own
                        // text parses as a number. count gets no value argument, and any type
                        // containing "link" gets an extra ",','" argument. Example: "sum" gives
                        // {%sum(xs(quoted path),xv())%}.
                        if(valueallowed.equals("max") || valueallowed.equals("min")){
                            String value=userObject instanceof AttributeNode?
                                ((AttributeNode)userObject).element.getText():
                                ((AttributeUserObject)userObject).attribute.getText();
                            try {
                                Double.parseDouble(value);
                                isNumber = true;
                            }catch(Exception ex){}
                        }
                        formats[i] = "{%"+valueallowed+"("+
                            "xs(" +TextUtils.quote(path)+")"+
                            (valueallowed.equals("count") ? "": "," + (isNumber?"double(":"")+"xv()"+(isNumber?")":""))+
                            (valueallowed.indexOf("link")>=0?",','":"") + ")%}";

                    }
					if (i > 0)	buf.append("\n");
                    // For guide, stxt, img, barcode and input, the plain text drops everything up
                    // to the first colon; dic and all other strings are kept as built, and formats
                    // keeps every prefix.
                    if(valueallowed.equals("guide")||valueallowed.equals("stxt")
                       ||valueallowed.equals("img")|| valueallowed.equals("barcode")
                       ||valueallowed.equals("input"))
                        buf.append(formats[i].substring(formats[i].indexOf(":")+1));
                    else
                        buf.append(formats[i]);
				}
                // A non-editable pane never exports nodes, so selectedNodes is cleared and
                // exportDone removes nothing. It offers plain text when values are editable, and
                // otherwise the formats array under xdataFlavor plus the text.
                if(!treePane.isEditable()){
                    selectedNodes=null;
                    return treePane.isValueEditable()?
                           new StringSelection(buf.toString()) :
                              new MultiTransferable(new Object [] {formats, buf.toString()},
                                                    new DataFlavor[] {DragUtil.
                        xdataFlavor, DataFlavor.stringFlavor});
                }
			Element root = DocumentHelper.createElement("xml");
			selectedNodes = new DocTreeNode[selectedPaths.length];
			for (int i = 0; i < selectedPaths.length; i ++) {
				selectedNodes[i] = (DocTreeNode)selectedPaths[i].getLastPathComponent();
				userObject = selectedNodes[i].getUserObject();
				if (userObject instanceof AttributeNode) {
					// Each node is cloned and detached before being added to root, because dom4j
					// will not add a node that still has a parent; the originals stay in the
					// document until exportDone.
					elt = (Element)((AttributeNode)userObject).element.clone();
					elt.setParent(null);	//important!
					root.add(elt);
				} else {
					attr = (Attribute)((AttributeUserObject)userObject).attribute.clone();
					attr.setParent(null); //important!
					root.add(attr);
				}
			}
                // Value-editable panes get the text plus the element; other panes also get the
                // formats array first.
                return treePane.isValueEditable()?
                    new MultiTransferable(new Object [] {
                        buf.toString(),
                        root},
                        new DataFlavor[] {
                        DataFlavor.stringFlavor,
                        elementFlavor}) :
                    new MultiTransferable(new Object [] {formats,
                        buf.toString(),
                        root},
                        new DataFlavor[] {DragUtil.xdataFlavor,
                        DataFlavor.stringFlavor,
                        elementFlavor});
			}
		}
		return null;
	}

	public int getSourceActions(JComponent c) {
		// MOVE lets exportDone delete the originals; COPY leaves them in place.
		return MOVE | COPY;
	}

	public boolean importData(JComponent c, Transferable t) {
		int i;
		DataFlavor [] flavors;
		DocTree tree = (DocTree)c;
        if (!getTreeOwner(tree).isEditable()) return false;
		// The drop goes under the tree's current selection, not under the drop location.
		TreePath selectedPath = tree.getSelectionPath();
		if (selectedPath != null) {
			flavors = t.getTransferDataFlavors();
			try {
				for (i = 0; i < flavors.length; i ++)
					if (flavors[i] == elementFlavor) {
						// Only elementFlavor data is imported, and always as a move of the
						// wrapper's children; any failure while reading or inserting returns
						// false.
						insertElement(tree, selectedPath, (Element)t.getTransferData(flavors[i]), false);
						return true;
					}
			} catch (Exception ex) {
				return false;
			}
		}

		return false;
	}

	private void insertElement(DocTree destTree, TreePath insertTarget, Element insertElt, boolean copy) {
		DocTreeNode destNode = (DocTreeNode)insertTarget.getLastPathComponent();
        Object userObject = destNode.getUserObject();
        Element parent;
        if (userObject instanceof AttributeNode)
            parent = ((AttributeNode)userObject).element;
        else {
        	// Dropping on an attribute inserts into that attribute's element, taken from the
        	// path's second-to-last component, and that node becomes the one refreshed.
        	destNode = (DocTreeNode)insertTarget.getPathComponent(insertTarget.getPathCount()-2);
        	parent = ((AttributeNode)destNode.getUserObject()).element;
        }
        // For a move the xml wrapper itself is not inserted: its child elements, then its
        // attributes, are each detached and added to parent.
        if (!copy) {
			Iterator childIt, attrIt;
			childIt = insertElt.elementIterator();
			while (childIt.hasNext()) {
				Element elt = (Element)childIt.next();
				elt.setParent(null);
				parent.add(elt);
			}
			attrIt = insertElt.attributeIterator();
			while (attrIt.hasNext()) {
				Attribute attr = (Attribute)attrIt.next();
				attr.setParent(null);
				parent.add(attr);
			}
		} else {
			parent.add(insertElt);
		}
		//compare insert target with treenodes
		Object [] nodePath, insertPath;
		insertPath = insertTarget.getPath();
		// A selected node whose path is a prefix of the target's path contains the drop point, for
		// example when dragging /r/a onto /r/a/b. Its entry is nulled so exportDone does not
		// remove the subtree that now holds the copy. Nodes are compared by identity.
		for (int i = 0; i < selectedNodes.length; i ++) {
			nodePath = selectedNodes[i].getPath();
			if (insertPath.length >= nodePath.length) {
				boolean matched = true;
				for (int j = 0; j < nodePath.length; j ++)
					if (insertPath[j] != nodePath[j]) {
						matched = false;
						break;
					}
				if (matched) selectedNodes[i] = null;
			}
		}
		//refresh the target node
        try {
            // Refresh errors are ignored; updateUI redraws the tree either way.
            destNode.refreshChildren();
        }catch(Exception e){}
        destTree.updateUI();
	}

	protected void exportDone(JComponent c, Transferable t, int action) {
		// Only a MOVE on an editable pane with recorded nodes removes anything.
		if (action != TransferHandler.MOVE) return;
		DocTree tree = (DocTree)c;
        if (!getTreeOwner(tree).isEditable()) return;
		if (selectedNodes == null) return;
		//perform removal:
		Object obj;
		HashSet filesSet = new HashSet();
		for (int i = 0; i < selectedNodes.length; i ++) {
			if (selectedNodes[i] == null) continue;
			obj = selectedNodes[i].getUserObject();

			if (obj instanceof AttributeNode) {
				Element elt = ((AttributeNode)obj).element;
				// An element that has already lost its parent is skipped; attributes are removed
				// from their parent without a check.
				if (elt.getParent() != null)
					elt.getParent().remove(elt);
			} else {
				Attribute attr = ((AttributeUserObject)obj).attribute;
				attr.getParent().remove(attr);
			}
			// Parents are collected in a set, so each tree node is refreshed once however many of
			// its children moved.
			filesSet.add(selectedNodes[i].getParent());
		}
		Iterator it = filesSet.iterator();
		while (it.hasNext()) {
            try {
                ((DocTreeNode) it.next()).refreshChildren();
            }catch(Exception e){}
		}
        tree.updateUI();
		// Cleared so the next drag starts without stale nodes.
		selectedNodes = null;
	}
}
