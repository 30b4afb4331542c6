/*
 * Concrete sequencer that passes its name, data source, increment and bigint flag unchanged to
 * AbstractSequencer and adds no behaviour of its own.
 */
package solberel.persistence.greylock;

import javax.sql.DataSource;

public class GenericSequencer
                extends AbstractSequencer
{

        public GenericSequencer (String name, DataSource ds, int increment,
                                 boolean bigint)
                        throws Exception
        {
                super (name, ds, increment, bigint);
        }
}
