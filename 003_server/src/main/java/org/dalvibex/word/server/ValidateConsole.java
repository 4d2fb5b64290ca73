/*
 * Drives a timed batch validation run. main starts a WordReportServer with one thread for each
 * queue, size-one normal and query queues and a 200-slot fast queue. validateDirectory then
 * submits the .docx files of one directory as validation requests until maxFileCount have been
 * sent. Each submission runs a ValidateTask on its own thread, which copies the file into a
 * numbered work folder and hands a ValidateRequest to the shared server through a
 * ConsoleInputChannel. A CountDownLatch sized to maxFileCount joins the tasks, after which the
 * total and average times are printed and the server is shut down.
 */
package org.dalvibex.word.server;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.dalvibex.word.common.ShutdownType;
import org.dalvibex.word.common.StartupParams;
import org.dalvibex.word.common.channel.InputChannel;
import org.dalvibex.word.common.exception.ServerException;
import org.dalvibex.word.common.protocol.ValidateFileInfo;
import org.dalvibex.word.common.protocol.ValidateRequest;
import org.dalvibex.word.server.channel.ConsoleInputChannel;

import system.io.IOHelper;
import system.qizx.util.basic.PathUtil;

public class ValidateConsole {

	/**
	 * Read by validateDirectory, so main must set it before that call.
	 */
	private static String reportDir;
	/**
	 * Serves both as the number of tasks to submit and as the latch size; the submit loop depends
	 * on the two being equal.
	 */
	private static int maxFileCount = 30;
	
	/**
	 * Static so that every ValidateTask thread can reach the one running server and enqueue into
	 * it through its own channel.
	 */
	private static WordReportServer server;

	public static void main(String[] args) throws ServerException {
		server = new WordReportServer();
		
		StartupParams params = new StartupParams();
		params.setFastQueueMaxSize(200);
		params.setFastThreadCount(1);
		params.setQueryQueueMaxSize(1);
		params.setQueryThreadCount(1);
		params.setNormalQueueMaxSize(1);
		params.setNormalThreadCount(1);
	
		server = new WordReportServer(params);
		server.startup();
		
		reportDir = "D:\\SSE\\report\\WordReport\\定期报告\\2014年中报\\内嵌XBRL报告\\";
		maxFileCount = 30;
		
		validateDirectory();
		
		server.shutdown(ShutdownType.Normal);
	}
	
	private static void validateDirectory(){
		File directory = new  File(reportDir);
		File[] fileList = directory.listFiles();
		// A missing or empty directory ends the run before timing starts.
		if(fileList==null || fileList.length==0){
			return;
		}
		
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		
		int count = 0;
		CountDownLatch countDownLatch = new CountDownLatch(maxFileCount);
		
		// 循环遍历目录中的 docx 文件，直到提交的任务数达到 maxFileCount
		do{
			for(File file : fileList){
				if(!file.getName().toLowerCase().endsWith(".docx")){
					continue;
				}
				
				count++;
				startValidateTask(file.getAbsolutePath(), count , countDownLatch);
				
				if(count>=maxFileCount){
					break;
				}
			}
		}while(count>0 && count<maxFileCount);
		
		if(count==0){
			return;
		}
		
		try {
			// Returns only after maxFileCount countDown calls, and the loop submits exactly that
			// many tasks whenever count is not zero.
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		stopWatch.split();
		// The average is the split time in milliseconds divided by the number of requests; 60000
		// ms over 30 files prints 2000.0.
		System.out.println("Total elapse: " + stopWatch.toSplitString() + "/" + count + " = " + stopWatch.getSplitTime() * 1.0 / count);
	}
	
	private static void startValidateTask(String file, int index , CountDownLatch countDownLatch){
		ValidateTask validateTask = new ValidateTask(file, index , countDownLatch);
		Thread t = new Thread(validateTask);
		t.start();
	}
	
	static class ValidateTask implements Runnable{
		private String filePath;
		private int index;
		private CountDownLatch countDownLatch;
		
		ValidateTask(String filePath, int index , CountDownLatch countDownLatch){
			this.filePath = filePath;
			this.index = index;
			this.countDownLatch = countDownLatch;
		}
		
		private String getWorkDirectory(){
	        // The work root is <tmpdir>/iword, or <user.dir>/iword when java.io.tmpdir is empty,
	        // and it is created on first use.
	        String tempPath = System.getProperty("java.io.tmpdir");
	        
	        if(StringUtils.isEmpty(tempPath)){
	            tempPath = System.getProperty("user.dir");
	        }
	        
	        String workPath = PathUtil.makePath(tempPath, "iword");
	        File dir = new File(workPath);
			if (!dir.exists()) {
	        	dir.mkdirs();
	        }
	        
	        return workPath;
	    }
		
		@Override
		public void run(){
			try {
				StopWatch stopWatch = new StopWatch();
				stopWatch.start();
				
				System.out.println("Running " + index + " " + IOHelper.getFileName(filePath) + "...");
				
				File file = new File(filePath);
				String tmpDir = PathUtil.makePath(getWorkDirectory(), String.valueOf(index));
				new File(tmpDir).mkdirs();
				String fileName = IOHelper.getFileName(filePath);
				String fileInstance = PathUtil.makePath(tmpDir, fileName);
				
				// The request points at this copy, not the source file; each submission gets its
				// own copy path.
				IOHelper.copy(filePath, fileInstance);
				
				ValidateRequest request = new ValidateRequest();
				request.setTypeCode("0301");
				request.setChannel(1);
				request.setCompanyCode("000000");
				// The validate ID appends the current millisecond time to the file name, so
				// repeated submissions of one file get distinct IDs unless two are built in the
				// same millisecond; the bulletin ID is the bare file name.
				request.setValidateID(file.getName() + "_" + new Date().getTime());
				request.setBulletinID(file.getName());
				ValidateFileInfo fileInfo = new ValidateFileInfo();
				fileInfo.setFileId("1");
				fileInfo.setFileName(fileName);
				// The path is the folder holding the copy; the file name travels separately in
				// fileName.
				fileInfo.setFilePath(tmpDir);
				fileInfo.setXbrlReport(true);
				fileInfo.setFileTypeId("iWord");
				request.getAttachments().add(fileInfo);
				
				InputChannel ch = new ConsoleInputChannel();
				// Whether this call blocks depends on the request's synchronous flag, as handled
				// in ConsoleInputChannel.process, so the single elapse time may include that wait.
				ch.process(server, request);
	
				stopWatch.split();
				System.out.println("Single elapse: " + stopWatch.toSplitString());
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				// Runs on every exit, including runtime exceptions, so a failed task still
				// releases its share of the main thread's await.
				countDownLatch.countDown();
			}
		}
	}
}
