package jrun.ejb;

import jrun.ejb.metadata.SessionMetaData;

/**
 * Class that represents a stateful session bean instance.
 */
public class StatefulSessionInstance extends SessionInstance {

    /********************************************
     Constructor
     ********************************************/ 

  public StatefulSessionInstance(SessionMetaData md) {
    // Adds no state to SessionInstance; the distinct type marks the instance as stateful.
    super(md);
  }
}
