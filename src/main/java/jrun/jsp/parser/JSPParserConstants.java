package jrun.jsp.parser;

/**
 * Token literal values and constants.
 */
public interface JSPParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int STAGO = 1;
  /** RegularExpression Id. */
  int ETAGO = 2;
  /** RegularExpression Id. */
  int PASS = 3;
  /** RegularExpression Id. */
  int WS = 4;
  /** RegularExpression Id. */
  int ALPHA = 5;
  /** RegularExpression Id. */
  int NUM = 6;
  /** RegularExpression Id. */
  int TNAME = 7;
  /** RegularExpression Id. */
  int CANT_BE_AFTER_TAGNAME = 8;
  /** RegularExpression Id. */
  int COMMENT_START = 9;
  /** RegularExpression Id. */
  int DIRECTIVE = 10;
  /** RegularExpression Id. */
  int DECLARATION = 11;
  /** RegularExpression Id. */
  int EXPRESSION = 12;
  /** RegularExpression Id. */
  int SCRIPTLET = 13;
  /** RegularExpression Id. */
  int TAG_NAME = 14;
  /** RegularExpression Id. */
  int MISC = 15;
  /** RegularExpression Id. */
  int IGNORED = 16;
  /** RegularExpression Id. */
  int COMMENT_END = 17;
  /** RegularExpression Id. */
  int D_WS = 18;
  /** RegularExpression Id. */
  int DIRECTIVE_TYPE = 19;
  /** RegularExpression Id. */
  int BODY = 20;
  /** RegularExpression Id. */
  int END_JSP_TAG = 21;
  /** RegularExpression Id. */
  int A_WS = 23;
  /** RegularExpression Id. */
  int ALPHANUM = 24;
  /** RegularExpression Id. */
  int TAGC = 25;
  /** RegularExpression Id. */
  int EMPTY_TAGC = 26;
  /** RegularExpression Id. */
  int JSP_TAGC = 27;
  /** RegularExpression Id. */
  int A_EQ = 28;
  /** RegularExpression Id. */
  int A_NAME = 29;
  /** RegularExpression Id. */
  int AV_WS = 30;
  /** RegularExpression Id. */
  int QUOTE = 31;
  /** RegularExpression Id. */
  int APOS = 32;
  /** RegularExpression Id. */
  int QRTEXPR = 33;
  /** RegularExpression Id. */
  int ARTEXPR = 34;
  /** RegularExpression Id. */
  int QCDATA = 35;
  /** RegularExpression Id. */
  int END_QUOTE = 36;
  /** RegularExpression Id. */
  int ACDATA = 37;
  /** RegularExpression Id. */
  int END_APOS = 38;
  /** RegularExpression Id. */
  int QRTEXPR_BODY = 39;
  /** RegularExpression Id. */
  int END_QRTEXPR = 40;
  /** RegularExpression Id. */
  int ARTEXPR_BODY = 41;
  /** RegularExpression Id. */
  int END_ARTEXPR = 42;

  /** Lexical state. */
  int DEFAULT = 0;
  /** Lexical state. */
  int TAG = 1;
  /** Lexical state. */
  int COMMENT = 2;
  /** Lexical state. */
  int IN_DIRECTIVE = 3;
  /** Lexical state. */
  int IN_JSP_TAG = 4;
  /** Lexical state. */
  int ATTLIST = 5;
  /** Lexical state. */
  int ATTRVAL = 6;
  /** Lexical state. */
  int FIND_QUOTE = 7;
  /** Lexical state. */
  int FIND_APOS = 8;
  /** Lexical state. */
  int FIND_QRTEXPR = 9;
  /** Lexical state. */
  int FIND_ARTEXPR = 10;
  /** Lexical state. */
  int ATTCOMM = 11;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\"<\"",
    "\"</\"",
    "<PASS>",
    "<WS>",
    "<ALPHA>",
    "<NUM>",
    "<TNAME>",
    "<CANT_BE_AFTER_TAGNAME>",
    "\"%--\"",
    "\"%@\"",
    "\"%!\"",
    "\"%=\"",
    "\"%\"",
    "<TAG_NAME>",
    "<MISC>",
    "<IGNORED>",
    "\"--%>\"",
    "<D_WS>",
    "<DIRECTIVE_TYPE>",
    "<BODY>",
    "\"%>\"",
    "<token of kind 22>",
    "<A_WS>",
    "<ALPHANUM>",
    "\">\"",
    "\"/>\"",
    "\"%>\"",
    "\"=\"",
    "<A_NAME>",
    "<AV_WS>",
    "\"\\\"\"",
    "\"\\'\"",
    "\"\\\"<%=\"",
    "\"\\'<%=\"",
    "<QCDATA>",
    "\"\\\"\"",
    "<ACDATA>",
    "\"\\'\"",
    "<QRTEXPR_BODY>",
    "\"%>\\\"\"",
    "<ARTEXPR_BODY>",
    "\"%>\\'\"",
    "<token of kind 43>",
    "<token of kind 44>",
    "\"--\"",
  };

}
