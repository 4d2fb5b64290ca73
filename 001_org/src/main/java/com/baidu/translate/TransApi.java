package com.baidu.translate;

import java.util.HashMap;
import java.util.Map;

import org.dalvibex.word.common.util.MD5Util;

public class TransApi {
    private String securityKey;
    private String appId;

    public TransApi(String appid, String securityKey) {
        this.appId = appid;
        this.securityKey = securityKey;
    }

	

    /**
     * A non-empty domain selects the field translation endpoint; null and empty both fall back to
     * the general endpoint. The same test in buildParams decides whether domain is sent and
     * signed. The system property translate.host names the server (scheme and host), by default
     * the public service.
     */
    public String getTransResult(String query, String from, String to,String domain) {
        Map<String, String> params = buildParams(query, from, to,domain);
        String host = System.getProperty("translate.host", "http://api.fanyi.baidu.com");
        String url=host + "/api/trans/vip/translate";
        if (domain!=null && domain.length()!=0){
        	url=host + "/api/trans/vip/fieldtranslate";
        }
        return HttpGet.get(url, params);
    }

    /**
     * 请求参数：q、from、to、domain（可选）、appid、salt、sign
     * sign：appid+q+salt+domain+密钥 的MD5
     */
    private Map<String, String> buildParams(String query, String from, String to,String domain) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("q", query);
        params.put("from", from);
        params.put("to", to);
        if (domain!=null && domain.length()!=0){
        	 params.put("domain", domain);
        }
        params.put("appid", appId);

        // 以当前时间作为salt
        String salt = String.valueOf(System.currentTimeMillis());
        params.put("salt", salt);

        // 签名
        String src;
        // Domain is part of the signed string exactly when it is sent as a parameter, so these two
        // checks must stay in step.
        if(domain!=null && domain.length()>0){
        	src = appId + query + salt +domain+ securityKey; 
        } else{
        	src = appId + query + salt + securityKey;
        }
        
        params.put("sign", MD5Util.md5(src));

        return params;
    }

}
