<html><head><title>Error</title></head><body><h1>The page failed</h1>
<pre><%= request.getAttribute("javax.servlet.error.message") %></pre></body></html>
