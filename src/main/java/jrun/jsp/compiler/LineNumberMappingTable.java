/*
 * Records which generated Java lines came from which source-file lines, and converts that record
 * to and from SMAP text. addMapping stores each distinct source path once in files and gives the
 * mapping its index; dumpSMAP writes the files in that index order, so each "+ n" number in the
 * file section equals the id used in the line section. createFromSMAP reads the same layout back,
 * resolving ids to paths and re-adding each mapping.
 */
package jrun.jsp.compiler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LineNumberMappingTable {
  
  public static final String LINE_SEP=System.getProperty("line.separator");

  private List files;
  private List mappings;
  private String targetSource;

  public LineNumberMappingTable(String targetSource) {
    files=new ArrayList();
    mappings= new ArrayList();
    this.targetSource=targetSource;
  }

  public LineNumberMapping getMapping(int javaLine) {
    Iterator iterator= mappings.iterator();
    while (iterator.hasNext()) {
      LineNumberMapping mapping=(LineNumberMapping)iterator.next();
      if (javaLine >= mapping.targetLine
	  && javaLine <= (mapping.targetLine + mapping.targetSpan)) {
	return mapping;
      }
    }
    return null;
  }
  
  public String getSourceFile(int sourceId) {
    return (String)files.get(sourceId);
  }
  
  public void addMapping(int targetLine,int targetSpan,
			 String sourceFile, int sourceLine, int sourceSpan) {
    // Deduplicating here keeps ids stable, since indexOf returns the position of the single stored
    // copy.
    if(!files.contains(sourceFile)) files.add(sourceFile);
    mappings.add(new LineNumberMapping(this,targetLine,targetSpan,
				       files.indexOf(sourceFile),sourceLine,sourceSpan));
  }

  public String getSMAPTable() {
    String table=null;
    try {
      StringWriter sw=new StringWriter();
      dumpSMAP(sw);
      table=sw.toString();
    } catch (IOException ex) {
      // On failure the trace is printed and null is returned.
      ex.printStackTrace();
    }
    return table;
  }

  public void dumpSMAP(Writer out) throws IOException {
    int count=0;
    out.write("SMAP");
    out.write(LINE_SEP);
    out.write(targetSource);
    out.write(LINE_SEP);
    out.write("JSP");
    out.write(LINE_SEP);
    out.write("*S JSP");
    out.write(LINE_SEP);
    out.write("*F");
    out.write(LINE_SEP);
    Iterator iterator=files.iterator();
    while(iterator.hasNext()) {
      String file=(String)iterator.next();
      // Example: /tags/foo.jst gives name foo.jst, and substring(1) gives the path tags/foo.jst
      // without its first character.
      String name=file.substring(file.lastIndexOf('/')+1);
      file=file.substring(1);
      out.write("+ ");
      out.write(String.valueOf(count));
      out.write(" ");
      out.write(name);
      out.write(LINE_SEP);
      out.write(file);
      out.write(LINE_SEP);
      count++;
    }
    out.write("*L");
    out.write(LINE_SEP);
    Iterator iterator1= mappings.iterator();
    while (iterator1.hasNext()) {
      LineNumberMapping m=(LineNumberMapping)iterator1.next();
      out.write(m.toString());
      out.write(LINE_SEP);
    }
    out.write("*E");
    out.write(LINE_SEP);
  }
  
  public static LineNumberMappingTable createFromSMAP(String str) {
    LineNumberMappingTable lnt=null;
    
    try {
      BufferedReader br=new BufferedReader(new StringReader(str));
      String line=br.readLine(); //SMAP
      String targetSource=br.readLine();
      lnt=new LineNumberMappingTable(targetSource);
      line=br.readLine(); //ignored
      line=br.readLine(); //*S JSP
      line=br.readLine(); //*F
      List files=new ArrayList();
      //+ 0 [name], followed by the file path on the next line
      while(!(line=br.readLine()).equals("*L")) {
	files.add(br.readLine());
      }
      //mappings up to *E
      while(!(line=br.readLine()).equals("*E")) {
	//sourceLn#fileid,linespan:targetLn,targetSpan
	int pound=line.indexOf('#');
	int firstSep=line.indexOf(',');
	int colon=line.indexOf(':');
	// The second comma is searched from the colon onward, because the first comma precedes it.
	// Example: 12#0,1:40,2 gives sourceLine 12, id 0, sourceSpan 1, targetLine 40, targetSpan 2.
	int secondSep=line.indexOf(',',colon);
	int sourceLine=Integer.parseInt(line.substring(0,pound));
	int sourceId=Integer.parseInt(line.substring(pound+1,firstSep));
	int sourceSpan=Integer.parseInt(line.substring(firstSep+1,colon));
	int targetLine=Integer.parseInt(line.substring(colon+1,secondSep));
	int targetSpan=Integer.parseInt(line.substring(secondSep+1));
	lnt.addMapping(targetLine,targetSpan,(String)files.get(sourceId),sourceLine,sourceSpan);
      }
    } catch (IOException ioe) {
      //pass, no debugging
    }
    return lnt;
  }
}
