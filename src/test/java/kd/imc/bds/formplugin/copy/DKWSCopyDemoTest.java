/*
 * Checks the probe page of an image server against a local server that serves the files in
 * examples/dkws. Before each test the store is reset, the server is started, and the page is
 * pointed at the server's URL with a fixed user; the server is stopped after each test. The view
 * step leaves a session cookie. The token step and the file info step then fill the entry rows.
 * The file URL and upload steps copy each row's file into attachment storage, and stored() reads
 * that copy back so it can be compared byte for byte with the source file.
 */
package kd.imc.bds.formplugin.copy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.HostView;
import kd.bos.host.outside.DkwsServer;
import kd.imc.bds.Pages;
import kd.imc.bds.common.utils.FileUtils;

/**
 * The probe page of the older image server, pointed at its replacement serving examples/dkws.
 */
public class DKWSCopyDemoTest {
    /**
     * Opened anew by openPage before each test and read by stored() to find a row's path.
     */
    private HostView view;

    @Before
    public void openPage() throws IOException {
        Pages.reset(null);
        // Set ahead of start(), whose returned URL becomes the page's ip field.
        System.setProperty("dkws.docs", "examples/dkws");
        String url = DkwsServer.INSTANCE.start();
        view = Pages.open("bds_dkws_copy");
        view.setValue("ip", url);
        view.setValue("user_id", "u1");
    }

    @After
    public void stopServer() {
        DkwsServer.INSTANCE.stop();
    }

    /**
     * The row's path holds a URL whose text after the first "path=" is URL-encoded, so the five
     * characters of "path=" are skipped and the rest is decoded as UTF-8. For example,
     * "...?path=%2Fa%2Fb.pdf" gives "/a/b.pdf", which is opened from the attachment file service.
     * The path must be non-null and must contain "path=".
     */
    private byte[] stored(int row) throws IOException {
        String path = (String) view.getModel().getValue("path", row);
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(
                URLDecoder.decode(path.substring(path.indexOf("path=") + 5), "UTF-8"))) {
            return FileUtils.getByte(in);
        }
    }

    @Test
    public void viewTokenAndFileInfoFillTheFileRowsWhoseFilesAreCopied() throws IOException {
        view.setValue("image_no", "IMG-1");
        view.click("view");
        // The steps run in the order view, token, file info; this check shows the view step stored
        // an ASP.NET session cookie.
        assertTrue(((String) view.getModel().getValue("view_cookie")).startsWith("ASP.NET_SessionId="));
        view.click("get_token");
        view.click("get_file");
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        // Row 0 is the invoice, with page count 2 and image type 1, joined with spaces for a
        // single comparison.
        assertEquals("发票 2 1", view.getModel().getValue("title", 0) + " " + view.getModel().getValue("file_pagecount", 0)
                + " " + view.getModel().getValue("file_type_image", 0));

        // Fetching URLs for all rows sets each row's extension (pdf for row 0, Jpeg for row 1)
        // before the bulk upload copies both files.
        view.itemClick("add_all_file_url");
        assertEquals("pdf Jpeg", view.getModel().getValue("file_ext", 0) + " " + view.getModel().getValue("file_ext", 1));
        view.itemClick("adv_upload_all");
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("examples/dkws/invoice.pdf")), stored(0)));
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("examples/dkws/attach.jpg")), stored(1)));
    }

    @Test
    public void theRowOperationsCopyTheFileOfTheChosenRow() throws IOException {
        view.setValue("image_no", "IMG-1");
        view.click("view");
        view.click("get_token");
        view.click("get_file");
        // Only row 0 is selected, so the row operations copy only its file and row 1 keeps no
        // path.
        view.selectEntryRows("entryentity", 0);
        view.op("get_file_url");
        view.op("upload");
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("examples/dkws/invoice.pdf")), stored(0)));
        assertNull(view.getModel().getValue("path", 1));
    }

    @Test
    public void anUnknownScanBillGivesNoToken() {
        // The server knows no scan bill with this number, so the token step finds no data and
        // shows a tip.
        view.setValue("image_no", "IMG-404");
        view.click("view");
        view.click("get_token");
        assertTrue(view.hasRecord("tip", "未获取到数据！"));
    }

    @Test
    public void pastedFileInfoFillsTheRowsWhoseRowOperationsCopyTheFile() throws IOException {
        // File info given as docList JSON, with one category entry for a jpg, fills a row without
        // the view or token steps.
        view.setValue("file_info_json_tag", "{\"docList\": [{\"title\": \"附件\", \"category\": [{\"id\": \"attach.jpg\", \"di\": \"IMG-1\","
                + " \"dt\": \"attach.jpg\", \"fileType\": \"jpg\", \"pageCount\": 1}]}]}");
        view.click("execute_json");
        // The jpg is recorded with image type 2, where the pdf in the first test got 1.
        assertEquals("2", view.getModel().getValue("file_type_image", 0));
        view.op("get_file_url");
        view.op("upload");
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("examples/dkws/attach.jpg")), stored(0)));
    }
}
