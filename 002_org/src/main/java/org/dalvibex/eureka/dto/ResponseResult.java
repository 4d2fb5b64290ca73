/*
 * Uniform reply envelope built through static success and fail factories that fill in a default
 * code and message when the caller passes blank ones. The shorter overloads pass null for the
 * missing arguments and so always take those defaults. The succeed flag is fixed by which factory
 * is used, not by the code value.
 */
package org.dalvibex.eureka.dto;

import org.apache.commons.lang3.StringUtils;

public class ResponseResult {

    /***
     * 自定义的请求结果标志，以区别http标准响应状态码
     */
    private String code;

    /***
     * 请求结果消息提示
     */
    private String message;

    /***
     * 请求结果标志
     */
    private boolean succeed;

    /***
     * 请求返回信息
     */
    private Object resultObject;


    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSucceed() {
        return succeed;
    }

    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }

    public Object getResultObject() {
        return resultObject;
    }

    public void setResultObject(Object resultObject) {
        this.resultObject = resultObject;
    }

    /**
     * Shortest form: code becomes 200 and message becomes success.
     */
    public static ResponseResult success(Object resultObject) {
        return success(resultObject, null, null);
    }

    public static ResponseResult success(Object resultObject, String code) {
        return success(resultObject, code, null);
    }

    /**
     * Blank means null, empty or whitespace only, per StringUtils.isNotBlank, so success(x, " ")
     * still gets code 200 and message success; an explicit code such as 201 is kept as given.
     */
    public static ResponseResult success(Object resultObject, String code, String message) {
        ResponseResult result = new ResponseResult();
        result.setCode(StringUtils.isNotBlank(code) ? code : "200");
        result.setMessage(StringUtils.isNotBlank(message) ? message : "success");
        result.setResultObject(resultObject);
        result.setSucceed(true);
        return result;
    }

    public static ResponseResult fail(Object resultObject) {
        return fail(resultObject, null, null);
    }

    public static ResponseResult fail(Object resultObject, String code) {
        return fail(resultObject, code, null);
    }

    /**
     * Mirror of the success builder with defaults 500 and fail and succeed set to false;
     * fail(null, "E01") gives code E01, message fail and a null payload.
     */
    public static ResponseResult fail(Object resultObject, String code, String message) {
        ResponseResult result = new ResponseResult();
        result.setCode(StringUtils.isNotBlank(code) ? code : "500");
        result.setMessage(StringUtils.isNotBlank(message) ? message : "fail");
        result.setResultObject(resultObject);
        result.setSucceed(false);
        return result;
    }

}
