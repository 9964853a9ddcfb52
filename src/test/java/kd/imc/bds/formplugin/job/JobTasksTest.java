/*
 * Runs three scheduled jobs directly against seeded stores and checks what each leaves behind. The
 * clear job deletes old file rows that are bound to no bill, together with their stored files. The
 * log delete job deletes log rows older than each enabled rule's hold time, unless a config key
 * stops it. The download job builds an export file for each waiting task according to its task
 * type, and marks each task done or failed. run() calls execute with the current request context
 * and an empty parameter map, so the jobs take all their input from the store.
 */
package kd.imc.bds.formplugin.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.DataStore;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.bds.Pages;
import kd.imc.bds.common.utils.ImcConfigUtil;

public class JobTasksTest {
    private static void run(AbstractTask task) {
        task.execute(RequestContext.get(), new HashMap<>());
    }

    /**
     * Looks a row up by id and reads one field as a string; a missing row makes the call throw,
     * which fails the test.
     */
    private static String field(String entity, long id, String field) {
        return DataStore.findById(entity, id).getString(field);
    }

    @Test
    public void clearJobDeletesOldUnboundFilesUntilNoneIsLeft() {
        String old = FileServiceFactory.getAttachmentFileService().upload("upload/old.png", new ByteArrayInputStream(new byte[]{1}));
        // Row 1 is old, unbound (billid 0) and has a real stored file. Row 2 is old but bound to
        // bill 7. Row 3 is unbound but dated in the future.
        StringBuilder seed = new StringBuilder("{\"bds_file\": [{\"id\": 1, \"billid\": 0, \"file_url\": \"" + old + "\", \"create_time\": \"2020-01-01\"},"
                + "{\"id\": 2, \"billid\": 7, \"create_time\": \"2020-01-01\"}, {\"id\": 3, \"billid\": 0, \"create_time\": \"2099-01-01\"}");
        // These rows bring the seed to 253; every old unbound row must go, which leaves rows 2 and
        // 3.
        for (int i = 0; i < 250; i++) {
            seed.append(", {\"billid\": 0, \"create_time\": \"2020-01-02\"}");
        }
        Pages.reset(seed.append("]}").toString());
        run(new ClearJob());
        assertEquals(2, DataStore.rows("bds_file").size());
        assertNotNull(DataStore.findById("bds_file", 2L));
        assertNotNull(DataStore.findById("bds_file", 3L));
        // The stored file behind row 1 is deleted along with its row.
        assertFalse(FileServiceFactory.getAttachmentFileService().exists(old));
    }

    @Test
    public void deleteLogTaskDeletesRowsPastTheirHoldTimeInPages() {
        // Rule 1 keeps bill logs 30 days, with the condition that operate_type is in reject or
        // audit. Rule 2 keeps erppush logs with hold time 0 and no condition. Rule 3 is disabled.
        // The config sets the delete size to 2, while three bill logs (11, 12, 13) match rule 1.
        Pages.reset("{\"bds_log_delete_job\": [{\"id\": 1, \"enable\": \"1\", \"log_code\": \"bds_bill_log\", \"log_hold_time\": \"30\","
                + " \"create_time_code\": \"createtime\", \"bds_log_delete_job_f\": [{\"field_code\": \"operate_type\", \"compare_code\": \"in\","
                + " \"field_type\": \"0\", \"field_value\": \"reject,audit\", \"concat_type\": \"1\"}]},"
                + "{\"id\": 2, \"enable\": \"1\", \"log_code\": \"bds_erppush_log\", \"log_hold_time\": \"0\", \"create_time_code\": \"createtime\"},"
                + "{\"id\": 3, \"enable\": \"0\", \"log_code\": \"bds_task_log\", \"log_hold_time\": \"1\", \"create_time_code\": \"createtime\"}],"
                + "\"bds_bill_log\": [{\"id\": 11, \"operate_type\": \"reject\", \"createtime\": \"2020-01-01\"},"
                + "{\"id\": 12, \"operate_type\": \"audit\", \"createtime\": \"2020-01-02\"}, {\"id\": 13, \"operate_type\": \"reject\", \"createtime\": \"2020-01-03\"},"
                + "{\"id\": 14, \"operate_type\": \"push_erp\", \"createtime\": \"2020-01-01\"}, {\"id\": 15, \"operate_type\": \"reject\", \"createtime\": \"2099-01-01\"}],"
                + "\"bds_erppush_log\": [{\"id\": 21, \"createtime\": \"2020-01-01\"}], \"bds_task_log\": [{\"id\": 31, \"createtime\": \"2020-01-01\"}],"
                + "\"invsm_param_configuration\": [{\"config_type\": \"bds_config\", \"config_key\": \"bds_config_cut_down_delete_size\", \"config_value\": \"2\"}]}");
        run(new DeleteLogTask());
        List<Long> left = new ArrayList<>();
        DataStore.rows("bds_bill_log").forEach(r -> left.add(r.getLong("id")));
        // Row 14 survives because push_erp is not in the rule's list, and row 15 survives because
        // it is dated in the future.
        assertEquals(java.util.Arrays.asList(14L, 15L), left);
        // The erppush row survives under hold time 0, and the task log row survives because its
        // rule is disabled.
        assertEquals(1, DataStore.rows("bds_erppush_log").size());
        assertEquals(1, DataStore.rows("bds_task_log").size());

        // The delete task key set to 1 stops the job: row 16 matches rule 1 yet is kept.
        DataStore.loadSeed("{\"bds_bill_log\": [{\"id\": 16, \"operate_type\": \"audit\", \"createtime\": \"2020-01-01\"}],"
                + "\"invsm_param_configuration\": [{\"config_type\": \"bds_config\", \"config_key\": \"bds_config_cut_down_delete_task\", \"config_value\": \"1\"}]}");
        // The cached bds_config must be dropped, or the job would read the config as it stood
        // before this key was loaded.
        ImcConfigUtil.removeCache("bds_config");
        run(new DeleteLogTask());
        assertNotNull(DataStore.findById("bds_bill_log", 16L));
    }

    @Test
    public void downloadTaskMakesTheFileOfEachWaitingTaskByItsType() throws Exception {
        // A real 20 by 10 PNG is uploaded, and the image entries below point to its URL.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        String url = FileServiceFactory.getAttachmentFileService().upload("upload/a.png", new ByteArrayInputStream(png.toByteArray()));
        String image = "{'downloadUrl':'" + url + "'}";
        StringBuilder seed = new StringBuilder("{\"bds_bill\": [{\"id\": 5, \"image_no\": \"IMG-5\"}, {\"id\": 6, \"image_no\": \"IMG-6\"}],"
                + "\"bds_file\": [{\"billid\": 5, \"delete_status\": \"0\", \"file_url\": \"" + url + "\", \"file_name\": \"a.png\"}],"
                + "\"bds_download_task\": [");
        // Six tasks, with ids 11 to 16 tied to download centre rows 21 to 26. Type 1 takes groups
        // of images, type 2 a list of images, type 3 bill ids, and type 4 a url with an image
        // number and a file name. Then come a type 3 task for bill 6, which has no files, and a
        // task of type 9.
        String[][] tasks = {{"1", "{'g':[" + image + "]}"}, {"2", "[" + image + "]"}, {"3", "[{'billId':5}]"},
                {"4", "[{'url':'" + url + "','imageNo':'IMG-5','fileName':'a.png'}]"}, {"3", "[{'billId':6}]"}, {"9", "[]"}};
        for (int i = 0; i < tasks.length; i++) {
            // Each task starts waiting (handlestate 1) and names its export file f0, f1 and so on.
            seed.append(i == 0 ? "" : ",").append("{\"id\": ").append(11 + i).append(", \"handlestate\": \"1\", \"downloadcenterid\": ").append(21 + i)
                    .append(", \"down_task_type\": \"").append(tasks[i][0]).append("\", \"filename\": \"f").append(i).append("\", \"task_param_tag\": \"")
                    .append(tasks[i][1]).append("\"}");
        }
        Pages.reset(seed.append("], \"bdm_download_center\": [{\"id\": 21}, {\"id\": 22}, {\"id\": 23}, {\"id\": 24}, {\"id\": 25}, {\"id\": 26}]}").toString());
        run(new DownloadTask());
        // Tasks 11 to 14 end in state 2, and each of their centre rows (21 to 24) gets a URL under
        // /export/.
        for (long id = 11; id <= 14; id++) {
            assertEquals("2", field("bds_download_task", id, "handlestate"));
            assertTrue(field("bdm_download_center", id + 10, "fileurl").startsWith("/export/"));
        }
        assertTrue(field("bdm_download_center", 21, "fileurl").endsWith("/f0"));
        // The type 4 zip stores its file under imageNo/fileName, so the zip holds IMG-5/a.png.
        assertEquals(java.util.Collections.singletonList("IMG-5/a.png"), Pages.zipNames(field("bdm_download_center", 24, "fileurl")));
        // Bill 6 has no file rows, so task 15 fails (state 3) with the no-image-files message.
        assertEquals("3", field("bds_download_task", 15, "handlestate"));
        assertEquals("所选单据没有影像文件", field("bds_download_task", 15, "fail_detail"));
        assertEquals("3", field("bds_download_task", 16, "handlestate"));
        // The type 9 task also fails and leaves its centre row's URL empty.
        assertEquals("", field("bdm_download_center", 26, "fileurl"));
        // No task is left in the waiting state.
        assertNull(DataStore.rows("bds_download_task").stream().filter(t -> "1".equals(t.getString("handlestate"))).findFirst().orElse(null));
    }
}
