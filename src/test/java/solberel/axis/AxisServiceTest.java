/*
 * Fetches the WSDL of the Echo service in the ws application and expects an echo operation in it.
 * It then posts a SOAP envelope calling echo in urn:Echo over HTTP and expects the message back in
 * an echoReturn element.
 */
package solberel.axis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jrun.servlet.Http;

/**
 * The ws application's class deployed as a web service: its WSDL and a SOAP call over HTTP.
 */
public class AxisServiceTest
{
    @Test
    public void answersSoapCallsAndServesItsWsdl() throws Exception
    {
        Http wsdl = Http.get("/ws/services/Echo?wsdl");
        assertEquals(200, wsdl.status);
        assertTrue(wsdl.body.indexOf("<wsdl:operation name=\"echo\"") != -1);

        String call = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<soapenv:Body><ns1:echo xmlns:ns1=\"urn:Echo\"><message>hello over SOAP</message></ns1:echo>"
            + "</soapenv:Body></soapenv:Envelope>";
        // The SOAPAction header is present but empty, as SOAP 1.1 over HTTP expects.
        Http answer = Http.request("POST", "/ws/services/Echo",
            new String[] {"Content-Type: text/xml; charset=utf-8", "SOAPAction: \"\""}, call);
        assertEquals(200, answer.status);
        assertTrue(answer.body, answer.body.indexOf(">hello over SOAP</echoReturn>") != -1);
    }
}
