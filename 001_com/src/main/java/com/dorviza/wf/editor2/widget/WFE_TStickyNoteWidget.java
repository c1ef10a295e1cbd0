/*
 * Shows a sticky note model on a NetBeans Visual Library scene. An outer widget paints a soft
 * rounded shadow border and holds a content widget with a toolbar, a word-wrapped text area and a
 * bottom-right resize handle. The toolbar's edit and remove buttons fade in while the note is
 * hovered. Model changes arrive through propertyChange and update the text and the preferred
 * bounds. Editing opens an undecorated dialog laid over the note, and the note widget stays hidden
 * until Done is pressed or the dialog loses focus. Removal, and any resize or text edit that
 * changes a value, fire an UndoableEditEvent through the scene; its undo and redo reapply the
 * stored value and revalidate the scene.
 */
package com.dorviza.wf.editor2.widget;

import com.dorviza.wf.editor2.graph.WFE_IGraphPinScene;
import com.dorviza.wf.editor2.loc.WFE_TLoc;
import com.dorviza.wf.editor2.model.WFE_IElement;
import com.dorviza.wf.editor2.model.WFE_TStickyNote;
import com.dorviza.wf.editor2.widget.general.WFE_TScalableImageWidget;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.netbeans.api.visual.action.ActionFactory;
import org.netbeans.api.visual.action.EditProvider;
import org.netbeans.api.visual.action.ResizeControlPointResolver;
import org.netbeans.api.visual.action.ResizeProvider;
import org.netbeans.api.visual.layout.Layout;
import org.netbeans.api.visual.layout.LayoutFactory;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

/**
 * Outer scene widget for one note. It only hosts the content widget and the shadow border, and it
 * forwards hover state changes to the content widget.
 */
public class WFE_TStickyNoteWidget extends WFE_IElementWidget
{
    /**
     * Padding around the toolbar buttons. It is shared by the content layout, the dialog's toolbar
     * panel and the minimum-height calculation, so changing it moves all three together.
     */
    private static final Insets TITLE_BAR_INSETS = new Insets(3,2,3,2);
    /**
     * The same margin is used by the in-scene text area and the dialog text area, so the text
     * stays in the same place when editing starts.
     */
    private static final Insets TEXT_AREA_INSETS = new Insets(7,5,7,5);
    /**
     * Size the resize image is scaled to; the resize widget's hit area at this size decides where
     * a bottom-right resize can start.
     */
    private static final Dimension RESIZE_AREA_SIZE = new Dimension(13, 13);

    private StickyNoteContentWidget iStickyNoteContentWidget;

    /**
     * Clipping keeps children from painting outside the note. The shadow border's insets (4 left
     * and top, 8 right and bottom) reserve the space around the content widget that the shadow is
     * drawn in.
     */
    public WFE_TStickyNoteWidget(WFE_IGraphPinScene scene)
    {
        super(scene);

        setCheckClipping(true);
        iStickyNoteContentWidget = new StickyNoteContentWidget(scene);
        setBorder(new RectStickyNoteShadowPainter());
        addChild(iStickyNoteContentWidget);
	}

    /**
     * Layers are ignored; everything the note draws lives in its own widget tree.
     */
    public void setLayers(LayerWidget[] layers)
    {
        // do nothing
    }

    /**
     * The model must be a WFE_TStickyNote, or the casts throw ClassCastException. Its size becomes
     * the content widget's preferred bounds at origin (0,0), and its text is copied into the text
     * area.
     */
    public void setModel(WFE_IElement model)
    {
        super.setModel(model);

        iStickyNoteContentWidget.setPreferredBounds(new Rectangle(((WFE_TStickyNote)model).getSize()));
        iStickyNoteContentWidget.setText(((WFE_TStickyNote)model).getText());
    }


    /**
     * Only the "text" and "size" property names are handled here, with new values cast to String
     * and Dimension. Every event still reaches the superclass first.
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        super.propertyChange(evt);

        if ("text".equals(evt.getPropertyName())) {
            iStickyNoteContentWidget.setText((String)evt.getNewValue());
        }
        else if ("size".equals(evt.getPropertyName())) {
            iStickyNoteContentWidget.setPreferredBounds(new Rectangle((Dimension)evt.getNewValue()));
        }
    }

    /**
     * Does not call the superclass. It hands the state to the content widget so that hovering the
     * outer note fades the toolbar buttons.
     */
    @Override
    protected void notifyStateChanged(ObjectState previousState, ObjectState state)
    {
        iStickyNoteContentWidget.notifyStateChanged(previousState, state);
    }

    /**
     * Builds a one-dimensional Gaussian kernel of 2*radius+1 taps with sigma = radius/3, so the
     * taps span three sigma each way. For radius 3: sigma is 1 and twoSigmaSquare is 2, giving
     * weights exp(-i*i/2)/sqrt(2*PI) for i from -3 to 3, which are then normalized. A radius below
     * 1 throws IllegalArgumentException.
     */
    public static ConvolveOp getGaussianBlurFilter(int radius, boolean horizontal)
    {
        if (radius < 1) {
            throw new IllegalArgumentException("Radius must be >= 1");
        }

        int size = radius * 2 + 1;
        float[] data = new float[size];

        float sigma = radius / 3.0f;
        float twoSigmaSquare = 2.0f * sigma * sigma;
        float sigmaRoot = (float)Math.sqrt(twoSigmaSquare * Math.PI);
        float total = 0.0f;

        for (int i = -radius; i <= radius; i++) {
            float distance = i * i;
            // Shifts i from the range -radius..radius into array indexes 0..2*radius.
            int index = i + radius;
            data[index] = (float)Math.exp(-distance / twoSigmaSquare) / sigmaRoot;
            total += data[index];
        }

        // Normalizing makes the weights sum to 1, so the blur neither brightens nor darkens the
        // image. It also cancels the sigmaRoot factor.
        for (int i = 0; i < data.length; i++) {
            data[i] /= total;
        }

        Kernel kernel = null;
        // A size-by-1 kernel blurs along rows and a 1-by-size kernel along columns. Running both
        // gives a full two-dimensional Gaussian blur at far less cost.
        if (horizontal) {
            kernel = new Kernel(size, 1, data);
        }
        else {
            kernel = new Kernel(1, size, data);
        }
        // EDGE_NO_OP copies pixels within the kernel radius of the image border unfiltered. The
        // padding added in createDropShadow keeps the shape clear of that band.
        return new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
    }

    /**
     * Pads the image by 2*aShadowSize on every side, so each dimension grows by 4*aShadowSize. For
     * a 100x50 image and size 8 the result is 132x82, with the image drawn at (16,16). aShadowSize
     * must be at least 1, or the blur filter throws.
     */
    public static BufferedImage createDropShadow(BufferedImage image, int aShadowSize)
    {
        BufferedImage shadow = new BufferedImage(image.getWidth() + 4*aShadowSize,
                image.getHeight() + 4*aShadowSize,
                BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2 = shadow.createGraphics();
        g2.drawImage(image, aShadowSize*2, aShadowSize*2, null);

        // SrcIn with solid black keeps the drawn image's alpha and replaces its colour, leaving a
        // black silhouette of the shape.
        g2.setComposite(AlphaComposite.SrcIn);
        g2.setColor(Color.BLACK);
        g2.fillRect(0, 0, shadow.getWidth(), shadow.getHeight());
        g2.dispose();

        // A horizontal pass and then a vertical pass. Each filter call with a null destination
        // returns a new image.
        shadow = getGaussianBlurFilter(aShadowSize, true).filter(shadow, null);
        shadow = getGaussianBlurFilter(aShadowSize, false).filter(shadow, null);

        return shadow;
    }

    /**
     * Content of the note: toolbar buttons, text widget and resize handle, laid out by
     * StickyNoteLayout. Hover state drives the button fader.
     */
    private class StickyNoteContentWidget extends Widget
    {
        /**
         * Gradient painter installed as the text widget's border, so it paints the note background
         * behind the text.
         */
        private StickyNotePainter iStickyNotePainter;
        private JTextArea iTextArea;
        private WFE_TJComponentWidget iEditButtonWidget;
        private WFE_TJComponentWidget iRemoveButtonWidget;
        private WFE_TJComponentWidget iTextWidget;
        private WFE_TScalableImageWidget iResizeWidget;
        /**
         * Animates the alpha of the edit and remove button widgets between hidden and visible.
         */
        private WFE_TFader iFader;

        public StickyNoteContentWidget(Scene scene)
        {
            super(scene);

            iStickyNotePainter = new StickyNotePainter(scene);
            setOpaque(true);
            // Same colour as the dialog's toolbar panel, so the title bar looks the same in both
            // places.
            setBackground(new Color(250, 245, 172));
            setCheckClipping(true);

            // create layout manager
            StickyNoteLayout layout = new StickyNoteLayout();
            setLayout(layout);


            // create the buttons
            JButton editButton = new StickyNoteButton(new EditAction());
            editButton.setIcon(new ImageIcon(WFE_TLoc.getImageProvider().getEditStickyNoteImage()));
            editButton.setOpaque(false);
            iEditButtonWidget = new WFE_TJComponentWidget(scene, editButton);
            // Buttons start at alpha 0, so they stay invisible until the fader fades them in on
            // hover.
            iEditButtonWidget.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.0f));
            addChild(iEditButtonWidget);

            JButton removeButton = new StickyNoteButton(new RemoveAction());
            removeButton.setIcon(new ImageIcon(WFE_TLoc.getImageProvider().getCloseStickyNoteImage()));
            removeButton.setOpaque(false);
            iRemoveButtonWidget = new WFE_TJComponentWidget(scene, removeButton);
            iRemoveButtonWidget.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.0f));
            addChild(iRemoveButtonWidget);

            // The null entry splits the toolbar: widgets before it line up on the left and widgets
            // after it on the right. Here that puts edit on the left and remove on the right.
            layout.addToToolbar(iEditButtonWidget);
            layout.addToToolbar(null);
            layout.addToToolbar(iRemoveButtonWidget);

            // create the text widget
            iTextArea = new JTextArea(1, 20);
            iTextArea.setLineWrap(true);
            iTextArea.setWrapStyleWord(true);
            iTextArea.setMargin(TEXT_AREA_INSETS);
            iTextArea.setOpaque(false);
            iTextWidget = new WFE_TJComponentWidget(scene, iTextArea);
            iTextWidget.setBorder(iStickyNotePainter);
            iTextWidget.setCheckClipping(true);
            iTextWidget.setConsumeMouseEvents(false);
            // The Visual Library edit action fires on double-click. The provider then walks up
            // from this child to the note widget and opens the dialog.
            iTextWidget.getActions().addAction(ActionFactory.createEditAction(new StickyNoteEditProvider()));
            addChild(iTextWidget);

            // create the resize widget
            Image resizeImage = WFE_TLoc.getImageProvider().getResizeStickyNoteImage();
            iResizeWidget = new WFE_TScalableImageWidget(scene, RESIZE_AREA_SIZE.width, RESIZE_AREA_SIZE.height, resizeImage);
            addChild(iResizeWidget);

            // add the fader
            iFader = new WFE_TFader(scene, iEditButtonWidget, iRemoveButtonWidget);


            // The resolver only reports a control point inside the resize handle, so a resize can
            // start nowhere else. The provider turns a finished resize into a model update and an
            // undoable edit.
            getActions().addAction(ActionFactory.createResizeAction(null, new MyResizeControlPointResolver(), new StickyNoteResizeProvider()));


            // setup geometry
            int minimumHeight = TITLE_BAR_INSETS.top + editButton.getPreferredSize().height +
                                TITLE_BAR_INSETS.bottom + iTextArea.getPreferredSize().height;
            setPreferredBounds(new Rectangle(WFE_IWidgetConstants.SIZE_STICKY_NOTE_WIDGET));
            setMinimumSize(new Dimension(WFE_IWidgetConstants.SIZE_STICKY_NOTE_WIDGET.width / 2, minimumHeight));
        }

        public void setText(String text)
        {
            iTextArea.setText(text);
            // Repaints the text widget so the new text shows without waiting for another scene
            // change.
            iTextWidget.repaint();
        }

        protected void notifyStateChanged(ObjectState previousState, ObjectState state)
        {
            // Acts only when the hover flag flips. Entering fades the buttons from 0 to 1, and
            // leaving fades them from 1 to 0, both with a start argument of 500.
            if (previousState.isHovered() != state.isHovered()) {
                if (state.isHovered()) {
                    iFader.setParams(0.0f, 1.0f);
                    iFader.start(500);
                }
                else {
                    iFader.setParams(1.0f, 0.0f);
                    iFader.start(500);
                }
            }
        }

        StickyNotePainter getPainter()
        {
            return iStickyNotePainter;
        }

        public WFE_TStickyNote getStickyNote()
        {
            // Returns the enclosing note widget's model, cast to a sticky note.
            return (WFE_TStickyNote) getModel();  
        }

        /**
         * Layout that places children by hand. The absolute delegate handles the layout pass, and
         * justify, always requested, sets the real positions.
         */
        private class StickyNoteLayout implements Layout
        {
            private Layout iDelegate;
            private Insets iInsets;
            private int iItemGap;
            private ArrayList<Widget> iToolbar;

            public StickyNoteLayout()
            {
                iDelegate = LayoutFactory.createAbsoluteLayout();
                iInsets = TITLE_BAR_INSETS;
                iItemGap = 5;
                iToolbar = new ArrayList<Widget>();
            }

            public void layout(Widget widget)
            {
                iDelegate.layout(widget);
            }

            public boolean requiresJustification(Widget widget)
            {
                return true;
            }

            /**
             * This method will layout the child widgets.
             *
             * The child widgets are divided into two groups: toolbar buttons and the rest.
             * All buttons that appear before a 'null' entry in the toolbar are lined up on the left,
             * all buttons that appear after a 'null' entry on the right. The toolbar height is determined
             * by the highest button. The text widget takes all the remaining space and the resize
             * widget is placed in the bottom right corner.
             */
            public void justify(Widget widget)
            {
                // All positions below are relative to the content widget's client area.
                Rectangle parentBounds = widget.getClientArea();

                //
                // Layout the toolbar
                //
                int buttonHeight = 0;
                int i, x, y;

                // line up the buttons on the left
                x = iInsets.left;
                y = iInsets.top;
                // Left group: widgets are placed from the left inset, each followed by a gap of 5,
                // until the first null entry. For example, with a left inset of 2 and an edit
                // button 24 wide, the button sits at x=2 and the next one would start at x=31.
                for (i = 0; i < iToolbar.size(); i++) {
                    Widget w = iToolbar.get(i);
                    if (w == null) break;

                    Rectangle childBounds = w.getBounds();
                    buttonHeight = Math.max(buttonHeight, childBounds.height);
                    w.resolveBounds(new Point(x, y), childBounds);
                    x += childBounds.width + iItemGap;
                }
                // Here i is below the toolbar size only if the loop stopped on a null. Then the
                // entries after that null are placed from the right edge going left. For a width
                // of 200, a right inset of 2 and a 20-wide remove button, the button lands at
                // x=178.
                if (i < iToolbar.size()) {
                    // line up the buttons on the right
                    x = parentBounds.width - iInsets.right;
                    y = iInsets.top;
                    for (i = iToolbar.size() - 1; i >= 0; i--) {
                        Widget w = iToolbar.get(i);
                        if (w == null) break;

                        Rectangle childBounds = w.getBounds();
                        buttonHeight = Math.max(buttonHeight, childBounds.height);
                        x -= childBounds.width;
                        w.resolveBounds(new Point(x, y), childBounds);
                        x -= iItemGap;
                    }
                }

                //
                // Layout the rest
                //
                int toolbarHeight = iInsets.top + buttonHeight + iInsets.bottom;
                Point childLocation;
                Rectangle childBounds;

                // resize the text widget
                childLocation = new Point(0, toolbarHeight);
                childBounds = new Rectangle(parentBounds.width, parentBounds.height - toolbarHeight);
                iTextWidget.resolveBounds(childLocation, childBounds);

                // position the resize widget
                childBounds = iResizeWidget.getBounds();
                // The resize handle keeps its own size, pinned to the bottom-right corner, and
                // overlaps the text widget's corner.
                childLocation = new Point(parentBounds.width - childBounds.width, parentBounds.height - childBounds.height);
                iResizeWidget.resolveBounds(childLocation, childBounds);
            }

            public void addToToolbar(Widget w)
            {
                iToolbar.add(w);
            }
        }

        private class MyResizeControlPointResolver implements ResizeControlPointResolver
        {
            /**
             * Converts the location from the widget's coordinates to the resize handle's
             * coordinates through scene space. It returns BOTTOM_RIGHT only on a hit and null
             * otherwise, which starts no resize.
             */
            public ResizeProvider.ControlPoint resolveControlPoint(Widget widget, Point localLocation)
            {
                // correct location
                Point sceneLocation = widget.convertLocalToScene(localLocation);
                localLocation = iResizeWidget.convertSceneToLocal(sceneLocation);

                // find the control point
                if (iResizeWidget.isHitAt(localLocation)) {
                    return ResizeProvider.ControlPoint.BOTTOM_RIGHT;
                }
                else {
                    return null;
                }
            }
        }

        /**
         * Toolbar edit button: opens the same dialog as a double-click, passing the outer note
         * widget directly.
         */
        private class EditAction extends AbstractAction
        {
            public void actionPerformed(ActionEvent e)
            {
                new StickyNoteEditProvider().edit(WFE_TStickyNoteWidget.this);
            }
        }

        /**
         * Removes the note from the scene first, then fires an edit whose undo adds it back. The
         * action itself is the event source.
         */
        private class RemoveAction extends AbstractAction
        {
            public void actionPerformed(ActionEvent e)
            {
                ((WFE_IGraphPinScene)getScene()).removeStickyNote((WFE_TStickyNote) getModel());

                // fire event
                RemoveEdit edit = new RemoveEdit((WFE_TStickyNote) getModel());
                UndoableEditEvent event = new UndoableEditEvent(this, edit);
                (((WFE_IGraphPinScene)getScene())).fireUndoableEditEvent(event);
            }
        }

        /**
         * Undo re-adds the note and redo removes it again. Both revalidate the scene so the change
         * shows at once.
         */
        private class RemoveEdit extends AbstractUndoableEdit
        {
            private WFE_TStickyNote mNote;

            public RemoveEdit(WFE_TStickyNote inNote)
            {
                super();
                mNote = inNote;
            }

            public String getPresentationName()
            {
                return WFE_TLoc.translate("wfeditor.action.deletenote");
            }

            public void undo() throws CannotUndoException
            {
                // The superclass throws CannotUndoException when undo is not allowed, so the scene
                // is left untouched in that case.
                super.undo();

                ((WFE_IGraphPinScene)getScene()).addStickyNote(mNote);
                ((WFE_IGraphPinScene)getScene()).validate();
            }

            public void redo() throws CannotRedoException
            {
                super.redo();

                ((WFE_IGraphPinScene)getScene()).removeStickyNote(mNote);
                ((WFE_IGraphPinScene)getScene()).validate();
            }
        }
    }



    /**
     * Snapshots the widget size when a resize starts. On finish it updates the model and fires an
     * edit only if the size changed; an unchanged size records nothing.
     */
    private class StickyNoteResizeProvider implements ResizeProvider
    {
        private Dimension mOldSize;

        public void resizingStarted(Widget inWidget)
        {
            mOldSize = inWidget.getBounds().getSize();
        }

        public void resizingFinished(Widget inWidget)
        {
            // The resized widget is the content widget, since the action is installed on it, which
            // makes the cast below hold.
            Dimension newSize = inWidget.getBounds().getSize();

            // fire undoable edit
            if (!mOldSize.equals(newSize)) {
                // beware: should be filled in before firing the upperhandler
                ((WFE_TStickyNote)getModel()).setSize(newSize);

                // fire event
                StickyNoteResizeEdit edit = new StickyNoteResizeEdit(((StickyNoteContentWidget) inWidget).getStickyNote(), mOldSize, newSize);
                UndoableEditEvent event = new UndoableEditEvent(inWidget.getScene(), edit);
                ((WFE_IGraphPinScene)inWidget.getScene()).fireUndoableEditEvent(event);
            }
        }
    }

    /**
     * Resize step in the undo history. Undo and redo write the old or new size into the model and
     * then revalidate the scene.
     */
    private class StickyNoteResizeEdit extends AbstractUndoableEdit
    {
        private WFE_TStickyNote mNote;
        private Dimension mOldSize;
        private Dimension mNewSize;

        public StickyNoteResizeEdit(WFE_TStickyNote inNote, Dimension inOldBounds, Dimension inNewBounds)
        {
            super();
            mNote = inNote;
            mOldSize = inOldBounds;
            mNewSize = inNewBounds;
        }

        public String getPresentationName()
        {
            return WFE_TLoc.translate("wfeditor.action.resizenote");
        }

        public void undo() throws CannotUndoException
        {
            super.undo();
            mNote.setSize(mOldSize);
            getScene().validate();
        }

        public void redo() throws CannotRedoException
        {
            super.redo();
            mNote.setSize(mNewSize);
            getScene().validate();
        }
    }

    /**
     * Border that paints a vertical gradient from light to darker yellow. It caches a 1-pixel-wide
     * image at the zoomed height and stretches it across the width. Its insets are zero, so it
     * only paints a background.
     */
    private static class StickyNotePainter implements Border
    {
        private Scene iScene;
        private BufferedImage iNoteImage;

        public StickyNotePainter()
        {
            this(null);
        }

        public StickyNotePainter(Scene scene)
        {
            iNoteImage = null;
            iScene = scene;
        }

        double getZoomFactor()
        {
            // Without a scene, as in the dialog, no zoom is applied.
            return (iScene == null) ? 1.0 : iScene.getZoomFactor();
        }

        /**
         * Scales both sizes by the zoom; compound assignment truncates them to int. The image is
         * rebuilt only when the zoomed height changes, since width does not matter for a
         * 1-pixel-wide strip. For example, a height of 100 at zoom 1.5 gives a 150-pixel strip.
         */
        public void validate(int width, int height)
        {
            double zoomFactor = getZoomFactor();
            width *= zoomFactor;
            height *= zoomFactor;

            int topHeight = 0;
            if (iNoteImage == null || (iNoteImage.getHeight() != height)) {
                // create the image
                iNoteImage = new BufferedImage(1, height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D noteGraphics = iNoteImage.createGraphics();

                // paint the background of desired thickness
                GradientPaint gp = new GradientPaint(0, topHeight, new Color(0xFC, 0xFC, 0xCC), 0, height, new Color(0xF2, 0xED, 0xAB));
                noteGraphics.setPaint(gp);
                noteGraphics.fillRect(0, topHeight, 1, height - topHeight);

                noteGraphics.dispose();
            }
        }


        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
        {
            validate(width, height);

            double zoomFactor = getZoomFactor();
            Graphics2D g2 = (Graphics2D)g;

            // get old transform
            AffineTransform previousTransform = g2.getTransform();

            // get relative
            g2.scale(1.0 / zoomFactor, 1.0 / zoomFactor);

            // paint image
            width *= zoomFactor;
            g2.drawImage(iNoteImage, x, y, width, iNoteImage.getHeight(), null);

            // restore old transform
            g2.setTransform(previousTransform);
        }

        public Insets getBorderInsets(Component c)
        {
            return new Insets(0, 0, 0, 0);
        }

        public boolean isBorderOpaque()
        {
            return false;
        }
    }

    /**
     * Fills eight rounded rectangles, each inset one more pixel, with alpha 0.006*i for i from 0
     * to 7. The overlaps build up, so the shadow fades toward the outer edge. The insets shift the
     * content up and left, leaving more shadow on the right and bottom.
     */
    private static class RectStickyNoteShadowPainter implements Border
    {
        public Insets getBorderInsets(Component c)
        {
            return new Insets(4, 4, 8, 8);
        }

        public boolean isBorderOpaque()
        {
            return false;
        }

        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
        {
            Graphics2D g2 = (Graphics2D)g;
            int arcSize = 20;

            // draw shadow
            for (int i = 0; i < 8; i++) {
                g2.setPaint(new Color(0f, 0f, 0f, 0.005f * (1.2f * i)));
                g2.fillRoundRect(x + i, y + i, width - (i * 2), height - (i * 2), arcSize, arcSize);
            }
        }
    }

    /**
     * Border that draws a blurred drop shadow of the note at 50% alpha. The shadow image is cached
     * and rebuilt only when the zoomed note size changes.
     */
    static class StickyNoteShadowPainter implements Border
    {
        private static final int SHADOW_SIZE = 8;
        private static final int SHADOW_OFFSET_X = 2;
        private static final int SHADOW_OFFSET_Y = 2;

        private StickyNotePainter iStickyNotePainter;
        private BufferedImage iNoteShadowImage;
        private Dimension iNoteSize;

        public StickyNoteShadowPainter(StickyNotePainter stickyNotePainter)
        {
            iNoteShadowImage = null;
            iNoteSize = null;
            iStickyNotePainter = stickyNotePainter;
        }

        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
        {
            // The note area is the border size minus 32 in each direction. For example, a 232x132
            // border gives a 200x100 shape at zoom 1, whose drop shadow is back to 232x132.
            Dimension noteSize = new Dimension(width - (2 * (SHADOW_SIZE + 4 * SHADOW_OFFSET_X)), height - (2 * (SHADOW_SIZE + 4 * SHADOW_OFFSET_Y)));
            double zoomFactor = iStickyNotePainter.getZoomFactor();
            noteSize.width *= zoomFactor;
            noteSize.height *= zoomFactor;

            if (iNoteSize == null || iNoteSize.width != noteSize.width || iNoteSize.height != noteSize.height) {
                // create the note shape
                BufferedImage noteShape = createNoteShape(noteSize.width, noteSize.height);

                // create the drop shadow
                int shadowSize = (int)Math.round(SHADOW_SIZE * zoomFactor);
                iNoteShadowImage = WFE_TStickyNoteWidget.createDropShadow(noteShape, shadowSize);
                iNoteSize = new Dimension(noteSize);
            }

            // save state
            Graphics2D g2 = (Graphics2D)g;
            AffineTransform previousTransform = g2.getTransform();

            // set new state
            g2.translate(x, y);
            // Drawing at 1/zoom puts the zoomed shadow image on device pixels.
            g2.scale(1.0 / zoomFactor, 1.0 / zoomFactor);

            // paint the image
            Composite previousComposite = g2.getComposite();
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            g2.drawImage(iNoteShadowImage, 0, 0, null);
            g2.setComposite(previousComposite);

            // restore state
            g2.setTransform(previousTransform);
        }

        public Insets getBorderInsets(Component c)
        {
            int n = 2 * SHADOW_SIZE;
            // With n = 16 this gives a top inset of 14, left 14, bottom 18 and right 18, so the
            // shadow is offset toward the bottom right.
            return new Insets(n - SHADOW_OFFSET_Y, n - SHADOW_OFFSET_X, n + SHADOW_OFFSET_Y, n + SHADOW_OFFSET_X);
        }

        public boolean isBorderOpaque()
        {
            return false;
        }

        /**
         * Opaque black rectangle; only its alpha matters, because createDropShadow recolours it
         * black and blurs it.
         */
        private BufferedImage createNoteShape(int width, int height)
        {
            BufferedImage retval = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

            Graphics2D noteGraphics = retval.createGraphics();
            noteGraphics.setPaint(Color.BLACK);
            noteGraphics.fillRect(0, 0, width, height);
            noteGraphics.dispose();

            return retval;
        }
    }

    /**
     * Undecorated editor window laid over the note. It copies the note text in at start and writes
     * it back when Done runs.
     */
    private static class StickyNoteDialog extends JDialog
    {
        private JButton iDoneButton;
        private JTextArea iTextArea;
        private WFE_TStickyNoteWidget iNoteWidget;
        private WFE_TStickyNote iNote;
        private WindowFocusListener iWindowFocusHandler;
        private WindowListener iWindowHandler;

        public StickyNoteDialog(Frame owner, WFE_TStickyNoteWidget widget)
        {
            super(owner);
            init(widget);
        }

        public StickyNoteDialog(Dialog owner, WFE_TStickyNoteWidget widget)
        {
            super(owner);
            init(widget);
        }

        public StickyNoteDialog(WFE_TStickyNoteWidget widget)
        {
            super();
            init(widget);
        }

        public void dispose()
        {
            // Detaches both listeners so a focus loss during or after disposal cannot trigger Done
            // again.
            removeWindowListener(iWindowHandler);
            removeWindowFocusListener(iWindowFocusHandler);
            super.dispose();
        }

        private void init(WFE_TStickyNoteWidget widget)
        {
            iNoteWidget = widget;
            iNote = (WFE_TStickyNote) widget.getModel();

            // create listeners
            iWindowFocusHandler = new WindowFocusListener()
            {
                public void windowGainedFocus(WindowEvent e)
                {
                    // do nothing
                }

                public void windowLostFocus(WindowEvent e)
                {
                    // Losing focus, for example by clicking elsewhere, presses Done (held for 300
                    // ms), so the text is committed and the dialog closes.
                    iDoneButton.doClick(300);
                }
            };

            iWindowHandler = new WindowAdapter()
            {
                public void windowOpened(WindowEvent e)
                {
                    iTextArea.requestFocusInWindow();
                    // The focus listener is added on a later event-queue turn, so focus changes
                    // while the window opens do not immediately fire Done.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            addWindowFocusListener(iWindowFocusHandler);
                        }
                    });
                }
            };

            // setup stuff
            addWindowListener(iWindowHandler);
            setUndecorated(true);

            // create main panel
            JPanel shadowPanel = new JPanel(new BorderLayout());
            setContentPane(shadowPanel);

            // create the painter
            StickyNotePainter stickyNotePainter = new StickyNotePainter();

            // create main panel
            JPanel contentPanel = new JPanel(new BorderLayout());
            shadowPanel.add(contentPanel, BorderLayout.CENTER);

            // calculate dialog bounds
            Rectangle boundsInViewSpace = widget.convertLocalToScene(widget.getBounds());
            boundsInViewSpace = widget.getScene().convertSceneToView(boundsInViewSpace);
            Point location = boundsInViewSpace.getLocation();
            SwingUtilities.convertPointToScreen(location, widget.getScene().getView());
            Rectangle bounds = widget.getBounds();
            location.x += (boundsInViewSpace.width - bounds.width) / 2;
            location.y += (boundsInViewSpace.height - bounds.height) / 2;
            Dimension size = bounds.getSize();

            // With per-pixel translucency the window becomes non-opaque and uses the same rounded
            // shadow as the note. The root pane property turns off the platform's own window
            // shadow.
            if (WFE_TWindowTranslucency.isPerpixelTranslucencySupported(getGraphicsConfiguration())) {
                // set panel shadow
                WFE_TWindowTranslucency.setWindowOpaque(this, false);
                shadowPanel.setBorder(new RectStickyNoteShadowPainter());

                getRootPane().putClientProperty("Window.shadow", Boolean.FALSE);
            }
            else {
                // set panel border
                shadowPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("Table.selectionBackground"), 1));

                // set location
                Insets borderInsets = widget.getBorder().getInsets();
                location.x += borderInsets.left - 1;
                location.y += borderInsets.top - 1;
            }

            // set dialog geometry
            setLocation(location);
            // The dialog takes the widget's unzoomed bounds size, border area included.
            setSize(size);

            // create done button
            iDoneButton = new StickyNoteButton(new DoneAction());
            iDoneButton.setOpaque(false);
            // Not focusable, so clicking it keeps focus in the text area and does not count as a
            // focus loss.
            iDoneButton.setFocusable(false);
            iDoneButton.setIcon(new ImageIcon(WFE_TLoc.getImageProvider().getDoneEditingStickyNoteImage()));

            // create text area
            iTextArea = new JTextArea();
            iTextArea.setOpaque(false);
            iTextArea.setLineWrap(true);
            iTextArea.setWrapStyleWord(true);
            iTextArea.setMargin(TEXT_AREA_INSETS);
            // Horizontal scrolling is off because the text wraps at word boundaries; vertical
            // scrolling appears only when needed.
            JScrollPane scrollPane = new JScrollPane(iTextArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setOpaque(true);
            scrollPane.setBorder(stickyNotePainter);
            scrollPane.getViewport().setOpaque(false);
            scrollPane.setBorder(stickyNotePainter);

            // create toolbar content panel
            JPanel northPanel = new JPanel();
            northPanel.setOpaque(true);
            // Same colour as the in-scene content widget.
            northPanel.setBackground(new Color(250, 245, 172));
            northPanel.setBorder(new EmptyBorder(TITLE_BAR_INSETS));
            northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.X_AXIS));

            // add components
            northPanel.add(iDoneButton);
            northPanel.add(Box.createHorizontalGlue());

            contentPanel.add(northPanel, BorderLayout.NORTH);
            contentPanel.add(scrollPane, BorderLayout.CENTER);

            // setup model
            iTextArea.setText(iNote.getText());
        }

        private class DoneAction extends AbstractAction
        {
            /**
             * The model text is always set. The dialog is closed, and the hidden note widget is
             * shown and repainted. An undoable edit fires only if the text actually differs.
             */
            public void actionPerformed(ActionEvent e)
            {
                String oldText = iNote.getText();
                String newText = iTextArea.getText();

                // update model
                iNote.setText(newText);

                // close dialog
                setVisible(false);
                dispose();

                // update widget
                iNoteWidget.setVisible(true);
                iNoteWidget.getScene().validate();
                iNoteWidget.getScene().repaint();

                // fire event
                if (!oldText.equals(newText)) {
                    ChangeNoteEdit edit = new ChangeNoteEdit((WFE_IGraphPinScene) iNoteWidget.getScene(), iNote, oldText, newText);
                    UndoableEditEvent event = new UndoableEditEvent(this, edit);
                    (((WFE_IGraphPinScene)iNoteWidget.getScene())).fireUndoableEditEvent(event);
                }
            }
        }

        /**
         * Text change step in the undo history. Undo and redo write the old or new text into the
         * note and revalidate the stored scene.
         */
        private class ChangeNoteEdit extends AbstractUndoableEdit
        {
            private WFE_IGraphPinScene mScene;
            private WFE_TStickyNote mNote;
            private String mOldText, mNewText;

            public ChangeNoteEdit(WFE_IGraphPinScene inScene, WFE_TStickyNote inNote, String inOldText, String inNewText)
            {
                super();
                mScene = inScene;
                mNote = inNote;
                mOldText = inOldText;
                mNewText = inNewText;
            }

            public String getPresentationName()
            {
                return WFE_TLoc.translate("wfeditor.action.editnote");
            }

            public void undo() throws CannotUndoException
            {
                super.undo();
                mNote.setText(mOldText);
                mScene.validate();
            }

            public void redo() throws CannotRedoException
            {
                super.redo();
                mNote.setText(mNewText);
                mScene.validate();
            }
        }
    }

    /**
     * Flat button: no filled content area, a small empty border, a bold italic font and rollover
     * enabled.
     */
    private static class StickyNoteButton extends JButton
    {
        public StickyNoteButton(Action action)
        {
            super(action);
            init();
        }

        private void init()
        {
            setContentAreaFilled(false);
            setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
            setFont(getFont().deriveFont(Font.BOLD | Font.ITALIC));

            setRolloverEnabled(true);
        }
    }

    private static class StickyNoteEditProvider implements EditProvider
    {
        /**
         * The edit action sits on the text widget, a child, so the parent chain is searched for
         * the enclosing note widget. If none is found, nothing happens.
         */
        public void edit(Widget widget)
        {
            if (!(widget instanceof WFE_TStickyNoteWidget)) {
                Widget parentWidget = widget.getParentWidget();
                while (parentWidget != null) {
                    if (parentWidget instanceof WFE_TStickyNoteWidget) {
                        widget = parentWidget;
                        break;
                    }
                    parentWidget = parentWidget.getParentWidget();
                }
            }

            // safety check
            if (!(widget instanceof WFE_TStickyNoteWidget)) return;

            // get owner
            Scene scene = widget.getScene();
            Window owner = null;
            JComponent view = scene.getView();
            // The dialog is owned by the view's frame or dialog when there is one, and otherwise
            // created without an owner.
            owner = SwingUtilities.getWindowAncestor(view);
            StickyNoteDialog dlg;
            if (owner instanceof Frame) {
                dlg = new StickyNoteDialog((Frame)owner, (WFE_TStickyNoteWidget) widget);
            }
            else if (owner instanceof Dialog) {
                dlg = new StickyNoteDialog((Dialog)owner, (WFE_TStickyNoteWidget)widget);
            }
            else {
                dlg = new StickyNoteDialog((WFE_TStickyNoteWidget)widget);
            }

            // show note dialog
            dlg.setVisible(true);

            // hide note
            widget.setVisible(false);
        }
    }

}
