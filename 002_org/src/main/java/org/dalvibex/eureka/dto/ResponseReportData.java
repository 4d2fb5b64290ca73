/*
 * Plain bean for a report reply carrying a success flag, message, payload and code, each set
 * independently with no defaults. Unlike ResponseResult, the success flag is held as a String, so
 * callers compare text rather than test a boolean.
 */
package org.dalvibex.eureka.dto;

public class ResponseReportData {

    /***
     * 请求结果标志true or false
     */
    private String succeed;

    /***
     * 请求结果消息提示
     */
    private String message;

    /***
     * 请求返回信息
     */
    private Object resultObject;

    /***
     * 请求返回状态码
     */
    private String code;

    public String getSucceed() {
        return succeed;
    }

    public void setSucceed(String succeed) {
        this.succeed = succeed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getResultObject() {
        return resultObject;
    }

    public void setResultObject(Object resultObject) {
        this.resultObject = resultObject;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Prints the four fields in declaration order; a null field prints as null, and resultObject
     * is rendered by its own toString.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ResponseReportData [");
        sb.append("succeed=").append(this.succeed).append(", ");
        sb.append("message=").append(this.message).append(", ");
        sb.append("resultObject=").append(this.resultObject).append(", ");
        sb.append("code=").append(this.code);
        sb.append("]");
        return sb.toString();
    }
}
