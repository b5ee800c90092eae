// Stand-in for the host API: builds an OLAP connection string "Key=Value;Key=Value".
package kd.bos.olap.dataSources;

import java.util.LinkedHashMap;
import java.util.Map;

public class OlapConnectionStringBuilder {
    private final Map<String, String> settings = new LinkedHashMap<>();

    /** The settings of a connection string; a later key overrides an earlier one. */
    static Map<String, String> parse(String connStr) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String part : connStr == null ? new String[0] : connStr.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                m.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        return m;
    }

    private void set(String key, Object value) {
        settings.put(key, String.valueOf(value));
    }

    public void setConnectionString(String connStr) {
        settings.putAll(parse(connStr));
    }

    public void setProvider(String provider) {
        set("Provider", provider);
    }

    public void setDataSource(String url) {
        set("Data Source", url);
    }

    public void setInitialCatalog(String catalog) {
        set("Initial Catalog", catalog);
    }

    public void setNestedOpenClose(boolean nested) {
        set("Nested Open Close", nested);
    }

    public void setApplicationName(String name) {
        set("Application Name", name);
    }

    public void setTenantId(String tenantId) {
        set("Tenant Id", tenantId);
    }

    public void setTimeout(int timeout) {
        set("Timeout", timeout);
    }

    public void setForTest(String forTest) {
        set("For Test", forTest);
    }

    public void setLanguage(String language) {
        set("Language", language);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        settings.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : ";").append(k).append('=').append(v));
        return sb.toString();
    }
}
