/*
 * Lets a JFace structured viewer take a Java Collection as its input and show each of its elements
 * as one item.
 */
package com.privavik.pulse2.client.targetcfg.ui.dialogs;

import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class CollectionContentProvider implements IStructuredContentProvider {
    public void dispose() {
        // nothing to do
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // nothing to do
    }

    public Object[] getElements(Object inputElement) {
        // Input that is not a Collection fails here with a ClassCastException.
        return ((Collection<?>) inputElement).toArray();
    }
}
