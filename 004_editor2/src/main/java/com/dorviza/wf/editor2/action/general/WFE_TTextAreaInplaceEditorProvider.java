/*
 * Provides a multi-line in-place text editor for Visual Library widgets: a JTextArea inside a
 * JScrollPane whose scrollbars are never shown. notifyOpened hides the widget, attaches key, focus
 * and document listeners, and loads the widget's text. Enter commits, Escape cancels, and losing
 * focus commits. Each document change re-measures the area later on the event thread: it stays on
 * one unwrapped line until wider than the maximum width, and then wraps. notifyClosing detaches
 * the listeners, shows the widget again and, when confirmed, writes the text back through the
 * supplied editor. Undo and redo share one UndoManager, which is cleared each time an editor
 * opens.
 */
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

public class WFE_TTextAreaInplaceEditorProvider implements InplaceEditorProvider<JScrollPane> {

        /**
         * Supplies the enabled check and the text read and write for the edited widget.
         */
        private TextFieldInplaceEditor iEditor;
        /**
         * Holds the current editor's text area from creation until notifyClosing sets it to null.
         */
        private JTextArea iTextArea;
        private UndoManager iUndoManager;
        private UndoAction iUndoAction;
        private RedoAction iRedoAction;
        private KeyListener iKeyListener;
        private FocusListener iFocusListener;
        private DocumentListener iDocumentListener;
        /**
         * Width in pixels beyond which the text switches from a single line to word-wrapped lines.
         */
        private int iMaxWidth;

        public WFE_TTextAreaInplaceEditorProvider (TextFieldInplaceEditor aEditor, int aMaxWidth){
            iEditor = aEditor;
            iMaxWidth = aMaxWidth;
            iUndoManager = new UndoManager();
            iUndoAction = new UndoAction();
            iRedoAction = new RedoAction();
        }

        @Override
        public JScrollPane createEditorComponent (EditorController aController, Widget aWidget) {
            // Returns no component when the supplied editor reports the widget as not editable.
            if (!iEditor.isEnabled(aWidget)) {
                return null;
            }
            iTextArea = new JTextArea("");
            iTextArea.setLineWrap(true);
            iTextArea.setWrapStyleWord(true);
            iTextArea.setFont(aWidget.getFont());

            // Binds the "undo" and "redo" keys in the text area's action map to this provider's
            // actions.
            iTextArea.getActionMap().put("undo", iUndoAction);
            iTextArea.getActionMap().put("redo", iRedoAction);

            JScrollPane editor = new JScrollPane(iTextArea);
            editor.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            editor.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

            Insets taInsets = iTextArea.getInsets();
            Insets spInsets = editor.getInsets();
            // The preferred width is the maximum text width plus the horizontal insets of both the
            // area and the pane. Example: 200 plus 2+2 plus 1+1 gives 206. The height keeps the
            // pane's initial preferred height.
            int editorwidth = iMaxWidth + taInsets.left + taInsets.right + spInsets.left + spInsets.right;
            int editorheight = editor.getPreferredSize().height; //initial size
            editor.setPreferredSize(new Dimension(editorwidth, editorheight));
            return editor;
        }

        public EnumSet<ExpansionDirection> getExpansionDirections (EditorController aController, Widget aWidget, JScrollPane aEditor) {
            // The editor may grow sideways and downward, but never upward.
            return EnumSet.of(ExpansionDirection.LEFT, ExpansionDirection.RIGHT, ExpansionDirection.BOTTOM);
        }

        public Rectangle getInitialEditorComponentBounds (EditorController aController, Widget aWidget, JScrollPane aEditor, Rectangle aRect) {
            // Supplies no initial bounds of its own.
            return null;
        }

        public void notifyClosing(final EditorController aController,
                                  Widget aWidget,
                                  final JScrollPane aEditor,
                                  boolean aOk) {
            // Listeners are detached first, so focus loss while the editor is being removed does
            // not request another close.
            iTextArea.getDocument().removeDocumentListener(iDocumentListener);
            iTextArea.removeFocusListener(iFocusListener);
            iTextArea.removeKeyListener(iKeyListener);
            aWidget.setVisible(true);

            if (aOk) {
                iEditor.setText(aWidget, iTextArea.getText());
                aWidget.getScene().validate();
            }

            iTextArea = null;
        }

        public void notifyOpened(final EditorController aController, Widget aWidget, final JScrollPane aEditor) {

            iKeyListener = new KeyAdapter() {
                public void keyPressed (KeyEvent aEvent) {
                    // Compares the typed character with the key-code constants. This works because
                    // Enter types '\n' and Escape types the escape character, which equal VK_ENTER
                    // and VK_ESCAPE.
                    switch (aEvent.getKeyChar()) {
                        case KeyEvent.VK_ENTER:
                            aEvent.consume();
                            aController.closeEditor(true);
                            break;
                        case KeyEvent.VK_ESCAPE:
                            aEvent.consume();
                            aController.closeEditor(false);
                            break;
                    }
                }
            };
            iFocusListener = new FocusAdapter() {
                public void focusLost (FocusEvent aEvent) {
                    aController.closeEditor(true);
                }
            };
            iDocumentListener = new DocumentListener() {
                public void insertUpdate (DocumentEvent aEvent) {
                    update();
                }

                public void removeUpdate (DocumentEvent aEvent) {
                    update();
                }

                public void changedUpdate (DocumentEvent aEvent) {
                    update();
                }

                private void update () {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run () {
                            // Clearing the fixed preferred size set at creation lets the pane size
                            // itself from the text area. The text is first measured as one
                            // unwrapped row. Only if it is wider than iMaxWidth are rows set to 0
                            // and wrapping turned back on. Example: with a maximum of 200, text
                            // measuring 260 wraps.
                            aEditor.setPreferredSize(null);
                            iTextArea.setRows(1);
                            iTextArea.setLineWrap(false);
                            iTextArea.setWrapStyleWord(false);

                            if (iTextArea.getPreferredSize().width > iMaxWidth) {
                                iTextArea.setRows(0);
                                iTextArea.setLineWrap(true);
                                iTextArea.setWrapStyleWord(true);
                            }

                            System.out.println(aEditor.getPreferredSize());
                            // Tells the controller to recompute the editor bounds after the size
                            // change.
                            aController.notifyEditorComponentBoundsChanged();
                            aEditor.revalidate();
                            aEditor.repaint();
                        }
                    });
                }
            };
            
            // The document listener is attached before setText, so loading the widget's text
            // triggers the first resize.
            iTextArea.addKeyListener(iKeyListener);
            iTextArea.addFocusListener(iFocusListener);
            iTextArea.getDocument().addDocumentListener(iDocumentListener);
            // The undo history from an earlier session is dropped, and both actions are refreshed
            // to disabled.
            iUndoManager.discardAllEdits();
            iUndoAction.update();
            iRedoAction.update();
            aWidget.setVisible(false);
            iTextArea.setText(iEditor.getText(aWidget));

            // The undo listener is added after setText, so loading the initial text is not itself
            // an undoable edit.
            iTextArea.getDocument().addUndoableEditListener(new UndoableEditHandler());

            // Focus and select-all are deferred until the editor component has been shown.
            SwingUtilities.invokeLater(new Runnable() {
                public void run () {
                    iTextArea.requestFocus();
                    iTextArea.selectAll();

                }
            });
            
        }

        private class UndoableEditHandler implements UndoableEditListener {
            public void undoableEditHappened(UndoableEditEvent aEvent) {
                // Records each edit and then refreshes both actions, because a new edit enables
                // undo and clears any redo.
                iUndoManager.addEdit(aEvent.getEdit());
                iUndoAction.update();
                iRedoAction.update();
            }        
        }

        private class UndoAction extends AbstractAction {
            public UndoAction() {
                // Starts disabled with the look-and-feel's default undo label. update later swaps
                // in the manager's presentation name.
                super(UIManager.getString("AbstractUndoableEdit.undoText"));
                setEnabled(false);
            }

            public void actionPerformed(ActionEvent aEvent) {
                try {
                    iUndoManager.undo();
                } catch (CannotUndoException ex) {
                    System.out.println("Unable to undo: " + ex);
                    ex.printStackTrace();
                }
                // An undo may enable redo, so both actions are refreshed. A failed undo is only
                // printed, and the refresh still runs.
                update();
                iRedoAction.update();
            }

            /**
             * Sets enabled from canUndo, and the label from the manager's undo name or the default
             * text.
             */
            public void update() {
                if (iUndoManager.canUndo()) {
                    setEnabled(true);
                    putValue(Action.NAME, iUndoManager.getUndoPresentationName());
                } else {
                    setEnabled(false);
                    putValue(Action.NAME, UIManager.getString("AbstractUndoableEdit.undoText"));
                }
            }
        }

        private class RedoAction extends AbstractAction {
            public RedoAction() {
                super(UIManager.getString("AbstractUndoableEdit.redoText"));
                setEnabled(false);
            }

            public void actionPerformed(ActionEvent aEvent) {
                try {
                    iUndoManager.redo();
                } catch (CannotRedoException ex) {
                    System.out.println("Unable to redo: " + ex);
                    ex.printStackTrace();
                }
                // Mirrors undo: a redo may re-enable undo, so both actions are refreshed.
                update();
                iUndoAction.update();
            }

            /**
             * Sets enabled from canRedo, and the label from the manager's redo name or the default
             * text.
             */
            protected void update() {
                if (iUndoManager.canRedo()) {
                    setEnabled(true);
                    putValue(Action.NAME, iUndoManager.getRedoPresentationName());
                } else {
                    setEnabled(false);
                    putValue(Action.NAME, UIManager.getString("AbstractUndoableEdit.redoText"));
                }
            }
        }
    }
