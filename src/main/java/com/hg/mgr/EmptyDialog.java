/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.hg.mgr;

public class EmptyDialog{
    
}
