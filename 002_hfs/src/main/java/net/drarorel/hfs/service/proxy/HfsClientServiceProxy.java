/*
 * Builds a CGLIB subclass of HfsClientService whose interceptor calls validateDriver before each
 * operation method, then runs the real method with invokeSuper. validateDriver is itself called on
 * the proxy, so isOperation must exclude it, or every check would recurse.
 */
package net.drarorel.hfs.service.proxy;

import java.lang.reflect.Method;

import net.drarorel.hfs.service.HfsClientService;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;

/**
 * <p/>
 * Description: HfsClientService 的代理对象，每个操作之前先校验驱动
 */
public class HfsClientServiceProxy {

    public static HfsClientService getProxy() {
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(HfsClientService.class);
        enhancer.setCallback((MethodInterceptor) (obj, method, args, methodProxy) -> {
            if (isOperation(method)) {
                ((HfsClientService) obj).validateDriver();
            }
            // invokeSuper runs the superclass body on the same proxy object, so state set through
            // setters stays visible to later calls.
            return methodProxy.invokeSuper(obj, args);
        });
        return (HfsClientService) enhancer.create();
    }

    /**
     * loadDriver、validateDriver、lombok 生成的访问方法和 Object 的方法直接放行
     */
    private static boolean isOperation(Method method) {
        String name = method.getName();
        // Object's own methods fail the declaring-class test. Any HfsClientService method named
        // get or set plus a capital letter also skips validation.
        return method.getDeclaringClass() == HfsClientService.class
                && !name.equals("loadDriver") && !name.equals("validateDriver")
                && !name.equals("equals") && !name.equals("hashCode") && !name.equals("toString")
                && !name.equals("canEqual") && !name.matches("(get|set)[A-Z].*");
    }
}
