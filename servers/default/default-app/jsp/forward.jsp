<jsp:forward page="included.jsp">
  <jsp:param name="from" value="<%= \"forward\" %>"/>
</jsp:forward>
not shown
