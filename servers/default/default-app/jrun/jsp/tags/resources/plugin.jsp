<%-- Writes the markup of jsp:plugin from the request attributes that jrun.jsp.tags.Plugin sets;
     the applet's parameters come as the query string. --%><%!
  String attr(HttpServletRequest request, String name) {
    Object value = request.getAttribute(name);
    return value == null ? "" : " " + name + "=\"" + value + "\"";
  }
%><%
  String type = (String) request.getAttribute("type");
  String iepluginurl = (String) request.getAttribute("iepluginurl");
  String mimeType = "application/x-java-" + ("bean".equals(type) ? "bean" : "applet")
    + (request.getAttribute("jreversion") == null ? "" : ";version=" + request.getAttribute("jreversion"));
%><OBJECT classid="clsid:8AD9C840-044E-11D1-B3E9-00805F499D93"<%= attr(request, "name") %><%= attr(request, "title") %><%= attr(request, "width") %><%= attr(request, "height") %><%= attr(request, "align") %><%= attr(request, "hspace") %><%= attr(request, "vspace") %><%= iepluginurl == null ? "" : " codebase=\"" + iepluginurl + "\"" %>>
<PARAM name="<%= "bean".equals(type) ? "object" : "code" %>" value="<%= request.getAttribute("code") %>">
<% if (request.getAttribute("codebase") != null) { %><PARAM name="codebase" value="<%= request.getAttribute("codebase") %>">
<% } if (request.getAttribute("archive") != null) { %><PARAM name="archive" value="<%= request.getAttribute("archive") %>">
<% } %><PARAM name="type" value="<%= mimeType %>">
<% for (java.util.Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
     String name = (String) e.nextElement(); %><PARAM name="<%= name %>" value="<%= request.getParameter(name) %>">
<% } %><COMMENT>
<EMBED type="<%= mimeType %>"<%= attr(request, "code") %><%= attr(request, "codebase") %><%= attr(request, "archive") %><%= attr(request, "name") %><%= attr(request, "width") %><%= attr(request, "height") %><%= attr(request, "align") %><%= attr(request, "hspace") %><%= attr(request, "vspace") %><%= request.getAttribute("nspluginurl") == null ? "" : " pluginspage=\"" + request.getAttribute("nspluginurl") + "\"" %><%
   for (java.util.Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
     String name = (String) e.nextElement(); %> <%= name %>="<%= request.getParameter(name) %>"<% } %>>
<NOEMBED><%= request.getAttribute("fallback") == null ? "" : request.getAttribute("fallback") %></NOEMBED>
</EMBED>
</COMMENT>
</OBJECT>
