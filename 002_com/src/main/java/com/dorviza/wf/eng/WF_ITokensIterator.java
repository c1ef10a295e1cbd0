package com.dorviza.wf.eng;

import java.util.Observer;

/**
 * A utility interface. 
 * Implementations perform for each token in their domain a call to Observer.update(). By giving the updater to another class,
 * this other class has no idea where the tokens come from and what WF they belong to ...
 */

public interface WF_ITokensIterator
{
   /**
    * Notify the observer for each token there is
    *
    * @param o                    observer
    */
   public void IterateTokens( Observer o ) throws Exception;
}
