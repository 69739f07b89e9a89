package com.privavik.pulse2.client.targetcfg.ui.dialogs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.MessageFormat;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.w3c.dom.Element;

import sun.misc.BASE64Decoder;

/**
 * Shows one blueprint as an icon beside a bold title, an italic audience line and a wrapping
 * description, all on white. It owns the white color, the title and audience fonts and the
 * decoded icon, and releases them when it is disposed.
 */
public class BlueprintLabel extends Composite {

    private Color white;
    private Label imageLbl;
    private Label name;
    private Label team;
    private Label desc;
    private Image blueprintIcon;

    public BlueprintLabel(Composite parent) {
        super(parent, SWT.BORDER);

        white = new Color(parent.getDisplay(), 255, 255, 255);
        setBackground(white);

        setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout gridLayout = new GridLayout(3, false);
        gridLayout.marginHeight = 4;
        gridLayout.marginWidth = 4;
        gridLayout.horizontalSpacing = 0;
        gridLayout.verticalSpacing = 4;
        setLayout(gridLayout);

        // The icon spans both rows of the three-column grid: the title and audience share the
        // first row, and the description sits under them in the second.
        imageLbl = new Label(this, 1);
        imageLbl.setBackground(white);
        GridData gridData = new GridData();
        gridData.verticalSpan = 2;
        gridData.horizontalIndent = 2;
        gridData.widthHint = 32;
        gridData.heightHint = 32;
        imageLbl.setLayoutData(gridData);

        name = new Label(this, SWT.NO_BACKGROUND);
        name.setBackground(white);
        // Bold title, two points larger than the label's default font.
        name.setFont(new Font(getDisplay(), name.getFont().getFontData()[0]
                .getName(), name.getFont().getFontData()[0].getHeight() + 2,
                SWT.BOLD));
        gridData = new GridData();
        gridData.horizontalIndent = 6;
        name.setLayoutData(gridData);

        team = new Label(this, SWT.NO_BACKGROUND);
        team.setBackground(white);
        team.setFont(new Font(getDisplay(), team.getFont().getFontData()[0]
                .getName(), team.getFont().getFontData()[0].getHeight(),
                SWT.ITALIC));
        team.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));

        desc = new Label(this, SWT.NO_BACKGROUND | SWT.WRAP);
        desc.setBackground(white);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 2;
        gridData.horizontalIndent = 6;
        desc.setLayoutData(gridData);

        // The color, the two fonts and the icon are created here rather than by the widgets, so
        // they are released when this composite is disposed, also when its parent disposes it.
        addDisposeListener(e -> {
            white.dispose();
            name.getFont().dispose();
            team.getFont().dispose();
            if (blueprintIcon != null) {
                blueprintIcon.dispose();
            }
        });
    }

    @Override
    public void setLayoutData(Object layoutData) {
        // Every GridData, including the one set in the constructor, gets a 280-pixel width hint,
        // which bounds the composite's width and gives the wrapping description a width to wrap
        // at.
        if (layoutData instanceof GridData) {
            ((GridData) layoutData).widthHint = 280;
        }
        super.setLayoutData(layoutData);
    }

    /**
     * Expects an "icon" child holding base64 image text, plus title, audience and description
     * attributes. Undecodable icon text becomes an IllegalArgumentException that names the
     * blueprint id.
     */
    public void setBlueprint(Element blueprint) {
        Element icon = MaynstallElements.findFirstChild(blueprint, "icon");
        String iconStr = MaynstallElements.extractText(icon);
        BASE64Decoder b64 = new BASE64Decoder();
        byte buf[];
        try {
            buf = b64.decodeBuffer(iconStr);
        } catch (IOException e1) {
            throw new IllegalArgumentException(MessageFormat.format(
                    "Could not read the icon data for profile {0}.",
                    blueprint.getAttribute("id")));
        }
        blueprintIcon = ImageDescriptor.createFromImageData(
                new ImageData(new ByteArrayInputStream(buf))).createImage();
        imageLbl.setImage(blueprintIcon);
        this.name.setText(blueprint.getAttribute("title"));
        this.team.setText(" for use by " + blueprint.getAttribute("audience"));
        this.desc.setText(crop(blueprint.getAttribute("description")));
    }

    private String crop(String string) {
        if (string.length() > 128) {
            // Text over 128 characters is cut at the last space at or before index 126, else at
            // index 126, and "..." is added. For example, 200 characters with a space at index 120
            // give the first 120 characters plus "...".
            int cut = string.lastIndexOf(' ', 126);
            return string.substring(0, cut < 0 ? 126 : cut) + "...";
        }
        return string;
    }
}
