/*
 * Work items for the billing wrapper, told apart by kind. Kind 0 sends a JSON payload to the page
 * by running a script that calls a named window function and dispatches a DOM event. Kind 1 queues
 * a ProductQuery behind whenReady. The script is only run while the wrapper is not disposed and
 * the WebView's current URL passes UrlPolicy.isAllowedUrl.
 */
package app.billing2;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class ScriptDispatch implements Function0<Unit> {
  public final int kind;
  public final BillingManager owner;
  public final String name;
  public final String type;
  public final Object argument;

  /**
   * Kind 1: name is the product id, type the product type and argument the extra string passed on
   * to ProductQuery.
   */
  public ScriptDispatch(BillingManager owner, String name, String type, String argument) {
    this.kind = 1;
    this.owner = owner;
    this.name = name;
    this.type = type;
    this.argument = argument;
  }

  /**
   * Kind 0: name is the window function to call and type is the event name, both written directly
   * into the script, so name must be a valid identifier and type must contain no single quote.
   */
  public ScriptDispatch(BillingManager owner, JSONObject argument, String name, String type) {
    this.kind = 0;
    this.owner = owner;
    this.argument = argument;
    this.name = name;
    this.type = type;
  }

  @Override
  public final Unit invoke() {
    switch (this.kind) {
      case 0: {
        JSONObject payload = (JSONObject) this.argument;
        if (!this.owner.disposed) {
          WebView view = (WebView) this.owner.bridge.invoke();
          // A missing view or a URL that fails the policy drops the payload without a message.
          if (view != null && UrlPolicy.isAllowedUrl(view.getUrl())) {
            // JSONObject.quote makes the JSON a JavaScript string literal, and toString is defined
            // as non-enumerable, so detail returns the original text without adding a visible key.
            String script = "\n                (function() {\n                    try {\n                        var raw = "
                + JSONObject.quote(payload.toString())
                + ";\n                        var detail = JSON.parse(raw);\n                        Object.defineProperty(detail, 'toString', { value: function() { return raw; }, enumerable: false });\n                        if (typeof window."
                + this.name + " === 'function') {\n                            window." + this.name
                + "(detail);\n                        }\n                        window.dispatchEvent(new CustomEvent('"
                + this.type
                + "', { detail: detail }));\n                    } catch (e) {}\n                })();\n            ";
            // Strip the common indentation and the blank first and last lines.
            List<String> lines = StringsKt.lines(script);
            List<String> contentLines = new ArrayList<>();
            for (String line : lines) {
              if (!StringsKt.isBlank(line)) contentLines.add(line);
            }
            Integer minIndent = null;
            for (String line : contentLines) {
              int indent = 0;
              while (indent < line.length()
                  && (Character.isWhitespace(line.charAt(indent)) || Character.isSpaceChar(line.charAt(indent)))) {
                indent++;
              }
              if (minIndent == null || indent < minIndent) minIndent = indent;
            }
            // Here the first code line has 16 leading spaces, the smallest of any non-blank line,
            // so each line loses 16 characters and "try" keeps 4.
            int indent = minIndent != null ? minIndent : 0;
            int lastIndex = lines.size() - 1;
            StringBuilder builder = new StringBuilder(script.length());
            boolean first = true;
            for (int i = 0; i < lines.size(); i++) {
              String line = lines.get(i);
              // The script starts with a newline and ends with spaces, so its first and last lines
              // are blank and skipped.
              if ((i == 0 || i == lastIndex) && StringsKt.isBlank(line)) continue;
              if (!first) builder.append("\n");
              // Math.min keeps a short whitespace-only middle line from throwing
              // StringIndexOutOfBoundsException.
              builder.append(line.substring(Math.min(indent, line.length())));
              first = false;
            }
            view.evaluateJavascript(builder.toString(), null);
          }
        }
        return Unit.INSTANCE;
      }
      default:
        this.owner.whenReady(new ProductQuery(this.owner, this.name, this.type, (String) this.argument));
        return Unit.INSTANCE;
    }
  }
}
