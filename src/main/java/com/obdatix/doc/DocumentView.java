/*
 * Displays an XDoc for editing, either as a grid of fixed-size pages filled left to right and top
 * to bottom (page mode) or as one continuous flow inside the frame margins. setDocument turns the
 * document into paragraph wrappers, floating and inline shapes and three hidden overlay pages, and
 * saveDocument writes the view state back into the same XDoc. In page mode, rows and shapes live
 * in a flow space where each page takes one content-height stride: updatePageGrid derives the
 * column and row counts, placeInGrid and layoutShapes map flow positions onto page slots, and
 * relocateShape maps them back. Toolbar toggles switch the overlays so that at most one stays
 * selected, and the zoom slider and field both drive setScale.
 */
package com.obdatix.doc;

import com.hg.swing.Resource;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.talvezo.util.NumberParser;
import com.hg.swing.SwingUtil;

public class DocumentView extends ContainerItem {
	
	/**
	 * Pixel offsets of the page grid: MARGIN is the inset of the first page slot from the
	 * component's left and top edges, and GAP is the spacing between neighbouring pages, so a slot
	 * repeats every pageWidth + GAP across and pageHeight + GAP down.
	 */
	public static final int MARGIN = 24;
	public static final int GAP = 10;
	
	/**
	 * Chooses between the paginated grid (true) and the continuous flow (false); most layout,
	 * paint and hit-test methods branch on it, and setPageMode rebuilds the whole view when it
	 * changes.
	 */
	private boolean pageMode = true;
	
	/**
	 * Grid size as last computed by updatePageGrid: pages per grid row, and rows = ceil(page count
	 * / columnCount), e.g. 5 pages in 2 columns give 3 rows.
	 */
	private int columnCount = 1;
	private int rowCount = 0;
		
	public EmbedDocShape ruler;

	private JScrollPane scrollPane;
	
	public JComponent getScrollPane() {
		return scrollPane;
	}
	
	/**
	 * offsetX is added to every horizontal page position and is reset to 0 by updatePageGrid;
	 * contentHeight is the flow-mode preferred height set by updateContentHeight.
	 */
	private int offsetX = 0, contentHeight = 0;
	
	public boolean modified = false;
	
	/**
	 * Saves first so unsaved edits survive the rebuild; while still in page mode, saveDocument
	 * converts floating shape positions to units through placeAllPages(false), which does nothing
	 * once pageMode is false. The flag must change before setDocument, which builds for the new
	 * mode.
	 */
	public void setPageMode(boolean buf) {
		if(pageMode != buf) {
			XDoc newDoc = saveDocument();
			pageMode = buf;
			setDocument(newDoc);			
		}
	}
	
	public double getScale() {
		return document.scale;
	}
	
	/**
	 * Non-positive scales become 0.25. On a real change, refreshPositions moves floating shapes
	 * from their grid slots back into flow coordinates before the scale is applied, and rescale
	 * then refreshes every shape and places them into the grid again.
	 */
	public void setScale(double buf) {
		if(buf <= 0)
			buf = 0.25;
		
		if(buf != document.scale) {
			document.scale = buf;
			refreshPositions();
			frame.setScale(buf);
			rescale();
		}
		// The slider and field are written even when the scale is unchanged, so they show a
		// clamped value; a slider value that differs fires its change listener, which calls
		// setScale again with the value snapped to a multiple of 25.
		zoomSlider.setValue((int)(buf * 100));			
		zoomField.setText(String.valueOf((int)(buf * 100)));
		repaint();	
	}
	
	/**
	 * Overlay pages for background, foreground and style editing; each is visible only while its
	 * toggle is selected, and all three are replaced on every setDocument, so references to them
	 * do not survive a document change.
	 */
	public CanvasElement backPage;
	public CanvasElement frontPage;
	public CanvasElement styleEditorPage;
	
	public JToggleButton backToggle, frontToggle, styleToggle;
	
	protected JToolBar toolBar;
	protected JTextField zoomField;
	protected JSlider zoomSlider;
	/**
	 * Recreated from the document's paper in setDocument; its layout field is replaced by setPaper
	 * and gets a new width and height when a resized back or front overlay is closed.
	 */
	protected PageGuides pageLayout;
	
	protected XDoc document;
	
	public UndoHistory mouseHandler = new UndoHistory(this);

	/**
	 * The toggles and zoom controls are built before setDocument because it deselects the toggles
	 * and, through setScale, writes the slider and field.
	 */
	public DocumentView(DocEditor designer, XDoc adoc) {
		super(designer);
		
		frame.setScale(adoc.scale);
		
		
		// This component is the scroll pane's view, so getParent() elsewhere is the viewport; each
		// arrow step scrolls 20 pixels.
		scrollPane = new JScrollPane(this);
		scrollPane.getVerticalScrollBar().setUnitIncrement(20);
		
		
		//toolbar
		backToggle = new JToggleButton(Resource.getIcon("back"));
		backToggle.setToolTipText("编辑背景");
		backToggle.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				showBackPage();
			}
		});
		
		frontToggle = new JToggleButton(Resource.getIcon("front"));
		frontToggle.setToolTipText("编辑前景");
		frontToggle.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				showFrontPage();
			}
		});
		
		
		styleToggle = new JToggleButton(Resource.getIcon("style"));
		styleToggle.setToolTipText("编辑样式");
		styleToggle.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				showStyleEditor();
			}
		});
		
		
		// The toolbar is added to this component only in page mode (see setDocument), where it
		// sits in the top MARGIN strip above the first page row.
		toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.setRollover(true);
		
		toolBar.addSeparator();
		
		toolBar.add(backToggle);
		toolBar.add(frontToggle);
		toolBar.setBorder(BorderFactory.createEmptyBorder());
		
		toolBar.addSeparator();
		
		zoomSlider = new JSlider();
		zoomSlider.setMaximum(250);
		zoomSlider.setMinimum(25);
		zoomSlider.setValue(100);
		zoomSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent arg0) {
				// Integer division snaps the slider down to a multiple of 25, e.g. 137 becomes 125
				// and a scale of 1.25; the slider minimum of 25 gives 0.25.
				int scaleFactor = zoomSlider.getValue() / 25 * 25;
				setScale(scaleFactor / 100.0);
			}
		});
		SwingUtil.setFixedSize(zoomSlider, 120, 24);
		toolBar.add(zoomSlider);		
		
		zoomField = new JTextField("100");
		zoomField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The field holds a percentage, so 150 becomes a scale of 1.5; setScale then
				// clamps non-positive results and writes the slider and field back.
				setScale(NumberParser.parseDouble(zoomField.getText(), 100.0) / 100);
			}
		});
		SwingUtil.setFixedSize(zoomField, 32, 24);
		toolBar.add(zoomField);
		toolBar.add(new JLabel("%"));		
		// Placed explicitly at y = 0 and 24 pixels tall, which fits within the MARGIN of 24 above
		// the first page.
		toolBar.setBounds(MARGIN, 0, toolBar.getPreferredSize().width, 24);
		toolBar.setCursor(Cursor.getDefaultCursor());
		
		setDocument(adoc);
		
		initListeners();
	}
	
	/**
	 * Runs after the toggle has changed state. Closing copies the overlay's edited width and
	 * height into the page layout and rebuilds rows only if they differ; opening first closes the
	 * other overlays by clicking their toggles, so each commits its own edits, then places this
	 * overlay on the first page slot.
	 */
	protected void showFrontPage() {
		frontPage.setVisible(frontToggle.isSelected());
		frontPage.active = frontToggle.isSelected();
		
		if(!frontToggle.isSelected()) {			
			//read changes into layout
			if((pageLayout.layout.width != frontPage.element.width)
			   || (pageLayout.layout.height != frontPage.element.height)) {
				pageLayout.layout.width = frontPage.element.width;
				pageLayout.layout.height = frontPage.element.height;
				
				frame.refreshView();
				buildRows();
				scrollPane.repaint();				
			}
		}
		else {
			// doClick on a selected toggle deselects it and runs its closing branch; the later
			// setSelected(true) keeps this toggle on afterwards.
			if(backToggle.isSelected())
				backToggle.doClick();
			
			if(this.styleToggle.isSelected())
				this.styleToggle.doClick();
			
			frontToggle.setSelected(true);
			
			//read layout into properties
			placePage(frontPage);
		}
		
		frame.setActiveTarget((ContainerItem)frontPage);
		this.repaint();
	}
	
	/**
	 * Covers the first page slot widened by the frame margin on every side, the same area
	 * paintComponent gives the overlay; with offsetX 0, a margin of 5 and a page 600 wide, x is 19
	 * and the width 610.
	 */
	protected void placePage(CanvasElement page) {
		page.setBounds(offsetX + MARGIN - frame.getMargin(),
				MARGIN - frame.getMargin(),
				pageLayout.pageWidth() + frame.getMargin() * 2,
				pageLayout.pageHeight() + frame.getMargin() * 2);		
	}
	
	/**
	 * Mirrors showFrontPage for the background overlay: closing writes a changed page size into
	 * the layout and rebuilds rows, opening closes the other overlays and places this one on the
	 * first slot.
	 */
	protected void showBackPage() {
		backPage.setVisible(backToggle.isSelected());		
		backPage.active = backToggle.isSelected();
		
		if(!backToggle.isSelected()) {			
			//read changes into layout
			if((pageLayout.layout.width != backPage.element.width) || (pageLayout.layout.height != backPage.element.height)) {
				pageLayout.layout.width = backPage.element.width;
				pageLayout.layout.height = backPage.element.height;
				
				frame.refreshView();				
				buildRows(); //pageSize Changed
				scrollPane.repaint();				
			}
		}
		else {			
			if(this.frontToggle.isSelected())
				this.frontToggle.doClick();
			
			if(this.styleToggle.isSelected())
				this.styleToggle.doClick();
			
			backToggle.setSelected(true);
			
			//read layout into properties
			placePage(backPage);			
		}
		
		frame.setActiveTarget((ContainerItem)backPage);
		this.repaint();		
	}
	
	/**
	 * Closing merges the edited style element into the document through updateLayout, which
	 * rebuilds the view and so recreates every overlay and clears every toggle. Opening closes the
	 * other overlays and loads a new Element2 as the editor's content.
	 */
	protected void showStyleEditor() {
		styleEditorPage.setVisible(styleToggle.isSelected());
		styleEditorPage.active = styleToggle.isSelected();
		
		if(!styleToggle.isSelected()) {			
			updateLayout(styleEditorPage.toElement());
			frame.updateDocument(document);			
		}
		else {
			if(frontToggle.isSelected())
				frontToggle.doClick();
			
			if(this.backToggle.isSelected())
				backToggle.doClick();
			
			styleToggle.setSelected(true);
			
			//read layout into properties
			Element2 content = new Element2(document);
			if(document.root.current != null) {				
				content.children.addAll(document.root.current.children);
				content.name = document.root.current.name;
			}				
			styleEditorPage.setContent(content);
			
			placePage(styleEditorPage);
			repaint();
		}
	}
	
	/**
	 * Installs the given setup object itself as the layout; buildRows is overridden here to
	 * refresh the page grid as well.
	 */
	public void setPaper(PageSetup paper) {
		pageLayout.layout = paper;
		buildRows();	//pageSize Changed
		repaint();
	}
	
	/**
	 * Saves the view into the XDoc first so unsaved edits are kept, merges the node's styles into
	 * the root, then rebuilds everything from that same document object.
	 */
	public void updateLayout(DocNode node) {
		//store renewed doc 	
		XDoc newDoc = this.saveDocument();
		newDoc.root.updateStyles(node);
		setDocument(newDoc);	
	}
	
	/**
	 * Rebuilds the whole view: drops all child components, recreates the three hidden overlays and
	 * deselects their toggles (setSelected fires no action listener), then recreates paragraph
	 * wrappers and floating shapes. Grid layout runs here only when the component already has a
	 * width; otherwise setBounds runs it on first sizing.
	 */
	public void setDocument(XDoc adoc) {
		document = adoc;

		setScale(document.scale); //재배치.		
		pageLayout = new PageGuides(frame, document.getPaper());
				
		// Removes the previous overlays and toolbar along with any other children; what is needed
		// is added back below.
		removeAll();

		document.backRect.name = "back";
		backPage = new CanvasElement(frame, document.backRect);
		placePage(backPage);
		backPage.setVisible(false);
		add(backPage);
		backToggle.setSelected(false);
		
		document.frontRect.name = "front";
		frontPage = new CanvasElement(frame, document.frontRect);
		placePage(frontPage);
		frontPage.setVisible(false);
		add(frontPage);
		frontToggle.setSelected(false);
		
		styleEditorPage = new CanvasElement(frame, document);
		styleEditorPage.setFillColor(Color.WHITE);
		styleEditorPage.setVisible(false);
		add(styleEditorPage);
		styleToggle.setSelected(false);
		
		if(pageMode) 
		   add(toolBar);	
		
		paragraphs.clear();
		rows.clear();
		embeddedShapes.clear();		
		// Inline CanvasElement children of each paragraph are also registered as embedded shapes
		// so rescale can refresh them.
		if(document.paraList.size() > 0) {
			for(int i = 0; i < document.paraList.size(); i++) {
				TextHolder wrapper = new TextHolder(frame, (Paragraph2)document.paraList.get(i));
				paragraphs.add(wrapper);
				for(int j = 0; j < wrapper.children.size(); j++) {
					Object obj = wrapper.children.get(j);
					if(obj instanceof CanvasElement) {
						addEmbeddedShape((CanvasElement)obj);
					}
				}
			}
		}
		else {
			// An empty paragraph list still yields one paragraph holding an empty StyledText, so
			// the view never lacks a paragraph.
			TextHolder wrapper = new TextHolder(frame, new Paragraph2(document));
			wrapper.children.add(new StyledText(wrapper, document));
			paragraphs.add(wrapper);
		}
						
		floatingShapes.clear();
		for(int i = 0; i < document.shapeList.size(); i++) {
			CanvasElement shape = CanvasElement.create(frame, (Control)document.shapeList.get(i));
			this.addFloatingShape(shape);			
		}		

		if(getWidth() > 0) { 
			//auto-resize
			layoutRows();		
			updatePageGrid();
			layoutAll();
			
			this.repaint();
		}
		
		frame.onTabChanged();
	}

	
	/**
	 * Page mode wraps text to the page content width; flow mode to the component width minus the
	 * frame margin on both sides.
	 */
	protected int getViewWidth() {
		if(pageMode)
		   return pageLayout.contentWidth();
		else
		   return super.getViewWidth() - (frame.getMargin() * 2);
	}
	
	/**
	 * Page mode adds page margins in its own coordinate math, so its base offset is 0; flow mode
	 * offsets by the frame margin on both axes.
	 */
	protected int getTopOffset() {
		return (pageMode) ? 0 : frame.getMargin();
	}

	protected int getLeftOffset() {
		return this.getTopOffset();
	}

	
	/**
	 * Puts the caret on the first row whose column belongs to the paragraph, other caret fields
	 * keeping TextPos defaults, then scrolls a viewport-sized rectangle starting at the caret into
	 * view and updates the ribbon and ruler for the current element.
	 */
	public void setSelectedParagraph(Paragraph2 par) {
		TextPos caretPos = new TextPos();		
		for(int i = 0; i < rows.size(); i++) {
			TextRow row = (TextRow)rows.get(i);
			if(row.column.attrs == par) {
				caretPos.row = i; 
				break;
			}
		}
		
		// The caret is set before the try block, so it stays even when positioning or the ribbon
		// update throws; those exceptions are discarded.
		this.caret = caretPos;
		try {
			Point aPoint = toPoint(caret);
			Rectangle view = scrollPane.getViewport().getViewRect();
			scrollRectToVisible(new Rectangle(aPoint.x, aPoint.y, view.width, view.height));
			
			Object sel = getCurrentElement();
			if(sel instanceof StyledText) {
				if(((StyledText)sel).getText().length() > 0)
			    	frame.ribbon.showStyle((StyledText)sel);
				else
					frame.ribbon.writeStyle((StyledText)sel);
			}
			else if(sel instanceof CanvasElement) {
				frame.ribbon.loadParagraph((CanvasElement)sel);			
			}
			frame.rulerPanel.readFrom(getCurrentRow().column);	
		} catch (Exception e) {
		}		
	}
	

	/**
	 * The old width is read before super.setBounds so a first sizing (old width 0) can be told
	 * apart from later resizes. In page mode with the back overlay hidden, shapes are re-flowed
	 * only when the number of fitting columns changes; other cases re-lay rows when the width
	 * changes.
	 */
	@Override
	public void setBounds(int x, int y, int aWidth, int aHeight) {
		int width = getWidth();
		super.setBounds(x, y, aWidth, aHeight);
		
		if(pageMode && (document != null) && (backPage != null) && !backPage.isVisible()) {
			//compare with last dimension check diff and apply
			int newColumnCount = (int)Math.floor((double)(scrollPane.getViewport().getWidth() - scrollPane.getVerticalScrollBar().getWidth() - MARGIN*2) / (pageLayout.pageWidth() + GAP));
			if(newColumnCount == 0)
			   newColumnCount = 1;
			
			if(width == 0) {
			   this.layoutRows();
			   this.updatePageGrid();
			   this.layoutAll();
			}
			else if(newColumnCount != columnCount) {
			   // refreshPositions must run while columnCount still holds the old count, because it
			   // reads shapes' grid slots back into flow coordinates; updatePageGrid then sets the
			   // new count and layoutAll places shapes under it.
			   refreshPositions();
			   this.updatePageGrid();
			   this.layoutAll();
			}
						    
		} 
		else {
			if(width != aWidth)
			   layoutRows();
		}
	}
	
	/**
	 * These overrides recompute the page grid after the base class changes rows, so page count,
	 * columns and preferred size follow the text.
	 */
	@Override
	public void buildRows() {
		super.buildRows();
		updatePageGrid();
	}
	
	@Override
	protected void ensureParagraphListed() {
		super.ensureParagraphListed();
		updatePageGrid();
	}
	
	@Override
	protected void relayoutParagraph(TextHolder wrapper) {
		super.relayoutParagraph(wrapper);		
		updatePageGrid();
	}
	
	/**
	 * Page mode is frozen while the back overlay shows; otherwise it fits as many slots across as
	 * the viewport allows, adds page slots for floating shapes, derives rowCount and relays out
	 * the viewport so the scroll extent follows. Flow mode recomputes contentHeight instead.
	 */
	private void updatePageGrid() {
		if(pageMode) {
			if((document == null) || backPage.isVisible()) return;
			
			// A viewport too narrow for one page plus gap falls back to one column.
			double width = scrollPane.getViewport().getWidth() - scrollPane.getVerticalScrollBar().getWidth() - MARGIN*2;
			if(width > (pageLayout.pageWidth() + GAP)) {
				columnCount = (int)Math.floor(width / (pageLayout.pageWidth() + GAP));
				offsetX = 0;
			}
			else {
				offsetX = 0;
				columnCount = 1;
			}
			
			growPageSlots();
			if(columnCount <= 0) columnCount = 1; //safety
			rowCount = (int)Math.ceil(lineStarts.size() / (double)columnCount);
	
			setPreferredSize(getPreferredSize());
			getParent().doLayout();
		}
		else {
			updateContentHeight();
			getParent().doLayout();
		}
	}
	
	/**
	 * Bottom of the last row, pushed down to the lowest floating shape's bottom, plus the frame
	 * margin above and below; with no rows, contentHeight keeps its previous value.
	 */
	private void updateContentHeight() {
		if(rows.size() > 0) {
			TextRow lastRow = (TextRow)rows.get(rows.size()-1);
			contentHeight = lastRow.top + lastRow.rowHeight;
			
			for(int i = 0; i < floatingShapes.size(); i++) {
				CanvasElement page = (CanvasElement)floatingShapes.get(i);
				if((page.getY() + page.getHeight()) > contentHeight)
					contentHeight = page.getY() + page.getHeight();
			}
			
			contentHeight += frame.getMargin() * 2;
		}
	}
	
	/**
	 * Page mode: one MARGIN on the left and two vertically, plus one pitch per column and row;
	 * e.g. 2 columns of 600-pixel pages give 24 + 2 × 610 = 1244 wide. Flow mode uses the visible
	 * width and contentHeight.
	 */
	@Override
	public Dimension getPreferredSize() {
		if(this.pageMode) 
		   return new Dimension(MARGIN + columnCount * (pageLayout.pageWidth() + GAP),
				MARGIN*2 + rowCount * (pageLayout.pageHeight() + GAP));
		else 
		   return new Dimension(getVisibleRect().width, contentHeight);
	}
	
	/**
	 * Ensures lineStarts has an entry for every page a floating shape sits on by appending (-1,
	 * -1) ranges, which layoutShapes and paintComponent treat as pages without rows.
	 */
	private void growPageSlots() {
		//grow page slots
		int max = 0, maxIdx = 0;
		for(int i = 0; i < floatingShapes.size(); i++) {
			CanvasElement page = (CanvasElement)floatingShapes.get(i);
			// Same flow-y formula as relocateShape: (grid row × columnCount + grid column) ×
			// contentHeight + y within the slot. E.g. 2 columns, 600 × 800 pages, content height
			// 700, shape 620 right and 830 below the first content origin: page 3, flow y 3 × 700
			// + 20 = 2120.
			int index = ((page.getY() - (MARGIN + pageLayout.marginTop())) / (pageLayout.pageHeight() + GAP) * columnCount + 
					     (page.getX() - (MARGIN + this.offsetX + pageLayout.marginLeft())) / (pageLayout.pageWidth() + GAP)) * pageLayout.contentHeight() + 
					     (page.getY() - (MARGIN + pageLayout.marginTop())) % (pageLayout.pageHeight() + GAP);
				
			if(index > max) {
			   max = index;
			}			
		}
		
		// Pages needed = ceil(max flow y / contentHeight); 2120 / 700 gives 4, so with two listed
		// pages two placeholders are appended.
		if(Math.ceil(max / (double)pageLayout.contentHeight()) > lineStarts.size()) {
			for(int i = lineStarts.size(); i < Math.ceil(max / (double)pageLayout.contentHeight()); i++)
				lineStarts.add(new Point(-1, -1));
		}		
	}
		
	/**
	 * Moves floating shapes from grid slots back into flow-coordinate pixel locations without
	 * touching their stored units.
	 */
	public void refreshPositions() {
		placeAllPages(true);
	}
	
	/**
	 * With refreshOnly only components move; with false each element receives its flow position in
	 * units, which saveDocument relies on before serializing. Flow mode does nothing.
	 */
	public void placeAllPages(boolean refreshOnly) {
		if(!pageMode)
		   return;
		
		for(int i = 0; i < floatingShapes.size(); i++) 
			relocateShape((CanvasElement)floatingShapes.get(i), refreshOnly);		
	}
	//when docView changed, application changes absolute values in Unit.
	private void relocateShape(CanvasElement page, boolean refreshOnly) {
		if(!pageMode)
		   return;
		
		Point pos = new Point();
		// x within the slot is the remainder by the page pitch; both x and y then get the frame
		// margin added back, undoing the subtraction in placeInGrid.
		pos.x = (page.getX() - (MARGIN + this.offsetX + pageLayout.marginLeft())) % (pageLayout.pageWidth() + GAP);
		pos.y = ((page.getY() - (MARGIN + pageLayout.marginTop())) / (pageLayout.pageHeight() + GAP) * columnCount + 
				      (page.getX() - (MARGIN + this.offsetX + pageLayout.marginLeft())) / (pageLayout.pageWidth() + GAP)) * pageLayout.contentHeight() + 
				    (page.getY() - (MARGIN + pageLayout.marginTop())) % (pageLayout.pageHeight() + GAP);
		
		pos.x += frame.getMargin();
		pos.y += frame.getMargin();
		
		// The units are written while the component stays where it is; RotatableFrame shapes then
		// re-apply their orientation.
		if(refreshOnly)
		   page.setLocation(pos);
		else {
		   page.element.x = frame.toUnits(pos.x);
		   page.element.y = frame.toUnits(pos.y);
		   
		   if(page instanceof RotatableFrame)
			  ((RotatableFrame)page).applyOrientation();		   
		}
	}
	
	/**
	 * Places every floating shape into its page slot, then positions the inline shapes within
	 * rows.
	 */
	public void layoutAll() {
		if(!pageMode)
		   return;
		
		for(int i = 0; i < floatingShapes.size(); i++) 
			placeInGrid((CanvasElement)floatingShapes.get(i));
		
		layoutShapes();
	}
	
	/**
	 * Reads the shape's current location as a flow position: page = y / contentHeight, column =
	 * page % columnCount, grid row = page / columnCount. With content height 700, 2 columns and
	 * flow (50, 2120), page 3 lands in column 1, row 1, 20 pixels below that slot's content top.
	 * setScale and setBounds convert shapes with refreshPositions before reaching here.
	 */
	protected void placeInGrid(CanvasElement page) {
		if(!pageMode)
		   return;
		
		Point pos = new Point();
		pos.x = ((page.getY()  / pageLayout.contentHeight()) % columnCount) * (pageLayout.pageWidth() + GAP) + 
				  MARGIN + this.offsetX + pageLayout.marginLeft() +
				  page.getX();
		
		pos.y = ((page.getY() / pageLayout.contentHeight()) / columnCount) * (pageLayout.pageHeight() + GAP) + 
				  MARGIN + pageLayout.marginTop() +
				  page.getY() % pageLayout.contentHeight();
		
		pos.x -= frame.getMargin();
		pos.y -= frame.getMargin();		
				
		page.setLocation(pos);		
	}
	
	
	/**
	 * Takes a floating shape whose location is in flow coordinates and moves it into its page
	 * slot.
	 */
	public void addPage(CanvasElement element) {
		super.addFloatingShape(element);
		placeInGrid(element);
	}
	
	protected void updateCursorForMouse(MouseEvent e) {
		super.updateCursorForMouse(e);
	}
	
	/**
	 * After the base row layout, page mode adds placeholder pages for shapes and positions inline
	 * shapes; flow mode recomputes contentHeight.
	 */
	protected void layoutRows() {
		super.layoutRows(); 
		
		if(pageMode) {
			growPageSlots();		
			layoutShapes();
		}
		else
			updateContentHeight();
	}
	
	/**
	 * Walks each page's inclusive row range and places every inline CanvasElement at the page's
	 * content origin plus the row's top and the running x, advancing x past each shape and text
	 * run.
	 */
	private void layoutShapes() {
		Point pos =  new Point();
		for(int pageNumber = 0; pageNumber < lineStarts.size(); pageNumber++) {
			Point range = (Point)lineStarts.get(pageNumber);
			if(range.x < 0) continue;
			
			pos.x = (pageNumber % columnCount) * (pageLayout.pageWidth() + GAP) + MARGIN + this.offsetX + pageLayout.marginLeft();
			pos.y = (pageNumber / columnCount) * (pageLayout.pageHeight() + GAP) + MARGIN + pageLayout.marginTop();
			
			for(int i = range.x; i <= range.y && i < rows.size(); i++) {
				TextRow row = (TextRow)rows.get(i);
				int inlineX = row.offset;

				for(int j = 0; j < row.items.size(); j++) {
					Object obj = row.items.get(j);
					if(obj instanceof CanvasElement) {
					   
					   CanvasElement page = (CanvasElement)obj;
					   page.positioning = true;
					   
					   // Vertical bias from the element's valign: with rowHeight 40 and a 30-pixel
					   // shape, "top" gives 10, "center" 5, anything else or null 0; the shape's y
					   // is reduced by it.
					   int bias = 0;					   
					   if(page.element.valign != null) {				
							if(page.element.valign.equals("top"))
							   bias = row.rowHeight - page.getHeight();
							else
							if(page.element.valign.equals("center"))
							   bias = (row.rowHeight - page.getHeight()) / 2;
					   }				
					   
					   ((CanvasElement)obj).placeInRow(pos.x + inlineX, 
							   pos.y + row.top - bias, row.rowHeight);					   
					   ((CanvasElement)obj).positioning = false;
					   					   
					   // Advances by the element width only, excluding the frame margin on both
					   // sides of the component.
					   inlineX += ((CanvasElement)obj).getWidth() - frame.getMargin()*2;
					}
					else if(obj instanceof StyledText) {
						inlineX = (int)(inlineX + ((StyledText)obj).getWidth3());
					}			
				}			
			}			
		}		
	}
	
	/**
	 * Writes the view back into the current XDoc and returns that same object, rebuilding paraList
	 * and shapeList from scratch. Runs only once the view has been sized and a document exists;
	 * otherwise the document is returned unchanged.
	 */
	public XDoc saveDocument() {
		if((document != null) && (getWidth() > 0)) {	
			document.metaMap.put("scale", String.valueOf(document.scale));
			document.xdataUrl = frame.xmlPanel.getAddressText();
			
			document.setPaper(pageLayout.layout);	
			document.backRect = (Element2)backPage.toElement();
			document.frontRect = (Element2)frontPage.toElement();
			
			document.paraList.clear();
			document.shapeList.clear();
				
			for(int i = 0; i < paragraphs.size(); i++) 
				document.paraList.add(((TextHolder)paragraphs.get(i)).flush());				
			
			// Shape elements get flow positions in units here, before toElement is called on each.
			placeAllPages(false);  //store positions in units.
			
			for(int i = 0; i < floatingShapes.size(); i++)
				document.shapeList.add(((CanvasElement)floatingShapes.get(i)).toElement());
		}
		return document;
	}
	
	/**
	 * In page mode the base class receives pageLayout's content height, the same value used as the
	 * per-page stride of flow y by placeInGrid and growPageSlots.
	 */
	@Override
	protected int getWrapWidth() {
		if(pageMode)
		   return pageLayout.contentHeight();
		else
		   return super.getWrapWidth();
	}
	
	/**
	 * paint background guides and decoration
	 */
	@Override
	protected void paintComponent(Graphics g) {
		// Text antialiasing is set only when ImageUtil provides a hint; shape antialiasing follows
		// the frame setting.
		Graphics2D g2 = (Graphics2D)g;
		if(frame.isAntiAlias()) {
			if(ImageUtil.textAntialiasing != null)
			   g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, ImageUtil.textAntialiasing);
			
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); 
		}
		
		if(document != null) {
			// Flow mode paints in three layers over a white viewport rectangle: floating shapes
			// marked behind text, then the visible rows offset by the frame margin, then the
			// remaining floating shapes.
			if(!pageMode) {
				super.paintComponent(g);				
				g2.setColor(Color.WHITE);				
				
				Rectangle rect = scrollPane.getViewport().getViewRect();
				g2.fill(rect);
				
				//statusbar
				
				frame.showPageStatus(1, 1);
				
				for(int i = 0; i < floatingShapes.size(); i++) {
					CanvasElement shape = (CanvasElement)floatingShapes.get(i);
					if(rect.intersects(shape.getBounds()) && shape.isBehindText()) {
					   // Each shape paints into a child graphics translated and clipped to its
					   // bounds; RotatableFrame decorations are drawn afterwards on the full
					   // graphics at the shape's location plus the frame margin.
					   Graphics cg = g.create(shape.getX(), shape.getY(), shape.getWidth(), shape.getHeight());
					   shape.paint(cg);
					   cg.dispose();
					   
					   if(shape instanceof RotatableFrame) {
						  ((LineElement)((RotatableFrame)shape).element).paintDecoration((Graphics2D)g, 
								shape.getX() + frame.getMargin(), 
								shape.getY() + frame.getMargin());
					   }
					}
				}
				
				for(int i = 0; i < rows.size(); i++) {
					TextRow row = (TextRow)rows.get(i);
					if(!rect.intersects(
							new Rectangle(frame.getMargin(),
									row.top + frame.getMargin(), 
									getWidth(), row.rowHeight)
					)) 
					   continue;
								   
					row.drawItems(g2, frame.getMargin(), 
							row.top + frame.getMargin());
				}

				for(int i = 0; i < floatingShapes.size(); i++) {
					CanvasElement shape = (CanvasElement)floatingShapes.get(i);
					if(rect.intersects(shape.getBounds()) && !shape.isBehindText()) {
					   Graphics cg = g.create(shape.getX(), shape.getY(), shape.getWidth(), shape.getHeight());
					   shape.paint(cg);
					   cg.dispose();
					   
					   if(shape instanceof RotatableFrame) {
					      ((LineElement)((RotatableFrame)shape).element).paintDecoration((Graphics2D)g, 
						   	shape.getX() + frame.getMargin(), 
						   	shape.getY() + frame.getMargin());
					   }
					}
				}
			} else {
				// Page mode: an open overlay, checked in the order style editor, back, front, is
				// drawn alone on the first slot; with none open, every visible page slot is drawn.
				g2.setColor(UIManager.getColor("Label.background"));
				
				Rectangle rect = scrollPane.getViewport().getViewRect();				
				g2.fill(rect);
				
				// Page at the top of the view: rect.y 1700 with 800-pixel pages is grid row 1700 /
				// 810 = 2, so with 2 columns the status shows page 5.
				int pageNumber = rect.y / (pageLayout.pageHeight() + GAP) * columnCount + 1; //1st page
				frame.showPageStatus(pageNumber, lineStarts.size());
				
				if(styleEditorPage.isVisible()) {
					pageLayout.drawPageShadow(g2, offsetX + MARGIN, MARGIN);
					Graphics cg = g.create(
							offsetX + MARGIN - frame.getMargin(), 
							MARGIN - frame.getMargin(), 
							pageLayout.pageWidth() + frame.getMargin() * 2, 
							pageLayout.pageHeight() + frame.getMargin() * 2); 					
					styleEditorPage.paint(cg);
					cg.dispose();
				}
				else if(backPage.isVisible()) {
					pageLayout.drawPageShadow(g2, offsetX + MARGIN, MARGIN);
					Graphics cg = g.create(
							offsetX + MARGIN - frame.getMargin(), 
							MARGIN - frame.getMargin(), 
							pageLayout.pageWidth() + frame.getMargin() * 2, 
							pageLayout.pageHeight() + frame.getMargin() * 2);
					backPage.paint(cg);
					cg.dispose();
					pageLayout.drawMarginGuides(g2, offsetX + MARGIN, MARGIN);						
				}
				else if(!frontPage.isVisible()) {
					// Per visible slot, bottom to top: page shadow, back overlay under a white
					// fill at alpha 128, vertical-flow marker, margin guides, behind-text shapes,
					// the page's rows, other shapes, the front overlay, then the grid when
					// enabled.
					Color backColor = new Color(255, 255, 255, 128);
					
					for(int y = 0; y < rowCount; y++) {
						for(int x = 0; x < columnCount; x++) {
							if(!rect.intersects(
									offsetX + MARGIN + x * (pageLayout.pageWidth() + GAP), 
									MARGIN + y * (pageLayout.pageHeight() + GAP),
									pageLayout.pageWidth(), pageLayout.pageHeight())
							) 
							   continue;
							
							if((y * columnCount + x) >= lineStarts.size()) continue;
							
							Point range = (Point)lineStarts.get(y * columnCount + x);
							
							pageLayout.drawPageShadow(g2, offsetX + MARGIN + x * (pageLayout.pageWidth() + GAP), 
								MARGIN + y * (pageLayout.pageHeight() + GAP));	
							
							if(backPage != null) {
								Graphics cg = g.create(
									offsetX + MARGIN + x * (pageLayout.pageWidth() + GAP) - frame.getMargin(), 
									MARGIN + y * (pageLayout.pageHeight() + GAP) - frame.getMargin(), 
									pageLayout.pageWidth() + frame.getMargin() * 2, pageLayout.pageHeight() + frame.getMargin() * 2);
								backPage.paint(cg);
								cg.dispose();
								g2.setColor(backColor);
								g2.fillRect(offsetX + MARGIN + (x * (pageLayout.pageWidth() + GAP)), 
								   MARGIN + y * (pageLayout.pageHeight() + GAP), 
								   pageLayout.pageWidth(), 
								   pageLayout.pageHeight()); 
							}
							
							if(document.layoutFlow.equals("v"))
							  g2.drawImage(Resource.getIcon("vtxt").getImage(), 
										offsetX + MARGIN + x * (pageLayout.pageWidth() + GAP), 
										MARGIN + y * (pageLayout.pageHeight() + GAP), null);
							
							pageLayout.drawMarginGuides(g2, offsetX + MARGIN + x * (pageLayout.pageWidth() + GAP), 
									MARGIN + y * (pageLayout.pageHeight() + GAP));
								
							
							for(int i = 0; i < floatingShapes.size(); i++) {
								CanvasElement shape = (CanvasElement)floatingShapes.get(i);
								if(rect.intersects(shape.getBounds()) && shape.isBehindText()) {
								   Graphics cg = g.create(shape.getX(), shape.getY(), shape.getWidth(), shape.getHeight());
								   shape.paint(cg);
								   cg.dispose();
								   
								   if(shape instanceof RotatableFrame) {
									  ((LineElement)((RotatableFrame)shape).element).paintDecoration((Graphics2D)g, 
										shape.getX() + frame.getMargin(), 
										shape.getY() + frame.getMargin());
								   }
								}
							} 
							
							if(range.x >= 0) {
								for(int i = range.x; i <= range.y && i < rows.size(); i++) {
									TextRow row = (TextRow)rows.get(i);

									row.drawItems(g2, 
										pageLayout.marginLeft() + offsetX + MARGIN + x * (pageLayout.pageWidth() + GAP), 
									    row.top + pageLayout.marginTop() + MARGIN + y * (pageLayout.pageHeight() + GAP));
								}	
							}
							
							for(int i = 0; i < floatingShapes.size(); i++) {				
								CanvasElement shape = (CanvasElement)floatingShapes.get(i);
								if(rect.intersects(shape.getBounds()) && !shape.isBehindText()) {
								   Graphics cg = g.create(shape.getX(), shape.getY(), shape.getWidth(), shape.getHeight());
								   shape.paint(cg);
								   cg.dispose();
								   
								   if(shape instanceof RotatableFrame) {
									  ((LineElement)((RotatableFrame)shape).element).paintDecoration((Graphics2D)g, 
										shape.getX() + frame.getMargin(), 
										shape.getY() + frame.getMargin());
								   }
								}
							}

							if(frontPage != null) {
								Graphics cg = g.create(
									offsetX + MARGIN + x * (pageLayout.pageWidth() + GAP) - frame.getMargin(), 
									MARGIN + y * (pageLayout.pageHeight() + GAP) - frame.getMargin(), 
									pageLayout.pageWidth() + frame.getMargin() * 2, pageLayout.pageHeight() + frame.getMargin() * 2);						
								frontPage.paint(cg);
								cg.dispose();
							}
							
							if(frame.gridType > 0) {
							   pageLayout.drawGrid(g2, offsetX + MARGIN + x * (pageLayout.pageWidth() + GAP), 
									  MARGIN + y * (pageLayout.pageHeight() + GAP));
							}
						}
					}
				}
				else {
					pageLayout.drawPageShadow(g2, offsetX + MARGIN, MARGIN);
					Graphics cg = g.create(
							offsetX + MARGIN - frame.getMargin(), 
							MARGIN - frame.getMargin(), 
							pageLayout.pageWidth() + frame.getMargin() * 2, 
							pageLayout.pageHeight() + frame.getMargin() * 2);
					frontPage.paint(cg);
					cg.dispose();
					pageLayout.drawMarginGuides(g2, offsetX + MARGIN, MARGIN);					
				}
			}
			
			g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL)); //reset
		}
	}
	
	/**
	 * Takes the scale already given to the frame, refreshes all overlays and shapes, then runs row
	 * layout, grid sizing and shape placement in that order, since each step reads what the
	 * previous one produced.
	 */
	public void rescale() {
		document.scale = frame.getScale();
		
		backPage.refresh();
		this.frontPage.refresh();
		this.styleEditorPage.refresh();
		
		for(int i = 0; i < floatingShapes.size(); i++)
			((CanvasElement)floatingShapes.get(i)).refresh();
			
		for(int i = 0; i < embeddedShapes.size(); i++) 
			((CanvasElement)embeddedShapes.get(i)).refresh();
				
		layoutRows();				
		updatePageGrid();
		layoutAll();
	}	
	
	/**
	 * Page mode turns a screen point into the base class's flow space: find the page slot, take
	 * the offset within it less the page margins, and stack pages at a stride of pageHeight. E.g.
	 * 2 columns of 600 × 800 pages, local point (710, 860): page 3, x 100 − marginLeft, y 3 × 800
	 * + 50 − marginTop.
	 */
	protected TextPos locateCaretAt(Point aPoint) {
		if(pageMode) {
			Point localPoint = new Point(aPoint.x - offsetX - MARGIN, aPoint.y - MARGIN);					 
			int pageNo = ((localPoint.y) / (pageLayout.pageHeight() + GAP)) * columnCount + (localPoint.x) / (pageLayout.pageWidth() + GAP);
	
			localPoint.x = localPoint.x % (pageLayout.pageWidth() + GAP) - pageLayout.marginLeft();
			localPoint.y = (pageNo) * pageLayout.pageHeight() + localPoint.y % (pageLayout.pageHeight() + GAP) - pageLayout.marginTop();
			
			return super.locateCaretAt(localPoint);
		}
		else
			return super.locateCaretAt(aPoint);
	}

	/**
	 * The page index is clamped to the last page. The first row's top counts as the top
	 * spacing. A point below the last row returns the last row checked, and an empty range returns
	 * null.
	 */
	protected TextRow rowAt(Point aPoint) {
		// Uses pageHeight as the page stride, matching locateCaretAt: y 2450 with 800-pixel pages
		// is page 3 at offset 50, and row heights are summed until they reach that offset.
		if(pageMode) {
			int pageN = aPoint.y / pageLayout.pageHeight();
			if(pageN >= lineStarts.size())
			   pageN = lineStarts.size() - 1;
			
			Point range = (Point)lineStarts.get(pageN);
			int pageY = aPoint.y % pageLayout.pageHeight();
		
			int ypos = 0;
			TextRow row = null;
			for(int i = range.x; i <= range.y && i < rows.size() && i >= 0; i++) {
				row = (TextRow)rows.get(i);
				if(i == 0) //big first margin
				   ypos += row.top;
				
				ypos += row.rowHeight;
				if(ypos >= pageY) break;
			}
			
			return row;
		}
		else {
			return super.rowAt(aPoint);
		}
	}
	
	/**
	 * Page mode finds the first page whose row range holds the caret row, then adds the offset
	 * from toPoint(pos, range.x), measured from that page's first row, to the page's content
	 * origin in the grid.
	 */
	@Override
	public Point toPoint(TextPos pos) {
		if(pageMode) {
			Point range = null; int pageNo = 0;
			for(int i = 0; i < lineStarts.size(); i++) {
				range = (Point)lineStarts.get(i);
				if((pos.row < range.x) || (pos.row > range.y)) continue;
			
				pageNo = i; break;
			}		
			
			Point out = new Point();
			out.x = (pageNo % columnCount) * (pageLayout.pageWidth() + GAP) + pageLayout.marginLeft() + offsetX + MARGIN;
			out.y = (pageNo / columnCount) * (pageLayout.pageHeight() + GAP) + pageLayout.marginTop() + MARGIN;
			Point offset = toPoint(pos, range.x);
			out.x += offset.x;
			out.y += offset.y;
			
			return out;
		}
		else 
			return super.toPoint(pos);		
	}
	
	/**
	 * Places the one-pixel caret component at the caret with the current row's height, scrolls it
	 * into view and refreshes the ribbon and ruler as setSelectedParagraph does; exceptions are
	 * discarded, and nothing runs without cursorView.
	 */
	protected void syncCursorView() {
		if(cursorView != null)  {
			try {
				Point aPoint = toPoint(caret);
				cursorView.setBounds(aPoint.x, aPoint.y, 1, getCurrentRow().rowHeight);
				scrollRectToVisible(cursorView.getBounds());
		
				Object sel = getCurrentElement();	
				if(sel instanceof StyledText) {
					if(((StyledText)sel).getText().length() > 0)
				       frame.ribbon.showStyle((StyledText)sel);
					else
					   frame.ribbon.writeStyle((StyledText)sel);
				}
				else 
				if(sel instanceof CanvasElement) {
					frame.ribbon.loadParagraph((CanvasElement)sel);			
				}
				frame.rulerPanel.readFrom(getCurrentRow().column);
			} catch (Exception e) {
			}		
		}
	}
	
	/** The selected text and shapes as a document holding them in one shape at the origin. */
	public XDoc getSelection() {
		CanvasElement holder = copySelection(true, true);
		Element2 box = (Element2) holder.toElement();
		box.x = 0;
		box.y = 0;
		holder.getDoc().shapeList.add(box);
		return holder.getDoc();
	}

	/**
	 * Creates a blank XDoc only when none is held; otherwise returns the current one without
	 * saving view state.
	 */
	public XDoc createDocument() {
		if(document == null)
		   document = new XDoc();
		return document;
	}
	
	/**
	 * Applies the rename to the back overlay as well, after the base class.
	 */
	@Override
	public void renameReference(String f, String t, int toCase) {
		super.renameReference(f, t, toCase);
		backPage.renameReference(f, t, toCase);
	}
	
	/**
	 * When the back or front overlay has focus, the overlay itself is resized instead of the
	 * selection. With lock, a rubber band sized to the overlay minus the frame margin on each side
	 * takes the resize and stays shown; the overlay is then re-anchored at the first slot.
	 */
	@Override
	public void resizeSelected(int metric, int dx, int dy, boolean lock) {
		if(backPage.hasFocus() || frontPage.hasFocus()) {
			CanvasElement parent = backPage.hasFocus() ? this.backPage : frontPage;
			ComponentBounds controls = new ComponentBounds(parent);
					
			if(lock) {
				Rectangle rect = parent.getBounds();
				rect.width -= frame.getMargin() * 2;
				rect.height -= frame.getMargin() * 2;
				rubberBand.setBounds(rect);
				controls = new ComponentBounds(rubberBand);
				rubberBand.setShowing(true);
			}
			else
			   rubberBand.setShowing(false);
				
			resizeBounds(controls, metric, dx, dy);
			parent.setLocation(offsetX + MARGIN, MARGIN);
			repaint();
		}
		else
		   super.resizeSelected(metric, dx, dy, lock);
	}

	
	/**
	 * Moves one view height down, or to the last full view when the current one already reaches
	 * the bottom: height 600 in a 2000-pixel view moves y 0 to 600 and y 1500 to 1400. The caret
	 * goes to the block's top-left, and Shift extends the selection from the anchor.
	 */
	protected void onPageDown(KeyEvent ev)  {
		Rectangle block = getVisibleRect();
		Dimension dim = getSize();
		if((block.y + block.height) < dim.height)
		   block.y += block.height;		
		else		
		   block.y = dim.height - block.height;		   
		scrollRectToVisible(block);
		
		caret = locateCaretAt(block.getLocation());
		if(ev.isShiftDown())
		   setSelectionRange(caret, anchor);
		
		syncCursorView();
	}
																		 
	/**
	 * Moves one view height up, stopping at 0: y 700 goes to 100, y 500 to 0.
	 */
	protected void onPageUp(KeyEvent ev)  {
		Rectangle block = getVisibleRect();
		if((block.y - block.height) > 0)
		   block.y -= block.height;													   
		else													   
		   block.y = 0;													   
		scrollRectToVisible(block);													   
													   
		caret = locateCaretAt(block.getLocation());
		if(ev.isShiftDown())
		   setSelectionRange(caret, anchor);
			
		syncCursorView();			
	}
	
	/**
	 * Counts entries in lineStarts, including placeholder pages appended for floating shapes.
	 */
	public int getPageCount() {
		return lineStarts.size();
	}

	public void clearCache() {
		mouseHandler.discardSnapshots();		
	}

}
