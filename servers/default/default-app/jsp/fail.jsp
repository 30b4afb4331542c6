<%@ page errorPage="error.jsp" %>
<% if (request.getParameter("fail") != null) throw new IllegalStateException("fail.jsp was asked to fail"); %>
not failed
