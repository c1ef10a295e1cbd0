package com.dorviza.wf.editor2.action.general;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.EnumSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import org.netbeans.api.visual.action.InplaceEditorProvider;
import org.netbeans.api.visual.action.TextFieldInplaceEditor;
import org.netbeans.api.visual.widget.Widget;

/**
 * Inplace editor provider
 *
 * Customized to use JTextArea for label editing
 */
public class WFE_TTextAreaInplaceEditorProvider implements InplaceEditorProvider<JScrollPane> {

    private TextFieldInplaceEditor iEditor;
    /**
     * The text area of the current editing session. It is set by createEditorComponent and nulled
     * by notifyClosing, so one provider serves one session at a time.
     */
    private JTextArea iTextArea;

    /**
     * Shared across sessions and emptied in notifyOpened.
     */
    private UndoManager iUndoManager;
    private UndoAction iUndoAction;
    private RedoAction iRedoAction;
    private KeyListener iKeyListener;
    private FocusListener iFocusListener;
    private DocumentListener iDocumentListener;

    private int iMaxWidth;

    /**
     * Creates new inplace editor
     * @param editor The editor to provide associated properties
     * @param maxWidth Maximum width of text area
     */
    public WFE_TTextAreaInplaceEditorProvider( TextFieldInplaceEditor editor, int maxWidth ) {
        iEditor = editor;
        iMaxWidth = maxWidth;

        iUndoManager = new UndoManager();
        iUndoAction = new UndoAction();
        iRedoAction = new RedoAction();
    }

    /**
     * Creates editor component
     * @param controller
     * @param widget The widget to edit
     * @return JScrollPane
     */
    public JScrollPane createEditorComponent( EditorController controller, Widget widget ) {

        // Returning null means no editor opens for this widget.
        if ( !iEditor.isEnabled( widget ) )
            return null;

        iTextArea = new JTextArea ( "" );
        iTextArea.setLineWrap( true );
        iTextArea.setWrapStyleWord( true );
        iTextArea.setFont( widget.getFont() );

        // Specify that the undo/redo action will respond to the undo/redo events
        iTextArea.getActionMap().put( "undo", iUndoAction );
        iTextArea.getActionMap().put( "redo", iRedoAction );

        JScrollPane retval = new JScrollPane( iTextArea );

        // Remove scrollbars
        retval.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
        retval.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER );

        Insets textAreaInsets = iTextArea.getInsets();
        Insets scrollPaneInsets = retval.getInsets();
        // Adds the horizontal insets of both components so the text itself gets iMaxWidth. For
        // example, 200 + 2 + 2 + 1 + 1 = 206.
        int width = iMaxWidth + textAreaInsets.left + textAreaInsets.right + scrollPaneInsets.left + scrollPaneInsets.right;
        // Height comes from the pane's preferred size, computed while the text area is still
        // empty.
        int height = retval.getPreferredSize().height;

        retval.setPreferredSize( new Dimension( width, height ) );
        return retval;
    }

    /**
     * Returns expansion directions for editor - default to left, right, bottom
     * @param controller
     * @param widget
     * @param editor
     * @return
     */
    public EnumSet<ExpansionDirection> getExpansionDirections( EditorController controller, Widget widget, JScrollPane editor ) {
        return EnumSet.of( ExpansionDirection.LEFT, ExpansionDirection.RIGHT, ExpansionDirection.BOTTOM );
    }

    /**
     * Gets initial editor component bounds
     * @param controller
     * @param widget
     * @param editor
     * @param viewBounds
     * @return
     */
    public Rectangle getInitialEditorComponentBounds( EditorController controller, Widget widget, JScrollPane editor, Rectangle viewBounds ) {
        return null;
    }

    /**
     * Notification when the editor is closing
     * @param controller
     * @param widget
     * @param editor
     * @param commit
     */
    public void notifyClosing( EditorController controller, Widget widget, JScrollPane editor, boolean commit ) {

        // Remove listeners
        iTextArea.getDocument().removeDocumentListener( iDocumentListener );
        iTextArea.removeFocusListener( iFocusListener );
        iTextArea.removeKeyListener( iKeyListener );

        // Set text area widget visible again
        widget.setVisible( true );

        // Commit the change
        if ( commit ) {
            // Reads the text before iTextArea is nulled. Validating the scene lets the widget
            // re-layout for the new text.
            iEditor.setText( widget, iTextArea.getText() );
            widget.getScene().validate();
        }

        iTextArea = null;
    }

    /**
     * Notification when the editor is opening
     * @param controller
     * @param widget
     * @param editor The JScrollPane containing the JTextArea
     */
    public void notifyOpened( final EditorController controller, final Widget widget, final JScrollPane editor ) {

        // Listener to keystrokes
        iKeyListener = new KeyAdapter() {
            public void keyPressed ( KeyEvent e ) {
                // Enter commits and the Escape character (0x1B) cancels. Consuming the key stops
                // Enter from inserting a newline, so lines only come from wrapping.
                switch ( e.getKeyChar() ) {
                    case '\n':
                        e.consume();
                        controller.closeEditor( true );
                        break;
                    
                    case 0x1B:
                        e.consume();
                        controller.closeEditor( false );
                        break;
                }
            }
        };

        // Listener to focus events
        iFocusListener = new FocusAdapter() {
            // Leaving the editor commits, just as Enter does.
            public void focusLost ( FocusEvent e ) {
                controller.closeEditor( true );
            }
        };

        // Adjust the dimension of text area if it changes
        iDocumentListener = new DocumentListener() {

            @Override
            public void insertUpdate( DocumentEvent e ) {
                update();
            }

            @Override
            public void removeUpdate( DocumentEvent e ) {
                update();
            }

            @Override
            public void changedUpdate( DocumentEvent e ) {
                update();
            }

            private void update() {
                // Deferred so resizing happens after the document change has been processed.
                SwingUtilities.invokeLater( new Runnable() {
                    public void run() {

                        // Drops the fixed size from createEditorComponent so the pane follows its
                        // content.
                        editor.setPreferredSize( null );

                        // Measures the text as one unwrapped line first. Only if that is wider
                        // than iMaxWidth does wrapping come back on, with rows 0 so the height
                        // follows the content.
                        iTextArea.setRows( 1 );
                        iTextArea.setLineWrap( false );
                        iTextArea.setWrapStyleWord( false );

                        if ( iTextArea.getPreferredSize().width > iMaxWidth ) {
                            iTextArea.setRows( 0 );
                            iTextArea.setLineWrap( true );
                            iTextArea.setWrapStyleWord( true );
                        }

                        System.out.println( editor.getPreferredSize() );
                        // Lets the controller recompute the editor bounds for the new preferred
                        // size.
                        controller.notifyEditorComponentBoundsChanged();
                        editor.revalidate();
                        editor.repaint();
                    }
                } );
            }
        };

        // Add listeners
        iTextArea.addKeyListener( iKeyListener );
        iTextArea.addFocusListener( iFocusListener );
        iTextArea.getDocument().addDocumentListener( iDocumentListener );

        // Set undo manager
        iUndoManager.discardAllEdits();
        iUndoAction.update();
        iRedoAction.update();

        // Set widget to invisible while editing
        widget.setVisible( false );

        // Initialise text area
        iTextArea.setText( iEditor.getText( widget ) );
        // Added after setText so loading the initial text is not an undoable edit. Each session
        // has a new document, so handlers do not pile up.
        iTextArea.getDocument().addUndoableEditListener( new UndoableEditHandler() );

        // Focus text area and select content for editing
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                iTextArea.requestFocus();
                iTextArea.selectAll();
            }
        } );
    }

    private class UndoableEditHandler implements UndoableEditListener {
        /**
         * Undoable edit happened:
         *      adds the edit to the undo manager,
         *      updates undo and redo actions
         * @param e
         */
        public void undoableEditHappened( UndoableEditEvent e ) {
            iUndoManager.addEdit( e.getEdit() );
            iUndoAction.update();
            iRedoAction.update();
        }
    }

    // An undo action for undoing text edits
    private class UndoAction extends AbstractAction {
        public UndoAction() {
            // Default label from the look and feel. update() replaces it with the edit's
            // presentation name.
            super( UIManager.getString( "AbstractUndoableEdit.undoText" ) );
            setEnabled( false );
        }

        public void actionPerformed( ActionEvent e ) {
            try {
                iUndoManager.undo();
            } catch ( CannotUndoException ex ) {
                System.out.println( "Unable to undo: " + ex );
                ex.printStackTrace();
            }
            // Undoing can enable redo, so both actions are refreshed.
            update();
            iRedoAction.update();
        }

        public void update() {
            if ( iUndoManager.canUndo() ) {
                setEnabled( true );
                putValue( Action.NAME, iUndoManager.getUndoPresentationName() );
            } else {
                setEnabled( false );
                putValue( Action.NAME, UIManager.getString( "AbstractUndoableEdit.undoText" ) );
            }
        }
    }

    // A redo action for redoing text edits
    private class RedoAction extends AbstractAction {
        public RedoAction() {
            super( UIManager.getString( "AbstractUndoableEdit.redoText" ) );
            setEnabled( false );
        }

        public void actionPerformed( ActionEvent e ) {
            try {
                iUndoManager.redo();
            } catch ( CannotRedoException ex ) {
                System.out.println( "Unable to redo: " + ex );
                ex.printStackTrace();
            }
            update();
            iUndoAction.update();
        }

        protected void update() {
            if ( iUndoManager.canRedo() ) {
                setEnabled( true );
                putValue( Action.NAME, iUndoManager.getRedoPresentationName() );
            } else {
                setEnabled( false );
                putValue( Action.NAME, UIManager.getString( "AbstractUndoableEdit.redoText" ) );
            }
        }
    }
}
