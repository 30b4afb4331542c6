/*
 * Looks up the Note home, creates a note from the id and text parameters, reads its text back,
 * removes it by key and then searches for it again. The text is written to the response only when
 * that last search fails with ObjectNotFoundException, so a printed text means all four store
 * steps worked; any other exception becomes a ServletException.
 */
package solberel.persistence;

import java.io.IOException;

import javax.ejb.ObjectNotFoundException;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Stores a note, reads it back and removes it again; prints its text once it is gone. */
public class NoteServlet extends HttpServlet {
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        try {
            // narrow casts the looked-up object to the home interface, as a plain cast may not
            // work on a remote stub.
            NoteHome home = (NoteHome) PortableRemoteObject.narrow(new InitialContext().lookup("Note"), NoteHome.class);
            // A missing or non-numeric id throws here and ends in a ServletException.
            Integer id = new Integer(request.getParameter("id"));
            home.create(id, request.getParameter("text"));
            String text = home.findByPrimaryKey(id).getText();
            // Removal goes by primary key through the home.
            home.remove(id);
            // If this search still finds the note, nothing is printed and the response stays
            // empty.
            try {
                home.findByPrimaryKey(id);
            } catch (ObjectNotFoundException removed) {
                response.getWriter().print(text);
            }
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
