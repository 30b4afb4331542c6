package jrun.ea;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/** Application client of the test enterprise application: calls the bean through its ejb-ref. */
public class GreeterClient {
    public static void main(String[] args) throws Exception {
        Object home = new InitialContext().lookup("java:comp/env/ejb/Greeter");
        Greeter greeter = ((GreeterHome) PortableRemoteObject.narrow(home, GreeterHome.class)).create();
        // The last argument is the name, so any earlier ones are ignored; with no arguments the
        // reply is "Hello client".
        System.out.println(greeter.greet(args.length > 0 ? args[args.length - 1] : "client"));
    }
}
