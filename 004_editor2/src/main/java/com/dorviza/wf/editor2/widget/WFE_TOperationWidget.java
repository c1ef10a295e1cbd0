/*
 * Shows one operation in the editor scene: an image widget whose picture and progress follow the
 * operation's status, plus two floating labels, for the phase and the output names. The labels
 * live in a separate layer beside the widget. setOperation moves a property listener to the new
 * operation and refreshes the widget, and later status or outputs events run the same update. The
 * labels appear only after setLayers adds them to a layer. Selection and hover show the outputs
 * label and setPhaseVisible shows the phase label. A dependency moves both labels whenever this
 * widget revalidates, and they are detached when the widget leaves the scene.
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

public class WFE_TOperationWidget extends WFE_IElementWidget {

	/**
	 * Selected-state images shared by every instance, each built on first need in getStatusImage
	 * and then reused.
	 */
	private static Image SELECTED_OPERATION_IMAGE;
	private static Image SELECTED_OPERATION_ON_HOLD_IMAGE;
	private static Image SELECTED_OPERATION_ON_HOLD_UNTIL_IMAGE;

	private WFE_TOperation mOperation;

	/**
	 * Layer from setLayers that holds both floating labels, outside this widget so they can be
	 * placed next to it.
	 */
	private LayerWidget mOperationsLayer;
	
	private ImageProgressWidget mStateWidget;
	private LabelWidget mPhaseWidget;
	private LabelWidget mOutputsWidget;

	/**
	 * One handler per widget, so setOperation can remove this very instance from the previous
	 * operation.
	 */
	private PropertyChangeHandler mPropertyChangeHandler = new PropertyChangeHandler();

	public void setPhaseVisible(boolean aVisible) {
		// Does nothing when the label is already in the requested state; the label is positioned
		// before it is shown.
		if(mPhaseWidget.isVisible() == aVisible)
			return;
		if(aVisible) {
			layoutPhase();
			mPhaseWidget.setVisible(true);
		} else
			mPhaseWidget.setVisible(false);
	}

	public WFE_TOperationWidget(Scene aScene) {
		super(aScene);
        
		// Horizontal flow with a 3-pixel gap; mStateWidget is the only child.
		setLayout(LayoutFactory.createHorizontalFlowLayout(LayoutFactory.SerialAlignment.JUSTIFY, 3));
        
        mStateWidget = new ImageProgressWidget(aScene);
        mStateWidget.setImage(WFE_TLoc.getImageProvider().getOperationImage());
		mPhaseWidget = new LabelWidget(aScene);
		mPhaseWidget.setOpaque(true);
		// Semi-transparent white backdrop (alpha 164 of 255) behind the label text.
		mPhaseWidget.setBackground(new Color(255, 255, 255, 164));
		mPhaseWidget.setForeground(new Color(87, 134, 190));
		mPhaseWidget.setVisible(false);
		mOutputsWidget = new LabelWidget(aScene);
		mOutputsWidget.setOpaque(true);
		mOutputsWidget.setBackground(new Color(255, 255, 255, 164));
		mOutputsWidget.setForeground(Color.GRAY);
		mOutputsWidget.setVisible(false);
        // Only the image is a child here; the two labels go into the layer in setLayers.
        addChild(mStateWidget);
        
        Font font = aScene.getFont();
        mPhaseWidget.setFont(font.deriveFont(10.0f));
        mOutputsWidget.setFont(font.deriveFont(10.0f));
        
        // The dependency is notified when this widget revalidates, and it keeps the visible labels
        // aligned.
        addDependency(new DependencyHandler());
	}

	public void setOperation(WFE_TOperation aOperation) {
		// The listener leaves the old operation first, so it no longer refreshes this widget. With
		// null, update returns early and the labels keep their last text.
		if(mOperation != null)
			mOperation.removePropertyChangeListener(mPropertyChangeHandler);
		mOperation = aOperation;
		if(aOperation != null)
			aOperation.addPropertyChangeListener(mPropertyChangeHandler);
		update();
	}//setOperation(WFE_TOperation)

	@Override
	public void setLayers(LayerWidget[] aLayers) {
	    // Takes the layer at index 5, so the array needs at least six entries.
	    mOperationsLayer = aLayers[5]; 
		mOperationsLayer.addChild(mOutputsWidget);
		mOperationsLayer.addChild(mPhaseWidget);
	}

	protected void notifyStateChanged(ObjectState aPreviousState, ObjectState aState) {
		// On a selection change, the labels are raised and the image is refreshed for its selected
		// variant, and the outputs label follows selection unless the widget is hovered. Selecting
		// while hovered leaves the label shown; deselecting while hovered keeps it shown until the
		// hover ends.
		if(aPreviousState.isSelected() != aState.isSelected()) {
			if(aState.isSelected()) {
				mOutputsWidget.bringToFront();
				mPhaseWidget.bringToFront();
			}
			update();
			if(!aState.isHovered())
				setOutputsVisible(aState.isSelected());
		}
		if(aPreviousState.isHovered() != aState.isHovered())
			if(!aState.isSelected())
		    	setOutputsVisible(aState.isHovered());    
	}

	@Override
	protected void notifyRemoved() {
		// The labels are not children, so they are taken out of the layer only when the widget is
		// fully detached; otherwise they would stay on screen.
		if(getParentWidget() == null) {
		    mOutputsWidget.removeFromParent();
			mPhaseWidget.removeFromParent();
		}
		super.notifyRemoved();
	}

	private void update() {
		if(mOperation == null)
			return;
		String phase = mOperation.getStatus().getPhase();
		// A null phase is shown as an empty label.
		if(phase == null)
			phase = "";
		mPhaseWidget.setLabel(phase);
		int progress = mOperation.getStatus().getProgress();
		// Progress is shown only while the operation is RUNNING; every other state passes -1.
		if(mOperation.getStatus().getState().equals(WFE_TStatus.State.RUNNING))
			mStateWidget.setProgress(progress);
		else
			mStateWidget.setProgress(-1);
		mStateWidget.setImage(getStatusImage());
		ArrayList<WFE_TOutput> outputs = mOperation.getOutputs();
		// One output gives "a", two give "a, b", and three or more give "a, ..., z" with only the
		// first and last names. With no outputs the label text is left as it was.
		if(outputs.size() == 1)
			mOutputsWidget.setLabel(outputs.get(0).getName());
		else if(outputs.size() == 2)
			mOutputsWidget.setLabel(outputs.get(0).getName() + ", " + outputs.get(1).getName());
		else if(outputs.size() > 2)
			mOutputsWidget.setLabel(outputs.get(0).getName() + ", ..., " + outputs.get(outputs.size() - 1).getName());
		// The tooltip lists every name on its own line, but only when the label leaves out middle
		// names.
		if(outputs.size() > 2) {
			StringBuilder tt = new StringBuilder();
			tt.append("<html>");
			tt.append(outputs.get(0).getName());
			for(int i = 1; i < outputs.size(); i++) {
				tt.append("<BR>");
				tt.append(outputs.get(i).getName());
			}
			tt.append("</html>");
			mStateWidget.setToolTipText(tt.toString());
		} else
			mStateWidget.setToolTipText(null);
		// The widget is revalidated and the scene validated at once, so sizes and the dependency's
		// label positions update right away.
		revalidate();
		getScene().validate();
	}//update()

	private Image getStatusImage() {
		Image retni;
		// The image is chosen by state and selection: ON_HOLD and ON_HOLD_UNTIL each have their
		// own pair of images, and every other state uses the plain operation pair.
		if(mOperation.getStatus().getState().equals(WFE_TStatus.State.ON_HOLD)) {
			if(getState().isSelected()) {
				if(SELECTED_OPERATION_ON_HOLD_IMAGE == null)
					SELECTED_OPERATION_ON_HOLD_IMAGE = ImageConversions.createSelectedImage(WFE_TLoc.getImageProvider().getOperationOnHoldImage());
				retni = SELECTED_OPERATION_ON_HOLD_IMAGE;
			} else
				retni = WFE_TLoc.getImageProvider().getOperationOnHoldImage();
		} else if(mOperation.getStatus().getState().equals(WFE_TStatus.State.ON_HOLD_UNTIL)) {
			if(getState().isSelected()) {
				if(SELECTED_OPERATION_ON_HOLD_UNTIL_IMAGE == null)
					SELECTED_OPERATION_ON_HOLD_UNTIL_IMAGE = ImageConversions.createSelectedImage(WFE_TLoc.getImageProvider().getOperationOnHoldUntilImage());
				retni = SELECTED_OPERATION_ON_HOLD_UNTIL_IMAGE;
			} else
				retni = WFE_TLoc.getImageProvider().getOperationOnHoldUntilImage();
		} else if(getState().isSelected()) {
			if(SELECTED_OPERATION_IMAGE == null)
				SELECTED_OPERATION_IMAGE = ImageConversions.createSelectedImage(WFE_TLoc.getImageProvider().getOperationImage());
			retni = SELECTED_OPERATION_IMAGE;
		} else
			retni = WFE_TLoc.getImageProvider().getOperationImage();
	    return retni;
    }

	private void setOutputsVisible(boolean aVisible) {
		if(mOutputsWidget.isVisible() == aVisible)
			return;
		if(aVisible) {
			layoutOutputs();
			mOutputsWidget.setVisible(true);
		} else
			mOutputsWidget.setVisible(false);
	}

	private void layoutOutputs() {
		// Skipped until the parent exists and has a preferred location to offset from.
		if(getParentWidget() == null  ||  getParentWidget().getPreferredLocation() == null)
			return;
		Point p = getLocation();
		// The layer position is this widget's location shifted by the parent's preferred location.
		p.translate(getParentWidget().getPreferredLocation().x, getParentWidget().getPreferredLocation().y);
		Point mp = new Point(p);
		// Places the label left of the widget with a 5-pixel gap, one label height lower:
		// p=(200,100) with a 60x14 label gives (135,114).
		mp.x -= mOutputsWidget.getPreferredBounds().width + 5;
		mp.y += mOutputsWidget.getPreferredBounds().height;
		mOutputsWidget.setPreferredLocation(mp);
	}//layoutOutputs()

	private void layoutPhase() {
		if(getParentWidget() == null  ||  getParentWidget().getPreferredLocation() == null  ||  getBounds() == null)
			return;
		Point p = getLocation();
		p.translate(getParentWidget().getPreferredLocation().x, getParentWidget().getPreferredLocation().y);
		Point mp = new Point(p);
		// Places the label at the widget's right edge, one label height lower: p=(200,100), width
		// 40, a label 14 high gives (240,114).
		mp.x += getBounds().width;
		mp.y += mPhaseWidget.getPreferredBounds().height;
		mPhaseWidget.setPreferredLocation(mp);
	}

	private class PropertyChangeHandler implements PropertyChangeListener {
		 
		public void propertyChange(PropertyChangeEvent aPropertyChangeEvent) {
			// Only events whose property name is the status or outputs literal cause a refresh;
			// other events are ignored.
			if(aPropertyChangeEvent.getPropertyName() == "status")
				update();
			else if(aPropertyChangeEvent.getPropertyName() == "outputs")
				update();
		}//propertyChange(PropertyChangeEvent)
		
	}//class PropertyChangeHandler
	
	private class DependencyHandler implements Widget.Dependency {

		/**
		 * Only visible labels are moved here; a hidden label is positioned when it is next shown.
		 */
		public void revalidateDependency() {
			if(mPhaseWidget.isVisible())
				layoutPhase();
			if(mOutputsWidget.isVisible())
				layoutOutputs();
		}
		
	}//class DependencyHandler

	
}//class WFE_TOperationWidget
