/*
 * Answers result queries and cancellations for validation requests. A QueryRequest is resolved row
 * by row by reading <validateID>_result.xml from the report home's check tree, which is laid out
 * by year, company code and bulletin ID, trying up to ten year folders. Rows with no result file
 * are marked WAITING while the server is still validating them, and NOT_FOUND otherwise. A
 * CancelValidateRequest asks the server context to drop queued requests for a bulletin, and any
 * other request type gets an ERROR response.
 */
package org.dalvibex.word.server.processor;

import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.dalvibex.word.common.Request;
import org.dalvibex.word.common.Response;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.WordRequest;
import org.dalvibex.word.common.WordResponse;
import org.dalvibex.word.common.processor.WordProcessor;
import org.dalvibex.word.common.processor.WordProcessorBase;
import org.dalvibex.word.common.protocol.CancelValidateRequest;
import org.dalvibex.word.common.protocol.QueryRequest;
import org.dalvibex.word.common.protocol.ValidateResponse;
import org.dalvibex.word.common.protocol.ValidateResultType;

import system.io.IOHelper;
import system.qizx.util.basic.PathUtil;

/**
 * @Description: 验证结果查询及取消验证请求的处理器 
 */
public class WordQueryProcessor extends WordProcessorBase implements WordProcessor {
	/**
	 * FastDateFormat is thread-safe, so this one instance can serve every worker thread.
	 */
	static final FastDateFormat dateFormat;
	
	static {
		synchronized (WordQueryProcessor.class) {
			dateFormat = FastDateFormat.getInstance("yyyyMMdd");
		}
	}
	
	public WordQueryProcessor(){		
	}
	
	private WordResponse cancelValidate(WordRequest request){
		CancelValidateRequest cancelRequest = (CancelValidateRequest)request;
		
		ServerContext serverContext = getServerContext();
		
		// The count is the number of queued requests removed for that bulletin. Zero still yields
		// OK, with a message saying nothing was queued.
		int count = serverContext.cancelBulletinValidateRequest(cancelRequest.getBulletinID());
		
		ValidateResponse r = new ValidateResponse();
		if(count > 0){
			r.setValidateResult(ValidateResultType.CANCELED);
			r.setSummaryMessage("验证请求已取消！");
		}else{
			r.setValidateResult(ValidateResultType.OK);
			r.setSummaryMessage("验证队列中无相关验证请求！");
		}
		return r;
	}
	
	private ValidateResponse queryRow(ServerContext serverContext, QueryRequest.QueryRow row){
		
		ValidateResponse r = new ValidateResponse();
		r.setBulletinID(row.getBulletinID());
		r.setValidateID(row.getValidateID());
		
		String root = serverContext.getReportHome();
		String validateID = row.getValidateID();
		
		String checkPath = PathUtil.makePath(root, "check");
		// 依次查找最近 10 年的结果目录
		for(int i=0;i<10;i++){
			int year = i*(-1);
			String yearPath = PathUtil.makePath(checkPath, getYear(year));
			// Without a company code, every entry under the year folder is tried in listFiles
			// order, so the first company that holds a matching result answers.
			if(StringUtils.isEmpty(row.getCompanyCode())){//未指定公司代码时遍历所有公司目录
				File comPdfDir = new File(yearPath);
				if (!comPdfDir.exists()) {
					continue;
				}
				
				List<String> comList = listNames(comPdfDir);
				for(String comCode : comList){
					String comPath = PathUtil.makePath(yearPath, comCode);
					String new_path = PathUtil.makePath(comPath, row.getBulletinID());
					if(isResultUnder(checkPath, new_path, validateID) && loadResult(new_path, validateID, r))
						return r;
				}
				continue;
			}
			String comPath = PathUtil.makePath(yearPath, row.getCompanyCode());
			String filePath = PathUtil.makePath(comPath, row.getBulletinID());
			if(isResultUnder(checkPath, filePath, validateID) && loadResult(filePath, validateID, r)){
				return r;	
			}
		}
	
		// Reached only when no year folder produced a result.
		if(serverContext.isValidating(row.getValidateID())){
			r.setValidateResult(ValidateResultType.WAITING);
		}else{
			r.setValidateResult(ValidateResultType.NOT_FOUND);
		}
		
		return r;
	}
	
	/**
	 * 处理验证结果查询请求
	 */
	private WordResponse processQuery(WordRequest request){
		QueryRequest req = (QueryRequest)request;
		ServerContext serverContext = getServerContext();

		ValidateResponse r = null;
		// The first row's response becomes the reply, and later rows only add their default
		// response to its bulletin list; three rows give one response with two extra entries. No
		// rows leaves the reply null, though the request is still stamped and saved.
		if(req.getRows().size() > 0){
			r = queryRow(serverContext, req.getRows().get(0));
		}
		
    	for(int i=1;i<req.getRows().size();i++){
    		ValidateResponse item = queryRow(serverContext, req.getRows().get(i));
    		if(r==null){
    			r = item;
    		}else{
    			if(item!=null){
        			r.getBulletinResponses().add(item.getDefaultResponse());
        		}
    		}
    	}
    	
    	//保存请求记录
    	request.getTraceMemo().setProcessEndTime(new Date());//记录响应时间
    	// Saved after the end time is stamped, so the stored record includes that time.
    	this.getServerContext().getDbWriteService().save(request);
    	
    	return r;
	}
	
    private List<String> listNames(File dir){
    	List<String> names = new ArrayList<String>();
    	if(dir!=null){
    		for(File f : dir.listFiles()) {
    			names.add(f.getName());
			}
    	}
    	
    	return names;
    }
	
	/**
	 * Canonical paths resolve "..", and the trailing separator keeps a sibling such as check2 from
	 * matching check. A validate ID of ../../x resolves outside check and is refused. Any
	 * IOException also counts as outside.
	 */
	private boolean isResultUnder(String baseDir, String fileDir, String id){
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(PathUtil.makePath(fileDir, id + "_result.xml")).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Fills r in place. It returns false for a missing or empty file, or for XML that raises
	 * ProtocolException or XMLStreamException, so the caller moves on to the next candidate.
	 */
	private boolean loadResult(String fileDir, String id, ValidateResponse r){
		String p = PathUtil.makePath(fileDir, id + "_result.xml");
    	File file = new File(p);
    	if(!file.exists()){
    		return false;
    	}
    	String xml = IOHelper.readAllUtf8(p);//默认采用utf-8编码读取
    	if(StringUtils.isEmpty(xml)){
    		return false;
    	}
    	try {
			r.loadXml(xml);
			return true;
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}

    	return false;
	}

	@Override
	public WordResponse process(WordRequest request) {
		if (request instanceof QueryRequest){
			return processQuery(request);
		}else if (request instanceof CancelValidateRequest){
			return cancelValidate(request);
		}
		
		ValidateResponse r = new ValidateResponse();
		
		r.setValidateResult(ValidateResultType.ERROR);
		r.setSummaryMessage("请求参数无效，接口调用错误！");
		
		return r;
	}

	@Override
	public Response process(Request req) {
		WordRequest request = (WordRequest)req;
		// A Request that is not a WordRequest fails the cast with a ClassCastException.
		return process(request);
	}
}
