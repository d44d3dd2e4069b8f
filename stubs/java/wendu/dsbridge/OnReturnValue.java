/* Stand-in for DSBridge's OnReturnValue (not served): receives what a called page function returned. */
package wendu.dsbridge;

/**
 * Receives the value a JavaScript function called through DWebView.callHandler returned.
 */
public interface OnReturnValue<T> {
    void onValue(T retValue);
}
