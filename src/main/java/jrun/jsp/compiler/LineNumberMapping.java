/*
 * Holds one mapping from a span of generated Java lines to a span of lines in a source file, named
 * by its index in the owning table's file list.
 */
package jrun.jsp.compiler;

public class LineNumberMapping {

  int targetLine;
  int targetSpan;
  int sourceId;
  int sourceLine;
  int sourceSpan;

  LineNumberMappingTable lnt;

  public LineNumberMapping(LineNumberMappingTable lnt, int targetLine, int targetSpan,
			   int sourceId, int sourceLine, int sourceSpan) {
    this.lnt=lnt;
    this.targetLine=targetLine;
    this.targetSpan=targetSpan;
    this.sourceId=sourceId;
    this.sourceLine=sourceLine;
    this.sourceSpan=sourceSpan;
  }

  public int getSourceLine() {
    return sourceLine;
  }

  public String getSourceFile() {
    return lnt.getSourceFile(sourceId);
  }
  
  /**
   * Format is sourceLine#sourceId,sourceSpan:targetLine,targetSpan, for example 12#0,1:40,2, the
   * form createFromSMAP parses.
   */
  public String toString() {
    return new StringBuffer().append(sourceLine).append('#').append(sourceId).append(',')
      .append(sourceSpan).append(':').append(targetLine).append(',').append(targetSpan)
      .toString();
  }
}
