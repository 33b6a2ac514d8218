/*
 * Builds a sample XML document from an XML Schema document. convert first indexes the global
 * element, complexType, group and attributeGroup declarations under the schema root by name, then
 * builds from the first global element. element, content and particles call each other down the
 * declarations and resolve ref, type and base names through those maps. The expanding set is
 * shared across that recursion. The maps are filled only by convert, so the other methods depend
 * on it running first.
 */
package com.talvezo.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Turns an XML Schema into a sample document of the shape it describes: the first global element
 * is the root, each declared element appears once, attributes and texts hold their default or
 * fixed value ("" without one). Named types, references, groups, attribute groups and type
 * extension are followed; a type met again inside itself is left empty there.
 */
public class SchemaConverter {
	private final Document schema;

	/**
	 * Global declarations keyed by their name attribute; a later declaration with the same name
	 * replaces an earlier one.
	 */
	private final Map elements = new HashMap();

	private final Map types = new HashMap();

	private final Map groups = new HashMap();

	private final Map attributeGroups = new HashMap();

	/**
	 * The complex types being expanded, from the root down.
	 */
	private final Set expanding = new HashSet();

	public SchemaConverter(Document schema) {
		this.schema = schema;
	}

	public Document convert() {
		Element root = schema.getRootElement();
		Element first = null;
		// Only direct children of the schema root are indexed, so declarations nested inside types
		// never enter the maps.
		for (Iterator it = root.elementIterator(); it.hasNext();) {
			Element e = (Element) it.next();
			String name = e.attributeValue("name");
			if (e.getName().equals("element")) {
				elements.put(name, e);
				if (first == null) {
					first = e;
				}
			} else if (e.getName().equals("complexType")) {
				types.put(name, e);
			} else if (e.getName().equals("group")) {
				groups.put(name, e);
			} else if (e.getName().equals("attributeGroup")) {
				attributeGroups.put(name, e);
			}
		}
		Document doc = DocumentHelper.createDocument();
		// A schema without any global element gives an empty root named xdata.
		if (first == null) {
			doc.addElement("xdata");
		} else {
			element(first, null, doc);
		}
		return doc;
	}

	private void element(Element decl, Element parent, Document doc) {
		String ref = decl.attributeValue("ref");
		// A reference writes the named global declaration in place of this one; an unknown name
		// adds nothing.
		if (ref != null) {
			Element global = (Element) elements.get(local(ref));
			if (global != null) {
				element(global, parent, doc);
			}
			return;
		}
		// A declaration without a name produces an element named "element".
		String name = decl.attributeValue("name", "element");
		Element out = parent == null ? doc.addElement(name) : parent.addElement(name);
		out.setText(valueOf(decl));
		Element ct = decl.element("complexType");
		if (ct == null && decl.attributeValue("type") != null) {
			ct = (Element) types.get(local(decl.attributeValue("type")));
		}
		// add returns false while this type is already being expanded higher up, so a recursive
		// type gets its element and text but no children there. Removing it afterwards lets
		// sibling elements expand the same type again.
		if (ct != null && expanding.add(ct)) {
			content(ct, out);
			expanding.remove(ct);
		}
	}

	/**
	 * The children and attributes a complex type, extension or restriction declares.
	 */
	private void content(Element type, Element out) {
		for (Iterator it = type.elementIterator(); it.hasNext();) {
			Element e = (Element) it.next();
			String kind = e.getName();
			if (kind.equals("sequence") || kind.equals("choice") || kind.equals("all")
					|| kind.equals("group")) {
				particles(e, out);
			} else if (kind.equals("attribute")) {
				String name = e.attributeValue("name");
				if (name == null && e.attributeValue("ref") != null) {
					name = local(e.attributeValue("ref"));
				}
				// Attributes with use="prohibited" are left out, and so is one with neither a name
				// nor a ref.
				if (name != null && !"prohibited".equals(e.attributeValue("use"))) {
					out.addAttribute(name, valueOf(e));
				}
			} else if (kind.equals("attributeGroup")) {
				Element group = (Element) attributeGroups.get(local(e.attributeValue("ref", "")));
				if (group != null) {
					content(group, out);
				}
			} else if (kind.equals("complexContent") || kind.equals("simpleContent")) {
				for (Iterator d = e.elementIterator(); d.hasNext();) {
					Element derivation = (Element) d.next();
					Element base = (Element) types.get(local(derivation.attributeValue("base", "")));
					// For an extension, the base type's content is written before the derivation's
					// own. A restriction's base is not expanded, so only the restriction's own
					// declarations are written.
					if (base != null && derivation.getName().equals("extension") && expanding.add(base)) {
						content(base, out);
						expanding.remove(base);
					}
					content(derivation, out);
				}
			}
		}
	}

	private void particles(Element group, Element out) {
		if (group.getName().equals("group") && group.attributeValue("ref") != null) {
			Element named = (Element) groups.get(local(group.attributeValue("ref")));
			if (named != null) {
				particles(named, out);
			}
			return;
		}
		for (Iterator it = group.elementIterator(); it.hasNext();) {
			Element e = (Element) it.next();
			String kind = e.getName();
			if (kind.equals("element")) {
				// The document argument can be null here because out is never null, so the new
				// element is added to out.
				element(e, out, null);
			} else if (kind.equals("sequence") || kind.equals("choice") || kind.equals("all")
					|| kind.equals("group")) {
				particles(e, out);
			}
		}
	}

	private static String valueOf(Element decl) {
		// fixed wins over default; with neither, the value is "".
		return decl.attributeValue("fixed", decl.attributeValue("default", ""));
	}

	private static String local(String qname) {
		// Strips a namespace prefix: "tns:item" gives "item". With "item", indexOf returns -1, so
		// the whole name is kept.
		return qname.substring(qname.indexOf(':') + 1);
	}
}
