/*
 * Sequencer subclass that passes every constructor argument unchanged to AbstractSequencer.
 */
package solberel.persistence.greylock;

import javax.sql.DataSource;

public class DB2Sequencer extends AbstractSequencer {
    
    public DB2Sequencer(String name, DataSource ds, 
                        int increment, boolean bigint) 
        throws Exception {
        super(name, ds, increment, bigint);
    }

}
