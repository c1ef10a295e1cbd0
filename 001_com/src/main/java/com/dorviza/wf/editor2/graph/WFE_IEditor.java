package com.dorviza.wf.editor2.graph;

import javax.swing.event.UndoableEditListener;

/**
          <b>Editor of single WorkFlow.</b>
          </p>

          The WFE_IEditor interface only requires support for undo/redo: listeners can be
          registered to receive the undoable edits produced by the editor.
          <p>
 */

public interface WFE_IEditor {
    /**
       Adds the specified listener to the list of UndoableEditListeners.
       @param l the listener to add
     */
    public void addUndoableEditListener(UndoableEditListener l);

    /**
       Removes the specified listener from the list of UndoableEditListeners.
       @param l the listener to remove
     */
    public void removeUndoableEditListener(UndoableEditListener l);

}
