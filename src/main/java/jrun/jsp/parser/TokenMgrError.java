package jrun.jsp.parser;

import solberel.util.ReflectionMessageException;

public class TokenMgrError extends Error
{
   /*
    * Ordinals for various reasons why an Error of this type can be thrown.
    */
   static final int LEXICAL_ERROR = 0;
   static final int STATIC_LEXER_ERROR = 1;
   static final int INVALID_LEXICAL_STATE = 2;
   static final int LOOP_DETECTED = 3;

   /**
    * The current line.
    */
   public int line;

   /**
    * The current column.
    */
   public int column;

   /**
    * The escaped version of the char that's the subject of the error.
    */
   public String errorText;

   /**
    * The text so far that lead up to the problem character.
    */
   public String beforeText;

   public String getMessage() {
      return ReflectionMessageException.getMessage(this);
   }

   /**
    * Replaces unprintable characters by their escaped (or unicode escaped)
    * equivalents in the given string
    */
   static String addEscapes(String str) {
      return ParseException.add_escapes(str);
   }

   /*
    * Constructor with message and reason.
    */
   public TokenMgrError(String message, int reason) {}
   
   /*
    * Full Constructor
    */
   public TokenMgrError(boolean EOFSeen, int lexState, int errorLine, int errorColumn, String errorAfter, char curChar, int reason) {
       this.line = errorLine;
       this.column = errorColumn;
       // EOFSeen, lexState and reason are ignored. Only the position and the escaped texts are
       // kept.
       this.errorText = ParseException.escapeChar(curChar);
       this.beforeText = ParseException.add_escapes(errorAfter);
   }
}
