// Stand-in for the host API: form metadata and its loader.
/*
 * Form metadata: one JSON file per form at forms/<formId>.json on the classpath (src/main/resources of a module):
 * {"entity": "epbs_datasource",      entity of the form's data; default the form id
 *  "type": "form",                   form | list (a list of "entity") | bill (an edit form; `open` shows its list)
 *  "caption": "...",
 *  "plugins": ["a.b.Plugin", ...],   plug-ins of the form (of the list when type is list)
 *  "listPlugins": [...],             type bill: plug-ins of its list
 *  "columns": ["number", ...],       list columns; default the entity's plain fields
 *  "controls": {"key": "type[:arg]"}} text basedata combo date label codeedit search vector button[:opKey] item[:opKey]
 *                                     toolbar tree entry treeentry tab[:firstPage] container billlist[:entity]
 * Entity fields need no control entry: they get the edit of their property type. Operations the host runs itself:
 * save delete new modify refresh close exportentry (the first entry as .xlsx) nextpage prevpage; others only reach the plug-ins.
 */
package kd.bos.mvc.form;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class FormMeta {
    private static final Map<String, FormMeta> CACHE = new ConcurrentHashMap<>();

    public final String id;
    public final String entity;
    public final String type;
    public final String caption;
    public final List<String> plugins;
    public final List<String> listPlugins;
    public final List<String> columns;
    public final Map<String, String> controls = new LinkedHashMap<>();

    private FormMeta(String id, JSONObject j) {
        this.id = id;
        this.entity = j.getString("entity") == null ? id : j.getString("entity");
        this.type = j.getString("type") == null ? "form" : j.getString("type");
        this.caption = j.getString("caption");
        this.plugins = list(j, "plugins");
        this.listPlugins = list(j, "listPlugins");
        this.columns = j.containsKey("columns") ? list(j, "columns") : null;
        JSONObject c = j.getJSONObject("controls");
        if (c != null) {
            c.forEach((k, v) -> controls.put(k, String.valueOf(v)));
        }
    }

    private static List<String> list(JSONObject j, String key) {
        return j.containsKey(key) ? j.getJSONArray(key).toJavaList(String.class) : new ArrayList<>();
    }

    /** The metadata of a form, or null when no file describes it. */
    public static FormMeta get(String formId) {
        if (formId == null) {
            return null;
        }
        return CACHE.computeIfAbsent(formId, id -> {
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("forms/" + id + ".json")) {
                return in == null ? null : new FormMeta(id, JSON.parseObject(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next()));
            } catch (Exception e) {
                throw new IllegalStateException("bad form metadata forms/" + id + ".json: " + e.getMessage(), e);
            }
        });
    }

    /** Metadata of an entity that no form file describes: a plain list of it. */
    public static FormMeta ofEntity(String entity, String type) {
        JSONObject j = new JSONObject();
        j.put("entity", entity);
        j.put("type", type);
        return new FormMeta(entity, j);
    }
}
