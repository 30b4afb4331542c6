package jrun.samples.web;

/**
 * Sample web service: the ws application deploys it through its server-config.wsdd.
 */
public class EchoService
{
    public String echo(String message)
    {
        // The message is returned unchanged, null included.
        return message;
    }
}
