/*
 * Marker interface without methods; ESPEventListenerFactory returns this type.
 */
package nl.quarara.esp.servlet;

public interface ESPEventListener
{
}
