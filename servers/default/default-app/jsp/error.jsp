<%@ page isErrorPage="true" %>
error page: <%= exception.getMessage() %>
