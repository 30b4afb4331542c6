<p>included page, from <%= request.getParameter("from") %></p>
