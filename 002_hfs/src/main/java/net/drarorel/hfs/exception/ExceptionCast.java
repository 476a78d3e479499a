package net.drarorel.hfs.exception;

/**
 * <p/>
 * Description:  遍历抛出自定义的异常
 */
public class ExceptionCast implements Thread.UncaughtExceptionHandler {

    /**
     * Only HfsException is rethrown; any other uncaught throwable is reported as the default
     * handler would, with its stack trace.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if(e instanceof HfsException){
            throw (HfsException)e;
        }
        System.err.print("Exception in thread \"" + t.getName() + "\" ");
        e.printStackTrace();
    }
}
