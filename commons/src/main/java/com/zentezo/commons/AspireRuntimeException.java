/*
 * Defines a runtime exception that carries a serial, error code, message, cause text and suggested
 * action in protected fields rather than in Throwable's own message and cause. Each constructor
 * except the one taking an explicit serial calls getNewSn to create a serial. Setters return the
 * instance for chaining, and setCause also rewrites errorCause from the given throwable.
 * getMessage, toString, printStackTrace and printString all render the same field summary, and
 * printing appends the cause's stack trace.
 */
package com.zentezo.commons;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

/**
 * <p>
 * Description: 顶层运行时异常
 * <p>
 * 
 */

public class AspireRuntimeException extends RuntimeException implements Cloneable {
    private static final long serialVersionUID = 1666385134759048787L;

    /**
     * Shifting left by 5 and adding the value multiplies by 33, so each step is hash * 33 + char;
     * for "a" (char 97) the result is 5381 * 33 + 97 = 177670. The long wraps silently on
     * overflow, so long keys can give negative results.
     */
    protected static long toDJBHash(String key) {
        // DJBHash
        long hash = 5381;
        for (int i = 0; i < key.length(); i++) {
            hash = ((hash << 5) + hash) + key.charAt(i);
        }
        return hash;
    }

    /**
     * Joins the epoch-millisecond time in hex, a dash, and the hash in hex; time 255 with hash 16
     * gives "ff-10", and a negative hash prints as 16 two's-complement hex digits.
     */
    protected static String getNewSn() {
        UUID uid = UUID.randomUUID();
        long hash = toDJBHash(uid.toString());
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder(50);
        sb.append(Long.toHexString(now));
        sb.append("-");
        sb.append(Long.toHexString(hash));

        return sb.toString();
    }

    protected String errorSn; // 错误ID
    protected String errorCode; // 错误码
    protected String errorMsg; // 错误消息
    protected String errorCause; // 错误原因
    protected String errorAction; // 错误响应推荐
    /**
     * Returned by getCause in place of Throwable's own cause, since every constructor calls
     * super() with no cause.
     */
    protected Throwable cause;

    public AspireRuntimeException() {
        super();
        errorSn = getNewSn();
    }

    public AspireRuntimeException(String errorCode, String errorMsg) {
        super();
        this.errorSn = getNewSn();
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public AspireRuntimeException(String errorCode, String errorMsg, Throwable cause) {
        super();
        this.errorSn = getNewSn();
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        setCause(cause);
    }

    public AspireRuntimeException(String errorCode, String errorMsg, String errorCause) {
        super();
        this.errorSn = getNewSn();
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.errorCause = errorCause;
    }

    public AspireRuntimeException(String errorCode, String errorMsg, Throwable cause, String errorAction) {
        super();
        this.errorSn = getNewSn();
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        setCause(cause);
        this.errorAction = errorAction;
    }

    /**
     * Keeps the caller's serial exactly as given instead of generating one.
     */
    public AspireRuntimeException(String errorSn, String errorCode, String errorMsg, String errorCause,
            String errorAction) {
        super();
        this.errorSn = errorSn;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.errorCause = errorCause;
        this.errorAction = errorAction;
    }

    public String getErrorSn() {
        return errorSn;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getErrorCause() {
        return errorCause;
    }

    public String getErrorAction() {
        return errorAction;
    }

    public AspireRuntimeException setErrorSn(String errorSn) {
        this.errorSn = errorSn;
        return this;
    }

    public AspireRuntimeException setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public AspireRuntimeException setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }

    public AspireRuntimeException setErrorCause(String errorCause) {
        this.errorCause = errorCause;
        return this;
    }

    public AspireRuntimeException setErrorAction(String errorAction) {
        this.errorAction = errorAction;
        return this;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    public AspireRuntimeException setCause(Throwable cause) {
        this.cause = cause;
        if (cause != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("@").append(cause.getClass().getSimpleName()).append("{");
            sb.append(" message:").append(cause.getMessage());
            sb.append("}");
            errorCause = sb.toString();
        }
        return this;
    }

    @Override
    public void printStackTrace(PrintStream s) {
        // Prints the field summary instead of this exception's own stack frames, then a separator
        // and the cause's full trace; locking the stream keeps the lines together against other
        // writers that lock it.
        synchronized (s) {
            s.print(getMessage());
            if (cause != null) {
                s.println("\n >>>>> ");
                cause.printStackTrace(s);
            }
        }
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        synchronized (s) {
            s.print(getMessage());
            if (cause != null) {
                s.println("\n >>>>> ");
                cause.printStackTrace(s);
            }
        }
    }

    public String printString() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        printStackTrace(pw);
        return sw.toString();
    }

    /**
     * The copy gets a fresh serial from the no-argument constructor and no cause; only code,
     * message, cause text and action are carried over.
     */
    @Override
    public AspireRuntimeException clone() {
        AspireRuntimeException are = new AspireRuntimeException();
        are.errorCode = this.errorCode;
        are.errorMsg = this.errorMsg;
        are.errorCause = this.errorCause;
        are.errorAction = this.errorAction;
        return are;
    }

    @Override
    public String getMessage() {
        // Makes the message the multi-line field summary, so anything logging getMessage sees the
        // serial, code and cause text.
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Uses the runtime class name, so subclasses show their own name; null fields print as
        // "null".
        sb.append("@").append(this.getClass().getSimpleName()).append("{");
        sb.append(" errorSn:").append(errorSn).append(",");
        sb.append(" errorCode:").append(errorCode).append(",");
        sb.append("\n errorMsg:").append(errorMsg).append(",");
        sb.append("\n errorCause:").append(errorCause).append(",");
        sb.append("\n errorAction:").append(errorAction);
        sb.append(" }");

        return sb.toString();
    }
}
