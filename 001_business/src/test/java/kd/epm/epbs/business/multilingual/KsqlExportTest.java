/*
 * Covers saving and exporting multilingual records, and exporting entity rows. Each test writes
 * its rows first, through MultilingualRecordService or a raw insert on the EPM route. It then
 * checks the script text that comes back: the service's genKsql output, MetadataKsqlBuilder's
 * inline script or download URL, or KsqlExportUtil's output on physical table names. The tests
 * share the database, so they use separate source types (MT1, MT2, MT3) to keep one test's rows
 * out of another's export.
 */
package kd.epm.epbs.business.multilingual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Scanner;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.paramsetting.KsqlExportUtil;

import org.junit.jupiter.api.Test;

/**
 * Multilingual records are saved (insert, then update by number within their source type)
 * and exported as a replace script, stored numbers too; an entity's rows export as insert
 * statements of its tables.
 */
class KsqlExportTest {

    @Test
    void recordsAreSavedAndExportedAsAReplaceScript() {
        // Two records under MT1, so the later export of k1 alone can be checked for not carrying
        // k2.
        new MultilingualRecordService("MT1").addRecord("k1", new LocaleString("名一")).addRecord("k2", new LocaleString("名二")).save();
        // A new instance saving k1 again takes the update path. genKsql() with no argument scripts
        // only the numbers added to this instance, so only k1 appears.
        String resaved = new MultilingualRecordService("MT1").addRecord("k1", new LocaleString("名一改")).save().genKsql();
        assertTrue(resaved.contains("FNUMBER IN ('k1')") && resaved.contains("名一改"), resaved);
        // The same number under another source type must neither overwrite MT1's k1 nor show up in
        // MT1's export.
        new MultilingualRecordService("MT2").addRecord("k1", new LocaleString("其他")).save();
        MultilingualRecordService service = new MultilingualRecordService("MT1");
        // Reading back the new name shows the second save replaced the first rather than adding
        // another k1 row.
        assertEquals("名一改", service.queryLocale(new QFilter("sourcetype", "=", "MT1").and("number", "=", "k1"))
                .get("k1").getLocaleValue());

        String[] lines = service.genKsql("k1").split(System.lineSeparator());
        // The language-table delete must come first, since it finds its FIDs through a subquery on
        // the main table; once the main rows are gone it would match nothing.
        assertEquals("DELETE FROM t_epbs_multilingual_record_l WHERE FID IN(SELECT FID FROM t_epbs_multilingual_record"
                + " WHERE FNUMBER IN ('k1') AND FSOURCETYPE='MT1');", lines[0]);
        assertEquals("DELETE FROM t_epbs_multilingual_record WHERE FNUMBER IN ('k1') AND FSOURCETYPE='MT1';", lines[1]);
        String inserts = String.join("\n", Arrays.copyOfRange(lines, 2, lines.length));
        assertFalse(inserts.contains("DELETE FROM"));
        assertTrue(inserts.contains("t_epbs_multilingual_record_l"));
        assertTrue(inserts.contains("名一改") && inserts.contains("MT1"));
        assertFalse(inserts.contains("名二") || inserts.contains("其他"));
        // This instance had no records added, so the no-argument export is an empty string.
        assertEquals("", service.genKsql());
    }

    @Test
    void aRecordWithoutEntryRowsOrLinkedValuesStillExports() {
        // The row has only an id and a number, with no entry rows and no language rows.
        DB.execute(DBRoute.of("EPM"), "insert into t_epbs_preset_param (fid, fnumber) values (?, ?)", new Object[]{88001L, "KX1"});
        String ksql = new MetadataKsqlBuilder("epbs_preset_param").setFilter(new QFilter("number", "=", "KX1").toArray()).genKsql();
        assertTrue(ksql.contains("'KX1'"), ksql);
    }

    @Test
    void entityRowsExportToADownloadableScript() throws Exception {
        new MultilingualRecordService("MT3").addRecord("d1", new LocaleString("下载")).save();
        // setFields narrows the exported fields; the filter picks only this test's MT3 row.
        String url = new MetadataKsqlBuilder("epbs_multilingual_record").setFields("number,name,sourcetype")
                .setFilter(new QFilter("sourcetype", "=", "MT3").toArray()).genKsqlDownloadUrl();
        try (InputStream in = new URL(url).openStream(); Scanner sc = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // The "\A" delimiter makes next() return the whole stream as one token.
            String text = sc.useDelimiter("\\A").next();
            assertTrue(text.contains("t_epbs_multilingual_record") && text.contains("d1") && text.contains("下载"));
        }
        assertTrue(KsqlExportUtil.getKsql("t_epbs_multilingual_record", "*", "fsourcetype='MT3'").contains("d1"));
        // With no matching rows the utility returns an empty string.
        assertEquals("", KsqlExportUtil.getKsql("t_epbs_multilingual_record", "fid,fnumber", "fsourcetype='none'"));
        // The download path, by contrast, fails with a KDBizException when no rows match.
        assertThrows(KDBizException.class, () -> new MetadataKsqlBuilder("epbs_multilingual_record")
                .setFilter(new QFilter("sourcetype", "=", "none").toArray()).genKsqlDownloadUrl());
    }
}
