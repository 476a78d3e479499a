/*
 * Unchecked exception that carries only a message, thrown by the service layer.
 */
package net.drarorel.hfs.exception;

/**
 * <p/>
 * Description:   环保库自定义异常
 */
public class HfsException extends RuntimeException{

    public HfsException(String message) {
        super(message);
    }
}
