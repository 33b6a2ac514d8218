package com.hg.swing.tree;

/**
 * Marks a tree node that has no children of its own (an attribute's node): its children are
 * refreshed through its parent element's node.
 */
public interface RootNode {
}
