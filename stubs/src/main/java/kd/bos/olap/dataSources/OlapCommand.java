// Stand-in for the host API: sends a metadata command over an open OLAP connection; the server
// records it as a transaction of the current request's trace id.
package kd.bos.olap.dataSources;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.trace.util.TraceIdUtil;

public class OlapCommand {
    private final OlapConnection conn;
    private final MetadataCommandInfo info;

    public OlapCommand(OlapConnection conn, MetadataCommandInfo info) {
        this.conn = conn;
        this.info = info;
    }

    public void executeNonQuery() {
        if (!conn.isOpen()) {
            throw new KDException("OLAP connection is not open");
        }
        JSONObject cmd = new JSONObject().fluentPut("action", String.valueOf(info.getAction()))
                .fluentPut("metadataType", String.valueOf(info.getMetadataType())).fluentPut("name", info.getName());
        conn.post(new JSONObject().fluentPut("type", "command").fluentPut("command", cmd)
                .fluentPut("traceId", TraceIdUtil.hexToId(RequestContext.get().getTraceId())));
    }
}
