/*
 * Checks the migration page list: importing page counts and organizations, the page sync, and the
 * re-download from the older image server. Each step writes `bds_migration_file_page` rows,
 * comparing `third_file_page` with the pages of the stored files and recording the outcome in
 * `page_same`. Each action is run once with its `closeDkwsPageSync...` config set to "1" and once
 * with it set to "0".
 */
package kd.imc.bds.formplugin.migration;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.DataStore;
import kd.bos.host.HostView;
import kd.bos.host.outside.DkwsServer;
import kd.imc.bds.Pages;
import kd.imc.bds.common.utils.ImcConfigUtil;

public class MigrationFilePageFormPluginTest {
    /**
     * The `nanoTime` folder gives each upload its own path, so two uploads named `pages.txt` do
     * not share a path.
     */
    private static String upload(String name, byte[] content) {
        return FileServiceFactory.getAttachmentFileService().upload("upload/" + System.nanoTime() + "/" + name, new ByteArrayInputStream(content));
    }

    /**
     * Sorting makes the summary independent of row order. A row without an organization shows
     * nothing between the colons, as in "IMG-3::2".
     */
    private static String pages() {
        return DataStore.rows("bds_migration_file_page").stream()
                .map(p -> p.getString("image_no") + ":" + p.getString("third_org_num") + ":" + p.getString("page_same")).sorted()
                .collect(Collectors.joining(", "));
    }

    @Test
    public void pageAndOrgImportsCompareWithTheStoredFilesAndStopWhenSwitchedOff() throws Exception {
        Pages.reset("{\"bds_bill\": [{\"id\": 1, \"image_no\": \"IMG-1\"}], \"bds_file\": [{\"id\": 2, \"billid\": 1, \"pagenum\": 2}]}");
        HostView list = Pages.open("bds_migration_file_page");
        // Each line is an image number, a tab, then a page count. The repeated IMG-1 line yields
        // one row. IMG-1 has a stored file of 2 pages and gets `page_same` "1", while IMG-3, with
        // no stored bill, gets "2".
        list.upload("toolbarap.third_page_import", upload("pages.txt", "IMG-1\t2\nIMG-3\t1\nIMG-1\t2\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals("IMG-1::1, IMG-3::2", pages());

        // The organization import sets ORG-1 only on the existing IMG-1 row, which then reads
        // `page_same` "2". IMG-7 has no page row and adds none.
        list.upload("toolbarap.third_org_import", MigrationImportListPluginTest.excel("影像编码,组织编码", "IMG-1,ORG-1", "IMG-7,ORG-1"));
        assertEquals("IMG-1:ORG-1:2, IMG-3::2", pages());

        ImcConfigUtil.setNewBdsConfig("closeDkwsPageSyncUpload", "1");
        // With `closeDkwsPageSyncUpload` set to "1", only IMG-5 from this upload is added and
        // IMG-6 is not.
        list.upload("toolbarap.third_page_import", upload("pages.txt", "IMG-5\t1\nIMG-6\t1\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals("IMG-1:ORG-1:2, IMG-3::2, IMG-5::2", pages());
    }

    @Test
    public void pageSyncCountsTheFilePagesAndSetsTheOrgUnlessSwitchedOff() throws Exception {
        // The stored PDF gives the sync real pages to count, while the seeded bill file starts at
        // `pagenum` 0.
        String pdf = upload("invoice.pdf", Files.readAllBytes(Paths.get("examples/dkws/invoice.pdf")));
        Pages.reset("{\"bos_org\": [{\"id\": 100, \"number\": \"ORG-1\"}], \"bds_bill\": [{\"id\": 1, \"image_no\": \"IMG-1\"}],"
                + "\"bds_file\": [{\"id\": 2, \"billid\": 1, \"pagenum\": 0, \"file_url\": \"" + pdf + "\"}],"
                + "\"bds_migration_file_page\": [{\"id\": 5, \"image_no\": \"IMG-1\", \"third_org_num\": \"ORG-1\", \"third_file_page\": 2, \"page_same\": \"2\"}]}");
        // With `closeDkwsPageSyncBdsSync` set to "1", the sync leaves the row's `page_same` at
        // "2".
        ImcConfigUtil.setNewBdsConfig("closeDkwsPageSyncBdsSync", "1");
        HostView list = Pages.open("bds_migration_file_page");
        list.itemClick("bds_page_sync");
        assertEquals("2", DataStore.findById(5L).getString("page_same"));

        ImcConfigUtil.setNewBdsConfig("closeDkwsPageSyncBdsSync", "0");
        // With the switch off, the PDF's page count of 2 is written to file 2 and equals
        // `third_file_page` 2. `page_same` becomes "1", the row links `fileid` 2, and org number
        // ORG-1 resolves to org 100 on the bill.
        list.itemClick("bds_page_sync");
        DynamicObject page = DataStore.findById(5L);
        assertEquals("1", page.getString("page_same"));
        assertEquals(2L, page.getLong("fileid"));
        assertEquals(2, DataStore.findById(2L).getInt("pagenum"));
        assertEquals(100L, DataStore.findById(1L).getLong("org"));
    }

    @Test
    public void againDownloadFetchesADifferingImageFromTheOlderServerUnlessSwitchedOff() throws Exception {
        Pages.resetExample("migration");
        DataStore.loadSeed("{\"bds_migration_file_page\": [{\"id\": 5, \"image_no\": \"IMG-1\", \"third_file_page\": 4, \"page_same\": \"0\"}]}");
        // The docs property is set before the server starts, so the server serves the example
        // folder.
        System.setProperty("dkws.docs", "examples/dkws");
        DkwsServer.INSTANCE.start();
        try {
            ImcConfigUtil.setNewBdsConfig("closeDkwsPageSyncAgain", "1");
            HostView list = Pages.open("bds_migration_file_page");
            list.itemClick("again_download_dkws");
            // With `closeDkwsPageSyncAgain` set to "1", the re-download does nothing, and
            // `page_same` stays "0".
            assertEquals("0", DataStore.findById(5L).getString("page_same"));
            ImcConfigUtil.setNewBdsConfig("closeDkwsPageSyncAgain", "0");
            list.itemClick("again_download_dkws");
        } finally {
            DkwsServer.INSTANCE.stop();
        }
        // Once the switch is off, the re-download fetches the image, sets `page_same` to "2",
        // gives the bill org 100 and leaves two stored files.
        assertEquals("2", DataStore.findById(5L).getString("page_same"));
        DynamicObject bill = DataStore.rows("bds_bill").get(0);
        assertEquals(100L, bill.getLong("org"));
        assertEquals(2, DataStore.rows("bds_file").size());
    }
}
