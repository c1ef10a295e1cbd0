package com.ralletor.bg.core.server.utl;

/**
  Used for matching.*/
class PatternFrame
{ public int iPPos; // Matching position in pattern
  /**
   * Enclosing frame, restored after jumping to iPPos; null outside all ()-parts.
   */
  public PatternFrame iPrev; // Previous position
  public PatternFrame(int aPPos, PatternFrame aPrev)
    { iPPos= aPPos; iPrev= aPrev; }
}
