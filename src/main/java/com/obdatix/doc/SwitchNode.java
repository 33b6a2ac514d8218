/*
 * A conditional element. Evaluating it against a SqlSession copies it into the result document and
 * evaluates its attributes. It then keeps only the child whose name equals the evaluated "item"
 * attribute, falling back to a child named "default". caseValue round-trips through "item" in
 * setAttMap and getAttMap.
 */
package com.obdatix.doc;

import com.talvezo.util.HgException;

import java.util.HashMap;

public class SwitchNode extends com.obdatix.doc.Element2{
    public String caseValue;
    
    protected com.obdatix.doc.DocNode createCopy(XDoc doc){
        return new com.obdatix.doc.SwitchNode(doc, getAttMap());
    }
    
    public SwitchNode(XDoc doc, HashMap attrs){
        super(doc, attrs);
    }

    protected void initIdentity(){
        super.initIdentity();
        bodyText = "switch";
        caseValue = "";
        dashStyle = "2";
    }
    
    public SwitchNode(XDoc doc){
        super(doc);
    }
    
    public void setAttMap(HashMap attMap){
        super.setAttMap(attMap);
        caseValue = com.talvezo.util.AttrUtil.getString(attMap, "item", caseValue);
    }
    
    /**
     * templateAttrs is merged after "item", so a template entry named "item" overrides caseValue
     * in the returned map.
     */
    public HashMap getAttMap(){
        HashMap hm = super.getAttMap();
        hm.put("item", caseValue);
        hm.putAll(templateAttrs);
        return hm;
    }
    
    public Object clone(){
        return new SwitchNode(doc, getAttMap());
    }

    /**
     * The first child whose name equals the case value wins and ends the scan. Among "default"
     * children seen before that, the last one is kept. A null case value matches nothing and falls
     * to the default.
     */
    public com.obdatix.doc.DocNode evaluate(com.hg.sql.SqlSession params) throws HgException{
        com.obdatix.doc.DocNode sNode = createCopy(com.obdatix.doc.DocEngine.getResultDoc(params));
        evaluateAttributes(params, sNode);
        String caseValue = (String)sNode.getAttribute("item");
        com.obdatix.doc.DocNode exactlyNode = null;
        com.obdatix.doc.DocNode defaultNode = null;
        com.obdatix.doc.DocNode node = null;
        for(int i = 0; i < children.size(); i++){
            node = (com.obdatix.doc.DocNode)children.get(i);
            if(node.name.equals(caseValue)){
                exactlyNode = node;
                break;
            }
            else if(node.name.equals("default")){
                defaultNode = node;
            }
        }
        sNode.children.clear();
        // With neither a match nor a default child the switch stays empty.
        node = exactlyNode != null ? exactlyNode : defaultNode;
        if(node != null){
            // The chosen child is evaluated and, if it is an Element2, moved to the switch's own x
            // and y.
            com.obdatix.doc.DocNode item = node.evaluate(params);
            if(item instanceof Element2){
                ((Element2)item).x = ((Element2)sNode).x;
                ((Element2)item).y = ((Element2)sNode).y;
            }
            sNode.children.add(item);
        }
        return sNode;
    }
}
