/* Stand-in for DSBridge's DWebView (not served): a WebView that calls JavaScript functions of its page. */
package wendu.dsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.json.JSONArray;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * A WebView that calls global JavaScript functions of the loaded page.
 */
public class DWebView extends WebView {
    public DWebView(Context context) {
        super(context);
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs method(args...) in the page on the UI thread, each argument as a JSON value, and hands
     * the result to handler as JSON text: null when the function returned nothing (or null) or
     * when handler takes a type the text is not, as with OnReturnValue&lt;Void&gt;.
     */
    @SuppressWarnings("unchecked")
    public <T> void callHandler(String method, Object[] args, OnReturnValue<T> handler) {
        String json = new JSONArray(Arrays.asList(args)).toString();
        post(() -> evaluateJavascript(method + "(" + json.substring(1, json.length() - 1) + ")", value -> {
            Object result = "null".equals(value) ? null : value;
            for (Method m : handler.getClass().getMethods()) {
                if (m.getName().equals("onValue") && !m.isBridge() && !m.getParameterTypes()[0].isInstance(result)) result = null;
            }
            handler.onValue((T) result);
        }));
    }
}
