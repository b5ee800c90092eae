// Stand-in for the host API: the console a user works the forms in.
package kd.bos.console;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.bill.OperationStatus;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CodeEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormMeta;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.http.StubHttpServer;
import kd.bos.util.ThreadLocals;

public class Console {
    private static final PrintStream OUT = new PrintStream(System.out, true);
    private static PrintStream out = OUT;
    private static FormView shown;

    public static void main(String[] args) throws Exception {
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        int port = StubHttpServer.start();
        System.getProperties().putIfAbsent("epbs.es.url", "http://127.0.0.1:" + port + "/es");
        OUT.println("stand-in host started; HTTP stand-in on 127.0.0.1:" + port + "; one command a line, `exit` ends");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if ("exit".equals(line.trim())) {
                break;
            }
            OUT.print(exec(line));
        }
        System.exit(0);
    }

    /** Runs one command line as one request of the user and gives back what the console prints for it. */
    public static String exec(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return "";
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        out = new PrintStream(buf, true);
        out.println("> " + line);
        ThreadCache.clear();
        ThreadLocals.release();
        RequestContext.set(null);
        String error = null;
        try {
            run(split(line), line);
        } catch (Throwable e) {
            Throwable t = e;
            while (t.getMessage() == null && t.getCause() != null) {
                t = t.getCause();
            }
            error = "error: " + (t.getMessage() == null ? t.toString() : t.getMessage());
        }
        print(error);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static List<String> split(String line) {
        List<String> r = new ArrayList<>();
        StringBuilder sb = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                sb = sb == null ? new StringBuilder() : sb;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (sb != null) {
                    r.add(sb.toString());
                }
                sb = null;
            } else {
                sb = (sb == null ? new StringBuilder() : sb).append(c);
            }
        }
        if (sb != null) {
            r.add(sb.toString());
        }
        return r;
    }

    private static FormView active() {
        if (FormView.SHOWN.isEmpty()) {
            throw new IllegalStateException("no form is open; use: open <formId> [k=v ...]");
        }
        return FormView.SHOWN.get(FormView.SHOWN.size() - 1);
    }

    /** The active view, or the page embedded in it, that has the control. */
    private static FormView on(String key) {
        return active().find(x -> x.getControl(key) != null);
    }

    private static String arg(List<String> a, int i) {
        if (a.size() <= i) {
            throw new IllegalArgumentException("missing argument " + i + " of " + a.get(0));
        }
        return a.get(i);
    }

    private static int row(List<String> a, int i) {
        return a.size() > i ? Integer.parseInt(a.get(i)) : -1;
    }

    private static void run(List<String> a, String line) {
        switch (a.get(0)) {
            case "open": open(arg(a, 1), a.subList(2, a.size())); break;
            case "set": {
                String f = arg(a, 1);
                String s = arg(a, 2);
                if (on(f).getControl(f) instanceof CodeEdit) {
                    on(f).<CodeEdit>getControl(f).setText(line.substring(line.indexOf(f, 3) + f.length()).trim());
                    break;
                }
                FormView v = active().find(x -> x.getModel().getProperty(f) != null);
                if (v.isLocked(f, row(a, 3))) {
                    throw new IllegalStateException(f + " is locked");
                }
                Object value = "null".equals(s) ? null : v.getModel().getProperty(f) instanceof MulBasedataProp ? s.split(",") : s;
                v.getModel().setValue(f, value, row(a, 3));
                break;
            }
            case "click": active().find(x -> x.getControl(arg(a, 1)) != null).click(a.get(1)); break;
            case "item": active().itemClick(arg(a, 1), arg(a, 2)); break;
            case "op": active().doOperation(arg(a, 1)); break;
            case "select":
                active().find(x -> a.size() > 2 ? x.getControl(a.get(2)) != null : x.hasRows()).select(a.size() < 2 || a.get(1).isEmpty() ? new int[0]
                        : Arrays.stream(a.get(1).split(",")).mapToInt(Integer::parseInt).toArray(), a.size() > 2 ? a.get(2) : null);
                break;
            case "node": on(arg(a, 1)).treeNode(a.get(1), arg(a, 2)); break;
            case "tab": on(arg(a, 1)).tab(a.get(1), arg(a, 2)); break;
            case "link": active().find(x -> x.getModel().getProperty(arg(a, 1)) != null || x.hasRows()).link(a.get(1), Integer.parseInt(arg(a, 2))); break;
            case "f7": on(arg(a, 1)).f7(a.get(1), Math.max(row(a, 2), 0)); break;
            case "fuzzy": on(arg(a, 1)).fuzzy(a.get(1), arg(a, 2)); break;
            case "searchtext": on(arg(a, 1)).searchText(a.get(1), arg(a, 2)); break;
            case "confirm": confirm("yes".equalsIgnoreCase(arg(a, 1))); break;
            case "close": active().close(); break;
            case "sql": sql(line.substring(3)); break;
            default: throw new IllegalArgumentException("unknown command " + a.get(0)
                    + "; commands: open set click item op select node tab link f7 fuzzy searchtext confirm close sql exit");
        }
    }

    /** open <formId> [k=v ...]: pkId=<id> and status=addnew|edit|view pick the edit form, appId= and caption= set those; other pairs are custom parameters (long:5, json:[..] give typed values). */
    private static void open(String formId, List<String> kv) {
        FormMeta meta = FormMeta.get(formId);
        String pk = null;
        String status = null;
        for (String s : kv) {
            if (s.startsWith("pkId=")) {
                pk = s.substring(5);
            } else if (s.startsWith("status=")) {
                status = s.substring(7).toUpperCase();
            }
        }
        boolean list = meta == null || "list".equals(meta.type) || "bill".equals(meta.type) && pk == null && status == null;
        FormShowParameter p;
        if (list) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(formId);
            p = lp;
        } else {
            BaseShowParameter bp = new BaseShowParameter();
            bp.setPkId(pk != null && pk.matches("-?\\d+") ? (Object) Long.valueOf(pk) : pk);
            p = bp;
        }
        p.setFormId(formId);
        p.setStatus(status != null ? OperationStatus.valueOf(status) : pk != null ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        for (String s : kv) {
            int i = s.indexOf('=');
            String k = s.substring(0, Math.max(i, 0));
            String v = s.substring(i + 1);
            if ("appId".equals(k)) {
                p.setAppId(v);
            } else if ("caption".equals(k)) {
                p.setCaption(v);
            } else if (i > 0 && !"pkId".equals(k) && !"status".equals(k)) {
                p.setCustomParam(k, v.startsWith("long:") ? (Object) Long.valueOf(v.substring(5)) : v.startsWith("json:") ? JSON.parse(v.substring(5)) : v);
            }
        }
        FormView.show(p, null);
    }

    private static void confirm(boolean yes) {
        for (int i = FormView.SHOWN.size() - 1; i >= 0; i--) {
            if (FormView.SHOWN.get(i).find(FormView::hasConfirm).answerConfirm(yes)) {
                return;
            }
        }
        throw new IllegalStateException("no confirm is open");
    }

    private static void sql(String sql) {
        String s = sql.trim().toLowerCase();
        if (s.startsWith("select") || s.startsWith("with") || s.startsWith("show")) {
            try (DataSet ds = DB.queryDataSet("console", DBRoute.base, sql)) {
                out.println(String.join(" | ", ds.getRowMeta().getFieldNames()));
                int n = 0;
                for (Row r : ds) {
                    List<String> vals = new ArrayList<>();
                    for (int i = 0; i < ds.getRowMeta().getFieldCount(); i++) {
                        vals.add(String.valueOf(r.get(i)));
                    }
                    out.println(String.join(" | ", vals));
                    n++;
                }
                out.println("(" + n + " rows)");
            }
        } else {
            out.println("(" + DB.update(DBRoute.base, sql, null) + " rows changed)");
        }
    }

    /** What the forms told the user, the error of the command if any, then what the active view shows now. */
    private static void print(String error) {
        FormView.OUT.forEach(out::println);
        FormView.OUT.clear();
        if (error != null) {
            out.println(error);
        }
        if (FormView.SHOWN.isEmpty()) {
            shown = null;
            return;
        }
        FormView v = active();
        List<String> changes = v.changes();
        if (v != shown) {
            out.println("== " + v.getFormId() + (v.isListView() ? " (list)" : "") + " " + v.getPageId()
                    + (v.getFormShowParameter().getCaption() == null ? "" : " \"" + v.getFormShowParameter().getCaption() + "\""));
            shown = v;
        }
        changes.forEach(c -> out.println("  " + c));
    }
}
