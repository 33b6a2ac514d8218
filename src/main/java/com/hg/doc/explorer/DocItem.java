package com.hg.doc.explorer;

import com.talvezo.util.HgException;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * An item representing a document or a folder on the client that is able to load its children whenever
 * their existence is necessary if the item represents a folder. Otherwise loadChildren returns an empty list.
 *
 */

public class DocItem {

    // the name shown for the item
    public String name = "";
    
    private boolean shared;  // true if the item is shared
    
    protected boolean loaded = false;

    /**
     * Built lazily by getComponent and replaced by resetComponent.
     */
    protected Component component;
    
    public DocItem() {
    }
    
    public DocItem(String name) {
        this.name = name;
    }
    
    public String toString() {
        return name;
    }
    
    /**
     * Creates a list of tree nodes that contain the children of a folder item.
     * @return Empty list if not implemented in a sub class.
     * @throws HgException
     */
    public ArrayList loadChildren() throws HgException {
        // Callers cast each element to a tree node, so overrides must return DocTreeNodes or other
        // MutableTreeNodes.
        return new ArrayList();
    }
    
    /**
     * Is the item loaded?
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * This is true if the item is shared.
     */
    public boolean isShared() {
        return shared;
    }
    
    /**
     * Sets the shared flag of the item.
     */
    public void setShared(boolean b) {
        shared = b;
    }

    /**
     * Creates a component viewing or editing the document represented by this item.
     */
    public Component createComponent() {
        return new JPanel();
    }
    
    /**
     * Returns a component creating it if necessary.
     * @throws HgException
     */
    public Component getComponent() throws HgException {
        // Created on the first request, then the same instance is returned until resetComponent
        // replaces it.
        if (component == null) {
            component = createComponent();
        }
        return component;
    }
    
    /**
     * Creates a popup menu for the corresponding tree node.
     */
    public JPopupMenu createPopupMenu() {
        return new JPopupMenu();
    }
    
    /**
     * Creates a toolbar for the corresponding tree node
     */
    public JToolBar createToolBar() {
        return new JToolBar();
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onSelect() {
    };
    
    public void resetComponent() {
        // Rebuilds eagerly rather than clearing the cache. DocTreeNode calls this after reloading
        // children so the view reflects them.
        component = createComponent();
    }
    
}
