/*
 * Request states, each mapped to a fixed int with a reverse lookup.
 */
package org.dalvibex.word.common;

/***
 * 请求（校验）队列的数据接口状态
 *
 */
public enum RequestStateEnum {
    init(0),/***刚创建末提交*/
    cancel(1),/***撤销提交*/
    submit(2),/***已提交*/
    intoDb(3);/***已入库*/

    private int value;

    RequestStateEnum(int value) {
        this.value=value;
    }

    public int value(){
        return this.value;
    }

    /**
     * Linear search over the constants: 2 gives submit, an unknown value such as 5 gives null. It
     * overloads, not replaces, the enum's valueOf(String).
     */
    public static RequestStateEnum valueOf(int i){
        for(RequestStateEnum rse:RequestStateEnum.class.getEnumConstants()){
            if(rse.value==i){
                return rse;
            }
        }
        return null;
    }
}
