/*
 * Generates KSQL export scripts for the records of one form. Callers set the form id and,
 * optionally, fields (with "entry.child" paths), filters, order and insert-only mode, then call
 * genKsql or genKsqlDownloadUrl. The first generation resolves the entity metadata into a
 * TableTree of physical tables and columns and keeps it. Later calls therefore ignore field
 * changes. For each loaded record the tree is walked and KsqlExportUtil supplies the statements
 * for each table, filtered by where clauses built from the record's ids. The statements are joined
 * with line separators.
 */
package kd.epm.epbs.business.multilingual;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.business.paramsetting.KsqlExportUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@SuppressWarnings("all")
public class MetadataKsqlBuilder {
    private String formId;
    private QFilter[] qFilter;
    /**
     * Lower-cased top-level field names; childFields maps an entry field name to the child names
     * given after its dot.
     */
    private List<String> fieldList;
    private Map<String, List<String>> childFields;
    private String orderby;
    private boolean enableOnlyInsert = false;

    /**
     * Also serves as the marker that init has run: the route, field list and tree are resolved
     * only while it is null.
     */
    protected DBRoute dbRoute;
    /**
     * 主表结构
     */
    protected TableTree mainTable;

    public MetadataKsqlBuilder(String formId) {
        this.formId = formId;
    }

    /**
     * 设置自定义字段
     *
     * @param fields 获取字段，支持携带子字段，如字段+"."+子字段，适用于分录字段名称
     */
    public MetadataKsqlBuilder setFields(String fields) {
        this.fieldList = new ArrayList<>(10);
        this.childFields = new HashMap<>();
        // E.g. "number, name.fname, entry.a, entry.b" gives fieldList [number, name, entry] and
        // childFields {name: [fname], entry: [a, b]}; only the segment after the first dot is
        // kept, and each call replaces both collections.
        for (String f : fields.split(",")) {
            String[] split = f.split("\\.");
            String key = split[0].toLowerCase(Locale.ENGLISH).trim();
            if (split.length > 1) {
                childFields.computeIfAbsent(key, e -> new ArrayList<>(10))
                        .add(split[1].toLowerCase(Locale.ENGLISH).trim());
            }
            if (!fieldList.contains(key)) {
                fieldList.add(key);
            }
        }
        return this;
    }

    /**
     * 设置自定义过滤条件
     *
     * @param qf 过滤条件
     */
    public MetadataKsqlBuilder setFilter(QFilter[] qf) {
        this.qFilter = qf;
        return this;
    }

    /**
     * 设置自定义排序
     *
     * @param orderby 排序
     */
    public MetadataKsqlBuilder setOrderBy(String orderby) {
        this.orderby = orderby;
        return this;
    }

    /**
     * 启用仅新增数据
     */
    public MetadataKsqlBuilder enableOnlyInsert() {
        this.enableOnlyInsert = true;
        return this;
    }

    /**
     * 初始化构建参数
     */
    private void init() {
        if (this.dbRoute == null) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
            String appId = dataEntityType.getAppId();
            this.dbRoute = DBRoute.of(appId);
            if (fieldList == null) {
                // Without setFields, every property of the entity is exported, and entries export
                // all their own properties too.
                fieldList = dataEntityType.getProperties().stream().map(e -> e.getName()).collect(Collectors.toList());
            }
            //解析表结构
            mainTable = resolve(fieldList, dataEntityType);
        }
    }

    public String genDeleteSql() {
        init();
        if (mainTable == null || qFilter == null) {
            return StringUtils.EMPTY;
        }
        Arrays.stream(qFilter).forEach(qf -> {
            //拆分过滤条件
            for (QFilter filter : qf.recombine()) {
            }
        });

        return null;

    }

    /**
     * 生成ksql文件，并返回下载文件链接
     */
    public String genKsqlDownloadUrl() {
        String ksql = genKsql();
        // An empty script is reported as a business exception rather than saved as an empty file.
        if (StringUtils.isEmpty(ksql)) {
            throw new KDBizException(ResManager.loadKDString("导出失败,请检查数据", "MetadataKsqlBuilder_0", "epm-epbs-business", new Object[0]));
        }
        // File name is the entity alias plus a yyyyMMddHHmmss timestamp with a .sql suffix.
        String fileName = MetadataServiceHelper.getDataEntityType(formId).getAlias() + "_" + DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now()) + ".sql";
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, new ByteArrayInputStream(ksql.getBytes(StandardCharsets.UTF_8)), 5000);
    }

    /**
     * 生成ksql文本
     */
    public String genKsql() {
        init();
        if (mainTable == null) {
            return "";
        }

        StringJoiner sj = new StringJoiner(System.lineSeparator());
        // Removed only from the field list used for loading; the table tree was already built in
        // init.
        fieldList.remove("multilanguagetext");
        DynamicObject[] load = BusinessDataServiceHelper.load(formId, String.join(",", fieldList), qFilter, orderby);
        for (DynamicObject dy : load) {
            // The main table and its directly keyed child tables are filtered by fid equal to the
            // record id.
            String fid = "fid=" + dy.getString("id");
            parseKSql(this.mainTable, fid, sj);
            recursionKsql(this.mainTable.getChilds(), dy, fid, sj);
        }
        return sj.toString();
    }

    /**
     * 递归获取子数据
     */
    protected void recursionKsql(List<TableTree> childs, DynamicObject dy, String where, StringJoiner sj) {
        for (TableTree child : childs) {
            // A child's key is the property name it came from, used to find the matching value on
            // the record; children with no matching property type are skipped.
            DynamicProperty property = dy.getDynamicObjectType().getProperty(child.getKey());
            if (property instanceof MuliLangTextProp) {
                parseKSql(child, where, sj);
            } else if (property instanceof MulBasedataProp) {
                // E.g. linked rows with pkid 101 and 102 under record 5 give "fid=5 and fpkid
                // in(101,102)".
                String pkid = dy.getDynamicObjectCollection(child.getKey())
                        .stream()
                        .map(e -> e.getString("pkid"))
                        .collect(Collectors.joining(","));
                // A record with no values has no link rows to export.
                if (!pkid.isEmpty()) {
                    String wherestr = where + " and fpkid in(" + pkid + ")";
                    parseKSql(child, wherestr, sj);
                }
            } else if (property instanceof EntryProp) {
                DynamicObjectCollection dys = dy.getDynamicObjectCollection(child.getKey());
                // An entry with no nested tables is exported in one statement over all its row
                // ids, and not at all when it has no rows. An entry that does have nested tables is
                // exported row by row. Each row's children are keyed by fid = that entry row's id.
                if (child.getChilds().isEmpty()) {
                    // E.g. entry rows 21 and 22 under record 5 give "fid=5 and fentryid
                    // in(21,22)".
                    String fentryid = dys.stream().map(e -> e.getString("id")).collect(Collectors.joining(","));
                    if (!fentryid.isEmpty()) {
                        String wheres = where + " and fentryid in(" + fentryid + ")";
                        parseKSql(child, wheres, sj);
                    }
                } else {
                    for (DynamicObject dyc : dys) {
                        // The entry row's own statement uses only "fentryid=<row id>", without the
                        // parent's condition.
                        parseKSql(child, "fentryid=" + dyc.getString("id"), sj);
                        recursionKsql(child.getChilds(), dyc, "fid=" + dyc.getString("id"), sj);
                    }
                }
            } else if (property != null && kd.bos.util.StringUtils.isNotEmpty(property.getTableGroup())) {
                // A table-group extension table holds one row per main row, keyed by its fid.
                parseKSql(child, where, sj);
            }
        }
    }

    /**
     * 解析成KSQL,并追加到StringJoiner
     */
    protected void parseKSql(TableTree tableTree, String where, StringJoiner sj) {
        String ksql = KsqlExportUtil.getKsql(tableTree.getTable(), tableTree.getFields().stream().collect(Collectors.joining(",")), where);
        // In insert-only mode the returned block is split into lines, and blank lines and DELETE
        // FROM lines are dropped; otherwise the block is added unchanged as one element.
        if (enableOnlyInsert) {
            String[] split = ksql.split(System.lineSeparator());
            for (String s : split) {
                if (kd.bos.util.StringUtils.isNotEmpty(s) && !s.startsWith("DELETE FROM")) {
                    sj.add(s);
                }
            }
        } else {
            sj.add(ksql);
        }

    }

    /**
     * 递归生成表结构树
     *
     * @param fieldList 需要生成SQL的自定义字段
     * @param dataType  主表
     */
    protected TableTree resolve(List<String> fieldList, EntityType dataType) {
        // A null result is ignored by addChild, so an entry with no resolvable fields is left out
        // of the export.
        if (kd.bos.util.StringUtils.isEmpty(dataType.getAlias()) || CollectionUtils.isEmpty(fieldList)) {
            return null;
        }
        TableTree tableTree = new TableTree(dataType.getAlias(), dataType.getName());
        for (String f : fieldList) {
            DynamicProperty prop = dataType.getProperty(f);
            if (prop instanceof MuliLangTextProp) {
                if (kd.bos.util.StringUtils.isNotEmpty(prop.getAlias())) {
                    tableTree.addField(prop.getAlias());
                    // Every multilingual field shares one "<table>_l" child, found by table name,
                    // whose FID, FPKID and FLOCALEID columns are added only when it is first
                    // created; the column also stays on the main table.
                    TableTree child = tableTree.createChild(tableTree.getTable() + "_" + "l", prop.getName());
                    if (child.getFields().isEmpty()) {
                        child.addFields(Arrays.asList("FID", "FPKID", "FLOCALEID"));
                    }
                    child.addField(prop.getAlias());
                }

            } else if (prop instanceof MulBasedataProp) {
                if (kd.bos.util.StringUtils.isNotEmpty(prop.getAlias())) {
                    // The link table comes from the collection item type's alias and exports its
                    // id, base-data id and pkid columns.
                    tableTree.createChild(((MulBasedataProp) prop).getDynamicCollectionItemPropertyType().getAlias(), prop.getName())
                            .addFields(Arrays.asList("FID", "FBASEDATAID", "FPKID"));
                }
            } else if (prop instanceof EntryProp) {
                EntryType entryType = (EntryType) ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                List<String> childList;
                // When setFields was used, an entry named without children gets null here, so
                // resolve returns null and the entry is not exported.
                if (childFields == null) {
                    childList = entryType.getProperties().stream().map(e -> e.getName()).collect(Collectors.toList());
                } else {
                    childList = childFields.get(f);
                }
                TableTree resolve = resolve(childList, entryType);
                // The fid column is added only when the child field list did not already contain
                // "fid" in that exact case.
                if (resolve != null && !resolve.getFields().contains("fid")) {
                    resolve.addField("fid");
                }
                tableTree.addChild(resolve);
            } else {
                if (kd.bos.util.StringUtils.isNotEmpty(prop.getAlias())) {
                    //属于扩展表的，表组
                    if (kd.bos.util.StringUtils.isNotEmpty(prop.getTableGroup())) {
                        // Fields with a table group go into "<table>_<group>". Every field of one
                        // group shares that single child, whose key column FID is added once.
                        TableTree child = tableTree.createChild(tableTree.getTable() + "_" + prop.getTableGroup(), prop.getName());
                        if (child.getFields().isEmpty()) {
                            child.addField("FID");
                        }
                        child.addField(prop.getAlias());
                    } else {
                        tableTree.addField(prop.getAlias());
                    }
                }
            }
        }
        return tableTree;
    }

    /**
     * 表结构树
     */
    static class TableTree {

        private String table;
        private String key;
        private List<String> fields = new ArrayList<>(10);
        private List<TableTree> childs = new ArrayList<>(1);

        public TableTree(String table, String key) {
            this.table = table;
            this.key = key;

        }

        public String getTable() {
            return table;
        }

        public List<String> getFields() {
            return fields;
        }

        public void addField(String field) {
            fields.add(field);
        }

        public void addFields(List<String> fields) {
            this.fields.addAll(fields);
        }

        public List<TableTree> getChilds() {
            return childs;
        }

        public TableTree createChild(String childTable, String key) {
            // Children are matched by table name, so fields sharing a table reuse one node, which
            // keeps the key of the property that created it first.
            Optional<TableTree> optional = childs.stream().filter(e -> e.table.equals(childTable)).findFirst();
            if (optional.isPresent()) {
                return optional.get();
            }
            TableTree tableTree = new TableTree(childTable, key);
            childs.add(tableTree);
            return tableTree;
        }

        public void addChild(TableTree child) {
            if (child != null) {
                childs.add(child);
            }
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }
}
