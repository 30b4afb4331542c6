package solberel.iiop;

import java.io.Serializable;
import java.lang.reflect.Proxy;

/**
 * Carries an EJB proxy over IIOP by value: the proxy is a remote object, which IIOP would send as
 * a reference, while the holder is not. ProxyUtilDelegate puts proxies into holders; a holder read
 * back is replaced by its proxy.
 */
public class RemoteProxyHolder implements Serializable {

    /**
     * The constructor casts its argument, so anything other than a java.lang.reflect proxy throws
     * ClassCastException. The proxy is serialized with the holder, so its handler must be
     * serializable.
     */
    private Proxy proxy;

    public RemoteProxyHolder(Object proxy) {
        this.proxy = (Proxy)proxy;
    }

    public Object getProxy() {
        return proxy;
    }

    /**
     * Deserialization replaces the holder with the proxy, so readers never see a holder.
     */
    protected Object readResolve() {
        return proxy;
    }
}
