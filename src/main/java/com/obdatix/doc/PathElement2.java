/*
 * Shape element drawn from the path attribute: the string is parsed by ImageUtil.parseShape,
 * stretched to the element's width and height and moved so its bounds start at the origin; an
 * empty path uses Element2's shape. The path goes into and out of the attribute map, and copies
 * are rebuilt from it.
 */
package com.obdatix.doc;

import com.talvezo.util.AttrUtil;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

/** 通过路径生成的形状
 * path:路径字符串,默认为空
 */
public class PathElement2 extends Element2{
  public String pathData;;
  protected DocNode createCopy(XDoc doc){
    return new PathElement2(doc,getAttMap());
  }
  public PathElement2(XDoc doc,HashMap attMap){
    super(doc,attMap);
  }

  public PathElement2(XDoc doc) {
    super(doc);
  }
  protected void initIdentity(){
    super.initIdentity();
    bodyText = "path";
    pathData="";
  }

  public void setAttMap(HashMap attMap) {
    super.setAttMap(attMap);
    pathData = AttrUtil.getString(attMap,"path", pathData);
  }

  public HashMap getAttMap() {
    HashMap attMap = super.getAttMap();
    attMap.put("path", pathData);
    // templateAttrs is added last, so its entries replace any same-named key, path included.
    attMap.putAll(this.templateAttrs);
    return attMap;
  }

  public Object clone() {
    return new PathElement2(this.doc,getAttMap());
  }
  /**
   * With path bounds 10 by 20 at (5,5) and an element 100 by 50, scaling by 10 and 2.5 gives
   * bounds 100 by 50 at (50,12.5), and translating by (-50,-12.5) moves them to (0,0).
   */
  protected Shape buildShape(Graphics2D g){
    if(pathData.length()>0){
      Shape shape=ImageUtil.parseShape(pathData);
      Rectangle2D bounds=shape.getBounds2D();
      AffineTransform transform=new AffineTransform();
      transform.scale(width/bounds.getWidth(),height/bounds.getHeight());
      shape=transform.createTransformedShape(shape);
      bounds=shape.getBounds2D();
      transform=new AffineTransform();
      transform.translate(-bounds.getX(),-bounds.getY());
      shape=transform.createTransformedShape(shape);
      return shape;
    }else{
      return super.buildShape(g);
    }
  }
}
