/*
 * Parses and holds a dispatch target given as "name", "service:name" or "proxy:service:name", and
 * keeps the text it was built from so that toString returns it unchanged. The constructors that
 * take parts join them with colons into that same form.
 */
package jrun.servlet.jrpp;

public class DispatchTarget {
  private String name;
  private String service;
  private String proxy;
  private String original;

  public DispatchTarget() {
    // Name, service and proxy stay null here, so only toString gives a non-null value.
    original = "";
  }

  public DispatchTarget(String name, String service) {
    this.name = name;
    this.service = service;
    this.original = service + ":" + name;
  }

  public DispatchTarget(String name, String service, String proxy) {
    this.name = name;
    this.service = service;
    this.proxy = proxy;
    this.original = proxy + ":" + service+ ":" +name;
  }

  public DispatchTarget(String target) {
    setTarget(target);
  }

  public void setTarget(String target) {
    original = target;
    int index = target.lastIndexOf(':');
    if (index == -1) {
      name = target;
      service = null;
      proxy = null;
    }
    else {
      // Splitting is on the last colon each time. For "a:b:c:d", name becomes "d" and the rest
      // "a:b:c" goes on to the service/proxy step.
      name = target.substring(index + 1);
      // What is left before the last colon is "service" or "proxy:service".
      target = target.substring(0,index);
      if (target.lastIndexOf(':') == -1) {
        service = target;
        proxy = null;
      }
      else {
        // Continuing "a:b:c", service is "c" and the proxy keeps every earlier colon, "a:b".
        proxy = target.substring(0,target.lastIndexOf(':'));
        service = target.substring(target.lastIndexOf(':')+1);
      }
    }
  }

  public String toString() {
    return original;
  }

  public String getName() {
    return name;
  }

  public String getService() {
    return service;
  }

  public String getProxy() {
    return proxy;
  }
}
