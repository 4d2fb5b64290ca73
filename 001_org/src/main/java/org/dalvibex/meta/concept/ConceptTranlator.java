/*
 * Translates a concept label into English through TransApi, asking for automatic source detection,
 * target language en and domain finance, then URL-decodes the dst text of the first result.
 */
package org.dalvibex.meta.concept;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.baidu.translate.TransApi;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 概念标签翻译，将简体标签翻译为英文标签
 *
 */
public class ConceptTranlator {

	public ConceptTranlator() {
	}
	
	/**
	 * 百度翻译接口，使用平台申请的APP_ID和密钥
	 */
    private TransApi api =new TransApi("YOUR_APP_ID", "YOUR_SECURITY_KEY"); 
    /**
     * 根据标签名称获得翻译结果
     * [{"src":"改变后的变化的","dst":"change+after%E7%9A%84"}]
     * @param conceptLabel
     */
	 @SuppressWarnings({ "unchecked", "rawtypes" })
	public  String getConceptName(String conceptLabel){
		 // A null or empty label returns an empty string without calling the service.
		 if(StringUtils.isEmpty(conceptLabel)){
			 return "";
		 }
		 String result = api.getTransResult(conceptLabel, "auto","en","finance");
		 // A null response or one containing error_code is printed to standard error and yields
		 // null.
		 if(result==null || result.contains("error_code")){
			System.err.print("translate src: "+conceptLabel);
			System.err.print("translate error: "+result);
			return null;
		 }
		 
		 Map<String,Object> data = JSON.parseObject(result, Map.class);
		 Object trans_result= data.get("trans_result");
		 // The trans_result value is serialised again and reparsed so it can be read as a list of
		 // maps; only entry 0 is used.
		 List<Map> arrays =(List<Map>) JSONArray.parse(JSON.toJSONString(trans_result));
		 String val =(String)arrays.get(0).get("dst");
		 //解码URL
		 try{
		   return URLDecoder.decode(val,"utf-8");
		 }catch(Throwable e){
			// If decoding throws, a value that still contains a percent sign is returned
			// undecoded; any other value yields null after the stack trace.
			if(val.contains("%"))
				return val;
			e.printStackTrace();
		 }
		 return null;
	}
}
