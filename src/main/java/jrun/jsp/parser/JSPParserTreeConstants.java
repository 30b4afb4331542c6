/*
 * Numbers the parse tree's node kinds from 0 to 17, and jjtNodeName gives each kind's name at the
 * index equal to its number, so jjtNodeName[JJTSTART_TAG] is "start_tag". A new kind needs both a
 * constant and a name at the matching position.
 */
package jrun.jsp.parser;

public interface JSPParserTreeConstants
{
  public int JJTJSP = 0;
  public int JJTDIRECTIVE = 1;
  public int JJTDIRECTIVE_TYPE = 2;
  public int JJTEXPRESSION = 3;
  public int JJTSCRIPTLET = 4;
  public int JJTDECLARATION = 5;
  public int JJTSTART_TAG = 6;
  public int JJTSTART_TAG_CLOSE = 7;
  public int JJTEMPTY_TAG_CLOSE = 8;
  public int JJTEND_TAG = 9;
  public int JJTATTRIBUTE = 10;
  public int JJTATTRIBUTE_VALUE = 11;
  public int JJTQCDATA = 12;
  public int JJTACDATA = 13;
  public int JJTQRTEXPR = 14;
  public int JJTARTEXPR = 15;
  public int JJTPASS = 16;
  public int JJTCOMMENT = 17;


  public String[] jjtNodeName = {
    "jsp",
    "directive",
    "directive_type",
    "expression",
    "scriptlet",
    "declaration",
    "start_tag",
    "start_tag_close",
    "empty_tag_close",
    "end_tag",
    "attribute",
    "attribute_value",
    "qcdata",
    "acdata",
    "qrtexpr",
    "artexpr",
    "pass",
    "comment",
  };
}
