package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stand-in for the platform's dispatch to an application's services. "imc"/"bds" reaches this
 * project's services through kd.imc.bds.servicehelper.ServiceFactory, the way the host finds an
 * application's services; another application's service is its replacement in kd.bos.host.app.
 */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object service;
        try {
            if ("imc".equals(cloudId) && "bds".equals(appId)) {
                service = Class.forName("kd.imc.bds.servicehelper.ServiceFactory")
                        .getMethod("getService", String.class).invoke(null, serviceName);
            } else {
                // another application's service: its replacement kd.bos.host.app.<cloud>.<app>.<service>
                try {
                    service = Class.forName("kd.bos.host.app." + cloudId + "." + appId + "." + serviceName)
                            .getDeclaredConstructor().newInstance();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("no application " + cloudId + "/" + appId + " on this host");
                }
            }
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    return m.invoke(service, args);
                }
            }
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException(serviceName + " has no method " + methodName);
    }
}
