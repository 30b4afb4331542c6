<%@ page import="java.util.*" errorPage="error.jsp" %>
<%@ taglib prefix="s" uri="/WEB-INF/tlds/samples.tld" %>
<%-- The sample page of the JSP engine: every construct of the JSP syntax. --%>
<%! int twice(int i) { return 2 * i; } %>
<html><body>
<% List items = new ArrayList(); items.add("one"); items.add("two"); %>
<p>items: <%= items.size() %>, twice: <%= twice(21) %></p>
<%@ include file="part.jspf" %>
<jsp:useBean id="date" class="java.util.Date" scope="request">
  <jsp:setProperty name="date" property="time" value="86400000"/>
</jsp:useBean>
<p>time: <jsp:getProperty name="date" property="time"/></p>
<p><s:hello name="<%= (String) items.get(0) %>"/></p>
<p><s:upper>quiet <%= "words" %></s:upper></p>
<p><s:repeat times="3">[<%= index %>]</s:repeat></p>
<jsp:include page="included.jsp" flush="true">
  <jsp:param name="from" value="index"/>
</jsp:include>
</body></html>
