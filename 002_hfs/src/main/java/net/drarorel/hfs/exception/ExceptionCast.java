package net.drarorel.hfs.exception;

/**
 * <p/>
 * Description:  遍历抛出自定义的异常
 */
public class ExceptionCast implements Thread.UncaughtExceptionHandler {

    /**
     * Only HfsException is rethrown; any other uncaught throwable is ignored here.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if(e instanceof HfsException){
            throw (HfsException)e;
        }
    }
}
