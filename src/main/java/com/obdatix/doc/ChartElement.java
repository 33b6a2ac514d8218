/*
 * Models a chart node whose rows come from rowset XML held in sql or data, or from a query run
 * through doc.getRowSet, and draws them with a ChartPanelFactory when the jfreechart library is
 * present. Attributes pass through setAttMap and getAttMap, and clone and createCopy rebuild nodes
 * from that map. evaluate returns a copy with its rows frozen into data, and paintContent parses
 * any inline XML lazily before drawing.
 */
package com.obdatix.doc;

import com.hg.data.RowSet;
import com.hg.sql.SqlSession;
import com.hg.swing.ChartPanelFactory;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.ConfigUtil;
import com.talvezo.util.HgException;
import com.talvezo.util.RowSetXml;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.HashMap;

import org.jfree.chart.ChartRenderingInfo;

//图表元素
public class ChartElement extends Element2{
  /**
   * Null when ConfigUtil reports no jfreechart library; paintContent then draws a text label, and
   * setAttMap has no chart to reset.
   */
  private ChartPanelFactory chartFactory;
  public String rowSetName,connName,sql,subTitle,title,labelX,labelY,chartType,data,legend;
  public RowSet rowSet;
  /**
   * The copy is built from getAttMap, so the rowSet reference itself is not carried over.
   */
  public Object clone() {
    return new ChartElement(doc,getAttMap());
  }
  protected DocNode createCopy(XDoc doc){
    return new ChartElement(doc,getAttMap());
  }
  public ChartElement(XDoc doc,HashMap attMap){
    super(doc,attMap);
  }

  public ChartElement(XDoc doc) {
    super(doc);
  }
  protected void initIdentity(){
    super.initIdentity();
    bodyText = "chart";
    data = "";
    rowSetName = connName = sql = "";
    labelY = labelX = legend = "";
    chartType = "bar";
    cache=null;
    title=subTitle="";
    if(ConfigUtil.hasLibrary("jfreechart"))
      chartFactory=new ChartPanelFactory();
  }

  public void setAttMap(HashMap attMap) {
  	super.setAttMap(attMap);
    rowSetName = AttrUtil.getString(attMap,"rowset",rowSetName);
    connName = AttrUtil.getString(attMap,"conn",connName);
    sql = AttrUtil.getString(attMap,"sql",sql);
    if(sql!=null&&sql.startsWith("<?xml"))try{
      rowSet=RowSetXml.parse(sql);
    }catch(Exception e){
    }
    data = AttrUtil.getString(attMap,"data",data);
    // Parsed after sql, so when both carry XML the data rows win; an absent or empty data key
    // keeps the current rowSet.
    if(attMap.containsKey("data")&&data.length()>0)try{
      rowSet=RowSetXml.parse(data);
    }catch(Exception e){
    }
    title = AttrUtil.getString(attMap,"title",title);
    subTitle = AttrUtil.getString(attMap,"subTitle",subTitle);
    labelX = AttrUtil.getString(attMap,"labelX",labelX);
    labelY = AttrUtil.getString(attMap,"labelY",labelY);
    legend = AttrUtil.getString(attMap,"legend",legend);
    chartType = AttrUtil.getString(attMap,"type",chartType);
    // If the incoming map holds any of these keys, the factory's chart is dropped so the next
    // paint builds it again.
    String[] KEYS={"data","title","subTitle","labelX","labelY","legend","type","range"};
    if(chartFactory==null)
      return;
    for(int i=0;i<KEYS.length;i++)if(attMap.containsKey(KEYS[i])){
      chartFactory.chart=null;
      break;
    }
  }

  public HashMap getAttMap(){
    HashMap attMap = super.getAttMap();
    attMap.put("conn", connName);
    attMap.put("sql", sql);
    attMap.put("rowset", rowSetName);
    attMap.put("data",data);
    attMap.put("title",title);
    attMap.put("subTitle",subTitle);
    attMap.put("type",chartType);
    attMap.put("labelX", labelX);
    attMap.put("labelY", labelY);
    attMap.put("legend",legend);
    attMap.putAll(this.templateAttrs);
    return attMap;
  }

  /**
   * Reloads only when resolveDynamic is set or nothing is loaded, so loadRowSet(qp,false) after a
   * load returns the same rows without a query. XML in sql is parsed, giving an empty RowSet if
   * parsing fails; anything else goes to doc.getRowSet.
   */
  public RowSet loadRowSet(SqlSession qp,boolean resolveDynamic)throws HgException{
    if(resolveDynamic||rowSet==null){
      if(sql!=null&&sql.startsWith("<?xml"))try{
        rowSet=RowSetXml.parse(sql);
      }catch(Exception e){
        rowSet=new RowSet();
      }
      else{
        rowSet = doc.getRowSet(qp, rowSetName, connName, sql,resolveDynamic);
      }
    }
    return rowSet;
  }
  public RowSet fetchRowSet(SqlSession qp)throws HgException{
    return loadRowSet(qp,true);
  }
  /**
   * The evaluated copy stores the fetched rows as XML in data and clears its query fields, so it
   * no longer queries.
   */
  public DocNode evaluate(SqlSession qp)throws HgException{
    ChartElement newNode=(ChartElement) super.evaluate(qp);
      // Only querying nodes, by a non-empty sql (XML included) or rowset name, are frozen; the
      // test reads this node's fields, and the fetch always reloads.
      if(sql.length()>0||rowSetName.length()>0){
        RowSet rowSet=fetchRowSet(qp);
        newNode.data=RowSetXml.toXml(rowSet,false);
        newNode.rowSet=null;
        newNode.sql="";
        newNode.connName="";
        newNode.rowSetName="";
      }
    return newNode;
  }
  protected void paintContent(Graphics2D g2d,Shape area){
    int W,H;

    // Unlike setAttMap, XML in sql is tried before data here, and each is parsed only while rowSet
    // is still null.
    if(this.sql!=null&&this.sql.startsWith("<?xml")&&rowSet==null)try{
      rowSet=RowSetXml.parse(this.sql);
    }catch(Exception e){
    }
    if(this.data.length()>0&&rowSet==null)try{
      rowSet=RowSetXml.parse(this.data);
    }catch(Exception e){
    }
    if(chartFactory!=null){
      W=width-padding*2;
      H=height-padding*2;
      Graphics2D g2=(Graphics2D)g2d.create(0,0,W,H);
      // The chart is drawn at 1.2 scale into a size divided by 1.2, so it still fills W by H with
      // larger text; a W of 600 gives a logical width of 500.
      double scale=1.2;
      g2.scale(scale,scale);
      ChartRenderingInfo info=chartFactory.drawChart(g2,rowSet,href,tooltip,title,subTitle,chartType,labelX,labelY,legend, (int)(W/scale), (int)(H/scale));
      // Link and tooltip areas are collected only while doc.print is set, and are measured through
      // the scaled g2.
      if(doc.print!=null){
        doc.print.hrefs.addAll(chartFactory.getUrlAreas(g2,info));
        doc.print.toolTips.addAll(chartFactory.getToolTipAreas(g2,info));
      }
      g2.dispose();
    } else {
      drawLabel(g2d, "找不到程序库:jfreechart.jar");
    }
  }
}
