/*
 * Holds the query's identification variables in declaration order in a linked list. Variables are
 * appended with addIdentVar, found later by name through getIdentVar, and walked by visitors
 * through a copy of the list from getChildren. Equality compares the two lists position by
 * position.
 */
package jrun.ejb.ejbql;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * FromClause represents a from clause in an ejbql query.  It consists
 * of a collection of identification vars which are referenced in the
 * rest of the query.
 *
 */
public class FromClause implements Clause {

  private LinkedList identificationVars_;

  public FromClause() {
    identificationVars_ = new LinkedList();
  }

  public Iterator getIdentVars() {
    return(identificationVars_.iterator());
  }

  public void addIdentVar(IdentificationVar identificationVar) {
    // Duplicates are not rejected; a second variable with the same name is appended after the
    // first.
    identificationVars_.addLast(identificationVar);
  }


  /**
   * Names match without regard to case and the earliest declared variable wins: with "o" then "O"
   * declared, getIdentVar("O") returns the first one. Null comes back when no name matches.
   */
  public IdentificationVar getIdentVar(String name) {
    Iterator iter = identificationVars_.iterator();
    IdentificationVar match = null;
    while (iter.hasNext()) {
      IdentificationVar next = (IdentificationVar) iter.next();
      if (next.getName().equalsIgnoreCase(name)) {
        match = next;
        break;
      }
    }

    return match;
  }

  // implementation of Element interface

  public void accept(Visitor visitor) {
    visitor.visitFromClause(this);
  }

  public ListIterator getChildren(int traversalType) {
    // iterate over a copy of the variables
    List clone = (List) identificationVars_.clone();
    // Variables added to this clause after this call do not appear in the returned iterator,
    // though the variable objects themselves are shared.
    return(clone.listIterator());
  }

  public boolean equals(Object other) {
    boolean equal= false;
    if (other instanceof FromClause) {
      FromClause otherClause = (FromClause) other;
      // Lists of different sizes are unequal; otherwise each position is compared, so the same
      // variables in another order are unequal.
      if (identificationVars_.size()==otherClause.identificationVars_.size()) {
        int numVars = identificationVars_.size();
        equal = true;
        for (int iVarIndex=0; iVarIndex<numVars; iVarIndex++) {
          IdentificationVar mine= (IdentificationVar) identificationVars_.get(iVarIndex);
          IdentificationVar yours= (IdentificationVar) otherClause.identificationVars_.get(iVarIndex);
          if (!mine.equals(yours)) {
            equal= false;
            break;
          }
        }
      }
    }
    return(equal);
  }
}
