// Stand-in for the host API: the type of an entry's rows (table with fentryid, fid, fseq).
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
