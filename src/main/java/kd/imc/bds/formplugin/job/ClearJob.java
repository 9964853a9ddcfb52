/*
 * Runs as a scheduled job that keeps asking FileCollectService to delete temporary files until a
 * call reports zero deletions or 100 attempts have passed. An exception in one attempt is logged
 * and the loop moves on to the next attempt.
 */
package kd.imc.bds.formplugin.job;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.bds.common.collect.service.FileCollectService;

/**
 * 清除临时文件
 */
public class ClearJob extends AbstractTask {

    private static Log logger = LogFactory.getLog(ClearJob.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //清除临时目录文件
        clearTempFile();
    }

    /**
     * 清除文件
     */
    private void clearTempFile(){
        FileCollectService  fileCollectService = new FileCollectService(null);

        int d = 0;
        // The loop stops at 100 rounds, so a service that keeps returning a nonzero count cannot
        // keep the job running without end; a return of 0 ends the job at once.
        for (int i = 0; i < 100; i++) {
            try {
                d = fileCollectService.deleteTemp();
                if(d==0){
                    return;
                }
            }catch (Exception e){
                logger.error("清除临时文件失败", e);
            }
        }

    }
}
