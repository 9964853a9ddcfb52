/*
 * Resolves cross-module service implementations from a fixed name-to-class table. Callers pass
 * either a simple class name or a Class, whose simple name is used as the key. The instance comes
 * from TypesContainer by fully qualified class name.
 */
package kd.imc.bds.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

/**
 * 跨模块接口实现工厂
 */
public class ServiceFactory {

    private static Map<String,String> serviceMap = new HashMap<>();

    static {
        serviceMap.put("BillService","kd.imc.bds.servicehelper.service.BillService");
        serviceMap.put("ImageReceiveService","kd.imc.bds.servicehelper.service.ImageReceiveService");
        serviceMap.put("MiddleStageService","kd.imc.bds.servicehelper.service.MiddleStageService");
        serviceMap.put("ReceiveRimService","kd.imc.bds.servicehelper.service.ReceiveRimService");
        serviceMap.put("YXZSService","kd.imc.bds.servicehelper.service.YXZSService");
    }

    public static <T> T getService(Class<T> clazz){
        // The cast is unchecked. If the key maps to a class not assignable to T, the
        // ClassCastException surfaces at the caller's assignment.
        return (T)getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName){
        String className = serviceMap.get(serviceName);
        // Names absent from the table fail immediately instead of returning null.
        if(className == null){
            throw new RuntimeException(serviceName+"对应的服务实现未找到");
        }else {
            //反射获取该service实例
            return TypesContainer.getOrRegisterSingletonInstance(className);
        }
    }


}
