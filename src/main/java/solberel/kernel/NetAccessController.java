package solberel.kernel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import solberel.util.IPUtil;
import solberel.util.IPv6Holder;
import solberel.util.NetUtil;
import solberel.util.RB;

/**
*  Singleton class to control access by subnet or ip addresses.
*  
*  This class reads configuration properties and decides if a
*  given request can be accepted or rejected.
* 
*  Configuration properties are read from the system properties.
* 
*  The class should be initialized at system start so that
*  properties can be read once and cached.
* 
*/
public class NetAccessController implements NetAccessConstants
{
	/** Singleton instance of the NetAccessController */
	private static NetAccessController m_instance = null;
	public static final String WIDE_OPEN = "*";  // let everybody in
	public static final String LOCAL_ONLY = "";  // local host only
	private int maskAsInt = 0;
	private IPv6Holder ipv6Mask = IPv6Holder.defaultIPv6Mask();
	private int[] LocalHostsAsInt = null;
	private ArrayList LocalHostAsIPv6 = null;
	private ArrayList trustedHosts = new ArrayList();
	private ArrayList unresolveddHosts = new ArrayList();
	private boolean m_restrictAccess = true;

	/** Static method to instantiate the NetAccessController */
	public static void initialize()
	{
		synchronized (NetAccessController.class)
		{
			if (m_instance == null)
			{
				m_instance = new NetAccessController();
				// init() runs inside the lock, so a concurrent caller waits until the lists are
				// filled.
				m_instance.init();
			}
		}
	}

	/** Get singleton instance of the NetAccessController, returns null if not initialized */
	public static NetAccessController getInstance()
	{
		return m_instance;
	}
	/**
	* Check with NetAccessController to see if the ip address is allowed access.
	* 
	* This method returns true if and only if any of the following are true:
	* - access is not restricted
	* - ip == trusted host (including the local host addresses) => true
	* - allowed after checking against the allowed mask
	*    for any localhost
	* 
	*@param ipToCheck String encoding of IP to check, ex: "203.0.113.1" or the IPv6 literal "2001:db8::1" 
	*@return boolean true if access allowed, false otherwise
	*/
	public boolean canAccess(String ipToCheck)
	{

		try
		{
			// A hostname rather than a literal triggers a lookup; an unresolvable one is denied.
			InetAddress addr = InetAddress.getByName(ipToCheck);
			if (IPUtil.isIPv6Address(addr))
			{
				return canAccessIPv6(ipToCheck, addr);
			}
			else
			{
				return canAccessIPv4(ipToCheck);
			}
		}
		catch (UnknownHostException ex)
		{
			// If the specified ipToCheck cannot be resolved then cannot accept it
			return false;
		}

	}

	private boolean canAccessIPv6(String ipToCheck, InetAddress addr)
	{
		boolean _allowed = false;

		if (m_restrictAccess)
		{
			// Trusted entries are compared as text, both as given and in the full form that
			// getHostAddress() produces, e.g. "::1" still does not match "[0:0:0:0:0:0:0:1]".
			if (trustedHosts.contains(ipToCheck) || trustedHosts.contains(addr.getHostAddress()))
			{
				_allowed = true;
			}
			else
			{
				try
				{
					IPv6Holder ipv6ToCheck = new IPv6Holder(ipToCheck);					
					for (int i = 0; i < LocalHostAsIPv6.size(); i++)
					{
						IPv6Holder localIPv6Addr = (IPv6Holder) LocalHostAsIPv6.get(i);
						// Unlike IPv4, this subnet test always runs, using the default mask when
						// no IPv6 mask property is set.
						if (NetUtil.isSocketAccessAllowed(localIPv6Addr, ipv6ToCheck, ipv6Mask))
						{
							_allowed = true;
							break;
						}
					}
				}
				catch (UnknownHostException ex)
				{
							System.out.println(RB.getString(this, "NetAccessController.UnresolvedHost", ipToCheck));
							_allowed = false;
				}
			}
		}
		else
		{
			// access allowed for all
			_allowed = true;
		}
		return _allowed;
	}

	private boolean canAccessIPv4(String ipToCheck)
	{
		boolean _allowed = false;

		if (m_restrictAccess)
		{
			if (trustedHosts.contains(ipToCheck))
			{
				_allowed = true;
			}
			else
			{
				// trusted hosts didn't match; check restrictions by ip/mask if a mask is set
				if (maskAsInt != 0)
				{
					int _ipToCheckAsInt = NetUtil.getIpAsInt(ipToCheck);
					// Loopback is accepted here only when a mask is set; without a mask it must be
					// in the trusted list instead.
					if (_ipToCheckAsInt == 0x7f000001)	// 0x7f000001 is 127.0.0.1
					{
						_allowed = true;
					}
					else
					{
						for (int i = 0; (i < LocalHostsAsInt.length) &&!(_allowed);
							i++)
						{
							_allowed = NetUtil.isSocketAccessAllowed(LocalHostsAsInt[i], _ipToCheckAsInt, maskAsInt);
						}
					}

				}
			}
		}
		else
		{
			// access allowed for all
			_allowed = true;
		}

		return _allowed;
	}

	
	
	private void initializeLocalHostIps()
	{
		// Get localhost information
		try
		{
			// An exception from any address aborts the whole loop, leaving the local arrays for
			// init() to fill with loopback defaults.
			InetAddress[] _addrLocal = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			ArrayList _hostList = new ArrayList();
			LocalHostAsIPv6 = new ArrayList();
			if (_addrLocal != null)
			{
				_hostList = new ArrayList();
				for (int i = 0; i < _addrLocal.length; i++)
				{
					InetAddress addr = _addrLocal[i];
					String _ip = _addrLocal[i].getHostAddress();
					if (IPUtil.isIPv6Address(addr))
					{
						trustedHosts.add(_ip);
						LocalHostAsIPv6.add(new IPv6Holder(_ip));
					}
					else
					{
						if (NetUtil.validateHostIp(_ip))
						{
							trustedHosts.add(_ip);
							_hostList.add(new Integer(NetUtil.getIpAsInt(_ip)));
						}
					}
				}
				int _size = _hostList.size();
				LocalHostsAsInt = new int[_size];
				for (int k = 0; k < _size; k++)
				{
					LocalHostsAsInt[k] = ((Integer) _hostList.get(k)).intValue();
				}
			}
			else
			{
				System.out.println(RB.getString(this, "NetAccessController.UnresolvedLocalHost"));
			}
		}
		catch(UnknownHostException uhe)
		{
			System.out.println(RB.getString(this, "NetAccessController.UnresolvedLocalHost"));
		}
	}

	private void init()
	{
		
		// Local addresses are added to the trusted list before the properties are read, so they
		// are trusted whenever access is restricted.
		initializeLocalHostIps();
		if (LocalHostsAsInt == null || LocalHostsAsInt.length == 0)
		{
			LocalHostsAsInt = new int[1];
			LocalHostsAsInt[0] = 0x7f000001; // 127.0.0.1
		}
		if (LocalHostAsIPv6 == null || LocalHostAsIPv6.size() == 0)
		{
			LocalHostAsIPv6 = new ArrayList();
			try
			{
				LocalHostAsIPv6.add(new IPv6Holder("[0:0:0:0:0:0:0:1]"));
			}
			catch(UnknownHostException ex)
			{
				// If cannot resolve
			}
		}
		
		// Properties are read once here; later changes to them have no effect until a new instance
		// is built.
		String _mask = System.getProperty("jrun.subnet.restriction");
		String _hosts = System.getProperty("jrun.trusted.hosts");
		String _mask_ipv6 = System.getProperty("jrun.subnet.restriction.ipv6");
		
		if (_mask != null)
		{
			_mask = _mask.trim();
		}
		if (_hosts != null)
		{
			_hosts = _hosts.trim();
		}
		if (_mask_ipv6 != null)
		{
			_mask_ipv6 = _mask_ipv6.trim();
		}
		// Every property unset or blank means local only. This test runs before the wide-open
		// test, so "*" is honoured only when at least one property is set.
		if ((_mask == null || _mask.equals(LOCAL_ONLY)) && (_mask_ipv6 == null || _mask_ipv6.equals(LOCAL_ONLY)) && (_hosts == null || _hosts.equals(LOCAL_ONLY)))
		{
			trustedHosts.add("127.0.0.1");
			trustedHosts.add("[0:0:0:0:0:0:0:1]");
		}
		else
		if ((_mask != null && _mask.equals(WIDE_OPEN)) || (_mask_ipv6 != null && _mask_ipv6.equals(WIDE_OPEN)) || (_hosts != null && _hosts.equals(WIDE_OPEN)))
		{
			// A single "*" in any of the three properties turns off all checks, even if the others
			// list hosts or masks.
			m_restrictAccess = false;
		}
		else
		{
			trustedHosts.add("127.0.0.1");
			trustedHosts.add("[0:0:0:0:0:0:0:1]");
			if (_mask != null && !_mask.equals(LOCAL_ONLY) && !_mask.equals(WIDE_OPEN))
			{
				// A nonzero mask is what enables the IPv4 subnet check; with zero, IPv4 callers
				// pass only through the trusted list.
				maskAsInt = NetUtil.getMaskAsInt(_mask);
			}
			if (_mask_ipv6 != null && !_mask_ipv6.equals(LOCAL_ONLY) && !_mask_ipv6.equals(WIDE_OPEN))
			{
				try
				{
					ipv6Mask = new IPv6Holder(_mask_ipv6);
				}
				catch (UnknownHostException uhe)
				{
					System.out.println(RB.getString(this, "NetAccessController.InvalidIPv6Mask", _mask_ipv6));
				}
			}

			if (_hosts != null && !_hosts.equals(LOCAL_ONLY) && !_hosts.equals(WIDE_OPEN))
			{
				// Consecutive commas yield no empty tokens; each name is trimmed before lookup.
				StringTokenizer _st = new StringTokenizer(_hosts, ",", false);
				while (_st.hasMoreTokens())
				{
					String _resolvedIP = null;
					String _trustedHost = _st.nextToken();
					_trustedHost = _trustedHost.trim();
					InetAddress addr = null;
					try
					{
						addr = InetAddress.getByName(_trustedHost);
					}
					catch(UnknownHostException ex)
					{
						_resolvedIP = null;
					}
					if (addr != null && IPUtil.isIPv6Address(addr))
					{
						_resolvedIP = addr.getHostAddress();
					}
					else
					{
						if (!NetUtil.validateHostIp(_trustedHost))
						{
							try
							{
								if (_trustedHost.equalsIgnoreCase("localhost"))
								{
									_resolvedIP = "127.0.0.1";
								}
								else
								{
									_resolvedIP = NetUtil.resolveIP(_trustedHost);
								}
								
							}
							catch (UnknownHostException uhe)
							{
								System.out.println(RB.getString(this, "NetAccessController.UnresolvedHost", _trustedHost));
								_resolvedIP = null;
							}
						}
						else
						{
							_resolvedIP = _trustedHost;
						}
					}

					// Names that fail to resolve are recorded once each and never enter the
					// trusted list.
					if (_resolvedIP == null)
					{
						if (!unresolveddHosts.contains(_trustedHost))
						{
							unresolveddHosts.add(_trustedHost);
						}

					}
					else
					{
						if (!trustedHosts.contains(_resolvedIP))
						{
							trustedHosts.add(_resolvedIP);
						}
					}

				}
			}

		}
	}
}
