package com.obdatix.doc;

import com.hg.swing.ErrorDialog;
import com.talvezo.util.FileUtil;
import com.talvezo.util.HgException;
import com.talvezo.util.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

/**
 * Index 0 holds the newest snapshot; undo moves the cursor to an older one, redo back. There are
 * at most MAX_SNAPSHOTS + 1 entries, because the size check runs before the add.
 */
public class UndoHistory {
	protected DocumentView editor;
	public static final int MAX_SNAPSHOTS = 4;
	private ArrayList snapshots = new ArrayList();
	private int cursor;
	private static final int SAVE_DELAY_MS = 1000;
	private Timer timer;
	private boolean canSnapshot = true;
	private boolean pendingSave = false;
	private long lastSaveTime = System.currentTimeMillis();
	public String tempPath;

	public UndoHistory(DocumentView editor) {
		this.editor = editor;
	}

	public void clear() {
		snapshots.clear();
		cursor = 0;
	}

	/**
	 * The first change takes a snapshot at once and starts a 1-second timer. Later changes only
	 * mark pendingSave, so at most one snapshot is taken per second while editing continues.
	 */
	public void start() {
		editor.modified = true;
		pendingSave = true;
		if (timer == null) {
			timer = new Timer();
		}
		if (canSnapshot) {
			canSnapshot = false;
			pendingSave = false;
			takeSnapshot();
			scheduleTick();
		}
	}

	private void scheduleTick() {
		timer.schedule(new TimerTask() {
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						onTimer();
					}
				});
			}
		}, SAVE_DELAY_MS);
	}

	protected void autoSave() {
		if (editor.modified && editor.frame.getAutoSaveMinutes() > 0) {
			// For example, 5 minutes means 300000 ms since the last successful save. A failed
			// write leaves lastSaveTime unchanged, so the next call tries again.
			if (System.currentTimeMillis() - lastSaveTime > editor.frame.getAutoSaveMinutes() * 60 * 1000) {
				if (tempPath == null) {
					// The temp path is chosen once and reused for every later autosave.
					tempPath = FileUtil.getTempDir() + "/" + TextUtils.randomUuid() + ".xdoc";
				}
				try {
					XDoc doc = editor.saveDocument();
					doc.metaMap.put("url", doc.url);
					XmlWriter.writeTo(doc, tempPath);
					lastSaveTime = System.currentTimeMillis();
				} catch (HgException e1) {

				}

			}
		}
	}

	/**
	 * Runs on the event thread, handed over by the Timer. Pending changes get one more snapshot
	 * and another tick; otherwise the next change may snapshot immediately.
	 */
	protected void onTimer() {
		if (pendingSave) {
			takeSnapshot();
			scheduleTick();
			pendingSave = false;
		} else {
			canSnapshot = true;
		}
	}

	private void takeSnapshot() {
		UndoSnapshot snapshot = new UndoSnapshot(this);
		// The state shown unchanged (a click, a tick after undo) is no step: the history stays as it is.
		if (cursor < snapshots.size() && snapshot.xml.equals(((UndoSnapshot) snapshots.get(cursor)).xml)) {
			return;
		}
		// Entries before the cursor are disposed and dropped when a new snapshot is taken.
		if (cursor > 0) {
			for (int i = 0; i < cursor && !snapshots.isEmpty(); i++) {
				((UndoSnapshot) snapshots.remove(0)).dispose();
			}
			cursor = 0;
		}

		if (snapshots.size() > MAX_SNAPSHOTS) {
			((UndoSnapshot) snapshots.remove(MAX_SNAPSHOTS)).dispose();
		}

		snapshots.add(0, snapshot);
	}

	/** A change not yet taken (the tick is pending) is taken first, so that undo and redo start from the state shown. */
	private void flush() {
		if (pendingSave) {
			pendingSave = false;
			takeSnapshot();
		}
	}

	public void redo() {
		editor.modified = true;
		flush();
		try {
			if (cursor > 0 && cursor <= snapshots.size()) {
				((UndoSnapshot) snapshots.get(cursor - 1)).restore();
				cursor--;
			}
		} catch (Exception e) {
			ErrorDialog.show(e);
		}
	}

	public void undo() {
		editor.modified = true;
		flush();
		try {
			if (cursor < snapshots.size() - 1) {
				((UndoSnapshot) snapshots.get(cursor + 1)).restore();
				cursor++;
			}
		} catch (Exception e) {
			ErrorDialog.show(e);
		}
	}

	public void discardSnapshots() {
		// This also deletes the autosave file.
		if (tempPath != null) {
			new File(tempPath).delete();
		}
		for (int i = 0; i < snapshots.size(); i++) {
			((UndoSnapshot) snapshots.get(i)).dispose();
		}
	}
}
