package com.ralletor.bg.core.server.utl;

/**

  Patterns, using * and ? like in unix.

  (),[] and \ are extensions to the usual unix patterns.
     ( and ) start and end a subpart; | separates alternatives within it.
     [ and ] enclose a group of characters, one of which must match.
         A ] directly after the opening [ (or [^) belongs to the group.
         If ^ introduces it, you get a negative set.
     \ protects a character to handle it as a regular character.
*/
public abstract class Pattern
{

///////////////////////////
// Interface
///////////////////////////

/**
  Returns whether a string matches a pattern regarding case.
  In the pattern ? stands for exactly one character; * stands for 0 or more characters.
*/
  public static boolean matches (String aString, String aPattern)
    { return match(aString, 0, aPattern, 0, null); }

/**
  Returns whether a string matches a pattern (optionally ignoring case).
  In the pattern ? stands for exactly one character; * stands for 0 or more characters.
*/
  public static boolean matches (String aString, String aPattern, boolean bIgnoreCase)
    { if (bIgnoreCase)
        { return match(aString.toUpperCase(), 0, aPattern.toUpperCase(), 0, null); }
      return match(aString, 0, aPattern, 0, null);
    }


///////////////////////////
// Implementation
///////////////////////////


/**
  Handles part of the matching (if the matching fails, we go back until it succeeds).
  (1)aString is the string to process,
  (2)aPPos is the current handled position within aString,  (3)aPPPos is the current position within aPattern,
  (4)aJump is the frame to continue with when the end of a ()-part or an alternative is reached.
  PL is the length of the pattern.

*/
  private static boolean match(String aString, int aPPos, String aPattern, int aPPPos, PatternFrame aJump)
    { int ss; final int PL= aPattern.length();
      int bracketlevel;    // To determine on something is in () or without
      PatternFrame newJump;
      boolean negate, found, result;

      // The pattern is walked left to right. Only '*' and '(' recurse, so backtracking happens
      // through recursion, and aJump records where to resume after each ()-part.
      while (aPPPos < PL)
        { switch (aPattern.charAt(aPPPos))
            { case '\\' :      // Quoted
                if (aPPPos+1 < PL)
                  ++aPPPos;
                // A trailing backslash at the pattern end is compared as a literal backslash.
                break;          // Compare as a regular character
              case '[' :        // Group of chars
                // A group always consumes exactly one string character, so it fails at string end.
                if (aPPos >= aString.length()) return false;
                ++aPPPos;
                result= false;
                negate= aPattern.charAt(aPPPos) == '^';
                if (negate)
                  ++aPPPos;
                // Example: "[]x]" matches ']' or 'x', and "[^]x]" matches anything else.
                if (aPattern.charAt(aPPPos) == ']')   // Leading ] belongs to the group
                  { result= aString.charAt(aPPos) == ']';
                    ++aPPPos;
                  }
                // The scan stops at the first matching character; the next loop skips the rest of
                // the group up to its ].
                while (!result && aPPPos < PL && aPattern.charAt(aPPPos) != ']')
                  { result= aString.charAt(aPPos) == aPattern.charAt(aPPPos);
                    ++aPPPos;
                  }
                while (aPPPos < PL && aPattern.charAt(aPPPos) != ']') ++aPPPos;
                // result != negate means a hit in a plain group or a miss in a negated one. An
                // unclosed group fails.
                if (aPPPos < PL && result != negate)
                  { ++aPPPos; ++aPPos; continue; }
                return false;
              case '(' :        // Alternatives
                bracketlevel= 1;
                ss= aPPPos+1;
                // Finds the position just past the matching ')'. Quoted characters and groups are
                // skipped so that ')' or '|' inside them don't count. Example: for "(a|[)])x", ss
                // ends at 'x'.
                while (ss < PL && bracketlevel > 0)   // Find the end of the ()-part
                  { switch (aPattern.charAt(ss))
                      { case '\\' :      // Quoted
                          if (ss+1 < PL)
                            ++ss;
                          break;
                        case '[' :        // Group of chars
                          ++ss;
                          if (aPattern.charAt(ss) == '^')
                            ++ss;
                          if (aPattern.charAt(ss) == ']')
                            ++ss;
                          while (ss < PL && aPattern.charAt(ss) != ']') ++ss;
                          if (ss >= PL) return false;
                          break;
                        case '(' :
                          ++bracketlevel; break;
                        case ')' :
                          --bracketlevel; break;
                      }
                    ++ss;
                  }
                // newJump points past the ()-part. Reaching '|' or ')' inside an alternative
                // resumes there, and the chain restores any enclosing part afterwards.
                newJump= new PatternFrame(ss, aJump);     // Registrate final part
                int ppos= aPPPos+1; // Start of the first alternative
                // Each alternative is tried at the same string position against the rest of the
                // whole pattern; the first success wins.
                do
                  { if (match(aString, aPPos, aPattern, ppos, newJump))
                      return true;
                    found= false;   // Check for more alternatives and loop if found
                    bracketlevel= 1;
                    // Advances ppos just past the next top-level '|'. found stays false when the
                    // closing ')' comes first, ending the tries.
                    while (ppos < PL && bracketlevel > 0 && !found)
                      { switch (aPattern.charAt(ppos))
                          { case '\\' :   // Pass a quoted
                              if (ppos+1 < PL)
                                ++ppos;
                              break;
                            case '[' :    // Pass a group of chars
                              ++ppos;
                              if (aPattern.charAt(ppos) == '^') ++ppos;
                              if (aPattern.charAt(ppos) == ']') ++ppos;
                              while (ppos < PL && aPattern.charAt(ppos) != ']') ++ppos;
                              if (ppos >= PL) return false;
                              break;
                            case '(' :    // Pass into (...)
                              ++bracketlevel; break;
                            case ')' :    // Pass alternative
                              --bracketlevel;
                              break;
                            case '|' :
                              // ppos is already past '|', so continue skips the increment below.
                              if (bracketlevel == 1) found= true; ++ppos; continue;
                          }
                        ++ppos;
                      }
                  } while (found);
                return false; // None in this collection worked.
              case '|' :
              case ')' :        /* End of ()-part or further alt.; continue after the ()-part. */
                // A '|' or ')' with no open ()-part fails the match.
                if (aJump == null) return false;        // Couldn't prevent further tries.
                aPPPos= aJump.iPPos;    // Continue below.
                aJump= aJump.iPrev;
                continue;
              case '*' :
                // '*' tries the rest of the pattern at each string position from here, shortest
                // first. Each try is a full match, so its result is final.
                while (! match(aString, aPPos, aPattern, aPPPos+1, aJump))      // Recursive call, sort of
                  { if (aPPos >= aString.length()) return false;        // Couldn't be done
                    ++aPPos;    // Proceed
                  }
                return true;      // Pattern has been matched
              // The check after the increment fails '?' when the string was already exhausted.
              case '?' :   ; ++aPPPos; ++aPPos; if (aPPos > aString.length()) return false; continue;
            }
          if (aPPos >= aString.length() || aString.charAt(aPPos) != aPattern.charAt(aPPPos)) return false;
          ++aPPPos; ++aPPos;// Proceed with matching.
        }
      // A non-null aJump here means the pattern ended inside an unclosed ()-part, which fails.
      return aPPos >= aString.length() && aJump == null; // Successful if both ok. Other ways are backward reroutings.
    }

}
