package jrun.ejb.ejbql.parser;

/**
 * Token literal values and constants.
 */
public interface EjbQLParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int EQUALS = 5;
  /** RegularExpression Id. */
  int GREATER_THAN = 6;
  /** RegularExpression Id. */
  int GREATER_THAN_OR_EQ = 7;
  /** RegularExpression Id. */
  int LESS_THAN = 8;
  /** RegularExpression Id. */
  int LESS_THAN_OR_EQ = 9;
  /** RegularExpression Id. */
  int NOT_EQUAL = 10;
  /** RegularExpression Id. */
  int PLUS = 11;
  /** RegularExpression Id. */
  int MINUS = 12;
  /** RegularExpression Id. */
  int TIMES = 13;
  /** RegularExpression Id. */
  int DIVIDE = 14;
  /** RegularExpression Id. */
  int OPEN_PAREN = 15;
  /** RegularExpression Id. */
  int CLOSE_PAREN = 16;
  /** RegularExpression Id. */
  int COMMA = 17;
  /** RegularExpression Id. */
  int LOCAL_NAVIGATION_OP = 18;
  /** RegularExpression Id. */
  int CHAR_LITERAL = 19;
  /** RegularExpression Id. */
  int STRING_LITERAL = 20;
  /** RegularExpression Id. */
  int EXPONENT = 21;
  /** RegularExpression Id. */
  int HEX_DIGIT = 22;
  /** RegularExpression Id. */
  int INT_TYPE_SUFFIX = 23;
  /** RegularExpression Id. */
  int OCTAL_DIGIT = 24;
  /** RegularExpression Id. */
  int FLOAT_TYPE_SUFFIX = 25;
  /** RegularExpression Id. */
  int INTEGER_LITERAL = 26;
  /** RegularExpression Id. */
  int DECIMAL_LITERAL = 27;
  /** RegularExpression Id. */
  int OCTAL_LITERAL = 28;
  /** RegularExpression Id. */
  int HEX_LITERAL = 29;
  /** RegularExpression Id. */
  int FP_LITERAL = 30;
  /** RegularExpression Id. */
  int INPUT_PARAM = 31;
  /** RegularExpression Id. */
  int LETTER = 32;
  /** RegularExpression Id. */
  int DIGIT = 33;
  /** RegularExpression Id. */
  int IDENTIFIER = 34;
  /** RegularExpression Id. */
  int SINGLE_VALUED_CMR_FIELD = 36;
  /** RegularExpression Id. */
  int COLLECTION_VALUED_CMR_FIELD = 37;
  /** RegularExpression Id. */
  int CMP_FIELD = 38;
  /** RegularExpression Id. */
  int ABSTRACT_SCHEMA_NAME = 39;
  /** RegularExpression Id. */
  int IDENTIFICATION_VAR = 40;
  /** RegularExpression Id. */
  int NEW_IDENTIFICATION_VAR = 41;
  /** RegularExpression Id. */
  int PRIVATE_FIELD = 42;
  /** RegularExpression Id. */
  int NULL = 43;
  /** RegularExpression Id. */
  int TRUE = 44;
  /** RegularExpression Id. */
  int FALSE = 45;
  /** RegularExpression Id. */
  int NOT = 46;
  /** RegularExpression Id. */
  int AND = 47;
  /** RegularExpression Id. */
  int OR = 48;
  /** RegularExpression Id. */
  int BETWEEN = 49;
  /** RegularExpression Id. */
  int LIKE = 50;
  /** RegularExpression Id. */
  int IN = 51;
  /** RegularExpression Id. */
  int AS = 52;
  /** RegularExpression Id. */
  int FROM = 53;
  /** RegularExpression Id. */
  int WHERE = 54;
  /** RegularExpression Id. */
  int UNKNOWN = 55;
  /** RegularExpression Id. */
  int IS = 56;
  /** RegularExpression Id. */
  int ESCAPE = 57;
  /** RegularExpression Id. */
  int EMPTY = 58;
  /** RegularExpression Id. */
  int SELECT = 59;
  /** RegularExpression Id. */
  int CONCAT = 60;
  /** RegularExpression Id. */
  int SUBSTRING = 61;
  /** RegularExpression Id. */
  int LENGTH = 62;
  /** RegularExpression Id. */
  int LOCATE = 63;
  /** RegularExpression Id. */
  int ABS = 64;
  /** RegularExpression Id. */
  int SQRT = 65;
  /** RegularExpression Id. */
  int NEW = 66;
  /** RegularExpression Id. */
  int BOOLEAN = 67;
  /** RegularExpression Id. */
  int BYTE = 68;
  /** RegularExpression Id. */
  int INTEGER = 69;
  /** RegularExpression Id. */
  int LONG = 70;
  /** RegularExpression Id. */
  int SHORT = 71;
  /** RegularExpression Id. */
  int FLOAT = 72;
  /** RegularExpression Id. */
  int DOUBLE = 73;
  /** RegularExpression Id. */
  int OBJECT = 74;
  /** RegularExpression Id. */
  int MEMBER = 75;
  /** RegularExpression Id. */
  int OF = 76;
  /** RegularExpression Id. */
  int DISTINCT = 77;

  /** Lexical state. */
  int DEFAULT = 0;
  /** Lexical state. */
  int RESOLVE_TOKEN = 1;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"=\"",
    "\">\"",
    "\">=\"",
    "\"<\"",
    "\"<=\"",
    "\"<>\"",
    "\"+\"",
    "\"-\"",
    "\"*\"",
    "\"/\"",
    "\"(\"",
    "\")\"",
    "\",\"",
    "\".\"",
    "<CHAR_LITERAL>",
    "<STRING_LITERAL>",
    "<EXPONENT>",
    "<HEX_DIGIT>",
    "<INT_TYPE_SUFFIX>",
    "<OCTAL_DIGIT>",
    "<FLOAT_TYPE_SUFFIX>",
    "<INTEGER_LITERAL>",
    "<DECIMAL_LITERAL>",
    "<OCTAL_LITERAL>",
    "<HEX_LITERAL>",
    "<FP_LITERAL>",
    "<INPUT_PARAM>",
    "<LETTER>",
    "<DIGIT>",
    "<IDENTIFIER>",
    "\"\"",
    "\"SingleValuedCmrField\"",
    "\"CollectionValuedCmrField\"",
    "\"CmpField\"",
    "\"AbstractSchemaName\"",
    "\"IdentificationVar\"",
    "\"NewIdentificationVar\"",
    "\"Private Field\"",
    "\"NULL\"",
    "\"TRUE\"",
    "\"FALSE\"",
    "\"NOT\"",
    "\"AND\"",
    "\"OR\"",
    "\"BETWEEN\"",
    "\"LIKE\"",
    "\"IN\"",
    "\"AS\"",
    "\"FROM\"",
    "\"WHERE\"",
    "\"UNKNOWN\"",
    "\"IS\"",
    "\"ESCAPE\"",
    "\"EMPTY\"",
    "\"SELECT\"",
    "\"CONCAT\"",
    "\"SUBSTRING\"",
    "\"LENGTH\"",
    "\"LOCATE\"",
    "\"ABS\"",
    "\"SQRT\"",
    "\"new\"",
    "\"Boolean\"",
    "\"Byte\"",
    "\"Integer\"",
    "\"Long\"",
    "\"Short\"",
    "\"Float\"",
    "\"Double\"",
    "\"OBJECT\"",
    "\"MEMBER\"",
    "\"OF\"",
    "\"DISTINCT\"",
  };

}
