package solberel.kernel;

/**
 * Each constant is the name of a property, not the property's value.
 */
public interface NetAccessConstants {

  /** Subnet restriction for connections from remote clients */
  public static final String SUBNET_RESTRICTION = "jrun.subnet.restriction";


  /** A list of trusted hosts. */
  public static final String TRUSTED_HOSTS = "jrun.trusted.hosts";

  /**
    * Subnet restriction list for IPv6 clients.
    */
  public static final String SUBNET_RESTRICTION_IPv6 = "jrun.subnet.restriction.ipv6";

}
