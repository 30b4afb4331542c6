package jrun.servlet;

/**
 * Marks the classes that speak HTTP on the engine's side of a connection.
 */
public interface HttpConstants
{
}
