/*
 * Builds and evaluates a document tree whose nodes carry a name, a class string, child nodes and
 * attributes that may hold {% ... %} templates. evaluate makes a copy of a node in the session's
 * result document, renders its templated attributes through DocEngine.renderTemplate, then
 * evaluates each child and splices the result into the copy according to the child's kind.
 * expandChildren works in place on an evaluated tree, replacing row-set children with their
 * generated boxes and lifting nested paragraphs. In this class getAttMap merges the name and class
 * fields with templateAttrs, and setAttMap splits them again, so clone, createCopy and copyTree
 * build new nodes from that merged map.
 */
package com.obdatix.doc;

import com.hg.data.Row;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.HgException;
import com.talvezo.util.XmlUtil;
import com.hg.sql.SqlSession;

import java.awt.Color;
import java.awt.Graphics2D;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DocNode implements Cloneable {
   /**
    * Counter shared by every instance and read only through the synchronized nextId(), so nodes
    * built concurrently still get distinct generated names e0, e1, e2 and so on.
    */
   private static int nextId = 0;
   public static final String TEXT_KEY = "TEXT";
   public XDoc doc;
   public String name;
   public String className;
   /**
    * Raw list whose elements are cast to DocNode, or to a subclass, wherever they are read.
    */
   public ArrayList children = new ArrayList();
   public String bodyText;
   /**
    * Holds only attributes whose value contains both {% and %}; setAttMap removes a key whose new
    * value lacks them.
    */
   protected HashMap templateAttrs = new HashMap();
   protected DocNode parent;
   /**
    * Stays null until evaluateAttributes runs on this template node; lookupResolved catches the
    * resulting failure and falls back to getAttribute.
    */
   protected HashMap resolvedAttrs;

   private static synchronized int nextId() {
      return nextId++;
   }

   /**
    * Goes through the constructor, so a fresh id is drawn and then replaced by the copied name;
    * children are not copied.
    */
   public Object clone() {
      return new DocNode(doc, getAttMap());
   }

   public DocNode(XDoc owner) {
      doc = owner;
      initIdentity();
   }

   public DocNode(XDoc owner, HashMap map) {
      this(owner);
      setAttMap(map);
   }

   /**
    * Called from the constructor; each call uses up one counter value even when setAttMap later
    * overwrites the name.
    */
   protected void initIdentity() {
      name = "e" + nextId();
      className = "";
   }

   public void setDoc(XDoc ndoc) {
      doc = ndoc;

      for (int i = 0; i < children.size(); ++i) {
         DocNode child = (DocNode)children.get(i);
         child.setDoc(ndoc);
      }

   }

   /**
    * The copy is made first so rendered attributes and rendered children land on the result node;
    * the copy starts with no children.
    */
   public DocNode evaluate(SqlSession qp) throws HgException {
      DocNode result = createCopy(DocEngine.getResultDoc(qp));
      evaluateAttributes(qp, result);
      renderChildrenInto(qp, result);
      return result;
   }

   protected DocNode createCopy(XDoc resultDoc) {
      return new DocNode(resultDoc, getAttMap());
   }

   public void expandChildren(SqlSession qp) throws HgException {
      int i;
      for (i = 0; i < children.size(); ++i) {
         DocNode child = (DocNode)children.get(i);
         if (child instanceof RowSetDocument) {
            // A RowSetDocument child is also cast to LoopBlock below, and its evaluation to
            // Element2, so these nodes must be loop boxes.
            Element2 expanded = (Element2)child.evaluate(qp);
            // The expanded boxes are inserted where the loop node stood, and i is stepped back
            // afterwards so the loop resumes at the following sibling.
            children.remove(i);
            ArrayList tmp = new ArrayList();

            int k;
            for (k = 0; k < expanded.children.size(); ++k) {
               Element2 gbox = (Element2)expanded.children.get(k);
               // With CENTER the contents of each generated box are spliced in unwrapped;
               // otherwise each box is kept and shifted by the evaluated loop box's offset.
               if (((LoopBlock)child).direction == LoopBlock.CENTER) {
                  tmp.addAll(gbox.children);
               } else {
                  gbox.x += expanded.x;
                  gbox.y += expanded.y;
                  tmp.add(gbox);
               }
            }

            if (i < 0) {
               i = 0;
            }

            if (tmp.size() > 0) {
               for (k = 0; k < tmp.size(); ++k) {
                  children.add(i++, tmp.get(k));
               }
            }

            // With children [A, L, B] and L yielding two boxes: removing L gives [A, B], inserting
            // at 1 and 2 gives [A, g1, g2, B] with i = 3, and stepping back to 2 makes the next
            // pass visit B; the inserted boxes are not themselves expanded.
            --i;
         } else {
            child.expandChildren(qp);
         }
      }

      // With box children [P] and P holding [t, Q, u] where Q is a paragraph, Q is pulled out and
      // inserted right after P; if P held only [Q], P is removed and Q takes its place. i ends on
      // the last inserted node, so lifted paragraphs are not scanned again.
      if (this instanceof Element2) {
         // lift nested paragraphs up to this box's level
         for (i = 0; i < children.size(); ++i) {
            if (children.get(i) instanceof Paragraph2) {
               ArrayList tmp = new ArrayList();
               DocNode p = (DocNode)children.get(i);

               int k;
               for (k = 0; k < p.children.size(); ++k) {
                  if (p.children.get(k) instanceof Paragraph2) {
                     tmp.add(p.children.remove(k));
                     // Removal shifts later children left, so k is stepped back to avoid skipping
                     // one.
                     --k;
                  }
               }

               if (tmp.size() > 0 && p.children.size() == 0) {
                  children.remove(i);
                  --i;
               }

               for (k = 0; k < tmp.size(); ++k) {
                  children.add(++i, tmp.get(k));
               }
            }
         }
      }

   }

   /**
    * Children whose evaluation returns null contribute nothing; TextElement results are added as
    * they are, before any other kind is checked.
    */
   public void renderChildrenInto(SqlSession qp, DocNode target) throws HgException {
      for (int i = 0; i < children.size(); ++i) {
         DocNode child = (DocNode)children.get(i);
         DocNode expanded = child.evaluate(qp);
         if (expanded != null) {
            if (child instanceof TextElement) {
               target.children.add(expanded);
            } else {
               boolean n;
               // A loop block evaluated inside a box or paragraph yields group boxes that are
               // either shifted by the loop block's own position and added, or merged as content
               // when the direction is CENTER.
               if (child instanceof LoopBlock && !(expanded instanceof RowSetDocument) && (this instanceof Element2 || this instanceof Paragraph2)) {
                  Element2 lb = (Element2)child;

                  for (int k = 0; k < expanded.children.size(); ++k) {
                     Element2 gbox = (Element2)expanded.children.get(k);
                     if (!(child instanceof LoopBlock) || ((LoopBlock)child).direction != LoopBlock.CENTER) {
                        gbox.x += lb.x;
                        gbox.y += lb.y;
                        target.children.add(gbox);
                        continue;
                     }

                     appendContent(target, gbox);
                  }

                  // The target box is re-sized once, after all group boxes have been added.
                  if (this instanceof Element2) {
                     ((Element2)target).autoSize();
                     continue;
                  }
               } else {
                  int k1;
                  // When the document runs input, a label is replaced by the node
                  // LabelElement.createPart builds; for file and html labels that part's children
                  // are added individually unless the part is an image.
                  if (doc.runInput && expanded instanceof LabelElement) {
                     n = ((LabelElement)expanded).type.equals("file") || ((LabelElement)expanded).type.equals("html");
                     DocNode part = LabelElement.createPart(doc, (LabelElement)expanded, target instanceof Control);
                     if (!n || part instanceof ImageElement) {
                        target.children.add(part);
                     } else {
                        for (k1 = 0; k1 < part.children.size(); ++k1) {
                           target.children.add(part.children.get(k1));
                        }
                     }
                  } else if (child instanceof EmbedDocShape) {
                     // The target type chooses how the embedded result joins the target: content
                     // or text merges its children, gshape wraps it as a GShapeRef, anything else
                     // adds the node itself.
                     EmbedDocShape eds = (EmbedDocShape)child;
                     if (isContentKey(eds.tarType)) {
                        appendContent(target, (Element2)expanded);
                     } else if (eds.tarType.equals("gshape")) {
                        GShapeRef shapeRef = createAutoSizedNode((Element2)expanded);
                        target.children.add(shapeRef);
                     } else {
                        target.children.add(expanded);
                     }
                  } else if (child instanceof EmbeddedTextShape) {
                     EmbeddedTextShape ets = (EmbeddedTextShape)child;
                     if (isContentKey(ets.tarType)) {
                        appendContent(target, (Element2)expanded);
                     } else if (ets.tarType.equals("gshape")) {
                        GShapeRef shapeRef = createAutoSizedNode((Element2)expanded);
                        target.children.add(shapeRef);
                     } else {
                        target.children.add(expanded);
                     }
                  } else if (child instanceof ConditionElement) {
                     if (isContentKey(((ConditionElement)child).tarType)) {
                        appendContent(target, (Element2)expanded);
                     } else {
                        target.children.add(expanded);
                     }
                  } else if (child instanceof Paragraph2) {
                     // Nested paragraphs inside the evaluated paragraph are split out so the
                     // target does not receive a paragraph inside a paragraph.
                     flattenInto(target.children, (Paragraph2)expanded);
                  } else if (child instanceof DicData) {
                     // prepare runs before mode is read; a mode other than rect or content adds
                     // nothing.
                     DicData dc = (DicData)expanded;
                     dc.prepare();
                     if (dc.mode.equals("rect")) {
                        target.children.add(dc);
                     } else if (dc.mode.equals("content")) {
                        appendContent(target, dc);
                     }
                  } else if (child instanceof SwitchNode) {
                     // Only the first child of the evaluated switch is kept; an empty switch adds
                     // nothing.
                     SwitchNode sw = (SwitchNode)expanded;
                     if (sw.children.size() > 0) {
                        target.children.add(sw.children.get(0));
                     }
                  } else {
                     target.children.add(expanded);
                  }
               }
            }
         }
      }

   }

   /**
    * The box is sized in autosize mode, set to normal, and only then serialized, so the XML stored
    * in groupName carries the computed size.
    */
   public static GShapeRef createAutoSizedNode(Element2 expanded) {
      GShapeRef shapeRef = new GShapeRef(expanded.doc, expanded.getAttMap());
      expanded.sizeMode = "autosize";
      expanded.autoSize();
      expanded.sizeMode = "normal";
      shapeRef.groupName = XmlWriter.toElement(expanded).asXML();
      return shapeRef;
   }

   /**
    * content and text are handled alike by every caller.
    */
   private static boolean isContentKey(String tarType) {
      return tarType.equals("content") || tarType.equals("text");
   }

   /**
    * When this is a paragraph with more than one child, the first nested paragraph among the box's
    * children is unwrapped so its contents join the surrounding run; later paragraphs and other
    * nodes are added whole. Otherwise all children are appended.
    */
   private void appendContent(DocNode target, Element2 expanded) {
      if (this instanceof Paragraph2 && this.children.size() > 1) {
         boolean n = true;

         for (int k = 0; k < expanded.children.size(); ++k) {
            DocNode ch = (DocNode)expanded.children.get(k);
            if (n && ch instanceof Paragraph2) {
               target.children.addAll(ch.children);
               n = false;
            } else {
               target.children.add(ch);
            }
         }
      } else {
         target.children.addAll(expanded.children);
      }

   }

   /**
    * With children [t1, P, t2, t3], target receives a new paragraph (t1), then P, then a new
    * paragraph (t2, t3), each new one built from expanded's attribute map; without a nested
    * paragraph expanded is added whole.
    */
   private static void flattenInto(ArrayList target, Paragraph2 expanded) {
      boolean containsP2 = false;

      int k;
      for (k = 0; k < expanded.children.size(); ++k) {
         if (expanded.children.get(k) instanceof Paragraph2) {
            containsP2 = true;
            break;
         }
      }

      if (containsP2) {
         HashMap attMap = expanded.getAttMap();
         Paragraph2 p2 = null;

         for (k = 0; k < expanded.children.size(); ++k) {
            if (expanded.children.get(k) instanceof Paragraph2) {
               if (p2 != null) {
                  target.add(p2);
                  p2 = null;
               }

               target.add(expanded.children.get(k));
            } else {
               if (p2 == null) {
                  p2 = new Paragraph2(expanded.doc, attMap);
               }

               p2.children.add(expanded.children.get(k));
            }
         }

         if (p2 != null) {
            target.add(p2);
         }

      } else {
         target.add(expanded);
      }
   }

   /**
    * Iterating parms while putting values under keys already present is not a structural change to
    * the HashMap, so the iterator stays valid. A param value is parsed into key=value pairs, each
    * value rendered and attribute-encoded, then rejoined with newlines. resolvedAttrs is kept on
    * this template node, so each evaluation replaces the previous one's values.
    */
   protected void evaluateAttributes(SqlSession qp, DocNode result) throws HgException {
      HashMap parms = (HashMap)result.templateAttrs.clone();
      Iterator keyIt = parms.keySet().iterator();

      while(keyIt.hasNext()) {
         String akey = (String)keyIt.next();
         String aval = (String)parms.get(akey);
         if (akey.equals("param")) {
            HashMap paramz = new HashMap();
            EmbedDocShape.parseParams(paramz, aval);
            StringBuffer val = new StringBuffer();
            Iterator paramIt = paramz.keySet().iterator();

            while(paramIt.hasNext()) {
               String key = (String)paramIt.next();
               if (val.length() > 0) {
                  val.append("\n");
               }

               val.append(key).append("=").append(XmlUtil.attEncode(DocEngine.renderTemplate(qp, (String)paramz.get(key), false)));
            }

            parms.put(akey, val.toString());
         } else {
            parms.put(akey, DocEngine.renderTemplate(qp, aval, akey.equals("TEXT") || akey.equals("text")));
         }
      }

      result.setAttMap(parms);
      if (resolvedAttrs == null) {
         resolvedAttrs = new HashMap();
      } else {
         resolvedAttrs.clear();
      }

      resolvedAttrs.putAll(getAttMap());
      resolvedAttrs.putAll(parms);
   }

   /**
    * Routed through setAttMap, so a plain value for a key other than name or class is removed
    * rather than stored.
    */
   protected void setAttribute(String key, Object value) {
      HashMap atts = new HashMap();
      atts.put(key, value);
      setAttMap(atts);
   }

   /**
    * Returns a new map on each call; a templated name or class in templateAttrs overrides the
    * field value because it is put last.
    */
   public HashMap getAttMap() {
      HashMap attMap = new HashMap();
      attMap.put("name", name);
      attMap.put("class", className);
      attMap.putAll(templateAttrs);
      return attMap;
   }

   /**
    * name and class pass their current value as the default, and are stored in the fields whether
    * or not they hold a template.
    */
   public void setAttMap(HashMap attMap) {
      Iterator keyIt = attMap.keySet().iterator();

      while(keyIt.hasNext()) {
         String key = (String)keyIt.next();
         String value = AttrUtil.getString(attMap, key, "");
         // only values containing a {% ... %} template are kept for evaluation
         if (value.indexOf("{%") >= 0 && value.indexOf("%}") >= 0) {
            templateAttrs.put(key, value);
         } else {
            templateAttrs.remove(key);
         }
      }

      name = AttrUtil.getString(attMap, "name", name);
      className = AttrUtil.getString(attMap, "class", className);
   }

   /**
    * The top-level nodes of doc, in the order XDoc.getElement searches them: the paragraphs, the
    * shapes, then the background and foreground boxes.
    */
   public static ArrayList topLevelNodes(XDoc doc) {
      ArrayList all = new ArrayList();
      all.addAll(doc.paraList);
      all.addAll(doc.shapeList);
      all.add(doc.backRect);
      all.add(doc.frontRect);
      return all;
   }

   /**
    * Case-insensitive, depth-first, checking a node before its children; returns the first match
    * or null.
    */
   public DocNode findByName(String key) {
      DocNode ret = null;
      if (!name.equalsIgnoreCase(key)) {
         for (int i = 0; i < children.size(); ++i) {
            ret = ((DocNode)children.get(i)).findByName(key);
            if (ret != null) {
               break;
            }
         }
      } else {
         ret = this;
      }

      return ret;
   }

   /**
    * Returns the node's name through toString.
    */
   public Object resolveValue(SqlSession qp, String id) {
      return "" + this;
   }

   /**
    * An empty or null field reads the first column; a leading dot makes the field relative to the
    * row's $XPATH, so $XPATH "/a/b/" with ".c" looks up "/a/b/c" in the document.
    */
   protected Object getRowValue(Row values, String fld) throws HgException {
      if (fld != null && fld.length() != 0) {
         if (fld.startsWith(".")) {
            fld = values.getString("$XPATH", "") + fld.substring(1);
            return doc.getXVal(fld, null, false);
         } else {
            return values.get(fld);
         }
      } else {
         return values.get(0);
      }
   }

   public Object getAttribute(String attrName) {
      return getAttMap().get(attrName);
   }

   /**
    * The stored key is matched by AttrUtil.resolveKey against the merged map; dflt is returned
    * when the value is null.
    */
   protected Object getAttributeOrDefault(String key, Object dflt) {
      Map atts = getAttMap();
      Object obj = atts.get(AttrUtil.resolveKey(atts, key));
      return obj != null ? obj : dflt;
   }

   public String toString() {
      return name;
   }

   /**
    * Each node's class needs a public (XDoc, HashMap) constructor; any reflection failure is
    * wrapped in HgException. Unlike clone, children are copied recursively.
    */
   public static DocNode copyTree(XDoc doc, DocNode src) throws HgException {
      try {
         Class nodeClass = src.getClass();
         Class[] ac = new Class[]{XDoc.class, HashMap.class};
         Constructor ctor = nodeClass.getConstructor(ac);
         DocNode copy = (DocNode)ctor.newInstance(doc, src.getAttMap());

         for (int i = 0; i < src.children.size(); ++i) {
            copy.children.add(copyTree(doc, (DocNode)src.children.get(i)));
         }

         return copy;
      } catch (Exception e) {
         throw new HgException(e);
      }
   }

   /**
    * Before evaluateAttributes has run, resolvedAttrs is null, and the caught exception sends the
    * lookup to the current attribute map.
    */
   protected Object lookupResolved(String key) {
      try {
         Object ext = resolvedAttrs.get(AttrUtil.resolveKey(resolvedAttrs, key));
         return ext;
      } catch (Exception e) {
         return getAttribute(key);
      }
   }

   public static void drawLabel(Graphics2D g2, String el) {
      g2.setColor(Color.RED);
      g2.setFont(DocLoader.defaultFont());
      // The baseline is placed one ascent below y = 2, so the text's top sits near the node's
      // corner.
      g2.drawString(el, 2, 2 + TextElement.ascent);
   }
}
