/*
 * Field for an image value that is either a path or embedded "data:image" text. When editable, an
 * extra button next to the value switches by kind. For a path it converts the image into embedded
 * data. For embedded data it saves the image as a PNG file. setValue and refresh keep that
 * button's icon, tooltip and visibility in step with the current value.
 */
package com.obdatix.doc;

import com.hg.swing.ErrorDialog;
import com.hg.swing.ExtensionFileFilter;
import com.hg.swing.IndexedValueListener;
import com.hg.swing.Resource;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;

/**
 * 图片选择
 */
public class ImageSelectPanel extends IndexedValueListener {
	private boolean editable;

	private JButton button;

	private DocEditor owner;

	/**
	 * 构造图片选择控件
	 * 
	 * @param owner
	 *            编辑器窗口
	 */
	public ImageSelectPanel(DocEditor owner) {
		this(owner, true);
	}

	/**
	 * 构造图片选择控件
	 * 
	 * @param owner
	 *            编辑器窗口
	 * @param editable
	 *            是否可编辑。
	 */
	public ImageSelectPanel(DocEditor owner, boolean editable) {
		// The inherited browse button is only restyled when editable; only an editable field gets
		// the extra button.
		super(0, editable);
		this.owner = owner;

		if (editable) {
			getButton().setIcon(Resource.getIcon("img"));
			getButton().setToolTipText("选择");
		}

		this.editable = editable;
		if (editable) {
			button = new JButton();
			button.setBorder(BorderFactory.createEmptyBorder());
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// The tooltip set by setValue tells which kind of value is held. "转为内置" means
					// a path, which is loaded through the current panel's document and replaced by
					// its encoded data. The value changes only if the image loads.
					if (button.getToolTipText().equals("转为内置")) {
						BufferedImage bufferedimage = ImageUtil
								.loadImage(ImageSelectPanel.this.owner.getCurrentPanel().createDocument(),
										null, getValue(), null,
										null, false);
						if (bufferedimage != null) {
							setValue(ImageUtil.encode(bufferedimage));
							refresh();
						}
					} else {
						JFileChooser fc = new JFileChooser();
						ExtensionFileFilter filter = new ExtensionFileFilter(
								"png", "png文档");
						File png;
						fc.setFileFilter(filter);
						if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
							try {
								png = fc.getSelectedFile();
								// A chosen name without a .png ending gets one, so "logo" is saved
								// as "logo.png".
								if (!png.getName().toLowerCase().endsWith(".png"))
									png = new File(png.getPath() + ".png");
								FileOutputStream fos = new FileOutputStream(png);
								try {
									ImageIO.write(ImageUtil
											.loadImage(null, null, getValue(), null, null, false),
											"PNG", fos);
								} finally {
									fos.close();
								}
							} catch (Exception ex) {
								ErrorDialog.show(null, ex);
							}
						}
					}
				}
			});
			this.add(button, BorderLayout.WEST);
		}
	}

	/**
	 * 设置图片地址
	 * 
	 * @param key
	 *            图片地址
	 */
	public void setValue(String key) {
		// Values starting with "data:image" count as embedded and get the save action; any other
		// non-empty value gets the convert action. An empty value hides the button.
		super.setValue(key);
		if (button != null) {
			button.setVisible(key.length() > 0);
			if (key.length() > 0) {
				button.setIcon(Resource.getIcon(key.startsWith("data:image") ? "save"
						: "insert"));
				button
						.setToolTipText(key.startsWith("data:image") ? "另存为..."
								: "转为内置");
			}
		}
	}

	/**
	 * Editable fields use the editor's image chooser; read-only ones use the document file
	 * chooser, starting from the current value. A cancelled choice leaves the value unchanged.
	 */
	protected void browse() {
		String path = null;
		if (editable)
			path = owner.chooseImagePath();
		else
			path = NameResolver.chooseFile(owner,
					DocLoader.fileFilter(),
					getValue());
		if (path != null)
			setValue(path);
	}

	protected void refresh() {
		super.refresh();
		// Re-syncs the extra button's visibility after the inherited refresh.
		if (button != null) {
			button.setVisible(getValue().length() > 0);
		}
	}

	// 按钮文字
	private static final String INTERNALIZE_LABEL = "转为内置";

	private static final String SAVE_AS_LABEL = "另存为...";
}	// end class ImageSelectPanel
