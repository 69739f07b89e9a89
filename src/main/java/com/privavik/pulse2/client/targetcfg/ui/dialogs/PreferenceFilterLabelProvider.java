/*
 * Supplies the text and icon for each preference transfer element in a JFace viewer. It keeps no
 * state and ignores listeners, so labels change only when the viewer itself refreshes.
 */
package com.privavik.pulse2.client.targetcfg.ui.dialogs;

import com.privavik.pulse2.client.targetcfg.ui.PulseActivator;
import com.privavik.pulse2.client.targetcfg.ui.preferences.PreferenceTransferElement;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

public class PreferenceFilterLabelProvider implements ILabelProvider {
    public Image getImage(Object element) {
        // Every element must be a PreferenceTransferElement, or this cast fails; the activator
        // receives both its ID and its image descriptor to produce the image.
        PreferenceTransferElement elem = (PreferenceTransferElement) element;
        return PulseActivator.getImage(elem.getID(), elem.getImageDescriptor());
    }

    public String getText(Object element) {
        return ((PreferenceTransferElement) element).getName();
    }

    public void addListener(ILabelProviderListener listener) {
        // nothing to do
    }

    public void dispose() {
        // nothing to do
    }

    /**
     * Answering false means no property change makes the viewer relabel an element.
     */
    public boolean isLabelProperty(Object element, String property) {
        return false;
    }

    public void removeListener(ILabelProviderListener listener) {
        // nothing to do
    }

}
