/*
 * Modal editor for a LanguageLibrary's translations, held as a map from language name to a map
 * from source string to its translation. The left table lists the language names. The right table
 * lists the strings of the first selected language. Each change to the map is followed by
 * reloadLanguages or reloadStrings, which rebuild the table models from sorted keys. Strings can
 * also be imported by scanning the current document's template expressions for T('...') and
 * DOC_TRANS('...') calls. confirm hands the edited map to the target and saves it when the target
 * equals LanguageLibrary.instance.
 */
package com.obdatix.doc;

import com.hg.swing.BaseDialog;
import com.hg.swing.ErrorDialog;
import com.hg.swing.MapTableModel;
import com.hg.swing.Resource;
import com.talvezo.util.HgException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 多语言信息编辑框
 */
public class TranslationDialog extends BaseDialog{
	private JTable languageTable;	// 语言列表
    private JTable stringTable;		// 当前语言的字符串列表
    private LanguageLibrary target;	// 编辑的对象
    /**
     * translations below is this clone's languages map; it is assigned to target only in confirm.
     */
    private LanguageLibrary working;	// 工作对象
    private HashMap translations;	// 多语言信息<语言>-<<字符串>-<翻译为>>
    private DocEditor owner;
    
    public TranslationDialog(DocEditor owner, LanguageLibrary target){
    	this.target = target;
    	this.owner = owner;
    	working = (LanguageLibrary)target.clone();
    	this.translations = working.languages;
    	getContentPane().add(createTablePanel(), BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        setSize(640, 480);
        // The title gets a prefix only when target equals LanguageLibrary.instance, the same test
        // confirm uses to decide whether to save.
        setTitle((target.equals(LanguageLibrary.instance)?"公共":"")+"多语言编辑");
        centerOnScreen();
        setModal(true);
    }

    /**
     * 从模板中导入字符串列表
     */
    private void importTranslationKeys(){
    	// 当前语言的字符串列表
    	HashMap strings = (HashMap)translations.get(selectedLanguage());
    	// With no language selected, the lookup uses the empty name and normally finds no map, so
    	// nothing is imported.
    	if(strings != null){
	    	// The saved document's regions are scanned in the order backRect, paraList, shapeList,
	    	// frontRect; each node's children are visited recursively, so nested template text is
	    	// included.
	    	XDoc doc = owner.getCurrentPanel().saveDocument();
	    	// 按区域分别提取当前节点下的字符串
	    	collectElementKeys(strings, doc.backRect);
	    	collectKeys(strings, doc.paraList);	    	
	    	collectKeys(strings, doc.shapeList);
	    	collectElementKeys(strings, doc.frontRect);
	    	// 重新载入字符串列表到界面
	    	reloadStrings();
    	}
    }
    
    /**
     * 剖析指定区域的模板，提取需要翻译的字符串，保存到字符串列表中
     * @param map 字符串列表
     * @param rects 区域信息
     */
    private void collectKeys(HashMap map, ArrayList rects){
    	// A null or empty child list ends the recursion at leaf nodes.
    	if(rects == null || rects.size() <= 0) return;
    	for(int i = 0; i < rects.size(); i++){
    		// 按节点处理其模板信息
    		collectElementKeys(map, (DocNode)rects.get(i));
    	}
    }
    
    /** 按节点剖析模板信息 */
    private void collectElementKeys(HashMap map, DocNode node){
    	// 遍历每个属性的模板表达式
    	Iterator keys = node.templateAttrs.keySet().iterator();
    	while(keys.hasNext()){
    		// Every template attribute value is scanned, whatever attribute it belongs to, and
    		// each is cast to String.
    		scanKeys(map, (String)node.templateAttrs.get(keys.next()));
    	}
    	// 递归手工遍历子节点
    	collectKeys(map, node.children);
    }
    
    /** 按属性提取变量标签之间的字符串表达式，如果有T或者DOC_TRANS函数，则说明要提取
     *  @param map 字符串列表
     *  @param param 存储字符串表达式的属性值
     */
    private void scanKeys(HashMap map, String param){
    	// Example: for "a{% T('Hello') %}b" the first {% is at 1, leaving " T('Hello') %}b"; %} is
    	// found at 12, the trimmed key T('Hello') ends with ') and starts with t(' in lower case,
    	// so substring(3, 8) gives Hello, added with an empty translation.
    	int p = param.indexOf("{%");
    	// 剥离表达式，逐个判断是否合法字符串标识
    	while(p >= 0){
    		// Each cut makes later indexes relative to the shrinking remainder, which is also why
    		// the loop ends.
    		param = param.substring(p + 2);
    		p = param.indexOf("%}");
    		if(p > 0){
    			String key = param.substring(0, p).trim();
    			// The prefix test is case-insensitive, so DOC_TRANS and doc_trans both match; 11
    			// and 3 are the lengths of doc_trans(' and t(', and length() - 2 drops the closing
    			// ').
    			if(key.length() > 0 && key.endsWith("')")){
    				if (key.toLowerCase().startsWith("doc_trans('")) {
    					// containsKey keeps an existing translation from being reset to empty.
    					if(!map.containsKey(key.substring(11, key.length() - 2))){
    						map.put(key.substring(11, key.length() - 2), "");
    					}
    				}else if (key.toLowerCase().startsWith("t('")) {
    					if(!map.containsKey(key.substring(3, key.length() - 2))){
    						map.put(key.substring(3, key.length() - 2), "");
    					}
    				}
    			}
    			param = param.substring(p + 2);
    		}else if(p == 0){
    			// {%%} holds an empty expression and is skipped; when no %} follows at all (p <
    			// 0), neither branch runs and the loop looks for the next {% in what is left.
    			param = param.substring(2);
    		}
    		p = param.indexOf("{%");
    	}
    }
    
    /**
     * 创建语言表格和字符串表格的界面面板
     * @return Component 容器面板
     */
    protected JPanel createTablePanel(){
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();        
        JSplitPane splitPane = new JSplitPane();
        splitPane.setOneTouchExpandable(true);
        splitPane.setDividerLocation(120);
        // The string panel is built first because createLanguagePanel selects the first language,
        // and that selection's listener calls reloadStrings, which needs stringTable.
        splitPane.setRightComponent(createStringPanel());
        splitPane.setLeftComponent(createLanguagePanel());
        // fill is set again to BOTH below, and that value is the one in effect; with the weights,
        // the split pane takes all of the panel's space.
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 100.0D;
        gridBagConstraints.weighty = 100.0D;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        panel.add(splitPane, gridBagConstraints);
        return panel;
    }
    
    /**
     * 创建字符串界面面板
     * @return Component 界面组件
     */
    private Component createStringPanel(){
    	JPanel panel = new JPanel(new BorderLayout());
    	JToolBar toolbar = new JToolBar("字符串"); //$NON-NLS-1$
    	toolbar.setRollover(true);
    	JButton button = new JButton(Resource.getIcon("add"));
    	button.addActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent event) {
    			addString();
    		}
    	});
    	toolbar.add(button);
    	button = new JButton(Resource.getIcon("edit"));
    	button.addActionListener(new ActionListener(){
	        public void actionPerformed(ActionEvent actionEvent){
	            editString();
	        }
	    });
	    toolbar.add(button);
	    button = new JButton(Resource.getIcon("delete"));
	    button.addActionListener(new ActionListener(){
	        public void actionPerformed(ActionEvent actionEvent){
	            deleteString();
	        }
	    });
	    toolbar.add(button);
	    
	    button = new JButton(Resource.getIcon("imp"));
	    button.addActionListener(new ActionListener(){
	        public void actionPerformed(ActionEvent actionEvent){
	            importTranslationKeys();
	        }
	    });
	    button.setToolTipText("导入字符串");
	    toolbar.add(button);
    	panel.add(toolbar, BorderLayout.NORTH);
    	stringTable = new JTable();
    	stringTable.addMouseListener(new MouseListener(){
			public void mouseClicked(MouseEvent event) {
				// A left double-click opens the same prompts as the edit button.
				if(event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 2){
					editString();
				}
			}
			public void mousePressed(MouseEvent event) {

			}
			public void mouseReleased(MouseEvent event) {
				
			}
			public void mouseEntered(MouseEvent event) {
				
			}
			public void mouseExited(MouseEvent event) {
				
			}
    	});
    	stringTable.setRowHeight(20);
		panel.add(new JScrollPane(stringTable), BorderLayout.CENTER);
    	return panel;
    }
    
    /** 增加字符串 */
    protected void addString(){
    	// A null result means the prompt was cancelled, so nothing changes.
    	String keyName = ErrorDialog.inputText(this, "字符串", "");
    	if (keyName != null) {
    		HashMap table = (HashMap) translations.get(selectedLanguage());
    		// table is null when no language is selected, because selectedLanguage then returns an
    		// empty name.
    		if (table == null) {
    			showError(new Exception("请选择语言"));
    		}else if (!table.containsKey(keyName)) {
                table.put(keyName, "");
                reloadStrings();
            }else{
            	showError(new Exception("字符串" + keyName
                        + "已经存在"));
            }
    	}
    }
    
    /** 编辑字符串 */
    protected void editString(){
    	// Selected view rows index straight into the model rows because the table has no row
    	// sorter; those rows follow the sorted order built by reloadStrings.
    	int[] rows = stringTable.getSelectedRows();
    	if(rows.length > 0){
    		List stringNames = ((MapTableModel)stringTable.getModel()).rows;
	    	HashMap table = (HashMap) translations.get(selectedLanguage());
	    	for (int i = 0; i < rows.length; ++i) {
	            // 通过表格索引获取字符串
	            HashMap string = (HashMap) stringNames.get(rows[i]);
	            // Each selected string gets its own prompt, prefilled with its current
	            // translation; toString is called on the stored value, so every entry must hold a
	            // non-null value.
	            String newValue = ErrorDialog.inputText(this, string.get("name").toString(), table.get(string.get("name")).toString());
    	    	if(newValue != null){
    	    		table.put(string.get("name"), newValue);
    	    	}
	    	}
	    	// The table is rebuilt once, after all prompts are answered.
	    	reloadStrings();
    	}else{
    		showError(new Exception("请选择字符串"));
    	}
    }
    
    /** 删除字符串 */
    protected void deleteString(){
    	try {
		    int[] rows = stringTable.getSelectedRows();
		    // Nothing is removed unless rows are selected and the user answers yes.
		    if(rows.length > 0 && JOptionPane.showConfirmDialog(null, "您确实要删除吗？",//$NON-NLS-1$
		            "确认",//$NON-NLS-1$
		            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION){
			    List stringNames = ((MapTableModel)stringTable.getModel()).rows;
			    HashMap table = (HashMap) translations.get(selectedLanguage());
			    for (int i = 0; i < rows.length; ++i) {
			        // 通过字符串标识删除此字符串
			        table.remove(((HashMap) stringNames.get(rows[i])).get("name"));
			    }
			    reloadStrings();
		    }
		}catch(Exception t){
			showError(t);
		}
    }
    
    /**
     * 创建语言界面面板
     * @return Component 
     */
    private Component createLanguagePanel(){
    	JPanel panel = new JPanel(new BorderLayout());
    	JToolBar toolbar = new JToolBar("语言"); //$NON-NLS-1$
    	toolbar.setRollover(true);
	    JButton button = new JButton(Resource.getIcon("add"));
	    toolbar.add(button);
	    button.addActionListener(new ActionListener(){
	        public void actionPerformed(ActionEvent actionEvent){
	            addLanguage();
	        }
	    });
	    button = new JButton(Resource.getIcon("edit"));
	    button.addActionListener(new ActionListener(){
	        public void actionPerformed(ActionEvent actionEvent){
	            editLanguage();
	        }
	    });
	    toolbar.add(button);
	    button = new JButton(Resource.getIcon("copy"));
	    button.addActionListener(new ActionListener(){
	        public void actionPerformed(ActionEvent actionEvent){
	            copyLanguage();
	        }
	    });
	    toolbar.add(button);
	    button = new JButton(Resource.getIcon("delete"));
	    button.addActionListener(new ActionListener(){
	        public void actionPerformed(ActionEvent actionEvent){
	            deleteLanguage();
	        }
	    });
	    toolbar.add(button);
	    panel.add(toolbar, BorderLayout.NORTH);
	    languageTable = new JTable();
    	languageTable.addMouseListener(new MouseListener(){
			public void mouseClicked(MouseEvent event) {
				if(event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 2){
					editLanguage();
				}
			}
			public void mousePressed(MouseEvent event) {
			
			}
			public void mouseReleased(MouseEvent event) {
				
			}
			public void mouseEntered(MouseEvent event) {
				
			}
			public void mouseExited(MouseEvent event) {
				
			}
    	});
    	languageTable.setRowHeight(20);
    	// Added before reloadLanguages, so the initial selection of row 0 already fills the string
    	// table.
    	languageTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
    		public void valueChanged(ListSelectionEvent event) {
				reloadStrings();
			}
    	});
    	try {
	    	reloadLanguages();
			panel.add(new JScrollPane(languageTable), BorderLayout.CENTER);
    	} catch (Exception e) {
    	}
    	return panel;
    }
    
    /** 重新加载语言列表到界面 */
    private void reloadLanguages(){
        try {
	        ArrayList rows = new ArrayList();
	        // After the model is rebuilt, selecting row 0 fires the selection listener, so after
	        // any add, copy, rename or delete the first language in sorted order is shown with its
	        // strings.
	        String[] sorted = sortedKeys(translations);
	        for(int i = 0; i < sorted.length; i++){
	        	HashMap row = new HashMap();
	        	row.put("name", sorted[i]);
	        	rows.add(row);
	        }
	        MapTableModel tableModel = new MapTableModel(
	            new String[] { "name" },
	            new String[] { "语言" },
	            null, rows);
	        tableModel.editable = false;
	        languageTable.setModel(tableModel);
	        if(rows.size() > 0)
	        	languageTable.setRowSelectionInterval(0, 0);
        } catch (Exception e) {
        	showError(e);
        }
    }
    
    /**
     * 将字典的键按照升序返回
     * @param dict 字典
     */
    private String[] sortedKeys(Map dict){
    	// Keys are sorted by natural order, so they must be mutually comparable; for example, en,
    	// fr, de become de, en, fr.
    	ArrayList keyList = new ArrayList();
    	keyList.addAll(dict.keySet());
    	Collections.sort(keyList);
    	String[] result = new String[keyList.size()];
    	for(int i = 0; i < keyList.size(); i++){
    		result[i] = keyList.get(i).toString();
    	}
    	return result;
    }
    
    /** 添加语言 */
    protected void addLanguage(){
    	String language = ErrorDialog.inputText(this, "语言", "");
	    if(language != null){
	    	// Duplicate names are refused; a new language starts with an empty string map.
	    	if (!translations.containsKey(language)) {
	    		translations.put(language, new HashMap());
		        reloadLanguages();
		    }else{
		    	showError(new Exception("语言" + language
		                + "已经存在"));
		    }
	    }
    }
    
    /** 修改语言名称 */
    protected void editLanguage(){
    	if(languageTable.getSelectedRowCount() > 0){
    		String language = selectedLanguage();
	    	String newValue = ErrorDialog.inputText(this, "语言", language);
	    	if(newValue != null){
	    		renameLanguage(newValue);
	    	}
    	}else{
    		showError(new Exception("请选择语言"));
    	}
    }
    
    /** 复制语言 */
    protected void copyLanguage(){
    	if(languageTable.getSelectedRowCount() > 0){
    		String oldLanguage = selectedLanguage();
	    	String newLanguage = ErrorDialog.inputText(this, "语言", oldLanguage);
	    	if(newLanguage != null){
	    		if(!translations.containsKey(newLanguage)){
	    			// HashMap.clone puts the entries into a new map, so later puts and removals on
	    			// either language leave the other unchanged.
	    			translations.put(newLanguage, ((HashMap)translations.get(oldLanguage)).clone());
	    		    reloadLanguages();
	    		}else{
	    	    	showError(new Exception("语言" + newLanguage
	    	                + "已经存在"));
	    	    }
	    	}
    	}else{
    		showError(new Exception("请选择语言"));
    	}
    }
    
    /** 删除语言 */
    protected void deleteLanguage(){
    	try {
		    int[] rows = languageTable.getSelectedRows();
		    if(rows.length > 0 && JOptionPane.showConfirmDialog(null, "您确实要删除吗？",//$NON-NLS-1$
		            "确认",//$NON-NLS-1$
		            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION){
			    // All selected languages are removed by name before the table is rebuilt once.
			    List langueges = ((MapTableModel)languageTable.getModel()).rows;
			    for (int i = 0; i < rows.length; ++i) {
			        // 通过语言标识删除此语言
			        HashMap record = (HashMap)langueges.get(rows[i]);
			        translations.remove(record.get("name"));
			    }
			    reloadLanguages();
		    }
		}catch(Exception t){
			showError(t);
		}
    }
    
    /** 获取语言列表中当前选中的语言 */
    private String selectedLanguage(){
    	// Only the first selected row counts; with no selection the empty name is returned, and
    	// callers then look that up in translations.
    	int[] rows = languageTable.getSelectedRows();
		if(rows.length > 0){
    		List langueges = ((MapTableModel)languageTable.getModel()).rows;
    		HashMap lang = (HashMap)langueges.get(rows[0]);
    		return (String)lang.get("name");
    	}
		return "";
    }
    
    /** 修改语言名称 */
    private void renameLanguage(String newValue){
    	String oldValue = selectedLanguage();
    	// Renaming to the same name does nothing.
    	if(!oldValue.equals(newValue)){
    		// remove runs before put, so the language's table moves to the new name. A name that
    		// already exists is refused.
    		if(translations.containsKey(newValue)){
    			showError(new Exception("语言" + newValue
    	                + "已经存在"));
    			return;
    		}
    		translations.put(newValue, translations.remove(oldValue));
    		reloadLanguages();
    	}
    }
    
    /** 重新加载字符串列表 */
    protected void reloadStrings(){
    	// Without a selected language, the string table keeps its previous model.
    	if(languageTable.getSelectedRowCount() > 0){
    		try {
		    	ArrayList rows = new ArrayList();
		    	// 读取当前语言的字典
		    	HashMap table = (HashMap) translations.get(selectedLanguage());
		    	// 生成界面索引对象
		    	String[] sorted = sortedKeys(table);
		    	for(int i = 0; i < sorted.length; ++i){
		    		HashMap row = new HashMap();
		    		row.put("name", sorted[i]);
		    		// Each row holds the name and value columns matching the two column titles.
		    		row.put("value", table.get(sorted[i]));
		    		rows.add(row);
		    	}
		    	MapTableModel tableModel = new MapTableModel(
		    			new String[] { "name", "value" },
		    			new String[]{"字符串","翻译为"},
		    			null, rows);
		    	tableModel.editable = false;
		    	stringTable.setModel(tableModel);
    		}catch (Exception e) {
	        	showError(e);			
    		}
    	}
    }
    
    /** 保存 */
    public void confirm(){
    	// 将字典中保存到对象中
        target.languages = translations;
        // 如果是系统对象，则同步保存其配置文件
        if(target.equals(LanguageLibrary.instance)){
        	// Only the shared library instance is written out through LanguageLibrary.save; a
        	// failure is shown, and super.confirm still runs afterwards.
        	try{
	        	LanguageLibrary.save();
        	}catch(HgException e){
        		showError(e);
        	}
        }
        super.confirm();
    }
}
