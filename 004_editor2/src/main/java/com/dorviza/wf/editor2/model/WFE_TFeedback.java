package com.dorviza.wf.editor2.model;

import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;

import javax.swing.event.EventListenerList;

public class WFE_TFeedback
    extends WFE_IElement
{
    public static final String PROPNAME_REQUIRES_ATTENTION = "requiresattention";
    public static final String PROPNAME_STATUS = "status";

    private String mDescription;
    private ArrayList<WFE_TToken> mTokens = new ArrayList<WFE_TToken>();
    private ArrayList<WFE_TOperation> mOperations = new ArrayList<WFE_TOperation>();
    private HashMap<String, TD_TTodoWrapper> mTodos = new HashMap<String, TD_TTodoWrapper>();
    private boolean mRequiresAttention = false;
    /**
     * One handler shared by every token passed to addTokens; it keeps mRequiresAttention in step
     * with the tokens' own attention flags.
     */
    TokenPropertyChangeHandler mAttentionRequiredHandler = new TokenPropertyChangeHandler();
    /**
     * Holds both TokenListener and OperationListener registrations as class/listener pairs; each
     * fire method picks out only the entries of its own class.
     */
    private EventListenerList mListeners = new EventListenerList();

    public void setDescription(String description)
    {
        mDescription = description;
    }

    public void addTokens(WFE_TToken[] tokens)
    {
        // A null array throws here, before any handler is attached. Duplicates are not filtered,
        // so a token passed twice is held twice.
        mTokens.addAll(Arrays.asList(tokens));
        for (WFE_TToken token : tokens)
        {
            token.addPropertyChangeListener(mAttentionRequiredHandler);
            if (token.isRequiringAttention())
            {
                setRequiresAttention(true);
            }
        }
        // One event carries the whole array, so each listener gets a single tokensAdded call per
        // addTokens call, after any attention change it caused.
        fireTokenEvent(new TokenEvent(this, tokens, TokenEvent.ADDED));
    }

    public void addOperation(WFE_TOperation operation)
    {
        mOperations.add(operation);
        fireOperationEvent(new OperationEvent(this, operation,
                                              OperationEvent.ADDED));
    }

    public void removeOperation(WFE_TOperation operation)
    {
        mOperations.remove(operation);
        fireOperationEvent(new OperationEvent(this, operation,
                                              OperationEvent.REMOVED));
    }

    public ArrayList<WFE_TOperation> getOperations()
    {
        // Returns the live list, not a copy; changing it directly fires no OperationEvent.
        return mOperations;
    }

    public void addTodo(String aKey, TD_TTodoWrapper aWrapper)
    {
        mTodos.put(aKey, aWrapper);
        setRequiresAttention(true);
    }

    public void removeTodo(String aKey, TD_TTodoWrapper aWrapper)
    {
        mTodos.remove(aKey);
        setRequiresAttention(isAttentionStillRequired());
    }

    public String getDescription()
    {
        return mDescription;
    }

    public WFE_TToken[] getTokens()
    {
        if (mTokens == null)
        {
            return new WFE_TToken[0];
        }
        // Copies into a new array, so callers can change the result without touching mTokens.
        WFE_TToken[] tokens = new WFE_TToken[mTokens.size()];
        mTokens.toArray(tokens);
        return tokens;
    }

    public String getWidgetClassName()
    {
        return "com.dorviza.wf.editor2.widget.WFE_TFeedbackWidget";
    }

    public void addTokenListener(TokenListener aListener)
    {
        mListeners.add(TokenListener.class, aListener);
    }

    public void removeTokenListener(TokenListener aListener)
    {
        mListeners.remove(TokenListener.class, aListener);
    }

    protected void fireTokenEvent(TokenEvent aEvent)
    {
        Object[] listeners = mListeners.getListenerList();
        // The listener array alternates class and listener, so i steps by two over the classes and
        // i + 1 is the listener; walking backwards tells the most recently added listener first.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == TokenListener.class)
            {
                // A type other than ADDED or REMOVED reaches no listener.
                switch (aEvent.getType())
                {
                    case TokenEvent.ADDED:
                        ((TokenListener) listeners[i + 1])
                            .tokensAdded(aEvent.getTokens());
                        break;
                    case TokenEvent.REMOVED:
                        ((TokenListener) listeners[i + 1])
                            .tokensRemoved(aEvent.getTokens());
                        break;
                }
            }
        }
    }

    public void addOperationListener(OperationListener aListener)
    {
        mListeners.add(OperationListener.class, aListener);
    }

    public void removeOperationListener(OperationListener aListener)
    {
        mListeners.remove(OperationListener.class, aListener);
    }

    protected void fireOperationEvent(OperationEvent aEvent)
    {
        Object[] listeners = mListeners.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == OperationListener.class)
            {
                switch (aEvent.getType())
                {
                    // Unlike token listeners, operation listeners receive the whole event, so they
                    // can read both its source and its operation.
                    case OperationEvent.ADDED:
                        ((OperationListener) listeners[i + 1])
                            .operationAdded(aEvent);
                        break;
                    case OperationEvent.REMOVED:
                        ((OperationListener) listeners[i + 1])
                            .operationRemoved(aEvent);
                        break;
                }
            }
        }
    }

    private class TokenPropertyChangeHandler
        implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent aEvent)
        {
            // Only the requires-attention property matters here; other token properties, such as
            // stranded, are ignored.
            if (aEvent.getPropertyName().equals(WFE_TToken.PROPNAME_REQUIRES_ATTENTION))
            {
                if (aEvent.getNewValue().equals(Boolean.TRUE))
                {
                    setRequiresAttention(true);
                }
                else
                {
                    setRequiresAttention(isAttentionStillRequired());
                }
            }
        }
    }

    private void setRequiresAttention(boolean aRequiresAttention)
    {
        // Returning early when nothing changes makes every fired event a real flip, which is why
        // the old value can be written as the negation of the new one.
        if (mRequiresAttention == aRequiresAttention)
        {
            return;
        }
        mRequiresAttention = aRequiresAttention;
        firePropertyChangeEvent(new PropertyChangeEvent(this,
                                                        PROPNAME_REQUIRES_ATTENTION,
                                                        !aRequiresAttention,
                                                        aRequiresAttention));
    }

    private boolean isAttentionStillRequired()
    {
        if (!mTodos.isEmpty())
        {
            return true;
        }
        for (WFE_TToken token : mTokens)
        {
            if (token.isRequiringAttention())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Receives the token array carried by each TokenEvent; tokensRemoved is called for REMOVED
     * events.
     */
    public static interface TokenListener
        extends EventListener
    {
        public void tokensAdded(WFE_TToken[] tokens);
        public void tokensRemoved(WFE_TToken[] tokens);
    };

    public static interface OperationListener
        extends EventListener
    {
        public void operationAdded(OperationEvent aEvent);
        public void operationRemoved(OperationEvent aEvent);
    };

    public static class TokenEvent
        extends EventObject
    {
        /**
         * Type codes that fireTokenEvent's switch uses to choose between tokensAdded and
         * tokensRemoved.
         */
        public static final int ADDED = 0;
        public static final int REMOVED = 1;

        private WFE_TToken[] mTokens;
        private int mType;

        public TokenEvent(Object aSource, WFE_TToken[] someTokens, int aType)
        {
            super(aSource);
            // Keeps the caller's array reference; addTokens passes the very array it was given.
            mTokens = someTokens;
            mType = aType;
        }

        public WFE_TToken[] getTokens()
        {
            return mTokens;
        }

        public int getType()
        {
            return mType;
        }
    }

    public static class OperationEvent
        extends EventObject
    {
        /**
         * Type codes that fireOperationEvent tests to choose between operationAdded and
         * operationRemoved.
         */
        public static final int ADDED = 0;
        public static final int REMOVED = 1;

        private WFE_TOperation mOperation;
        private int mType;

        public OperationEvent(Object aSource, WFE_TOperation aOperation,
                              int aType)
        {
            super(aSource);
            mOperation = aOperation;
            mType = aType;
        }

        public WFE_TOperation getOperation()
        {
            return mOperation;
        }

        public int getType()
        {
            return mType;
        }
    }

}
