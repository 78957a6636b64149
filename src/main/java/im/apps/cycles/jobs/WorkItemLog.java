/*
 * Writes a work item's log as a stream of HTML fragments, one element per line, each stamped with
 * the current time in milliseconds and with HTML-escaped text. Steps nest on a stack: beginStep
 * pushes a name and writes a heading whose level is the stack depth, and endStep pops it and
 * writes the outcome as a process line. One lock serializes every public writer, so lines from
 * concurrent callers never interleave.
 */
package im.apps.cycles.jobs;

import im.common.Ensure;
import im.common.Result;
import im.common.io.Filename;
import im.common.logs.Log;
import im.common.time.Clock;

import java.io.PrintStream;
import java.util.Stack;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringEscapeUtils;

public class WorkItemLog
{
    public static class Testing
    {
        public static WorkItemLog create()
        {
            return new WorkItemLog(Ensure.notNull(System.out));
        }
    }
    public static WorkItemLog create(Filename file)
    {
        return new WorkItemLog(file.output());
    }
    public static WorkItemLog create(PrintStream out)
    {
        return new WorkItemLog(out);
    }
    private final Object _lockObject = new Object();
    private final PrintStream _out;
    private final Stack<String> _steps = new Stack<>();
    private WorkItemLog(PrintStream out)
    {
        _out = out;
    }
    public void beginStep(String step)
    {
        synchronized (_lockObject)
        {
            Log.info("Begin step " + step);
            _steps.push(step);
            // For example, the first open step writes an h1 element, and a step begun while it is
            // still open writes an h2.
            String tag = "h" + _steps.size();
            log(tag, null, step);
        }
    }
    public Result endStep(Result result)
    {
        synchronized (_lockObject)
        {
            // An endStep without a matching beginStep logs the step as unknown instead of throwing
            // on an empty stack.
            String step = _steps.isEmpty() ? "unknown" : _steps.pop();
            String message = "End of step " + step + " - " + result;
            Log.info(message);
            process(message);
        }
        return result;
    }
    /**
     * Not synchronized itself; every caller already holds _lockObject.
     */
    private void log(String tag, @Nullable String cssClass, String content)
    {
        String classAttribute = cssClass == null ? "" : " class=\"" + cssClass + "\"";
        _out.println("<" + tag + classAttribute + " time=\"" + Clock.now().timeInMillis() + "\">" + StringEscapeUtils.escapeHtml4(content) + "</" + tag + ">");
    }
    public void process(String message)
    {
        synchronized (_lockObject)
        {
            log("pre", "process", message);
        }
    }
    public void stderr(String message)
    {
        synchronized (_lockObject)
        {
            log("pre", "stderr", message);
        }
    }
    public void stdout(String message)
    {
        synchronized (_lockObject)
        {
            log("pre", "stdout", message);
        }
    }
}
