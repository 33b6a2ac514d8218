/*
 * Manages the document's style sets as DocNode items, one of which is current. Selecting or
 * updating a style set rebuilds a cache that maps each style key to its attribute map. Keys whose
 * maps changed are pushed onto every shape and paragraph of the XDoc and onto its back and front
 * rects, keeping any attributes a node had set away from the old style. copyItem and removeItem
 * edit the item list and then reselect, which runs the same update.
 */
package com.obdatix.doc;

import com.talvezo.util.HgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * XDoc 的样式管理器。
 * 当样式新增、删除或修改之时，StyleDocument会重新收集样式，
 * 在文档中找到应用已变更样式的元素，并应用新的样式。
 */

public class StyleDocument {
  private XDoc doc;
  public ArrayList items = new ArrayList();
  public DocNode current;
  private HashMap styleCache;

  public StyleDocument(XDoc src) {
    doc = src;
  }

  /**
   * Linear search that returns the first item with a matching name, or null when none matches.
   */
  public DocNode findByName(String name){
    DocNode it = null;
    for(int i = 0; i < items.size(); i++){
      it = (DocNode)items.get(i);
      if(it.name.equals(name)){
        return it;
      }
      it = null;
    }
    return it;
  }

  public void copyItem(String name, String newname){
    DocNode src = findByName(name);
    DocNode dst = null;
    if(src == null){
      return;
    }
    try{
      // A failed tree copy quietly abandons the copy, and nothing is added.
      dst = DocNode.copyTree(src.doc, src);
    }
    catch(HgException e){
      return;
    }
    dst.name = newname;
    items.add(dst);
    // The new copy becomes current, and styles are re-applied through select.
    select(dst.name);
  }

  public void removeItem(String name){
    DocNode src = findByName(name);
    if(src == null){
      return;
    }
    items.remove(src);
    if(current == src){
      current = null;
    }
    // The first remaining item is selected; if the list is now empty, current stays null.
    if(items.size() > 0){
      select( ( (DocNode) items.get(0)).name);
    }
  }

  public void select(String name){
    DocNode style = findByName(name);
    if(style == null){
      return;
    }
    current = style;
    updateStyles(style);
  }

  public void updateStyles(DocNode group){
    // The first group ever given is added as an item under an empty name.
    if(items.size() == 0){
      group.name = "";
      items.add(group);
    }
    if(current == null){
      current = group;
    }else if(current != group){
      current.name = group.name;
      current.children.clear();
      current.children.addAll(group.children);
    }

    // The old cache is kept only to compare it with the rebuilt one; when no old cache exists,
    // nothing is pushed to the document.
    HashMap ost = styleCache;
    rebuildStyleCache();

    HashMap chg;
    if(ost != null && ost.size() > 0){
      HashMap obj = new HashMap();
      Set ks = ost.keySet();
      for(Iterator it = ks.iterator(); it.hasNext(); ){
        String key = (String) it.next();
        HashMap om = (HashMap) ost.get(key);
        HashMap nm = (HashMap) styleCache.get(key);
        // Collects the old map of every key whose map changed; a key missing from the new cache
        // compares unequal too, but applyChangedStyles skips it because styleCache lacks it.
        if(!om.equals(nm)){
          obj.put(key, om);
        }
      }

      chg = obj;
      if (chg.size() > 0) {
        // Update
        for (int i = 0; i < doc.shapeList.size(); i++) {
          DocNode shp = (DocNode) doc.shapeList.get(i);
          applyChangedStyles(shp,chg,styleCache);
        }
        for (int i = 0; i < doc.paraList.size(); i++) {
          DocNode shp = (DocNode) doc.paraList.get(i);
          applyChangedStyles(shp, chg,styleCache);
        }
        applyChangedStyles(doc.backRect,chg,styleCache);
        applyChangedStyles(doc.frontRect,chg,styleCache);
      }
    }
  }

  private static void applyChangedStyles(DocNode shp, HashMap chg, HashMap styleCache){
    String style = (String) shp.getAttribute("class");
    // An empty class is treated as "normal".
    if (style.length() == 0) {
      style = "normal";
    }
    if (style.length() > 0) {
      if (chg.containsKey(style) && styleCache.containsKey(style)) {
        HashMap objMap = shp.getAttMap();
        HashMap nm = (HashMap) styleCache.get(style);
        HashMap om = (HashMap) chg.get(style);
        // Text and para nodes hold alignment as align and valign, so the old style's paraAlign and
        // textValign are copied under those keys on a clone before comparing.
        if (shp.bodyText.equals("text") ||
            shp.bodyText.equals("para")) {
          om = (HashMap) om.clone();
          om.put("align", om.get("paraAlign"));
          om.put("valign", om.get("textValign"));
        }
        // keep only the attributes that differ from the old style
        HashMap mods = new HashMap();
        Set ks = objMap.keySet();
        for (Iterator it = ks.iterator(); it.hasNext(); ) {
          String key = (String) it.next();
          if (objMap.get(key) == null) {
            continue;
          }
          if (!objMap.get(key).equals(om.get(key))) {

            mods.put(key, objMap.get(key));
          }
        }
        // Merge order: start from the new style, then lay the node's own overrides on top. If the
        // old style had color red and size 10, the new one color blue, and the node holds color
        // red and size 12, the result has color blue and size 12.
        HashMap shm = mods;
        mods = new HashMap();
        mods.putAll(nm);
        if (shp.bodyText.equals("para")) {
          mods.put("align", nm.get("paraAlign"));
        }
        else if (shp.bodyText.equals("text")) {
          mods.put("valign", nm.get("textValign"));
        }
        mods.putAll(shm);

        shp.setAttMap(mods);
      }
    }
    // Children are visited whether or not this node's class matched.
    if (shp.children.size() > 0) {
      for (int i = 0; i < shp.children.size(); i++) {
        applyChangedStyles( (DocNode) shp.children.get(i), chg, styleCache);
      }
    }

  }

  /**
   * Keys come from the current set's Control children, its Paragraph2 children, and each
   * paragraph's TextElement children from index 1 onward; empty keys are skipped, and a later
   * duplicate key overwrites an earlier one.
   */
  private void rebuildStyleCache(){
    if(current == null){
      return;
    }
    styleCache = new HashMap();
    for(int i = 0; i < current.children.size(); i++){
      DocNode chd = (DocNode)current.children.get(i);
      if(chd instanceof Control){
        ElementWrapper st = new ElementWrapper( (Control) chd);
        if(st.getKey().length()>0) {
          styleCache.put(st.getKey(), st.collectAttributes());
        }
      }else if(chd instanceof Paragraph2){
        Paragraph2 par = (Paragraph2)chd;
        ElementWrapper st = new ElementWrapper(par);
        if(st.getKey().length()>0) {
          styleCache.put(st.getKey(), st.collectAttributes());
        }
        for(int j=1;j<par.children.size();j++){
          if(par.children.get(j) instanceof TextElement){
            st = new ElementWrapper((TextElement)par.children.get(j));
            if(st.getKey().length()>0) {
              styleCache.put(st.getKey(), st.collectAttributes());
            }
          }
        }


      }
    }
  }

  public HashMap getStyleMap(String key){
    // The cache is built on first use; null is returned when there is no current set or no entry
    // for the key.
    if(styleCache == null){
      rebuildStyleCache();
    }
    return styleCache != null? (HashMap)styleCache.get(key):null;
  }

}
