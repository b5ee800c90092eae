/*
 * Stores localized names by number for one source type in the epbs_multilingual_record entity and
 * builds a script that recreates those rows. addRecord fills the shared records map. save reads
 * the rows already stored for those numbers and source type, updates their names and inserts rows
 * for the remaining numbers. genKsql emits delete statements followed by the builder's insert
 * script. queryLocale reads a number-to-name map for any filter.
 */
package kd.epm.epbs.business.multilingual;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MultilingualRecordService {

    private String sourceType;

    /**
     * Keyed by number, so a second addRecord for the same number replaces the earlier name.
     */
    Map<String, ILocaleString> records = new HashMap<>( 10);

    public MultilingualRecordService(String sourceType) {
        this.sourceType = sourceType;
    }

    public MultilingualRecordService addRecord (String number, ILocaleString name) {
        // A null name is skipped, so that number is neither saved nor included in the no-argument
        // genKsql().
        if ( name != null){
            records.put(number,name);
        }
        return this;
    }


    /**
     * Matches the given numbers only under this instance's source type, so the same number under
     * another source type is never loaded or deleted.
     */
    private QFilter[] queryQf( String ...numbers) {
        return new QFilter("number", "in",numbers)
                .and("sourcetype","=",sourceType).toArray();
    }

    public MultilingualRecordService save(){
        final DynamicObject[] dys = BusinessDataServiceHelper.load("epbs_multilingual_record",
                "id,name,number,sourcetype", queryQf(records.keySet().toArray(new String[0])));
        Map<String, ILocaleString> toInsert = new HashMap<>(records);
        for(DynamicObject dy:dys){
            // Removing each matched number leaves only numbers without a row, which are inserted
            // below. records keeps every number, so a later genKsql() covers the updated ones too.
            ILocaleString name = toInsert.remove(dy.getString("number"));
            if (name != null) {
                dy.set("name", name);
            }
        }
        List<DynamicObject> list=new ArrayList<>(16);
        toInsert.forEach((number,name)->{
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("epbs_multilingual_record");
            dy.set("number",number);
            dy.set("name",name);
            dy.set("sourcetype",sourceType);
            list.add(dy);
        });
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(dys);
        return this;
    }

    /**
     * Created on the first genKsql call and reused afterwards; each call only resets its filter.
     */
    private MetadataKsqlBuilder ksqlBuilder;

    public String genKsql(){
        return genKsql(records.keySet().toArray(new String[0]));
    }

    public String genKsql(String ...numbers){

        // Null or empty input yields an empty string, with no delete statements.
        if (null == numbers || numbers.length == 0) {
            return "";
        }

        if(ksqlBuilder == null){
            ksqlBuilder = new MetadataKsqlBuilder("epbs_multilingual_record").enableOnlyInsert();
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("epbs_multilingual_record");
        StringBuilder sb=new StringBuilder();
        String tablename = dataEntityType.getAlias();
        // For numbers "a" and "b" this gives ('a','b').
        StringJoiner sj = new StringJoiner("','", "('", "')");
        for (String number : numbers){
            sj.add(number);
        }
        String where = sj.toString();
        // The %s_l rows are deleted first because their subquery finds FIDs through the main rows,
        // which the next statement removes.
        sb.append(String.format("DELETE FROM %s_l WHERE FID IN(SELECT FID FROM %s WHERE FNUMBER IN %s AND FSOURCETYPE='%s');",tablename,tablename, where,sourceType))
                .append(System.lineSeparator());
        sb.append(String.format("DELETE FROM %s WHERE FNUMBER IN %s AND FSOURCETYPE='%s';",tablename,where,sourceType))
                .append(System.lineSeparator());
        // The blank line separates the deletes from the builder's script, which is filtered to the
        // same numbers and source type.
        return sb.append(System.lineSeparator()).append(ksqlBuilder.setFilter(queryQf(numbers)).genKsql()).toString();
    }


    /**
     * Collectors.toMap throws IllegalStateException if two matched rows share a number, and
     * NullPointerException if a name is null.
     */
    public Map<String, ILocaleString> queryLocale(QFilter qf){
        return Arrays.stream(BusinessDataServiceHelper.load("epbs_multilingual_record", "number,name", qf.toArray()))
                .collect(Collectors.toMap(k -> k.getString("number"), v -> v.getLocaleString("name")));
    }
}
