/*
 * Builds a modal form for running a named server document with its parameters and saving the
 * result to a chosen path in a chosen format. The constructor asks the service for the document's
 * parameter list and turns each entry into a form field. It then appends two dialog-only fields,
 * whose names start with "$$", for the target path and the format. Editing the path drives the
 * format field through onPathChanged. The Run button (confirm) and the URL button (showUrl) both
 * gather the other fields plus a "_format" entry: confirm streams the procedure result to the path
 * and may open it, while showUrl only displays the run URL.
 */
package com.hg.doc.ui;

import com.obdatix.doc.DocClient;
import com.obdatix.doc.XDocClient;
import com.hg.jpd.DateField;
import com.hg.jpd.JpdFrame;
import com.hg.swing.ActionBase;
import com.hg.swing.BaseDialog;
import com.hg.swing.ColorEditor;
import com.hg.swing.ComboItem;
import com.hg.swing.EditableComboBox;
import com.hg.swing.ErrorDialog;
import com.hg.swing.FormField;
import com.hg.swing.IndexedValueListener;
import com.hg.swing.InputField;
import com.hg.swing.MessageDialogs;
import com.hg.swing.OptionField;
import com.hg.swing.Resource;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.CharsetDetector;
import com.talvezo.util.ResourceExtractor;
import com.talvezo.util.SysMgr;
import com.talvezo.util.UrlStream;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ExportDialog  extends BaseDialog{
	private XDocClient service;
	private String docName;
	public boolean confirmed=false;
	private JCheckBox openAfterBox;
	private JCheckBox zipBox;

	public ExportDialog(DocClient client, String docName) throws Exception{
		this.service=client.connection;
		this.docName=docName;
		// Each list entry is cast to a HashMap and read by its INPUT_TYPE, NAME, CAPTION, VALUE
		// and OPTION keys. INPUT_TYPE defaults to "text" and the others default to empty strings.
		List params=service.getParams(docName);
		// Extra row count used only for sizing the window: it starts at 4, and each textarea
		// parameter adds one more.
		int h=4;
		
		EditableComboBox zoomBox=new EditableComboBox();
		zoomBox.setEditable(true);
		zoomBox.addItem("500");
		zoomBox.addItem("200");
		zoomBox.addItem("150");
		zoomBox.addItem("125");
		zoomBox.addItem("100");
		zoomBox.addItem("75");
		zoomBox.addItem("50");
		zoomBox.addItem("25");
		zoomBox.addItem("10");
		zoomBox.setSelectedItem("100");
		
		EditableComboBox formatBox=new EditableComboBox();
		formatBox.addItem(new ComboItem("xdoc","XDOC文档"));
		formatBox.addItem(new ComboItem("zip","压缩XDOC文档"));
		formatBox.addItem(new ComboItem("jar","jar文档"));
		formatBox.addItem(new ComboItem("jpd","jpd文档(无查看器jar)"));
		formatBox.addItem(new ComboItem("pdf","pdf文档"));
		formatBox.addItem(new ComboItem("docx","docx文档(MS Office2007)"));
		formatBox.addItem(new ComboItem("rtf","Rtf文档"));
		formatBox.addItem(new ComboItem("xls","Excel文档"));
		formatBox.addItem(new ComboItem("ppt","PPT文档"));
		formatBox.addItem(new ComboItem("csv","CSV文本"));
		formatBox.addItem(new ComboItem("txt","纯文本"));
		formatBox.addItem(new ComboItem("html","HTML文档"));
		formatBox.addItem(new ComboItem("mht","Mht文档"));
		formatBox.addItem(new ComboItem("swf","swf文档(Flash)"));
		formatBox.addItem(new ComboItem("emf","emf文档(增强型图元文件)"));
		formatBox.addItem(new ComboItem("svg","svg文档(可缩放矢量图形)"));
		formatBox.addItem(new ComboItem("ps","ps文档(PostScript)"));
		formatBox.addItem(new ComboItem("gif","gif文档"));
		formatBox.addItem(new ComboItem("jpg","jpg文档"));
		formatBox.addItem(new ComboItem("png","png文档"));
		formatBox.addItem(new ComboItem("xaml","XAML(SilverLight)"));
		formatBox.setSelectedItem(new ComboItem("jpd",""));
		
		for(int i=0;i<params.size();i++){
			HashMap param=(HashMap)params.get(i);
			String inputType=AttrUtil.getString(param,"INPUT_TYPE","text");
			JComponent input;
			// Any INPUT_TYPE not matched below, including the default "text", falls through to a
			// plain InputField.
			if(inputType.equals("textarea")){
				input=new ColorEditor();
				h++;
			}else if(inputType.equals("list")||inputType.equals("radio")||inputType.equals("combo")||inputType.equals("select")||inputType.equals("check")){
				// option style: 1 for lists, 2 for radio, 3 for check
				int optType=1;
				if(inputType.equals("check")){
					optType=3;
				}else if(inputType.equals("radio")){
					optType=2;
				}
				input=new OptionField(optType,AttrUtil.getString(param,"OPTION",""));
			}else if(inputType.equals("password")){
				input=new JPasswordField();
			}else if(inputType.equals("hidden")){
				input=new InputField();
				input.setVisible(false);
			}else if(inputType.equals("file")){
				input=new IndexedValueListener(0);
			}else if(inputType.equals("date")){
				input=new DateField();
			}else{
				input=new InputField();
			}
			
			FormField item=new FormField(AttrUtil.getString(param,"NAME",""),AttrUtil.getString(param,"CAPTION",""),input);
			item.setValue(AttrUtil.getString(param,"VALUE",""));
			// Keeps the component's own preferred height but sets its preferred width to 0.
			input.setPreferredSize(new Dimension(0,input.getPreferredSize().height));
			// Textarea rows get a fixed 100-pixel height, which matches the extra row counted in
			// h.
			if(inputType.equals("textarea")){
				item.height=100;
			}
			items.add(item);
		}
		
		IndexedValueListener targetPathComponent=new IndexedValueListener(0);
		targetPathComponent.changeListener=new ChangeListener(){
			public void stateChanged(ChangeEvent e){
				onPathChanged();
			}
		};
		// showUrl and confirm skip every item whose name starts with "$$", so a server parameter
		// named that way would also be left out.
		items.add(new FormField("$$filePath","保存到",targetPathComponent));
		items.add(new FormField("$$format","格式",formatBox));
		// Height is (parameter count + h) rows of a plain InputField's height plus 40, capped at
		// 600. For example, 3 parameters with one textarea give h=5, so with 20-pixel rows the
		// dialog is (3+5)*20+40=200 pixels high.
		int preferredHeight=(params.size()+h)*new InputField().getPreferredSize().height+40;
		if(preferredHeight>600){
			preferredHeight=600;
		}
		setSize(400,preferredHeight);
		setTitle(new StringBuffer("运行:").append(docName).toString());
		getContentPane().add(new JScrollPane(createTablePanel()),BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(),BorderLayout.SOUTH);
		centerOnScreen();
		setModal(true);
	}

	/**
	 * Derives the format from the path's extension: "out/report.PDF" sets "$$format" to "pdf". A
	 * path with no dot, or whose first dot is at index 0, leaves the format untouched.
	 */
	protected void onPathChanged(){
		String path=getValue("$$filePath");
		if(path.indexOf('.')>0){
			setValue("$$format",path.substring(path.lastIndexOf(".")+1).toLowerCase());
		}
	}
	
	protected JPanel createButtonPanel(){
		openAfterBox=new JCheckBox("直接打开",true);
		zipBox=new JCheckBox("压缩",false);
		JPanel panel=new JPanel();
		panel.add(openAfterBox);
		panel.add(zipBox);
		JButton button=new JButton("运行",Resource.getIcon("run"));
		button.addActionListener(new ActionBase(this){
			public void actionPerformed(ActionEvent e){
				confirm();
			}
		});
		panel.add(button);
		panel.add(createCancelButton());
		
		JButton urlButton=new JButton("URL");
		urlButton.addActionListener(new ActionBase(this){
			public void actionPerformed(ActionEvent e){
				showUrl();
			}
		});
		panel.add(urlButton);
		return panel;
	}
	
	/**
	 * Shows the URL the service would use to run the document with the same parameters confirm
	 * sends, without writing any file.
	 */
	protected void showUrl(){
		try{
			HashMap params=new HashMap();
			for(int i=0;i<items.size();i++){
				FormField item=(FormField)items.get(i);
				if(item.name.startsWith("$$")){
					continue;
				}
				params.put(item.name,getValue(item.name));
			}
			
			String targetPath=getValue("$$filePath");
			String format=getValue("$$format");
			// With zip checked the format gains a suffix, so "pdf" becomes "pdf.zip", and that
			// combined value is sent as "_format".
			if(zipBox.isSelected()){
				format=new StringBuffer(String.valueOf(format)).append(".zip").toString();
			}
			if(targetPath.length()==0){
				targetPath=new StringBuffer(String.valueOf(SysMgr.getTmpPath())).append("tmp.").append(format).toString();
			}
			params.put("_format",format);
			MessageDialogs.showText("URL", service.buildRunUrl(docName, params));
		}catch(Exception e){
			ErrorDialog.show(this, e);
		}
	}
	
	/**
	 * Any exception, including one from opening the output, is reported in an error dialog.
	 */
	public void confirm(){
		try{
			HashMap params=new HashMap();
			for(int i=0;i<items.size();i++){
				FormField item=(FormField)items.get(i);
				if(item.name.startsWith("$$")){
					continue;
				}
				params.put(item.name,getValue(item.name));
			}
			
			
			String targetPath=getValue("$$filePath");
			boolean openAfter=openAfterBox.isSelected();
			String format=getValue("$$format");
			if(zipBox.isSelected()){
				format=new StringBuffer(String.valueOf(format)).append(".zip").toString();
			}
			// An empty path falls back to a file named "tmp." plus the format in the system temp
			// path, for example "tmp.pdf.zip" when zip is checked.
			if(targetPath.length()==0){
				targetPath=new StringBuffer(String.valueOf(SysMgr.getTmpPath())).append("tmp.").append(format).toString();
			}
			// The stream is opened before the request is made, and the finally block closes it
			// even if runProcedure or the copy throws.
			OutputStream out=new UrlStream(targetPath).openOutput();
			try{
				params.put("_format",format);
				CharsetDetector.copy(service.runProcedure(docName,params),out,true);
			}finally{
				out.close();
			}
			if(openAfter){
				// Only the exact format "jpd" opens the built-in viewer; "jpd.zip" and every other
				// format go to ResourceExtractor.extract with the written path.
				if(format.equals("jpd")){
					JpdFrame jpdFrame=new JpdFrame();
					jpdFrame.setVisible(true);
					jpdFrame.setBounds(0,0,800,600);
					jpdFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
					jpdFrame.viewer.open(targetPath);
				}else{
					ResourceExtractor.extract(targetPath);
				}
			}
		}catch(Exception e){
			ErrorDialog.show(this, e);
		}
	}
}
