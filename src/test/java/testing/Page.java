/*
 * Fakes just enough of a chat page for Rhino to run the app's injected scripts. The constructor
 * defines window, a document whose getElementById knows only the given ids, a Node type whose
 * addEventListener collects listeners, and a ToCustomer that records its call. Every javascript:
 * URL loaded into the WebView from webView() is evaluated in the same scope, so those scripts,
 * insert and called all share globals. insert hands the html to each collected listener as an
 * event whose target.outerHTML is that html.
 */
package testing;

import android.content.Context;
import android.webkit.WebView;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A chat page in small: the given element ids exist, and the scripts that the app loads into
 * webView() run under Rhino with the given bridges bound. insert(html) fires the page's
 * DOMNodeInserted listeners; called(name) tells whether the script called the page's function.
 */
public class Page {
    /**
     * Context.enter ties the Rhino context to the current thread, so a Page must be used on the
     * thread that built it.
     */
    private final org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
    private final Scriptable scope = js.initStandardObjects();

    public Page(String... ids) {
        // Level -1 makes Rhino interpret scripts instead of compiling them to classes; it is set
        // before the first eval.
        js.setOptimizationLevel(-1);
        // The ids travel as one comma-joined string that getElementById splits again, so an id
        // containing a comma never matches. Each lookup of a known id returns a new Node; any
        // other id gives null.
        ScriptableObject.putProperty(scope, "ids", String.join(",", ids));
        eval("var window = this, KS = {}, calls = [], listeners = [];\n"
                + "var console = {log: function() {}};\n"
                + "function setInterval() {}\n"
                + "function ToCustomer() { calls.push('ToCustomer'); }\n"
                + "function Node() {}\n"
                + "Node.prototype.addEventListener = function(type, f) { listeners.push(f); };\n"
                + "Node.prototype.setAttribute = function() {};\n"
                + "var document = {getElementById: function(id) {\n"
                + "    return ids.split(',').indexOf(id) >= 0 ? new Node() : null; }};\n"
                + "function insert(html) {\n"
                + "    for (var i = 0; i < listeners.length; i++) listeners[i]({target: {outerHTML: html}}); }");
    }

    public Page bind(String name, Object bridge) {
        // javaToJS wraps the Java object so scripts can call its public methods by name.
        ScriptableObject.putProperty(scope, name, org.mozilla.javascript.Context.javaToJS(bridge, scope));
        return this;
    }

    private Object eval(String script) {
        return js.evaluateString(scope, script, "page", 1, null);
    }

    public WebView webView(Context context) {
        return new WebView(context) {
            @Override
            public void loadUrl(String url) {
                // The first 11 characters are cut without checking them, so "javascript:foo()"
                // runs foo(). Each load runs in the shared scope, so its globals stay visible to
                // later scripts.
                eval(url.substring("javascript:".length()));
            }
        };
    }

    public void insert(String html) {
        // The html goes in as a property, not spliced into source, so quotes or newlines in it
        // cannot break the script.
        ScriptableObject.putProperty(scope, "html", html);
        eval("insert(html)");
    }

    public boolean called(String name) {
        // calls fills only when a script calls a recording function such as ToCustomer. Anything
        // but a Boolean true result counts as not called.
        return eval("calls.indexOf('" + name + "') >= 0").equals(Boolean.TRUE);
    }
}
