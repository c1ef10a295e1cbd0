/*
 * Draws a workflow-editor sticky note on the scene canvas as a yellow gradient note with a blurred
 * drop shadow, and lets the user edit, resize and remove it with undo support. The outer widget
 * holds one content widget and mirrors the note model's "text" and "size" property changes into
 * it. The content widget holds a hidden edit/remove toolbar that fades in on hover, a wrapped text
 * area and a bottom-right resize handle. Editing hides the widget and opens an undecorated dialog
 * placed over it. That dialog writes the text back to the model when it is closed or loses focus.
 * Each remove, resize and text change fires an undoable edit through the scene, and each edit's
 * undo and redo re-apply the stored value and revalidate the scene.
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
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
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
 * StickyNoteWidget
 */
public class WFE_TStickyNoteWidget extends WFE_IElementWidget {
    
    /**
     * Padding around the toolbar row, shared by the canvas layout and the editing dialog's title
     * bar so both look the same.
     */
    private static final Insets TITLE_BAR_INSETS = new Insets(3, 2, 3, 2);
    /**
     * Margin inside both text areas, the one on the canvas and the one in the dialog, so the text
     * sits at the same offset in each.
     */
    private static final Insets TEXT_AREA_INSETS = new Insets(7, 5, 7, 5);
    /**
     * Size of the bottom-right resize handle image; the resize control point resolver only reports
     * a hit inside this area.
     */
    private static final Dimension RESIZE_AREA_SIZE = new Dimension(13, 13);
    
    // --- Attributes -------------------------------------------------------------------------------------------------
    private StickyNoteContentWidget iStickyNoteContentWidget;
    
    /**
     * Constructor
     * @param aScene
     */
    public WFE_TStickyNoteWidget(WFE_IGraphPinScene aScene) {
        // The content widget is built before the border because the shadow border draws from the
        // content widget's own painter, so both share one cached note image.
        super(aScene);
        setCheckClipping(true);
        iStickyNoteContentWidget = new StickyNoteContentWidget(aScene);
        // The shadow border's insets are 14 at top and left and 18 at bottom and right, so the
        // note sits up and to the left of its shadow.
        setBorder(new StickyNoteShadowPainter(iStickyNoteContentWidget.getPainter()));
        addChild(iStickyNoteContentWidget);
    }
    
    /**
     * Left empty on purpose: the sticky note places no children on extra scene layers.
     */
    @Override
    public void setLayers(LayerWidget[] aLayers) {
    }
    
    @Override
    public void setModel(WFE_IElement aModel) {
        // The model must be a WFE_TStickyNote, or the casts below throw ClassCastException; its
        // stored size becomes the content widget's preferred bounds at origin 0,0.
        super.setModel(aModel);
        iStickyNoteContentWidget.setPreferredBounds(new Rectangle(((WFE_TStickyNote) aModel).getSize()));
        iStickyNoteContentWidget.setText(((WFE_TStickyNote) aModel).getText());
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent aEvent) {
        // Only "text" and "size" are forwarded to the content widget; any other property is left
        // to the superclass.
        super.propertyChange(aEvent);
        if ("text".equals(aEvent.getPropertyName())) {
            iStickyNoteContentWidget.setText((String) aEvent.getNewValue());
        }
        else if ("size".equals(aEvent.getPropertyName())) {
            iStickyNoteContentWidget.setPreferredBounds(new Rectangle((Dimension) aEvent.getNewValue()));
        }
    }
    
    /**
     * Hover and selection state is passed straight to the content widget, which drives the toolbar
     * fade; the superclass handler is not called.
     */
    @Override
    protected void notifyStateChanged(ObjectState aPreviousState, ObjectState aState) {
        iStickyNoteContentWidget.notifyStateChanged(aPreviousState, aState);
    }
    
    /** creates a Gaussian blur filter of required possible radius
     * @param aRadius desired radius
     * @param aHorizontal if the filter must be horizontal, false for vertical
     * @return the gaussian blur filter
     */
    public static ConvolveOp getGaussianBlurFilter(int aRadius, boolean aHorizontal) {
        // A radius of 0 would produce a one-tap kernel, so any radius below 1 is rejected.
        if (aRadius < 1) {
            throw new IllegalArgumentException("Radius must be >= 1");
        }
        // The kernel spans the centre tap plus aRadius taps on each side, and sigma is a third of
        // the radius, so the curve has nearly reached zero at the ends.
        int size = aRadius * 2 + 1;
        float[] data = new float[size];
        float sigma = aRadius / 3.0f;
        float twoSigmaSquare = 2.0f * sigma * sigma;
        float sigmaRoot = (float) Math.sqrt(twoSigmaSquare * Math.PI);
        float total = 0.0f;
        for (int i = -aRadius; i <= aRadius; i++) {
            float distance = i * i;
            int index = i + aRadius;
            // The divisor sigmaRoot cancels out in the normalisation below, but the weights are
            // still summed here so they can be scaled to a total of 1.
            data[index] = (float) Math.exp(-distance / twoSigmaSquare) / sigmaRoot;
            total += data[index];
        }
        // Normalising keeps the image's overall brightness and alpha the same. For radius 1, sigma
        // is 1/3 and the raw side weight is exp(-4.5), about 0.011 of the centre, so the
        // normalised kernel is roughly 0.011, 0.978, 0.011.
        for (int i = 0; i < data.length; i++) {
            data[i] /= total;
        }
        Kernel kernel = null;
        // A 1-D kernel in either direction lets callers blur in two passes, horizontal then
        // vertical, instead of one square kernel.
        if (aHorizontal) {
            kernel = new Kernel(size, 1, data);
        }
        else {
            kernel = new Kernel(1, size, data);
        }
        // EDGE_NO_OP copies pixels within aRadius of the border unchanged, which is harmless here
        // because createDropShadow pads the image with transparent space.
        ConvolveOp aGaussianBlurFilter = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
        return aGaussianBlurFilter;
    }
    
    /** create drop shadow from a given buffered image
     * @param aImage input image
     * @param aShadowSize size of shadow in pixels
     * @return resulting image with shadow
     */
    public static BufferedImage createDropShadow(BufferedImage aImage, int aShadowSize) {
        // The canvas grows by 2*aShadowSize on every side so the blur can spread into empty space
        // without clipping. For a 100x50 image and a size of 8 this is 132x82, with the image
        // drawn at (16,16).
        BufferedImage shadowImage =
                new BufferedImage(aImage.getWidth() + aShadowSize * 4, aImage.getHeight() + aShadowSize * 4, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = shadowImage.createGraphics();
        g2.drawImage(aImage, aShadowSize * 2, aShadowSize * 2, null);
        // SrcIn keeps the destination's alpha and replaces its colour, so the fill turns the drawn
        // note into a solid black silhouette of its own shape.
        g2.setComposite(AlphaComposite.SrcIn);
        g2.setColor(Color.BLACK);
        g2.fillRect(0, 0, shadowImage.getWidth(), shadowImage.getHeight());
        g2.dispose();
        // The blur radius equals aShadowSize, so aShadowSize must be at least 1 or
        // getGaussianBlurFilter throws; passing null lets ConvolveOp create the destination image.
        shadowImage = getGaussianBlurFilter(aShadowSize, true).filter(shadowImage, null);
        shadowImage = getGaussianBlurFilter(aShadowSize, false).filter(shadowImage, null);
        return shadowImage;
    }
    
    /**
     * Draws the visible note: it owns the gradient painter, the toolbar buttons, the text area
     * widget and the resize handle, and positions them through StickyNoteLayout.
     */
    private class StickyNoteContentWidget extends Widget {
        
        /**
         * The gradient painter that is both the text widget's border and the source image for the
         * outer widget's shadow.
         */
        private StickyNotePainter iStickyNotePainter;
        
        private JTextArea iTextArea;
        private WFE_TJComponentWidget iEditButtonWidget;
        private WFE_TJComponentWidget iRemoveButtonWidget;
        private WFE_TJComponentWidget iTextWidget;
        private WFE_TScalableImageWidget iResizeWidget;
        /**
         * Animates the toolbar buttons' alpha between hidden and visible on hover.
         */
        private WFE_TFader iFader;
        
        public StickyNoteContentWidget(Scene aScene) {
            super(aScene);
            
            iStickyNotePainter = new StickyNotePainter(aScene);
            
            // This opaque background shows in the toolbar row; the text widget below paints the
            // gradient through its border.
            setOpaque(true);
            setBackground(new Color(250, 245, 172));
            setCheckClipping(true);
            
            StickyNoteLayout layout = new StickyNoteLayout();
            setLayout(layout);
            
            JButton eb = new StickyNoteButton(new EditAction());
            Image img = WFE_TLoc.getImageProvider().getEditStickyNoteImage();
            eb.setIcon(new ImageIcon(img));
            eb.setOpaque(false);
            iEditButtonWidget = new WFE_TJComponentWidget(aScene, eb);
            // Both buttons start fully transparent and only appear when the fader raises their
            // alpha on hover.
            iEditButtonWidget.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.0f));
            addChild(iEditButtonWidget);
            
            JButton cb = new StickyNoteButton(new RemoveAction());
            img = WFE_TLoc.getImageProvider().getCloseStickyNoteImage();
            cb.setIcon(new ImageIcon(img));
            cb.setOpaque(false);
            iRemoveButtonWidget = new WFE_TJComponentWidget(aScene, cb);
            iRemoveButtonWidget.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.0f));
            addChild(iRemoveButtonWidget);
            
            // edit button on the left, remove button on the right
            layout.addToToolbar(iEditButtonWidget);
            // The null entry splits the toolbar: entries before it are packed from the left,
            // entries after it from the right.
            layout.addToToolbar(null); // place a separation glue widget
            layout.addToToolbar(iRemoveButtonWidget);
            
            // One row and twenty columns only size the initial preferred height, which feeds
            // minHeight below; the layout later stretches the widget to fill the note.
            iTextArea = new JTextArea(1, 20);
            iTextArea.setLineWrap(true);
            iTextArea.setWrapStyleWord(true);
            iTextArea.setMargin(TEXT_AREA_INSETS);
            iTextArea.setOpaque(false);
            
            iTextWidget = new WFE_TJComponentWidget(aScene, iTextArea);
            iTextWidget.setBorder(iStickyNotePainter);
            iTextWidget.setCheckClipping(true);
            // Mouse events pass through to the parent so the resize action on the content widget
            // still gets presses on the note body.
            iTextWidget.setConsumeMouseEvents(false);
            // The edit action sits on the text widget, two levels below the note widget, so
            // StickyNoteEditProvider has to walk up the parents to find the note.
            iTextWidget.getActions().addAction(ActionFactory.createEditAction(new StickyNoteEditProvider()));
            addChild(iTextWidget);
            
            img = WFE_TLoc.getImageProvider().getResizeStickyNoteImage();
            iResizeWidget = new WFE_TScalableImageWidget(aScene, RESIZE_AREA_SIZE.width, RESIZE_AREA_SIZE.height, img);
            addChild(iResizeWidget);
            
            iFader = new WFE_TFader(aScene, iEditButtonWidget, iRemoveButtonWidget);
            
            // No resize strategy is given, and the resolver only allows a bottom-right control
            // point on the handle widget.
            getActions().addAction(
                    ActionFactory.createResizeAction(null, new MyResizeControlPointResolver(),
                            new StickyNoteResizeProvider()));
            
            // The minimum height fits the toolbar row and one line of text; the minimum width is
            // half the default note width.
            int minHeight =
                    TITLE_BAR_INSETS.top + eb.getPreferredSize().height + TITLE_BAR_INSETS.bottom
                            + iTextArea.getPreferredSize().height;
            setPreferredBounds(new Rectangle(WFE_IWidgetConstants.SIZE_STICKY_NOTE_WIDGET));
            setMinimumSize(new Dimension(WFE_IWidgetConstants.SIZE_STICKY_NOTE_WIDGET.width / 2, minHeight));
        }
        
        public void setText(String aText) {
            // Only the in-canvas text area is changed here; the model is not touched, so this is
            // safe to call from model property change handlers.
            iTextArea.setText(aText);
            iTextWidget.repaint();
        }
        
        /**
         * Widget itself has no getModel, so this cast reads the enclosing note widget's model.
         */
        public WFE_TStickyNote getStickyNote() {
            return (WFE_TStickyNote) getModel();
        }
        
        @Override
        protected void notifyStateChanged(ObjectState aPreviousState, ObjectState aState) {
            // Only a change in hover starts a fade; other state changes such as selection leave
            // the buttons alone. Each fade runs from the current direction's start to end alpha
            // over 500.
            if (aPreviousState.isHovered() != aState.isHovered()) {
                if (aState.isHovered()) {
                    iFader.setParams(0.0f, 1.0f);
                    iFader.start(500);
                }
                else {
                    iFader.setParams(1.0f, 0.0f);
                    iFader.start(500);
                }
            }
        }
        
        StickyNotePainter getPainter() {
            return iStickyNotePainter;
        }
        
        /**
         * Places the toolbar items, the text widget and the resize handle by hand in justify,
         * after the absolute layout has sized the children from their preferred bounds.
         */
        private class StickyNoteLayout implements Layout {
            private Layout iDelegate = LayoutFactory.createAbsoluteLayout();
            private Insets iInsets = WFE_TStickyNoteWidget.TITLE_BAR_INSETS;
            /**
             * Horizontal gap between toolbar buttons on the same side.
             */
            private int iItemGap = 5;
            private ArrayList<Widget> iToolbar = new ArrayList<Widget>();
            
            public void layout(Widget aWidget) {
                iDelegate.layout(aWidget);
            }
            
            public boolean requiresJustification(Widget aWidget) {
                // Returning true makes the library call justify on every layout pass, which is
                // where all the positioning happens.
                return true;
            }
            
            /**
             * With a client width of 200, insets 2 on each side and 20-pixel buttons, the edit
             * button lands at x=2 and the remove button at x=200-2-20=178. If the buttons are 24
             * high, the bar is 3+24+3=30 and the text widget gets (0,30) with width 200.
             */
            public void justify(Widget aWidget) {
                Rectangle clientArea = aWidget.getClientArea();
                int x, y;
                int h = 0, hmax = 0;
                int w;
                
                x = iInsets.left;
                y = iInsets.top;
                int i;
                // The left pass stops at the first null. If there is no null, every item is packed
                // left and the right pass is skipped.
                for (i = 0; i < iToolbar.size(); i++) {
                    Widget eachWidget = iToolbar.get(i);
                    if (eachWidget == null) {
                        break;
                    }
                    Rectangle eachBound = eachWidget.getBounds();
                    hmax = Math.max(hmax, eachBound.height);
                    eachWidget.resolveBounds(new Point(x, y), eachBound);
                    x += eachBound.width + iItemGap;
                }
                if (i < iToolbar.size()) {
                    x = clientArea.width - iInsets.right;
                    y = iInsets.top;
                    // The right pass walks back from the end to the same null, so items after the
                    // glue keep their list order when read from left to right.
                    for (int j = iToolbar.size() - 1; j >= 0; j--) {
                        Widget eachWidget = iToolbar.get(j);
                        if (eachWidget == null) {
                            break;
                        }
                        Rectangle eachBound = eachWidget.getBounds();
                        hmax = Math.max(hmax, eachBound.height);
                        w = eachBound.width;
                        x -= w;
                        eachWidget.resolveBounds(new Point(x, y), eachBound);
                        x -= iItemGap;
                    }
                }
                // An empty toolbar leaves hmax at 0, so the bar is just the top and bottom insets.
                h = iInsets.top + hmax + iInsets.bottom;
                Point location = new Point(0, h);
                Rectangle bound = new Rectangle(clientArea.width, clientArea.height - h);
                iTextWidget.resolveBounds(location, bound);
                
                // The resize handle is resolved after the text widget so it sits in the
                // bottom-right corner on top of the text area.
                bound = iResizeWidget.getBounds();
                location = new Point(clientArea.width - bound.width, clientArea.height - bound.height);
                iResizeWidget.resolveBounds(location, bound);
            }
            
            public void addToToolbar(Widget wid) {
                iToolbar.add(wid);
            }
        }
        
        /**
         * Maps a press to a resize control point only when it falls on the resize handle;
         * returning null leaves presses elsewhere to other actions.
         */
        private class MyResizeControlPointResolver implements ResizeControlPointResolver {
            public ResizeProvider.ControlPoint resolveControlPoint(Widget aWidget, Point aPoint) {
                // The point is moved from the pressed widget's coordinates through scene
                // coordinates into the handle's own, because isHitAt expects local coordinates.
                Point p = aWidget.convertLocalToScene(aPoint);
                p = iResizeWidget.convertSceneToLocal(p);
                if (iResizeWidget.isHitAt(p)) {
                    return ResizeProvider.ControlPoint.BOTTOM_RIGHT;
                }
                return null;
            }
        }
        
        /**
         * Opens the same editing dialog as the widget's edit action, passing the outer note widget
         * directly.
         */
        private class EditAction extends AbstractAction {
            public EditAction() {
            }
            
            public void actionPerformed(ActionEvent aE) {
                StickyNoteEditProvider editProvider = new StickyNoteEditProvider();
                editProvider.edit(WFE_TStickyNoteWidget.this);
            }
        }
        
        private class RemoveAction extends AbstractAction {
            public RemoveAction() {
            }
            
            /**
             * The note is removed first; the fired edit lets undo put the same model object back
             * into the scene.
             */
            public void actionPerformed(ActionEvent aE) {
                ((WFE_IGraphPinScene) getScene()).removeStickyNote((WFE_TStickyNote) getModel());
                
                RemoveEdit redo = new RemoveEdit((WFE_TStickyNote) getModel());
                UndoableEditEvent e = new UndoableEditEvent(this, redo);
                ((WFE_IGraphPinScene) getScene()).fireUndoableEditEvent(e);
            }
        }
        
        /**
         * Undoable record of a removal that keeps the removed note object so undo and redo can add
         * or remove it again.
         */
        private class RemoveEdit extends AbstractUndoableEdit {
            private WFE_TStickyNote mNote;
            
            public RemoveEdit(WFE_TStickyNote aNote) {
                mNote = aNote;
            }
            
            @Override
            public String getPresentationName() {
                String presentation = WFE_TLoc.translate("wfeditor.action.deletenote");
                return presentation;
            }
            
            @Override
            public void undo() throws CannotUndoException {
                // The superclass checks the edit's undo and redo state and throws
                // CannotUndoException when undo is not allowed, before the scene is changed.
                super.undo();
                ((WFE_IGraphPinScene) getScene()).addStickyNote(mNote);
                ((WFE_IGraphPinScene) getScene()).validate();
            }
            
            @Override
            public void redo() throws CannotRedoException {
                // The superclass throws CannotRedoException when redo is not allowed.
                super.redo();
                ((WFE_IGraphPinScene) getScene()).removeStickyNote(mNote);
                ((WFE_IGraphPinScene) getScene()).validate();
            }
        }
    }
    
    /**
     * Records the note's size at the start of a drag and, if it changed, writes the new size to
     * the model and fires an undoable edit.
     */
    private class StickyNoteResizeProvider implements ResizeProvider {
        private Dimension mOldSize;
        
        @Override
        public void resizingStarted(Widget aWidget) {
            // Must run before resizingFinished, which compares against this stored size.
            mOldSize = aWidget.getBounds().getSize();
        }
        
        @Override
        public void resizingFinished(Widget aWidget) {
            Dimension newSize = aWidget.getBounds().getSize();
            // A drag that ends at the starting size changes nothing and adds no undo entry.
            if (!mOldSize.equals(newSize)) {
                ((WFE_TStickyNote) getModel()).setSize(newSize);
                
                // The cast relies on this provider being attached only to StickyNoteContentWidget.
                StickyNoteResizeEdit redo =
                        new StickyNoteResizeEdit(((StickyNoteContentWidget) aWidget).getStickyNote(), mOldSize, newSize);
                UndoableEditEvent e = new UndoableEditEvent(aWidget.getScene(), redo);
                ((WFE_IGraphPinScene) aWidget.getScene()).fireUndoableEditEvent(e);
            }
        }
    }
    
    /**
     * Undoable record holding both sizes, so undo and redo can set the model size back and forth.
     */
    private class StickyNoteResizeEdit extends AbstractUndoableEdit {
        private WFE_TStickyNote mNote;
        private Dimension mOldSize;
        private Dimension mNewSize;
        
        public StickyNoteResizeEdit(WFE_TStickyNote aNote, Dimension aOldSize, Dimension aNewSize) {
            mNote = aNote;
            mOldSize = aOldSize;
            mNewSize = aNewSize;
        }
        
        @Override
        public String getPresentationName() {
            String presentation = WFE_TLoc.translate("wfeditor.action.resizenote");
            return presentation;
        }
        
        @Override
        public void undo() throws CannotUndoException {
            super.undo();
            // Setting the model's size fires a "size" change that this widget mirrors into the
            // content widget's bounds; validate then lays the scene out again.
            mNote.setSize(mOldSize);
            getScene().validate();
        }
        
        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            mNote.setSize(mNewSize);
            getScene().validate();
        }
    }
    
    /**
     * Paints the yellow top-to-bottom gradient as a cached image drawn at device resolution under
     * zoom. It is used as a border because it has zero insets and does not shrink the content.
     */
    private static class StickyNotePainter implements Border {
        
        /**
         * May be null, as in the editing dialog, and then the zoom factor is taken as 1.
         */
        private Scene iScene;
        private BufferedImage iNoteImage = null;
        
        public StickyNotePainter() {
            this(null);
        }
        
        public StickyNotePainter(Scene aScene) {
            iScene = aScene;
        }
        
        BufferedImage getNoteImage() {
            return iNoteImage;
        }
        
        double getZoomFactor() {
            // With no scene there is no zoom, so the image is drawn at 1:1.
            return iScene == null ? 1.0 : iScene.getZoomFactor();
        }
        
        /**
         * Builds the image in zoomed pixels; for 200x100 at zoom 1.5 that is 300x150. The scaled
         * width and height must be at least 1, since BufferedImage rejects zero sizes.
         */
        public void validate(int aWidth, int aHeight) {
            double zoom = getZoomFactor();
            int width = (int) (aWidth * zoom);
            int height = (int) (aHeight * zoom);
            int y = 0;
            
            // The image is reallocated only when its pixel size changes. A new image object also
            // tells StickyNoteShadowPainter that its shadow is stale.
            if (iNoteImage == null || iNoteImage.getWidth() != width || iNoteImage.getHeight() != height) {
                iNoteImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = iNoteImage.createGraphics();
                g.setPaint(new GradientPaint(0.0f, y, new Color(252, 252, 204), 0.0f, height, new Color(242, 237, 171)));

                g.fillRect(0, y, width, height - y);
                g.dispose();
            }
        }
        
        /* (non-Javadoc)
         * @see javax.swing.border.Border#paintBorder(java.awt.Component, java.awt.Graphics, int, int, int, int)
         */
        @Override
        public void paintBorder(Component aC, Graphics aG, int aX, int aY, int aW, int aH) {
            validate(aW, aH);
            double zoom = getZoomFactor();
            
            Graphics2D g2 = (Graphics2D) aG;
            AffineTransform savedTransform = g2.getTransform();
            // Scaling by 1/zoom undoes the scene zoom, so the image, already rendered at zoomed
            // size, maps one to one onto device pixels.
            g2.scale(1.0 / zoom, 1.0 / zoom);
            
            g2.drawImage(iNoteImage, aX, aY, null);
            // The saved transform is restored so later painting on this Graphics is not affected
            // by the scale.
            g2.setTransform(savedTransform);
            
        }
        
        /* (non-Javadoc)
         * @see javax.swing.border.Border#getBorderInsets(java.awt.Component)
         */
        @Override
        public Insets getBorderInsets(Component aC) {
            return new Insets(0, 0, 0, 0);
        }
        
        /* (non-Javadoc)
         * @see javax.swing.border.Border#isBorderOpaque()
         */
        @Override
        public boolean isBorderOpaque() {
            return false;
        }
        
    }
    
    /**
     * Paints a blurred half-transparent shadow of the note image as the outer widget's border. Its
     * insets make room for the blur and offset the note up and to the left.
     */
    private static class StickyNoteShadowPainter implements Border {
        
        /**
         * The blur radius in unzoomed pixels; the shadow image is 4*SHADOW_SIZE larger than the
         * note in each dimension.
         */
        private static final int SHADOW_SIZE = 8;
        private static final int SHADOW_OFFSET_X = 2;
        private static final int SHADOW_OFFSET_Y = 2;
        
        private StickyNotePainter iStickyNotePainter;
        /**
         * Cached shadow and the note image it was made from. The shadow is rebuilt only when the
         * painter gives back a different image object.
         */
        private BufferedImage iNoteShadowImage = null;
        private BufferedImage iNoteImage = null;
        
        public StickyNoteShadowPainter(StickyNotePainter aStickyNotePainter) {
            iStickyNotePainter = aStickyNotePainter;
        }

        /* (non-Javadoc)
         * @see javax.swing.border.Border#paintBorder(java.awt.Component, java.awt.Graphics, int, int, int, int)
         */
        @Override
        public void paintBorder(Component aC, Graphics aG, int aX, int aY, int aW, int aH) {
            // Subtracting 4*SHADOW_SIZE (32) gives back the note size, matching the total
            // horizontal and vertical insets of 14+18. A 232x132 border area gives a 200x100 note.
            Dimension customWidth = new Dimension(aW - 4 * SHADOW_SIZE, aH - 4 * SHADOW_SIZE);
            double zoom = iStickyNotePainter.getZoomFactor();
            iStickyNotePainter.validate(customWidth.width, customWidth.height);
            BufferedImage img = iStickyNotePainter.getNoteImage();
            // This is an identity check, so a new shadow is made only after validate has
            // reallocated the note image, such as after a resize or zoom change.
            if (iNoteImage == null || iNoteImage != img) {
                // The shadow pads by about 4*SHADOW_SIZE*zoom pixels, so after the 1/zoom scale
                // below it roughly fills the border area.
                iNoteShadowImage = createDropShadow(img, (int) Math.round(SHADOW_SIZE * zoom));
                iNoteImage = img;
            }
            
            Graphics2D g2 = (Graphics2D) aG;
            AffineTransform transform = g2.getTransform();
            // Translating before scaling keeps the border origin in unscaled coordinates while the
            // image is drawn in device pixels.
            g2.translate(aX, aY);
            g2.scale(1.0 / zoom, 1.0 / zoom);
            
            Composite c = g2.getComposite();
            // The shadow is drawn at half opacity so the background shows through.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            g2.drawImage(iNoteShadowImage, 0, 0, null);
            
            g2.setComposite(c);
            g2.setTransform(transform);
        }
        
        /* (non-Javadoc)
         * @see javax.swing.border.Border#getBorderInsets(java.awt.Component)
         */
        @Override
        public Insets getBorderInsets(Component aC) {
            // The insets are 14 at top and left and 18 at bottom and right, totalling 32 on each
            // axis, which is the 4*SHADOW_SIZE that paintBorder subtracts to get the note size.
            int margin = SHADOW_SIZE * 2;
            return new Insets(margin -SHADOW_OFFSET_X, margin	-SHADOW_OFFSET_X, margin + SHADOW_OFFSET_Y, margin
                    + SHADOW_OFFSET_Y);
        }
        
        /* (non-Javadoc)
         * @see javax.swing.border.Border#isBorderOpaque()
         */
        @Override
        public boolean isBorderOpaque() {
            return false;
        }
        
    }
    
    /**
     * Undecorated window placed over the note widget for editing its text. It commits the text
     * when Done is pressed or when the window loses focus.
     */
    private static class StickyNoteDialog extends JDialog {
        
        private JButton iDoneButton;
        private JTextArea iTextArea;
        private WFE_TStickyNoteWidget iNoteWidget;
        private WFE_TStickyNote iNote;
        /**
         * Kept so dispose can detach it.
         */
        private WindowFocusListener iWindowFocusHandler;
        
        public StickyNoteDialog(Frame aFrame, WFE_TStickyNoteWidget aStickyNoteWidget) {
            super(aFrame);
            init(aStickyNoteWidget);
        }
        
        public StickyNoteDialog(Dialog aDialog, WFE_TStickyNoteWidget aStickyNoteWidget) {
            super(aDialog);
            init(aStickyNoteWidget);
        }
        
        public StickyNoteDialog(WFE_TStickyNoteWidget aStickyNoteWidget) {
            init(aStickyNoteWidget);
        }
        
        @Override
        public void dispose() {
            // Detaching first stops the focus loss that comes with disposing from clicking Done a
            // second time.
            removeWindowFocusListener(iWindowFocusHandler);
            super.dispose();
        }
        
        private void init(WFE_TStickyNoteWidget aStickyNoteWidget) {
            iNoteWidget = aStickyNoteWidget;
            iNote = (WFE_TStickyNote) aStickyNoteWidget.getModel();
            // Losing focus, for example by clicking elsewhere, presses Done, so edits are
            // committed rather than lost.
            iWindowFocusHandler = new WindowFocusListener() {

                @Override
                public void windowGainedFocus(WindowEvent e) {
                }
                
                @Override
                public void windowLostFocus(WindowEvent e) {
                    iDoneButton.doClick(300);
                }
                
            };
            addWindowFocusListener(iWindowFocusHandler);
            setUndecorated(true);
            JPanel contentPane = new JPanel(new BorderLayout());
            setContentPane(contentPane);
            StickyNotePainter painter = new StickyNotePainter();
            JPanel mainPanel = new JPanel(new BorderLayout());
            contentPane.add(mainPanel, BorderLayout.CENTER);
            
            // compute the location and size of note dialog
            Rectangle rect = iNoteWidget.convertLocalToScene(iNoteWidget.getBounds());
            // Scene-to-view conversion applies the zoom, so rect is the widget's on-screen
            // footprint while widgetBounds stays unzoomed.
            rect = iNoteWidget.getScene().convertSceneToView(rect);
            Point location = rect.getLocation();
            SwingUtilities.convertPointToScreen(location, iNoteWidget.getScene().getView());
            Rectangle widgetBounds = iNoteWidget.getBounds();
            // The dialog keeps the unzoomed size and is centred over the zoomed footprint. At zoom
            // 2 with a 232-wide widget, the view width is 464 and the x offset is (464-232)/2=116.
            location.x += (rect.width - widgetBounds.width) / 2;
            location.y += (rect.height - widgetBounds.height) / 2;
            Dimension size = widgetBounds.getSize();
            
            // shadow outside is only possible with translucencies
            if (WFE_TWindowTranslucency.isPerpixelTranslucencySupported(getGraphicsConfiguration())) {
                WFE_TWindowTranslucency.setWindowOpaque(this, false);
                contentPane.setBorder(new StickyNoteShadowPainter(painter));
                getRootPane().putClientProperty("Window.shadow", Boolean.FALSE); // NOI18N
            }
            else {
                // Without translucency a 1-pixel line border is used, and the location moves in by
                // the widget's border insets less 1 so the line sits just outside the note area.
                contentPane.setBorder(BorderFactory.createLineBorder(UIManager.getColor("Table.selectionBackground"), 1));
                Insets insets = iNoteWidget.getBorder().getInsets();
                location.x += insets.left - 1;
                location.y += insets.top - 1;
            }
            setLocation(location);
            setSize(size);
            
            iDoneButton = new StickyNoteButton(new DoneAction());
            iDoneButton.setOpaque(false);
            // Not focusable, so clicking it does not take focus from the text area.
            iDoneButton.setFocusable(false);
            Image img = WFE_TLoc.getImageProvider().getDoneEditingStickyNoteImage();
            iDoneButton.setIcon(new ImageIcon(img));
            
            iTextArea = new JTextArea();
            iTextArea.setOpaque(false);
            iTextArea.setLineWrap(true);
            iTextArea.setWrapStyleWord(true);
            iTextArea.setMargin(TEXT_AREA_INSETS);
            
            // The horizontal scrollbar is turned off so long lines wrap; a vertical one appears
            // only when the text overflows.
            JScrollPane textScrollPane =
                    new JScrollPane(iTextArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            textScrollPane.setOpaque(true);
            // The painter has no scene, so its gradient is drawn at zoom 1 behind the see-through
            // viewport and text area.
            textScrollPane.setBorder(painter);
            textScrollPane.getViewport().setOpaque(false);
            
            textScrollPane.setBorder(painter);
            
            JPanel titleBar = new JPanel();
            titleBar.setOpaque(true);
            titleBar.setBackground(new Color(250, 245, 172));
            titleBar.setBorder(new EmptyBorder(TITLE_BAR_INSETS));
            titleBar.setLayout(new BoxLayout(titleBar, BoxLayout.X_AXIS));
            titleBar.add(iDoneButton);
            titleBar.add(Box.createHorizontalGlue());
            mainPanel.add(titleBar, BorderLayout.NORTH);
            mainPanel.add(textScrollPane, BorderLayout.CENTER);
            
            // The model's current text is loaded last, after all components are in place.
            iTextArea.setText(iNote.getText());
        }
        
        private class DoneAction extends AbstractAction {
            
            public DoneAction() {
            }
            
            public void actionPerformed(ActionEvent aE) {
                // The old text is read before the model is updated so the undo record can restore
                // it; it is assumed non-null, since equals is called on it below.
                String oldText = iNote.getText();
                String newText = iTextArea.getText();
                iNote.setText(newText);
                setVisible(false);
                dispose();
                // Shows the canvas widget again, since the edit provider hid it when the dialog
                // opened.
                iNoteWidget.setVisible(true);
                iNoteWidget.getScene().validate();
                iNoteWidget.getScene().repaint();
                
                // An unchanged text adds no undo entry.
                if (!oldText.equals(newText)) {
                    ChangeNoteEdit vEdit = new ChangeNoteEdit(((WFE_IGraphPinScene) iNoteWidget.getScene()), iNote, oldText, newText);
                    UndoableEditEvent e = new UndoableEditEvent(this, vEdit);
                    ((WFE_IGraphPinScene) iNoteWidget.getScene()).fireUndoableEditEvent(e);
                }
            }
            
        }
        
        /**
         * Undoable record of a text change. It holds the scene so undo and redo can revalidate it
         * after the dialog is gone.
         */
        private class ChangeNoteEdit extends AbstractUndoableEdit {
            private WFE_IGraphPinScene mScene;
            private WFE_TStickyNote mNote;
            private String mOldText;
            private String mNewText;
            
            public ChangeNoteEdit(WFE_IGraphPinScene aScene, WFE_TStickyNote aNote, String aOldText, String aNewText) {
                mScene = aScene;
                mNote = aNote;
                mOldText = aOldText;
                mNewText = aNewText;
            }
            
            @Override
            public String getPresentationName() {
                String presentation = WFE_TLoc.translate("wfeditor.action.editnote");
                return presentation;
            }
            
            @Override
            public void undo() throws CannotUndoException {
                super.undo();
                mNote.setText(mOldText);
                mScene.validate();
            }
            
            @Override
            public void redo() throws CannotRedoException {
                super.redo();
                mNote.setText(mNewText);
                mScene.validate();
            }
        }
    }
    
    /**
     * Flat button used for the toolbar and the Done button: no filled background, a small empty
     * border, bold italic font and rollover effects.
     */
    private static class StickyNoteButton extends JButton {
        
        public StickyNoteButton(Action aAction) {
            super(aAction);
            init();
        }
        
        private void init() {
            setContentAreaFilled(false);
            setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
            setFont(getFont().deriveFont(Font.BOLD | Font.ITALIC));
            setRolloverEnabled(true);
        }
        
    }
    
    private static class StickyNoteEditProvider implements EditProvider {
        
        /**
         * The edit action may fire on a child such as the text widget, so the parents are searched
         * for the enclosing note widget. If none is found, nothing happens.
         */
        public void edit(Widget aWidget) {
            if (!(aWidget instanceof WFE_TStickyNoteWidget)) {
                for (Widget wid = aWidget.getParentWidget(); wid != null; wid = wid.getParentWidget()) {
                    if (wid instanceof WFE_TStickyNoteWidget) {
                        aWidget = wid;
                        break;
                    }
                }
            }
            if (!(aWidget instanceof WFE_TStickyNoteWidget)) {
                return;
            }
            JComponent view = aWidget.getScene().getView();
            
            Window ownerWindow = SwingUtilities.getWindowAncestor(view);
            StickyNoteDialog dialog;
            // The dialog is given the view's Frame or Dialog as owner when there is one, so it
            // stays tied to that window.
            if (ownerWindow instanceof Frame) {
                dialog = new StickyNoteDialog((Frame) ownerWindow, (WFE_TStickyNoteWidget) aWidget);
            }
            else if (ownerWindow instanceof Dialog) {
                dialog = new StickyNoteDialog((Dialog) ownerWindow, (WFE_TStickyNoteWidget) aWidget);
            }
            else 
                dialog = new StickyNoteDialog((WFE_TStickyNoteWidget) aWidget);
            
            // The dialog is modeless, so this returns at once and the widget is hidden while the
            // dialog covers it. DoneAction shows the widget again.
            dialog.setVisible(true);
            aWidget.setVisible(false);
        }
    }

}
