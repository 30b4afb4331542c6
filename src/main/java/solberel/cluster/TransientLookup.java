package solberel.cluster;

import com.sun.jini.reggie.TransientRegistrarImpl;

/**
 * The lookup service that a clustered server runs in its own process. Its
 * arguments are those of a Jini configuration: a configuration file ("-"
 * for none) and overrides.
 */
public class TransientLookup extends TransientRegistrarImpl {

    public TransientLookup(String[] configArgs) throws Exception {
        // Null means no lifecycle object, so the configuration comes from configArgs alone.
        super(configArgs, null);
    }
}
