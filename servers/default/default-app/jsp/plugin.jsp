<jsp:plugin type="applet" code="Clock.class" codebase="/applets" width="200" height="50">
  <jsp:params><jsp:param name="zone" value="UTC"/></jsp:params>
  <jsp:fallback>No Java plug-in</jsp:fallback>
</jsp:plugin>
