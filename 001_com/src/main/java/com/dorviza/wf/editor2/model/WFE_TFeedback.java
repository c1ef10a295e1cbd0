package com.dorviza.wf.editor2.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.EventObject;

import javax.swing.event.EventListenerList;

public class WFE_TFeedback extends WFE_IElement {
	
	public static final String PROPNAME_REQUIRES_ATTENTION = "requiresattention";
	public static final String PROPNAME_STATUS = "status";

	private String mDescription;
	private ArrayList<WFE_TToken> mTokens = new ArrayList<WFE_TToken>();
	private ArrayList<WFE_TOperation> mOperations = new ArrayList<WFE_TOperation>();
	private ArrayList<WFE_TTodo> mTodos = new ArrayList<WFE_TTodo>();
	/**
	 * Cached answer of isAttentionStillRequired, kept current through setRequiresAttention so an
	 * event fires only when the value really changes.
	 */
	private boolean mRequiresAttention = false;
	/**
	 * One handler instance is registered on every added token, so all tokens feed the same
	 * recomputation.
	 */
	private TokenPropertyChangeHandler mAttentionRequiredHandler = new TokenPropertyChangeHandler();
	/**
	 * Holds both token and operation listeners, each stored next to its listener class as a key.
	 */
	private EventListenerList mListeners = new EventListenerList();

	public void setDescription(String inDescription){
		mDescription = inDescription;
	}
	
	public void addTokens(WFE_TToken[] tokens) {
		// Tokens go into the list before any attention check, so a later recomputation already
		// sees them.
		mTokens.addAll(Arrays.asList(tokens));
		for (WFE_TToken token : tokens) {
			token.addPropertyChangeListener(mAttentionRequiredHandler);
			// Once the flag is true, later tokens in the same call return early in
			// setRequiresAttention, so one call fires at most one attention event.
			if (token.isRequiringAttention()) {
				setRequiresAttention(true);
			}
		}
		// A single event carries the whole array, so listeners receive all tokens of one call
		// together.
		fireTokenEvent(new TokenEvent(this, tokens, TokenEvent.ADDED));		
	}
	
	public void addOperation(WFE_TOperation operation){
		mOperations.add(operation);//add the operation into the list
		fireOperationEvent(new OperationEvent(this, operation, OperationEvent.ADDED));
	}
	public void removeOperation(WFE_TOperation operation){
		mOperations.remove(operation);//remove it from the list
		fireOperationEvent(new OperationEvent(this, operation, OperationEvent.REMOVED));
	}
	
	/**
	 * Returns the live list, so changes made through it fire no OperationEvent.
	 */
	public ArrayList<WFE_TOperation> getOperations(){
		return mOperations;//return the list of operations
	}
	
	public void addTodo(WFE_TTodo todo){
		mTodos.add(todo);
		setRequiresAttention(true);
	}
	
	public void removeTodo(WFE_TTodo todo){
		mTodos.remove(todo);
		setRequiresAttention(isAttentionStillRequired());
	}
	
	public ArrayList<WFE_TTodo> getTodos(){
		return mTodos;
	}
	
	public String getDescription(){
		return mDescription;
	}
	
	public WFE_TToken[] getTokens() {
		if (mTokens == null) {//in case of tokens is null
			return new WFE_TToken[0];//return a zero length array
		} else {
			// The tokens are copied into a new array, so changes to the returned array leave the
			// list untouched.
			WFE_TToken[] packets = new WFE_TToken[mTokens.size()];//create a new array with the same lenth of the tokens list
			mTokens.toArray(packets);//copy the element from mTokens to the array
			return packets;//return it
		}
	}
	
	@Override
	public String getWidgetClassName(){
		return "com.dorviza.wf.editor2.widget.WFE_TFeedbackWidget";
	}
	
	
	public void addTokenListener(TokenListener l) {
		mListeners.add(TokenListener.class, l);
	}
	
	public void removeTokenListener(TokenListener l) {
		mListeners.remove(TokenListener.class, l);
	}
	
	protected void fireTokenEvent(TokenEvent e) {
		// The array holds pairs of listener class and listener; walking back from the last pair
		// notifies the newest listener first, and the class test skips operation listeners stored
		// in the same list.
		Object[]listeners = mListeners.getListenerList();
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==TokenListener.class) {
                switch (e.getType()) {
                	case TokenEvent.ADDED:
                		((TokenListener)listeners[i+1]).tokensAdded(e.getTokens());
                		break;
                	case TokenEvent.REMOVED:
                		((TokenListener)listeners[i+1]).tokensRemoved(e.getTokens());
                		break;
                }
            }
        }
	}
	
	public void addOperationListener(OperationListener l) {
		mListeners.add(OperationListener.class, l);
	}
	public void removeOperationListener(OperationListener l) {
		mListeners.remove(OperationListener.class, l);
	}
	
	protected void fireOperationEvent(OperationEvent e) {
		Object[]listeners = mListeners.getListenerList();
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==OperationListener.class) {
                switch (e.getType()) {
                	case OperationEvent.ADDED:
                		((OperationListener)listeners[i+1]).operationAdded(e);
                		break;
                	case OperationEvent.REMOVED:
                		((OperationListener)listeners[i+1]).operationRemoved(e);
                		break;
                }
            }
        }
	}

	private void setRequiresAttention(boolean requiresAttention) {
		if (mRequiresAttention == requiresAttention) {
			return;
		}
		mRequiresAttention = requiresAttention;
		// The flag can only flip, so the old value is always the negation of the new one.
		PropertyChangeEvent e = new PropertyChangeEvent(this, PROPNAME_REQUIRES_ATTENTION, !requiresAttention, requiresAttention);
		firePropertyChangeEvent(e);
	}

	private boolean isAttentionStillRequired() {
		if (!mTodos.isEmpty()) {
			return true;
		}
		for (WFE_TToken token : mTokens) {
			if (token.isRequiringAttention()) {
				return true;
			}
		}
		return false;
	}

	//--------------------------------------------------------------------------
	// private class TokenPropertyChangeHandler
	//--------------------------------------------------------------------------
	
	private class TokenPropertyChangeHandler implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Only the token's attention property is handled; other token properties such as
			// stranded are ignored.
			if (evt.getPropertyName().equals(WFE_TToken.PROPNAME_REQUIRES_ATTENTION)) {
				if (evt.getNewValue().equals(Boolean.TRUE)) {
					setRequiresAttention(true);
				}
				else {
					setRequiresAttention(isAttentionStillRequired());
				}
			}			
		}		
	}
	
	
	//--------------------------------------------------------------------------
	// public interface OperationListener
	//--------------------------------------------------------------------------
	
	public interface OperationListener extends EventListener {
		/**
		 * Receives the whole event, unlike the token's OperationListener, which gets only the
		 * operation.
		 */
		public void operationAdded(OperationEvent e);
		public void operationRemoved(OperationEvent e);
	}

	//--------------------------------------------------------------------------
	// public interface TokenListener
	//--------------------------------------------------------------------------
	public interface TokenListener extends EventListener {
		public void tokensAdded(WFE_TToken[] tokens);
		public void tokensRemoved(WFE_TToken[] tokens);
	}

	//--------------------------------------------------------------------------
	// public class TokenEvent
	//--------------------------------------------------------------------------
	public static class TokenEvent extends EventObject{
		/**
		 * These values choose the listener method in fireTokenEvent; any other type notifies
		 * nobody.
		 */
		public static final int ADDED 	 	= 0;
		public static final int REMOVED 	 	= 1;
		
		private WFE_TToken[] mTokens;
		private int mType;
		
		public TokenEvent(Object source, WFE_TToken[] tokens, int type) {
			super(source);
			mTokens = tokens;
			mType = type;
		}
		
		public WFE_TToken[] getTokens(){
			return mTokens;
		}
		
		public int getType(){
			return mType;
		}
	}

	//--------------------------------------------------------------------------
	// public class OperationEvent
	//--------------------------------------------------------------------------
	public static class OperationEvent extends EventObject{
		public static final int ADDED 	 	= 0;
		public static final int REMOVED 	 	= 1;
		
		private WFE_TOperation mOperation;
		private int mType;
		
		public OperationEvent(Object source, WFE_TOperation operation, int type) {
			super(source);
			mOperation = operation;
			mType = type;
		}
		
		public WFE_TOperation getOperation(){
			return mOperation;
		}
		
		public int getType(){
			return mType;
		}
	}

}
