/*
 * Lets a DocEditPanel's item list act as a drag-and-drop and clipboard source and target. On
 * export, the selected items are serialized to XML and remembered, so that exportDone can delete
 * them after a move. On import, importData tries groups of flavors in a fixed order: internal XML
 * flavors and file lists, then a URL, then HTML or RTF, then plain text or an image. Each group
 * runs only if the earlier ones handled nothing. File, URL and document sources ask the user how
 * to insert through a shared six-way paste dialog, and every successful import refreshes the list
 * and saves the library.
 */
package com.obdatix.doc;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

import com.talvezo.util.FileUtil;
import com.talvezo.util.UrlStream;
import com.hg.swing.ErrorDialog;
import com.hg.swing.MultiTransferable;

public class DocTransferHandler2 extends TransferHandler{

	/**
	 * Set by createTransferable and read by exportDone, so the two calls must pair up on the same
	 * handler instance; it is cleared after every export, whatever the action.
	 */
	private List draggedItems = null;
	
	private DocEditPanel getEditor(JComponent c)
	{
	    // Assumes the component sits exactly three container levels below its DocEditPanel (the panel whose list it serves); any other
	    // nesting fails the cast.
	    return (DocEditPanel)c.getParent().getParent().getParent();
	}
	
	// Create a Transferable to use as the source for a data transfer.
    protected Transferable createTransferable(JComponent c)
    {
    	DocEditPanel editor = getEditor(c);
    	// Returns without building anything when nothing is selected, so no transfer starts.
    	int nselect[] = editor.getSelectedIndices(false);
    	if(nselect.length>0)
		{
    		String[] xmls = new String[nselect.length];
    		StringBuffer str = new StringBuffer();
    		// Holds the item objects themselves, not their indices, so that exportDone can remove
    		// them even if the list has shifted during the drag.
    		draggedItems = new ArrayList();
    		for(int i=0; i<nselect.length; i++)
    		{
    			draggedItems.add(editor.items.get(nselect[i]));
    			xmls[i] = (String)editor.itemToXml(nselect[i]);
    			str.append(xmls[i]);
    		}
    		// Offers two forms of the same selection: mRectXmlFlavor carries one XML string per
    		// item, and stringFlavor carries all of them joined with no separator.
    		return new MultiTransferable(
    			new Object[]{xmls, str.toString()},
    		    new DataFlavor[]{DragUtil.mRectXmlFlavor, DataFlavor.stringFlavor});
		}
    
    	return null;
    }
    
    // Indicate what drag actions are supported.
    public int getSourceActions(JComponent c) {
        return TransferHandler.COPY_OR_MOVE;
    }
    
    public boolean canImport(JComponent c, DataFlavor[] flavors)
    {
    	for(int i=0; i<flavors.length; i++)
		{
			// The custom flavors are compared by reference, so only the exact DragUtil instances
			// match; file lists and text are matched by MIME type, so any equivalent flavor
			// qualifies.
			if(flavors[i]==DragUtil.mRectXmlFlavor || 
				flavors[i]==DragUtil.sRectXmlFlavor || 
				flavors[i]==DragUtil.slideFlavor || 
				flavors[i]==DragUtil.sRectXmlTxtFlavor ||
				flavors[i].isMimeTypeEqual(DataFlavor.javaFileListFlavor) ||
				flavors[i].isMimeTypeEqual(DataFlavor.stringFlavor))
			{
				return true;
			}
		}

    	return false;
    }
    
    // After a move, remove the dragged items from the source list
    protected void exportDone(JComponent c, Transferable data, int action)
    {
    	if (action == TransferHandler.MOVE) 
        {
    		DocEditPanel editor = getEditor(c);
    		if(draggedItems!=null)
    		{
    			for(int i=0; i<draggedItems.size(); i++)
    			{
    				// List.remove(Object) removes the first matching entry for each dragged item.
    				editor.items.remove(draggedItems.get(i));
    			}
    			editor.saveLibrary();
    			editor.refreshList();
    		}
        }
    	draggedItems = null;
    }
    
    /**
     * Shared by every handler and every editor, so the dialog preselects whichever option was last
     * picked anywhere.
     */
    private static int lastPasteMode = 0;
    
	/**
	 * Returns the chosen button index from 0 to 5, or -1 when no choice is made. Callers map these
	 * indices as follows: 0 and 5 link to the source by location, with 5 also marking the link as
	 * a template; 1 embeds a loaded copy; 2 inserts the content; 3 passes the location to
	 * editor.importDoc; and 4 passes it to editor.insertLibrary.
	 */
	public static int showPasteDialog(DocEditPanel editor, String name)
	{
		String[] btns = new String[]{"链接子文档", "内置子文档", "内容", "导入", "打开", "模板"};
		int n = ErrorDialog.choose(editor, "粘贴:" + name, btns, lastPasteMode);
		// A -1 result leaves the remembered choice unchanged and matches none of the callers'
		// branches, so nothing is inserted.
		if(n!=-1){
			lastPasteMode = n;
		}
		return n;
	}
	
	// Perform the actual import.
  public boolean importData(JComponent c, Transferable t)
  {
	  boolean r = false;
	  DocEditPanel editor = getEditor(c);
	  DataFlavor[] flavors = t.getTransferDataFlavors();
	  int selIndex = editor.getSelectedIndex(false);
	  // With no selection, new content goes to the top of the list.
	  if(selIndex<0) selIndex = 0;
	  
	  for(int i=0; i<flavors.length; i++)
	  {
		  // Each XML string becomes its own shape at consecutive positions, which keeps the
		  // dragged order: with selIndex 3 and two strings, they land at 3 and 4. Any exception is
		  // dropped, and the flavor still counts as handled.
		  if(flavors[i]==DragUtil.mRectXmlFlavor || flavors[i]==DragUtil.slideFlavor)
		  {
			  try{
				  String[] xmls = (String[])t.getTransferData(flavors[i]);
				  for(int j=0; j<xmls.length; j++)
				  {
					  XDoc doc = editor.doc;
					  Element2 shape = DocLoader.parse(doc, xmls[j]);
					  editor.insertShape(selIndex+j, shape);
				  }
			  }
			  catch (Exception e) {}
			  r = true;
		  }
		  //粘贴的文档段
		  else if(flavors[i]==DragUtil.sRectXmlFlavor)
		  {
			  try{
				String xml = (String)t.getTransferData(flavors[i]);
				XDoc doc = editor.doc;
				Element2 shape = DocLoader.parse(doc, xml);
				if(shape!=null)
				{
					// A parsed wrapper that holds exactly one element is unwrapped, so the inner
					// element is inserted instead of an extra container.
					if(shape.children.size()==1 && (shape.children.get(0) instanceof Element2))
					{
						shape = (Element2)shape.children.get(0);
					}
					editor.insertShape(selIndex, shape);
				}
			  }
			  catch (Exception e) {}
			  r = true;
		  }
		  else if(flavors[i]==DragUtil.sRectXmlTxtFlavor){
			  try{
				  String xml = (String)t.getTransferData(flavors[i]);
				  XDoc doc = editor.doc;
				  Element2 shape = DocLoader.parse(doc, xml);
				  if(shape!=null)
				  {
					  shape.autoSize();
					  editor.insertShape(selIndex, shape);
				  }					
			  } catch (Exception e){}
			  r = true;
		  }
		  else if(flavors[i].isMimeTypeEqual(DataFlavor.javaFileListFlavor))
		  {
			  try {
				  List files = (List)t.getTransferData(flavors[i]);
				  importFiles(files, editor, selIndex);
			  } catch(Exception e){}
			  r = true;
		  }
		  // The first matching flavor wins, in the order the Transferable lists them; later
		  // flavors are not examined.
		  if(r) break;
	  }
	  
	  if(!r)
	  {
		  for(int i=0; i<flavors.length; i++){
			  // Reached only when no internal flavor or file list matched. A file: URL becomes a
			  // one-file list and goes through the same path as a dropped file.
			  if(flavors[i].getMimeType().equals("application/x-java-url; class=java.net.URL")){
				  try {
					  java.net.URL url = (java.net.URL)t.getTransferData(flavors[i]);
					  if(url.getProtocol().equals("file")){
						  List files = new ArrayList();
						  files.add(new File(DocUtil.toFilePath(url)));
						  importFiles(files, editor, selIndex);
					  }
					  else{
						  // For other URLs the stream is opened before the format is checked; the
						  // finally block closes it on every branch, including the ones that never
						  // read it.
						  UrlStream urls = new UrlStream(url.toString());
						  InputStream in = urls.openStream();
						  try{
						  String dataType = urls.getFormat();
						  if(DocLoader.isSupported(dataType)){
							  int nswitch = showPasteDialog(editor, urls.location);
							  // Options 0 and 5 store only the location and never read the opened
							  // stream; option 1 reads it into an embedded document, while option
							  // 2 reads it and flattens the result via importDoc.
							  if(nswitch==0 || nswitch==5){
								  EmbedDocShape child = new EmbedDocShape(editor.doc);
								  child.tarType = "content";
								  child.url = urls.location;
								  if(nswitch==5) child.run = "__template";
								  editor.insertShape(selIndex, child);
							  }
							  else if(nswitch==1){
								  EmbedDocShape eds = new EmbedDocShape(editor.doc);
								  eds.tarType = "content";
								  XDoc embeddedDoc = DocIO.load(in, urls.getFormat(), urls.location);
								  eds.embeddedDoc = embeddedDoc;
								  editor.insertShape(selIndex, eds);
							  }
							  else if(nswitch==2){
								  XDoc importedDoc = DocIO.load(in, urls.getFormat(), urls.location);
								  importDoc(importedDoc, editor, selIndex);
							  }
							  else if(nswitch==3)
								  editor.importDoc(urls.location);
							  else if(nswitch==4)
								  editor.insertLibrary(urls.location);
						  }
						  else if(ImageIO.getImageReadersByFormatName(dataType).hasNext()){
							  BufferedImage image = ImageIO.read(in);
							  editor.insertShape(selIndex, createImageShape(editor.doc, image, ""));
						  }
						  else{
							  Element2 shape = new Element2(editor.doc);
							  shape.name = "__blank";
							  shape.cache = null;
							  Element2.setText(shape, urls.location);
							  shape.sizeMode = "autosize";
							  shape.autoSize();
							  editor.insertShape(selIndex, shape);
						  }
						  } finally { in.close(); }
					  }
					  r = true;
					  // Only one URL flavor is ever tried. On any Throwable, r stays false, so the
					  // HTML, RTF and text fallbacks below still run.
					  break;
				  } catch(Throwable e){
					  break;
				  }
			  }
		  }
	  }
	  
	  if(!r) {
		  for(int i=0; i<flavors.length; i++){
			  if(flavors[i].getMimeType().startsWith("text/html")){
				  Class representType = flavors[i].getRepresentationClass();
				  // Only the Reader form of HTML and the InputStream form of RTF are accepted.
				  // Once such a flavor is found the loop stops, even if reading it fails, and r is
				  // then left false for the text stage.
				  if(representType.equals(Reader.class)){
					  try{
						  XDoc doc = HtmlReader.read((Reader)t.getTransferData(flavors[i]));
						  importDoc(doc, editor, selIndex);
						  r = true;
					  } catch(Throwable e){
					  }
					  break;
				  }
			  }
			  else if(flavors[i].getMimeType().startsWith("text/rtf")){
				  Class representType = flavors[i].getRepresentationClass();
				  if(representType.equals(InputStream.class)){
					  try{
						  XDoc doc = RtfReader.read((InputStream)t.getTransferData(flavors[i]));
						  importDoc(doc, editor, selIndex);
						  r = true;
					  } catch(Throwable e){
					  }
					  break;
				  }				  
			  }
		  }
	  }
	  
	  if(!r){
		  for(int i=0; i<flavors.length; i++){
			  if(flavors[i].isMimeTypeEqual(DataFlavor.stringFlavor)){
				  try{
					  String txt = t.getTransferData(flavors[i]).toString().trim();
					  
					  // On Linux a dropped file list may arrive as plain text paths
					  if(FileUtil.getProperty("os.name", "").toLowerCase().indexOf("linux")!=-1){
						  List files = DocUtil.parseFileList(txt);
						  // A null result means the text is not a file list, so it falls through
						  // and is handled as ordinary text.
						  if(files!=null){
							  importFiles(files, editor, selIndex);
							  r = true;
							  break;
						  }
					  }
					  
					  // The test is case-sensitive and runs on the trimmed text, so a leading
					  // "<HTML" is not treated as HTML and goes to the XML branch instead.
					  if(txt.startsWith("<html") || txt.startsWith("<!DOCTYPE html")){
						  XDoc doc = HtmlReader.read(new StringReader(txt));
						  importDoc(doc, editor, selIndex);
					  }
					  else if(txt.startsWith("<") && txt.endsWith(">")){
						  // Wrapping the text in one root lets several sibling elements parse
						  // together: "<a/><b/>" becomes a root with two children, inserted at
						  // selIndex and selIndex+1.
						  txt = "<rect>" + txt + "</rect>";
						  Element2 root = DocLoader.parse(editor.doc, txt);
						  ArrayList list = root.children;
						  for(int k=0; k<list.size(); k++){
							  Element2 shape = (Element2)list.get(k);
							  // Unwraps only "__blank" containers that hold exactly one element
							  // child, matching the single-child rule used for sRectXmlFlavor.
							  if(shape.name.equals("__blank") && shape.children.size()==1 && (shape.children.get(0) instanceof Element2)){
								  shape = (Element2)shape.children.get(0);
							  }
							  editor.insertShape(selIndex+k, shape);
						  }
					  }
					  else{
						  Element2 shape = new Element2(editor.doc);
						  shape.name = "__blank";
						  shape.cache = null;
						  Element2.setText(shape, txt);
						  shape.sizeMode = "autosize";
						  shape.autoSize();
						  editor.insertShape(selIndex, shape);
					  }
					  r = true;
				  } catch(Exception e){} 
				  // The first text or image flavor ends the search, whether or not its conversion
				  // succeeded.
				  break;
			  }
	          else if(flavors[i].isMimeTypeEqual(DataFlavor.imageFlavor)){
	        	  BufferedImage img = null;
				  try {
					  img = (BufferedImage)t.getTransferData(flavors[i]);
					  editor.insertShape(selIndex, createImageShape(editor.doc, img, ""));
				  }
				  catch (Exception e) {}
				  r = true;
				  break;
	          }
		  }
	  }
	  
	  // Runs once per import, after all insertions, rather than once for each inserted shape.
	  if(r){
		  editor.refreshList();
		  editor.saveLibrary();
	  }
	  return r;
  }
  
  	private void importFiles(List files, DocEditPanel editor, int selIndex) throws Exception 
	{
		// Each file is inserted at selIndex, and selIndex then advances by one even when a file is
		// skipped or the dialog is cancelled. For example, with a.png, b.txt and c.png dropped at
		// index 2, b.txt is skipped and c.png is inserted at 4.
		for(int i=0; i<files.size(); i++)
		{
			File file = (File)files.get(i);
			String fmt = DocIO.extensionOf(file.getName());
			// The image check comes first, so an extension that ImageIO can read is always
			// inserted as an image, even if DocLoader also supports it.
			if(ImageIO.getImageReadersByFormatName(fmt).hasNext())
			{
				BufferedImage img = ImageIO.read(file);
				// ImageIO.read returns null when no registered reader can decode the file, and
				// such a file is skipped.
				if(img!=null)
					editor.insertShape(selIndex, createImageShape(editor.doc, img, file.getName().substring(0, file.getName().lastIndexOf("."))));
			}
			else if(DocLoader.isSupported(fmt))
			{
				  // The dialog is shown once for each supported document, so dropping several
				  // documents prompts several times.
				  int nswitch = showPasteDialog(editor, file.getName());
				  if(nswitch==0 || nswitch==5){
					  EmbedDocShape child = new EmbedDocShape(editor.doc);
					  child.tarType = "content";
					  child.name = file.getName().substring(0, file.getName().lastIndexOf("."));
					  child.url = file.getPath();
					  if(nswitch==5) child.run = "__template";
					  editor.insertShape(selIndex, child);
				  }
				  else if(nswitch==1){
					  EmbedDocShape eds = new EmbedDocShape(editor.doc);
					  eds.tarType = "content";
					  eds.name = file.getName().substring(0, file.getName().lastIndexOf("."));
					  XDoc embeddedDoc = DocLoader.load(file.getPath());
					  eds.embeddedDoc = embeddedDoc;
					  editor.insertShape(selIndex, eds);					  
				  }
				  else if(nswitch==2){
					  // Unlike importDoc, this container keeps the default name and size mode and
					  // is not autosized.
					  Element2 eds = new Element2(editor.doc);
					  XDoc embeddedDoc = DocLoader.load(file.getPath());
					  eds.children.addAll(embeddedDoc.paraList);
					  eds.children.addAll(embeddedDoc.shapeList);
					  editor.insertShape(selIndex, eds);
				  }
				  else if(nswitch==3)
					  editor.importDoc(file.getPath());
				  else if(nswitch==4)
					  editor.insertLibrary(file.getPath());
			}
			selIndex++;
		}
	}
	
  	/**
  	 * Collects paragraphs first and shapes second into one autosized "__blank" container, so the
  	 * whole imported document occupies a single list slot at the given index.
  	 */
  	private void importDoc(XDoc importedDoc, DocEditPanel editor, int index)
  	{
  		Element2 shape = new Element2(editor.doc);
  		shape.name = "__blank";
  		shape.cache = null;
  		shape.children.addAll(importedDoc.paraList);
  		shape.children.addAll(importedDoc.shapeList);
  		shape.sizeMode = "autosize";
  		shape.autoSize();
  		editor.insertShape(index, shape);
  	}
  
  	  /**
  	   * The image is stored through ImageUtil.encode with its pixel size as the element size; an
  	   * empty title leaves the element's default name in place.
  	   */
  	  public static Element2 createImageShape(XDoc doc, BufferedImage img, String title)
  	  {
    	ImageElement child = new ImageElement(doc);
        child.src = ImageUtil.encode(img);
  		if(title.length()>0) 
  			child.name = title;
  		child.width = img.getWidth();
  		child.height = img.getHeight();
  		return child;
  	  }
}
