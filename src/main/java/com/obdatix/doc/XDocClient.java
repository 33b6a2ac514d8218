/*
 * Client for an XDoc HTTP service. login posts the credentials to the service's "xdoc" endpoint
 * with _func=open, keeps the returned Set-Cookie header as the session, marks the client connected
 * and notifies the listener. Most other operations build a "?_func=…" URL with URL-encoded
 * arguments and go through fetchObject and request. These refuse to run while disconnected, send
 * the cookie, and hand XML replies to parseResponse, which turns them into a list of maps, a map,
 * or text, or throws the server's error. runProcedure, upload and download open their own
 * connections without checking the connected flag.
 */
package com.obdatix.doc;

import com.talvezo.util.ColorParser;
import com.talvezo.util.RowSetXml;
import com.talvezo.util.XmlUtil;

import java.awt.Color;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * XDoc客户端类<br>
 * 该类负责与XDoc服务器通信<br>
 */
public class XDocClient {
 /**
  * Empty until login sets it to the given URL plus "xdoc". Every request URL is built on it.
  */
 private String baseUrl="";
 /**
  * Public and possibly null; it is called only after a successful login and after every logout.
  */
 public XDocClientListener listener;
 
 public String getBaseUrl(){
  return baseUrl;
 }
 /**
  * 用户登录<br>
  * @param url String 指定xdoc服务url
  * @param username String 用户名
  * @param password String 密码(明文) 
  * @throws Exception
  */
 public void login(String url, String username, String password) throws Exception {
  // Any existing session is closed first. Failures are ignored so that a stale session cannot
  // block the new login.
  try{
   if(connected){
    logout();
   }
  }
  catch(Exception e){
  }
  // A URL ending in "/" gets "xdoc" and any other URL gets "/xdoc", so both forms join with
  // exactly one slash.
  baseUrl = url + (url.endsWith("/") ? "xdoc" : "/xdoc");
  StringBuffer requestUrl = new StringBuffer(baseUrl);
  requestUrl.append("?_func=open");
  StringBuffer body = new StringBuffer();
  // The credentials travel in the POST body as UTF-8 form data, not in the query string.
  body.append("_username=").append(urlEncode(username));
  body.append("&_userpass=").append(urlEncode(password));
  HttpURLConnection conn = (HttpURLConnection) new URL(requestUrl.
   toString()).openConnection();
  try {
  conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
  conn.setDoOutput(true);
  OutputStream os = conn.getOutputStream();
  os.write(body.toString().getBytes("UTF-8"));
  os.flush();
  os.close();
  // If the server answers success="false", parseResponse throws here. The cookie and the connected
  // flag are then never set, although baseUrl has already changed.
  readResponse(conn.getInputStream());
  cookie = conn.getHeaderField("Set-Cookie");
  } finally {
  conn.disconnect();
  }
  // Reached only when the request and the parsing did not throw.
  connected = true;
  if(listener!=null){
   listener.clientConnected(this);
  }
 }

 /**
  * 取得连接状态
  */
 public boolean isConnected() {
  return connected;
 }

 private static String urlEncode(String s) throws Exception {
  return URLEncoder.encode(s, "UTF-8");
 }

 private Object fetchObject(String url) throws Exception {
  return request(url, null);
 }

 /**
  * 新用户注册<br>
  * @param url String 服务url
  * @param info Map 用户注册信息
  * @throws Exception
  */
 public void register(String url, Map info) throws Exception {
  // register uses the given URL as is, not baseUrl, and sends no cookie, so it works before login.
  // The body starts with "&", as in "&a=1&b=2". Every value must be a String because of the cast.
  StringBuffer sb = new StringBuffer(url);
  sb.append("?_func=reg");
  StringBuffer body = new StringBuffer();
  Set s = info.keySet();
  for(Iterator i = s.iterator();i.hasNext();){
   String key = (String) i.next();
   body.append("&").append(key).append("=").append(urlEncode( (String) info.get(key)));
  }

  HttpURLConnection conn = (HttpURLConnection) new URL(sb.toString()).
		   openConnection();
  try {
  conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
  conn.setDoOutput(true);
  OutputStream os = conn.getOutputStream();
  os.write(body.toString().getBytes("UTF-8"));
  os.flush();
  os.close();
  // Parsed only so that a server-side failure throws; any result is discarded.
  parseResponse(conn.getInputStream(),null);
  } finally {
  conn.disconnect();
  }
 }

 /**
  * The content type decides the handling. XML replies are parsed, and other bodies are copied to
  * os when one is given. Otherwise the body is left unread and the result is "".
  */
 private Object request(String url,OutputStream os) throws Exception {
  Object res = "";
  if(isConnected()){
   HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
   try {
   conn.addRequestProperty("Cookie", cookie);
   if (conn.getContentType().indexOf("xml") >= 0) {
    res = parseResponse(conn.getInputStream(), os);
   } else if(os!=null){
    copyStream(os, conn.getInputStream());
   }
   conn.getContentType();
   } finally {
   conn.disconnect();
   }
  }
  else{
   throw new Exception("未连接");
  }
  return res;
 }

 /**
  * Copies in 4096-byte chunks until read returns -1. It closes neither stream; the callers close
  * the output themselves.
  */
 private void copyStream(OutputStream os,InputStream is) throws IOException{
  byte[] b=new byte[4096];
  int count;
  while((count=is.read(b))>0){
   os.write(b,0,count);
  }
 }
 
 private Object readResponse(InputStream is) throws Exception{
  Object res=parseResponse(is,null);
  return res;
 }

 /**
  * 取用户空间信息<br>
  * @return Map
  * @throws Exception
  */
 public Map getUserInfo() throws Exception {
  StringBuffer sb = new StringBuffer(baseUrl);
  sb.append("?_func=uinfo");
  Map res = (Map) fetchObject(sb.toString());
  return res;
 }

 /**
  * Only a "response" root is interpreted. On success, the result's dataType chooses the shape. For
  * example, <result dataType="rowset" fields="a,b"><r a="1" b="2"/><r a="3"/></result> becomes
  * [{$fields$="a,b", a="1", b="2"}, {a="3"}]. Any other root is written to os unchanged.
  */
 private Object parseResponse(InputStream is,OutputStream os) throws Exception {
  Object res=null;
  Document doc = null;
  try {
   doc = XmlUtil.createSAXReader().read(is);
  }
  catch (DocumentException ex) {
   throw new Exception("不能解析服务器返回内容", ex);
  }
  Element root = doc.getRootElement();
  String rootName = root.getName();
  if (rootName.equals("response")) {
   if(root.attributeValue("success").equals("true")){
    Element result = (Element) root.selectSingleNode("result");
    String datatype=result.attributeValue("dataType");
    if (datatype.equals("rowset")) {
     List l = result.elements();
     List ll = new ArrayList();
     for (int i = 0; i < l.size(); i++) {
      Element e = (Element) l.get(i);
      Map m = new HashMap();
      // Only the first row carries the field list; it defaults to "" when the attribute is absent.
      // An empty rowset gives an empty list and no field names.
      if(i==0){
       m.put("$fields$",result.attributeValue("fields",""));
      }
      List al = e.attributes();
      for (int j = 0; j < al.size(); j++) {
       Attribute a = (Attribute) al.get(j);
       // Rowset values go through XmlUtil.attDecode, while map values below are stored raw.
       m.put(a.getName(), XmlUtil.attDecode(a.getValue()));
      }
      ll.add(m);
     }
     res = ll;
    }
    else if(datatype.equals("map")){
     Map m=new HashMap();
     List al=result.element("value").attributes();
     for (int i = 0; i < al.size(); i++) {
      Attribute a = (Attribute) al.get(i);
      m.put(a.getName(), a.getValue());
     }
     res=m;
    }
    else{
     res = result.getText();
    }
   }
   else{
    // The error text becomes the thrown message, and the cause text becomes a nested exception.
    Element error=(Element)root.selectSingleNode("error");
    Element cause=(Element)root.selectSingleNode("cause");
    Exception exp=new Exception(cause.getText());
    throw new Exception(error.getText(),exp);
   }
  }
  else {
   // This path serves raw XML documents, such as those captured by getEnv and getPojo.
   if (os != null) {
    XMLWriter writer= new XMLWriter(os);
    writer.write(doc);
    writer.close();
   }
   res = "";
  }
  return res;
 }

 /**
  * 用户登出
  * @throws Exception
  */
 public void logout() throws Exception {
  // Failures of the close request, including "not connected", are swallowed. connected therefore
  // always ends false, and the listener is always notified.
  String requestUrl = baseUrl + "?_func=close";
  try{
   fetchObject(requestUrl);
  }
  catch(Exception e){
  }
  connected = false;
  if(listener!=null){
   listener.clientDisconnected(this);
  }
 }

 /**
  * 构造运行请求的URL
  * @param dir String 运行目录
  * @param args Map 运行参数
  * @throws Exception
  */
 public String buildRunUrl(String dir, Map args) throws Exception {
  // Only builds a URL and sends nothing. The URL carries no cookie, and each argument value is
  // turned into text with toString.
  StringBuffer requestUrl = new StringBuffer(baseUrl);
  requestUrl.append("?_func=run");
  requestUrl.append("&_dir=").append(urlEncode(dir));
  Set s = args.keySet();
  for (java.util.Iterator i = s.iterator(); i.hasNext(); ) {
   String key = (String) i.next();
   requestUrl.append("&").append(urlEncode(key)).append("=").append(urlEncode(args.get(key).
	toString()));
  }
  return requestUrl.toString();
 }

 /**
  * 运行指定目录
  * @param dir String 运行目录
  * @param args Map  运行参数，以POST方式提交
  * @return InputStream 运行结果流
  * @throws Exception
  */
 public InputStream runProcedure(String dir, Map args) throws Exception {
  // Unlike request, this does not check the connected flag or disconnect. The returned stream
  // belongs to the caller.
  StringBuffer requestUrl = new StringBuffer(baseUrl);
  requestUrl.append("?_func=run");
  requestUrl.append("&_dir=").append(urlEncode(dir));
  URL url = new URL(requestUrl.toString());
  HttpURLConnection conn = (HttpURLConnection) url.openConnection();
  conn.addRequestProperty("Cookie", cookie);
  conn.setDoOutput(true);
  OutputStream os = conn.getOutputStream();
  Set s = args.keySet();
  for(Iterator i=s.iterator();i.hasNext();){
   String key=(String)i.next();
   Object value=args.get(key);
   // A null value is sent as an empty string.
   if(value==null) value="";
   // For _xdata, strings pass through unchanged and other objects are serialized to XML. For other
   // keys, images, colors and string tables are converted before toString.
   if(key.equals("_xdata")){
    if(value instanceof String){}
    else{
     value=XmlUtil.fromObj(value).asXML();
    }
   }
   else if(value instanceof Image) value=ImageUtil.encode((Image)value);
   else if(value instanceof Color) value=ColorParser.toHexString((Color)value);
   else if(value instanceof String[][]) value=RowSetXml.toXml((String[][])value);
   // The key and value are URL-encoded to ASCII, so the default charset of getBytes cannot change
   // them.
   os.write(new StringBuffer("&").append(urlEncode(key)).append("=").toString().getBytes());
   os.write(urlEncode(value.toString()).getBytes());
  }
  os.flush();
  os.close();
  return conn.getInputStream();
 }

 /**
  * 上传文档<br>
  * @param is InputStream 文档内容流
  * @param dir String 上传到服务端的目录
  * @throws Exception
  */
 public void upload(InputStream is, String dir) throws Exception {
  // The caller's input stream is read to its end but not closed. The reply is parsed so that a
  // server failure throws.
  StringBuffer requestUrl = new StringBuffer(baseUrl);
  requestUrl.append("?_func=up");
  requestUrl.append("&_dir=").append(urlEncode(dir));
  URL url = new URL(requestUrl.toString());
  HttpURLConnection conn = (HttpURLConnection) url.openConnection();
  try {
  conn.addRequestProperty("Cookie", cookie);
  conn.setRequestProperty("Content-Type", "application/octet-stream");
  conn.setDoOutput(true);
  OutputStream os = conn.getOutputStream();
  copyStream(os,is);
  os.flush();
  os.close();
  readResponse(conn.getInputStream());
  } finally {
  conn.disconnect();
  }
 }
 
 /**
  * 下载文档<br>
  * @param os OutputStream 输出流，下载后关闭
  * @param dir String 下载文件的服务端地址
  * @return boolean 返回内容类型为application/zdoc时为true
  * @throws Exception
  */
 public boolean download(OutputStream os, String dir) throws Exception {
  // os is closed after the copy. The result is true only when the content type equals
  // "application/zdoc" exactly, so a type with a charset parameter gives false.
  StringBuffer requestUrl = new StringBuffer(baseUrl);
  requestUrl.append("?_func=down");
  requestUrl.append("&_dir=").append(urlEncode(dir));
  URL url = new URL(requestUrl.toString());
  HttpURLConnection conn = (HttpURLConnection) url.openConnection();
  conn.addRequestProperty("Cookie", cookie);
  conn.setDoInput(true);
  copyStream(os, conn.getInputStream());
  os.flush();
  os.close();
  boolean res=conn.getContentType().equals("application/zdoc");
  conn.disconnect();
  return res;
 }

 /**
  * Together with cookie, this is the session state. It is set by login, cleared by logout, and
  * checked by request.
  */
 private boolean connected = false;
 private String cookie;

 /**
  * An object still connected when collected is logged out, with any error ignored.
  */
 protected void finalize() throws Throwable {
  try {
   if (connected) {
    logout();
   }
  }
  catch (Exception e) {
  }
 }

 /**
  * 列出目录下的子目录信息
  * @param dir String 目录
  * @return List<Map>
  * @throws Exception
  */
 public java.util.List listDirectory(String dir) throws Exception {
  StringBuffer requestUrl = new StringBuffer(baseUrl);
  requestUrl.append("?_func=dirlist");
  requestUrl.append("&_dir=").append(urlEncode(dir));
  // The cast requires a rowset reply; a text or map reply throws ClassCastException.
  ArrayList result = (ArrayList) fetchObject(requestUrl.toString());
  return result;
 }

 /**
  * 列出目录下的文档信息
  * @param dir String 目录
  * @return List<Map>
  * @throws Exception
  */
 public java.util.List listDocs(String dir) throws Exception {
  StringBuffer requestUrl = new StringBuffer(baseUrl);
  requestUrl.append("?_func=doclist");
  requestUrl.append("&_dir=").append(urlEncode(dir));
  ArrayList result = (ArrayList) fetchObject(requestUrl.toString());
  return result;
 }

 /**
  * 删除指定目录
  * @param dir String 目录
  * @throws Exception
  */
 public void removeDir(String dir) throws Exception {
  StringBuffer requestUrl = new StringBuffer(baseUrl);
  requestUrl.append("?_func=remove");
  requestUrl.append("&_dir=").append(urlEncode(dir));
  fetchObject(requestUrl.toString());
 }

 /**
  * 共享指定目录
  * @param dir String 目录
  * @throws Exception
  */
 public void share(String dir) throws Exception {
  StringBuffer requestUrl = new StringBuffer(baseUrl);
  requestUrl.append("?_func=share");
  requestUrl.append("&_dir=").append(urlEncode(dir));
  fetchObject(requestUrl.toString());
 }

 /**
  * 取消共享指定目录
  * @param dir String 目录
  * @throws Exception
  */
 public void unshare(String dir) throws Exception {
  StringBuffer requestUrl = new StringBuffer(baseUrl);
  requestUrl.append("?_func=unshare");
  requestUrl.append("&_dir=").append(urlEncode(dir));
  fetchObject(requestUrl.toString());
 }

 /**
  * 复制指定目录
  * @param dir String 源目录
  * @param targetDir String 目标目录
  * @throws Exception
  */
 public void copyDir(String dir, String targetDir) throws Exception {
  StringBuffer requestUrl = new StringBuffer(baseUrl);
  requestUrl.append("?_func=copy");
  requestUrl.append("&_dir=").append(urlEncode(dir));
  requestUrl.append("&_tardir=").append(urlEncode(targetDir));
  fetchObject(requestUrl.toString());
 }

 /**
  * 重命名指定目录
  * @param dir String 源目录
  * @param targetName String 改后目录名
  * @throws Exception
  */
 public void rename(String dir, String targetName) throws Exception {
  StringBuffer requestUrl = new StringBuffer(baseUrl);
  requestUrl.append("?_func=rename");
  requestUrl.append("&_dir=").append(urlEncode(dir));
  requestUrl.append("&_tarname=").append(urlEncode(targetName));
  fetchObject(requestUrl.toString());
 }

 /**
  * 取参数信息
  * @param dir String 目录
  * @return List<Map>
  * @throws Exception
  */
 public java.util.List getParams(String dir) throws Exception {
  StringBuffer requestUrl = new StringBuffer(baseUrl);
  requestUrl.append("?_func=params");
  requestUrl.append("&_dir=").append(urlEncode(dir));
  ArrayList result = (ArrayList) fetchObject(requestUrl.toString());
  return result;
 }

 /**
  * 建立目录
  * @param dir String 新建目录
  * @throws Exception
  */
 public void makeDir(String dir) throws Exception {
  StringBuffer requestUrl = new StringBuffer(baseUrl);
  requestUrl.append("?_func=mkdir");
  requestUrl.append("&_dir=").append(urlEncode(dir));
  fetchObject(requestUrl.toString());
 }

 /**
  * 取XDoc关于信息
  * @return String
  * @throws Exception
  */
 public String getAbout() throws Exception {
  StringBuffer requestUrl = new StringBuffer(baseUrl);
  requestUrl.append("?_func=about");
  // The about call expects a plain-text result; a rowset or map reply fails the cast.
  String result = (String) fetchObject(requestUrl.toString());
  return result;
 }

 /**
  * 取XDoc运行环境
  * @return Properties
  * @throws Exception
  */
 public java.util.Properties getEnv() throws Exception {
  // bos receives bytes only for a non-XML body, or for XML whose root is not "response". An
  // ordinary response envelope leaves the Properties empty.
  ByteArrayOutputStream bos = new ByteArrayOutputStream();
  StringBuffer requestUrl = new StringBuffer(baseUrl);
  requestUrl.append("?_func=env");
  request(requestUrl.toString(), bos);
  Properties props = new Properties();
  props.load(new ByteArrayInputStream(bos.toByteArray()));
  return props;
 }

 /**
  * 执行SQL语句查询
  * @param conn 数据源名称
  * @param sql 查询语句
  * @return List<Map> 查询结果
  * @throws Exception
  */
 public java.util.List query(String conn, String sql) throws Exception {
  StringBuffer requestUrl = new StringBuffer(baseUrl);
  requestUrl.append("?_func=query");
  requestUrl.append("&_conn=").append(urlEncode(conn));
  requestUrl.append("&_sql=").append(urlEncode(sql));
  // The row cap comes from DocEngine.rowLimit, not from the caller.
  requestUrl.append("&_rows=").append(DocEngine.rowLimit);
  ArrayList result = (ArrayList) fetchObject(requestUrl.toString());
  return result;
 }

 /**
  * 设置用户信息
  * @param info Map
  * @throws Exception
  */
 public void setUserInfo(Map info) throws Exception {
  // The fields go in the query string. The result is discarded, but server errors still throw
  // through request.
  StringBuffer requestUrl = new StringBuffer(baseUrl);
  requestUrl.append("?_func=setuinfo");
  java.util.Set s = info.keySet();
  for (java.util.Iterator i = s.iterator(); i.hasNext(); ) {
   String key = (String) i.next();
   requestUrl.append("&").append(urlEncode(key)).append("=").append(urlEncode(info.get(key).
	toString()));
  }
  request(requestUrl.toString(),null);
 }

 /**
  * 取POJO对象信息
  * @param obj_name String 对象名称
  * @param qry_params Map 对象读取参数
  * @return Document
  * @throws Exception
  */
 public org.dom4j.Document getPojo(String obj_name, Map qry_params) throws
  Exception {
  ByteArrayOutputStream bos = new ByteArrayOutputStream();
  StringBuffer requestUrl = new StringBuffer(baseUrl);
  requestUrl.append("?_func=pojo");
  requestUrl.append("&_class=").append(urlEncode(obj_name));
  java.util.Set s = qry_params.keySet();
  for (java.util.Iterator i = s.iterator(); i.hasNext(); ) {
   String key = (String) i.next();
   requestUrl.append("&").append(urlEncode(key)).append("=").append(urlEncode(qry_params.get(key).
	toString()));
  }
  // The reply is captured and parsed again. A "response" envelope leaves bos empty, so only raw
  // XML or non-XML bodies reach the reader.
  request(requestUrl.toString(), bos);
  SAXReader reader=XmlUtil.createSAXReader();
  Document doc=reader.read(new ByteArrayInputStream(bos.toByteArray()));
  return doc;
 }

 /**
  * 取Xdata配置文件请求
  * @return InputStream Xdata配置文件内容流
  * @throws Exception
  */
 public InputStream getXdataConf() throws Exception {
  ByteArrayOutputStream bos = new ByteArrayOutputStream();
  try{
   // Every failure, including not being connected, is swallowed; an empty stream is returned
   // instead.
   request(new StringBuffer(baseUrl).append("?_func=xdataconf").toString(), bos);
  }
  catch(Exception e){
  }
  return new ByteArrayInputStream(bos.toByteArray());
 }
}
