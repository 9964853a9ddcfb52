/*
 * Covers the cover-number rule form and its list. Entry rows are named by position, and an example
 * is built live from the segments. Rows are capped at ten, and an empty rule cannot be saved. The
 * list's view operation needs exactly one selected row.
 */
package kd.imc.bds.formplugin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.imc.bds.Pages;

public class CoverNoRuleFormPluginTest {
    @Before
    public void clear() {
        Pages.reset("{\"bds_cover_no_rule\": [{\"id\": 1, \"number\": \"R1\"}, {\"id\": 2, \"number\": \"R2\"}]}");
    }

    @Test
    public void segmentsAreNamedAndBuildTheExample() {
        HostView view = Pages.open("bds_cover_no_rule");
        view.itemClick("btn_new");
        // Type "1" with content "FP" gives the literal text. Row 1's "-" separator comes before
        // its segment, and a type "2" segment of length 3 shows as "888", so the example reads
        // "FP-888".
        view.setValue("type", "1", 0);
        view.setValue("content", "FP", 0);
        view.itemClick("btn_new");
        view.setValue("separator", "-", 1);
        view.setValue("type", "2", 1);
        view.setValue("length", "3", 1);
        assertEquals("编码一段", view.getModel().getValue("section", 0));
        assertEquals("编码二段", view.getModel().getValue("section", 1));
        assertEquals("FP-888", view.getModel().getValue("example"));
    }

    @Test
    public void eleventhSegmentAndEmptyRuleAreRefused() {
        HostView view = Pages.open("bds_cover_no_rule");
        // Saving with no rows is refused, and the two seeded rules stay the only rows in the
        // store.
        view.itemClick("btn_save");
        assertTrue(view.hasRecord("error", "编码内容不能为空"));
        assertEquals(2, DataStore.rows("bds_cover_no_rule").size());
        for (int i = 0; i < 11; i++) {
            view.itemClick("btn_new");
        }
        // Eleven clicks add only ten rows. The eleventh is refused with an error, and the last row
        // is named as the tenth segment.
        assertTrue(view.hasRecord("error", "编码段数不能超过10段"));
        assertEquals(10, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("编码十段", view.getModel().getValue("section", 9));
    }

    @Test
    public void listViewNeedsOneRow() {
        HostView list = Pages.open("bds_cover_no_rule_list");
        list.select(1L, 2L);
        list.op("view");
        assertTrue(list.hasRecord("tip", "请选择一条数据查看"));
        assertTrue(list.hasRecord("cancelled", "view"));
    }
}
