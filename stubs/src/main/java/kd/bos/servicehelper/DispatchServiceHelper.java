// Stand-in for the platform's remote service dispatch; here services are functions registered in
// this process, and a call to a service nobody registered answers null.
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Calls business services of other applications by name.
 */
public class DispatchServiceHelper {

    private static final Map<String, Function<Object[], Object>> SERVICES = new ConcurrentHashMap<>();

    public static void register(String cloudId, String appId, String serviceName, String methodName, Function<Object[], Object> impl) {
        SERVICES.put(key(cloudId, appId, serviceName, methodName), impl);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Function<Object[], Object> impl = SERVICES.get(key(cloudId, appId, serviceName, methodName));
        return impl == null ? null : impl.apply(params);
    }

    private static String key(String cloudId, String appId, String serviceName, String methodName) {
        return cloudId + '|' + appId + '|' + serviceName + '|' + methodName;
    }
}
