package java.rmi.activation;

/**
 * Stand-in for the activation identifier that Java 17 removed with RMI activation. The served Jini
 * runtime names this class among the types it checks on remote calls, so it must load; nothing
 * here activates objects. It is on the boot class path (target/boot, bin/jrun
 * -Xbootclasspath/a), since no other class loader may define a java.* class.
 */
public class ActivationID implements java.io.Serializable {
}
