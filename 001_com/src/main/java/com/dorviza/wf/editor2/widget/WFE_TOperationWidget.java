/*
 * Draws a workflow operation in a NetBeans Visual Library scene as an icon with progress, plus two
 * floating labels for the phase and the outputs that live on a separate layer rather than as
 * children. setOperation attaches a listener so that status or outputs changes call update, which
 * refreshes the labels, progress, icon and tooltip and then revalidates. Selection and hover
 * changes decide when the outputs label is shown. A dependency handler moves any visible label
 * whenever this widget is revalidated, and notifyRemoved takes the labels off their layer.
 */
package com.dorviza.wf.editor2.widget;

import com.dorviza.wf.editor2.loc.WFE_TLoc;
import com.dorviza.wf.editor2.model.WFE_TOperation;
import com.dorviza.wf.editor2.model.WFE_TOutput;
import com.dorviza.wf.editor2.model.WFE_TStatus;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.netbeans.api.visual.layout.LayoutFactory;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.widget.LabelWidget;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

/**
 * Widget for displaying an operation.
 */
public class WFE_TOperationWidget extends WFE_IElementWidget {
    /**
     * Selected-state icons shared by every instance; getStatusImage creates each one on first
     * need.
     */
    private static Image SELECTED_OPERATION_IMAGE;
    private static Image SELECTED_OPERATION_ON_HOLD_IMAGE;
    private static Image SELECTED_OPERATION_ON_HOLD_UNTIL_IMAGE;

    private WFE_TOperation  mOperation;
    private LayerWidget mOperationsLayer;
    private ImageProgressWidget mStateWidget;
    private LabelWidget mPhaseWidget;
    private LabelWidget mOutputsWidget;
    /**
     * A single handler per widget, so the same instance that was added can be removed again in
     * setOperation.
     */
    private PropertyChangeHandler mPropertyChangeHandler = new PropertyChangeHandler();

    /**
     * Set the operation to be displayed.
     * @param inOperation
     */
    public void setOperation(WFE_TOperation inOperation) {
        // Detach from the previous operation first; otherwise its changes would keep calling
        // update on this widget.
        if (mOperation != null) {
            mOperation.removePropertyChangeListener(mPropertyChangeHandler);
        }
        mOperation = inOperation;
        if (inOperation != null) {
            mOperation.addPropertyChangeListener(mPropertyChangeHandler);
        }
        // update returns early on null, so clearing the operation leaves the last labels and icon
        // as they were.
        update();
    }

    /* (non-Javadoc)
     * @see com.dorviza.wf.editor2.widget.WFE_IElementWidget#setLayers(org.netbeans.api.visual.widget.LayerWidget[])
     */
    @Override
    public void setLayers(LayerWidget[] layers) {
        // The array needs at least six entries; index 5 is the layer that holds both floating
        // labels.
        mOperationsLayer = layers[5];
        mOperationsLayer.addChild(mOutputsWidget);
        mOperationsLayer.addChild(mPhaseWidget);
    }

    /**
     * Create an operation widget
     * @param scene
     */
    public WFE_TOperationWidget(Scene scene) {
        super(scene);
        // Horizontal flow with a 3 pixel gap between children.
        setLayout(LayoutFactory.createHorizontalFlowLayout(LayoutFactory.SerialAlignment.JUSTIFY, 3));
        mStateWidget = new ImageProgressWidget(scene);
        mStateWidget.setImage(WFE_TLoc.getImageProvider().getOperationImage());
        mPhaseWidget = new LabelWidget(scene);
        mPhaseWidget.setOpaque(true);
        // White at alpha 164 of 255 keeps the text readable while letting what lies beneath show
        // through.
        mPhaseWidget.setBackground(new Color(255,255,255,164));
        mPhaseWidget.setForeground(new Color(87,134,190));
        // Stays hidden until setPhaseVisible(true).
        mPhaseWidget.setVisible(false);
        
        mOutputsWidget = new LabelWidget(scene);
        mOutputsWidget.setOpaque(true);
        mOutputsWidget.setBackground(new Color(255,255,255,164));
        mOutputsWidget.setForeground(Color.GRAY);
        // Shown only through setOutputsVisible, on selection or hover.
        mOutputsWidget.setVisible(false);
        
        addChild(mStateWidget);
        Font font = scene.getFont();
        mPhaseWidget.setFont(font.deriveFont(10f));
        mOutputsWidget.setFont(font.deriveFont(10f));
        

        // The labels are not children, so this dependency is what makes them follow the widget
        // when it is revalidated.
        addDependency(new DependencyHandler());
    }

    /**
     * Set the operation's phase label visibility
     */
    public void setPhaseVisible(boolean inVisible) {
        // Does nothing when already in the requested state, avoiding a needless relayout.
        if (mPhaseWidget.isVisible() == inVisible) {
            return;
        }
        if (inVisible) {
            // The position is computed before showing, so the label does not appear at a stale
            // location.
            layoutPhase();
            mPhaseWidget.setVisible(true);
        } else {
            mPhaseWidget.setVisible(false);
        }
    }

    /* (non-Javadoc)
     * @see org.netbeans.api.visual.widget.Widget#notifyStateChanged(org.netbeans.api.visual.model.ObjectState, org.netbeans.api.visual.model.ObjectState)
     */
    @Override
    protected void notifyStateChanged(ObjectState previousState, ObjectState state) {
        // On a selection change, the labels are raised above others on the layer, and update runs
        // so the icon switches to or from its selected variant. The outputs follow selection only
        // when not hovered, since hover already shows them.
        if (previousState.isSelected() != state.isSelected()) {
            if (state.isSelected()) {
                mOutputsWidget.bringToFront();
                mPhaseWidget.bringToFront();
            }
            update();
            if (!state.isHovered()) {
                setOutputsVisible(state.isSelected());
            }
        }
        // Hover toggles the outputs only for an unselected widget, so a selected widget keeps its
        // outputs when the pointer leaves.
        if (previousState.isHovered() != state.isHovered()) {
            if (!state.isSelected()) {
                setOutputsVisible(state.isHovered());
            }
        }
    }

    /* (non-Javadoc)
     * @see org.netbeans.api.visual.widget.Widget#notifyRemoved()
     */
    @Override
    protected void notifyRemoved() {
        // With no parent left, the labels on the other layer must be removed explicitly or they
        // would stay in the scene.
        if (getParentWidget() == null) {
            mOutputsWidget.removeFromParent();
            mPhaseWidget.removeFromParent();
        }
        super.notifyRemoved();
    }

    private void update() {
        if (mOperation == null) {
            return;
        }
        // A null phase is shown as an empty label.
        String phase = mOperation.getStatus().getPhase();
        if (phase == null) {
            phase = "";
        }
        mPhaseWidget.setLabel(phase);
        
        int progress = mOperation.getStatus().getProgress(); 
        // Real progress is passed only while RUNNING; every other state passes -1.
        if (mOperation.getStatus().getState().equals(WFE_TStatus.State.RUNNING)) {
            mStateWidget.setProgress(progress);
        } else {
            mStateWidget.setProgress(-1);
        }
        mStateWidget.setImage(getStatusImage());
        //get all the operation outputs 
        ArrayList<WFE_TOutput> outputs = mOperation.getOutputs();
        // One output gives "a", two give "a, b", and three or more give the first and last, as in
        // "a, ..., d". With no outputs the label keeps its earlier text.
        if (outputs.size() == 1) {
            mOutputsWidget.setLabel(outputs.get(0).getName());
        } else if (outputs.size() == 2) {
            mOutputsWidget.setLabel(outputs.get(0).getName() + ", " + outputs.get(1).getName()); 
        } else if (outputs.size() > 2) {
            mOutputsWidget.setLabel(outputs.get(0).getName() + ", ..., " + outputs.get(outputs.size()-1).getName());
        }
        // Only for more than two outputs, the tooltip lists every name, one per line, using HTML
        // line breaks.
        if (outputs.size() > 2) {
            StringBuilder ouputBuilder = new StringBuilder();
            ouputBuilder.append("<html>");
            ouputBuilder.append(outputs.get(0).getName());
            for (int index = 1; index < outputs.size(); ++index) {
                ouputBuilder.append("<BR>");
                ouputBuilder.append(outputs.get(index).getName());
            }
            ouputBuilder.append("</html>");
            mStateWidget.setToolTipText(ouputBuilder.toString());
        } else {
            mStateWidget.setToolTipText(null);
        }
        
        // Revalidating and then validating the scene applies any size change and triggers the
        // dependency handler, which moves visible labels.
        revalidate();
        getScene().validate();
    }

    /**
     * Picks the icon by state and selection. Unselected icons come from the image provider on each
     * call; selected ones are built once and cached.
     */
    private Image getStatusImage() {
        Image image;
        // ON_HOLD and ON_HOLD_UNTIL each have their own icon; every other state uses the plain
        // operation icon.
        if (mOperation.getStatus().getState().equals(WFE_TStatus.State.ON_HOLD)) {
            if (getState().isSelected()) {
                if (SELECTED_OPERATION_ON_HOLD_IMAGE == null) {
                    SELECTED_OPERATION_ON_HOLD_IMAGE = ImageConversions.createSelectedImage(WFE_TLoc.getImageProvider().getOperationOnHoldImage());
                }
                image = SELECTED_OPERATION_ON_HOLD_IMAGE;
            } else {
                image = WFE_TLoc.getImageProvider().getOperationOnHoldImage();
            }
        } else if (mOperation.getStatus().getState().equals(WFE_TStatus.State.ON_HOLD_UNTIL)) {
            if (getState().isSelected()) {
                if (SELECTED_OPERATION_ON_HOLD_UNTIL_IMAGE == null) {
                    SELECTED_OPERATION_ON_HOLD_UNTIL_IMAGE = ImageConversions.createSelectedImage(WFE_TLoc.getImageProvider().getOperationOnHoldUntilImage());
                }
                image = SELECTED_OPERATION_ON_HOLD_UNTIL_IMAGE;
            } else {
                image = WFE_TLoc.getImageProvider().getOperationOnHoldUntilImage();
            }
        } else {
            if (getState().isSelected()) {
                if (SELECTED_OPERATION_IMAGE == null) {
                    SELECTED_OPERATION_IMAGE = ImageConversions.createSelectedImage(WFE_TLoc.getImageProvider().getOperationImage());
                }
                image = SELECTED_OPERATION_IMAGE;
            } else {
                image = WFE_TLoc.getImageProvider().getOperationImage();
            }
        }
        return image;
    }

    private void setOutputsVisible(boolean visible) {
        if (mOutputsWidget.isVisible() == visible) {
            return;
        }
        if (visible) {
            layoutOutputs();
            mOutputsWidget.setVisible(true);
        } else {
            mOutputsWidget.setVisible(false);
        }
    }

    private void layoutOutputs() {
        // Without a parent, or a parent preferred location, the label is left where it is.
        if ((getParentWidget() == null) || (getParentWidget().getPreferredLocation()) == null) {
            return;
        }
        // Offsetting the local location by the parent's preferred location gives the position used
        // on the label layer.
        Point location = getLocation();
        location.translate(getParentWidget().getPreferredLocation().x, getParentWidget().getPreferredLocation().y);
        Point outputsLocation = new Point(location);
        // Places the label to the left with a 5 pixel gap and one label height lower. For example,
        // location (100,50) and a 60x14 label give (35,64).
        outputsLocation.x -= (mOutputsWidget.getPreferredBounds().width + 5);
        outputsLocation.y += mOutputsWidget.getPreferredBounds().height;
        mOutputsWidget.setPreferredLocation(outputsLocation);
    }

    private void layoutPhase() {
        if ((getParentWidget() == null) || (getParentWidget().getPreferredLocation()) == null) {
            return;
        }
        // Bounds are null before the first layout, and their width is needed below.
        if (getBounds() == null) {
            return;
        }
        Point location = getLocation();
        location.translate(getParentWidget().getPreferredLocation().x, getParentWidget().getPreferredLocation().y);
        Point phaseLocation = new Point(location);
        // Puts the label at the right edge, one label height lower. For example, location
        // (100,50), width 40 and label height 14 give (140,64).
        phaseLocation.x += getBounds().width;
        phaseLocation.y += mPhaseWidget.getPreferredBounds().height;
        mPhaseWidget.setPreferredLocation(phaseLocation);
    }

    private class PropertyChangeHandler implements PropertyChangeListener {
        /* (non-Javadoc)
         * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
         */
        public void propertyChange(PropertyChangeEvent evt) {
            // Only "status" and "outputs" changes refresh the widget; other properties are
            // ignored.
            if (evt.getPropertyName() == "status") {
                update();
            } else if (evt.getPropertyName() == "outputs"){
                update();
            }
        }
    }

    private class DependencyHandler implements Widget.Dependency {
        /* (non-Javadoc)
         * @see org.netbeans.api.visual.widget.Widget.Dependency#revalidateDependency()
         */
        public void revalidateDependency() {
            // Only visible labels are moved; hidden ones are positioned when they are next shown.
            if (mPhaseWidget.isVisible()) {
                layoutPhase();
            }
            if (mOutputsWidget.isVisible()) {
                layoutOutputs();
            }
        }
    }
}
