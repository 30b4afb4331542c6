<?xml version="1.0" encoding="ISO-8859-1"?>
<jsp:root xmlns:jsp="http://java.sun.com/JSP/Page" xmlns:s="urn:jsptld:/WEB-INF/tlds/samples.tld" version="1.2">
  <jsp:directive.page contentType="text/html; charset=ISO-8859-1"/>
  <jsp:declaration>int three() { return 3; }</jsp:declaration>
  <jsp:text>XML syntax: </jsp:text>
  <jsp:expression>three()</jsp:expression>
  <jsp:scriptlet>if (three() &gt; 2) {</jsp:scriptlet>
  <jsp:text> big</jsp:text>
  <jsp:scriptlet>}</jsp:scriptlet>
  <p><s:hello name="document"/></p>
</jsp:root>
