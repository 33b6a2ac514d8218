/*
 * Modal dialog that lets the user pick a shape and returns it as a string. In mode 0 it lists
 * shapes from a bundled resource and from configured library classes, and confirm returns the
 * chosen shape as a path. In mode 1 it lists named shapes from a second resource beside a
 * deformation combo, and confirm returns a name or a flip keyword. Extra buttons can produce the
 * result instead, by drawing in an image editor or by vectorizing an image file. getImage draws
 * the thumbnails for both lists.
 */
package com.obdatix.doc;

import com.hg.swing.ErrorDialog;
import com.hg.swing.ActionBase;
import com.hg.swing.EditableComboBox;
import com.hg.swing.Resource;
import com.talvezo.util.ErrorLog;
import com.talvezo.util.HgException;
import com.talvezo.util.SysMgr;
import com.hg.xdoc.XShapeLib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JScrollPane;

public class ShapeChooser extends InputDialog implements IconProvider {
	/**
	 * 0 shows the plain shape list and 1 the named list with the combo; confirm reads it to choose
	 * the list and the result format.
	 */
	private int mode;
	private JButton drawButton;
	private JButton imageButton;
	/**
	 * Returned by chooseShapeMode; it stays null when the dialog closes without a choice.
	 */
	String result;
	/**
	 * Names from the dshape resource, at the same indices as the shapes in dshapeList.
	 */
	private ArrayList dshapeNames;

	private EditableComboBox modeCombo;

	private ImageList shapeList;

	private ImageList dshapeList;

	private DocEditor doc;

	/**
	 * 显示对话框并获取图形选择
	 * 
	 * @return 图形字符串
	 */
	public String chooseShape() {
		return chooseShapeMode(0);
	}

	/**
	 * The constructor makes the dialog modal, so setVisible(true) blocks until it is hidden;
	 * result then holds whatever confirm or a button stored.
	 */
	public String chooseShapeMode(int mode) {
		layoutMode(mode);
		drawButton.setVisible(mode == 0);
		// imageButton stays null when no vectorizer is available.
		if (imageButton != null)
			imageButton.setVisible(mode == 0);
		result = null;
		setVisible(true);
		return result;
	}

	private void layoutMode(int mode) {
		this.mode = mode;
		// The content pane is rebuilt on every call, so switching modes replaces the list and the
		// combo.
		getContentPane().removeAll();
		if (this.mode == 1)
			getContentPane().add(modeCombo, BorderLayout.NORTH);
		getContentPane().add(
				new JScrollPane(this.mode == 0 ? shapeList : dshapeList),
				BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
	}

	protected ArrayList createButtons() {
		drawButton = new JButton("绘制", Resource.getIcon("edit"));
		drawButton.addActionListener(new ActionBase(this) {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				ImageEditorDialog d = new ImageEditorDialog();
				d.showWithText("");
				if (d.accepted)
					result = d.getResult();
			}
		});
		ArrayList list = super.createButtons();
		// The draw button goes first; the image button, when present, is inserted before it.
		list.add(0, drawButton);
		if (ImageVectorizer.isVectorizerAvailable()) {
			JButton button = new JButton("由图片生成", Resource.getIcon("img"));
			button.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// Hides the dialog and asks the editor for an image path; if the image loads,
					// its vectorized form becomes the result, and an error is shown instead and
					// leaves result null.
					setVisible(false);
					String url = doc.chooseImagePath();
					if (url != null) {
						BufferedImage img = ImageUtil.loadImage(null, null, url, null,
								null, false);
						if (img != null) {
							try {
								result = ImageVectorizer.vectorizeImage(img,
										128);
							} catch (HgException he) {
								ErrorDialog.show(he);
							}
						}
					}
				}
			});
			imageButton = button;
			list.add(0, button);
		}
		return list;
	}

	/**
	 * 构造函数
	 * 
	 * @param doc
	 *            文档编辑器
	 */
	public ShapeChooser(DocEditor doc) {
		this.doc = doc;
		checkInput();
		setModal(true);
	}

	/**
	 * 初始化控件
	 */
	public void checkInput() {
		// Builds every control once from the constructor; shapes are read one per line from the
		// shape resource beside XDoc, and a read failure silently keeps what was parsed so far.
		setTitle("图形选择");
		ArrayList sl = new ArrayList();
		try {
			InputStream is = XDoc.class
					.getResource("shape").openStream();
			BufferedReader dis = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = dis.readLine()) != null) {
				Shape shape = ImageUtil.parseShape(line);
				sl.add(shape);
			}
			dis.close();
		} catch (Throwable e) {
		}
		// 外部图形库
		String xShapeLib=SysMgr.getProperty("doc.sxShapeLib", "").length()>0?
				SysMgr.getProperty("doc.sxShapeLib", ""):
					SysMgr.getProperty("doc.xShapeLib", "");
		// doc.sxShapeLib is used when non-empty, else doc.xShapeLib: a comma-separated list of
		// XShapeLib class names, each created by reflection and adding its Shape objects and
		// parsed string shapes.
		if (xShapeLib.length() > 0) {
			String[] slz = xShapeLib.split(",");
			for (int i = 0; i < slz.length; i++) {
				try {
					XShapeLib sl0 = (XShapeLib) Class.forName(slz[i])
							.newInstance();
					Shape[] shapes = sl0.getShapes();
					if (shapes != null) {
						for (int j = 0; j < shapes.length; j++) {
							sl.add(shapes[j]);
						}
					}
					String[] simages = sl0.getStrShapes();
					if (simages != null) {
						for (int j = 0; j < simages.length; j++) {
							sl.add(ImageUtil.parseShape(simages[j]));
						}
					}
				} catch (Throwable e) {
					// A failing library is logged and skipped, and any shapes it added before
					// failing stay in the list.
					ErrorLog.log("初始化扩展图片库" + slz[i] + "失败:"
							+ e.getMessage());
				}
			}
		}

		// confirm relies on these indices: 0 vertical squeeze, 1 horizontal squeeze, 2 vertical
		// flip, 3 horizontal flip.
		modeCombo = new EditableComboBox();
		modeCombo.addItem("垂直挤压");
		modeCombo.addItem("水平挤压");
		modeCombo.addItem("垂直翻转");
		modeCombo.addItem("水平翻转");

		shapeList = new ImageList(this);
		shapeList.showNames = false;
		shapeList.setListData(sl.toArray());
		shapeList.addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					confirm();
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}
		});

		ArrayList sll = new ArrayList();
		dshapeNames = new ArrayList();
		String item;
		try {
			InputStream is = XDoc.class
					.getResource("dshape").openStream();
			BufferedReader dis = new BufferedReader(new InputStreamReader(is));
			// Each line is a name and a shape string separated by a comma.
			while ((item = dis.readLine()) != null) {
				String[] values = item.split(",");
				dshapeNames.add(values[0]);
				sll.add(ImageUtil.parseShape(values[1]));
			}
			dis.close();
		} catch (Throwable e) {
		}
		dshapeList = new ImageList(this);
		dshapeList.showNames = false;
		dshapeList.setListData(sll.toArray());
		dshapeList.addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					confirm();
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}
		});
		setSize(520, 400);
		centerOnScreen();
	}

	public void confirm() {
		if (mode == 0) {
			// With nothing selected the first shape is taken.
			if (shapeList.getSelectedIndex() < 0)
				shapeList.setSelectedIndex(0);
			result = ImageUtil.toPath((Shape) shapeList.getSelectedValue());
		} else {
			if (dshapeList.getSelectedIndex() >= 0) {
				result = dshapeNames.get(dshapeList.getSelectedIndex())
						.toString();
			} else
				result = "";
			// Index 0 leaves the name as is; 1 appends ",h", so "arc" becomes "arc,h"; 2 and 3
			// replace the whole result with a flip keyword, whatever shape is selected.
			if (modeCombo.getSelectedIndex() == 1) {
				result += ",h";
			} else if (modeCombo.getSelectedIndex() == 2) {
				result = "invertY";
			} else if (modeCombo.getSelectedIndex() == 3) {
				result = "invertX";
			}
		}
		super.confirm();
	}

	/** 绘制图形的预览图 */
	public BufferedImage getImage(Object value) {
		// Draws a 50x50 thumbnail: the shape is scaled so its bounds become 48x48, then moved so
		// its top-left is at the origin; bounds of 200x100 scale by 0.24 and 0.48.
		BufferedImage temp = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = (Graphics2D) temp.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 50, 50);
		g.setColor(Color.BLACK);
		Shape shape = (Shape) value;
		Rectangle2D bounds = shape.getBounds2D();
		AffineTransform af = new AffineTransform();
		af.scale(48f / bounds.getWidth(), 48f / bounds.getHeight());
		Shape ss2 = af.createTransformedShape(shape);
		Rectangle2D bounds2 = ss2.getBounds2D();
		AffineTransform af2 = new AffineTransform();
		af2.translate(-bounds2.getX(), -bounds2.getY());
		ss2 = af2.createTransformedShape(ss2);
		g.draw(ss2);
		g.dispose();
		return temp;
	}

}
