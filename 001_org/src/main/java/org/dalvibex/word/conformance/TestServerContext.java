/*
 * Runs the word server for conformance tests, with startup parameters either supplied or read from
 * a classpath properties resource. Both constructors let the base class build the server first and
 * then install a TemplateInstallerImpl into its repository. main starts the server, then reads
 * console lines until "exit" or "quit" in any case, or until input ends, and then closes it. Every
 * request is routed to one fixed channel, and processing threads run WordProcessorRunner.
 */
package org.dalvibex.word.conformance;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.common.StartupParams;
import org.dalvibex.word.common.WordRequest;
import org.dalvibex.word.common.WordRequestQueue;
import org.dalvibex.word.common.WordServerBase;
import org.dalvibex.word.common.exception.ServerException;
import org.dalvibex.word.common.processor.WordProcessor;
import org.dalvibex.word.common.processor.WordProcessorRunner;
import org.dalvibex.word.template.TemplateInstallerImpl;

import system.io.Console;

public class TestServerContext extends WordServerBase {

	public TestServerContext(StartupParams startupParams) {
		super(startupParams);
		installTemplateInstaller();
	}
	
	/**
	 * Reads /testcase/config.properties from the classpath and closes the stream in finally. A
	 * failure to close is printed and not rethrown, so the loaded parameters are still returned.
	 */
	public static StartupParams loadDefaultStartupParams(){
		InputStream is = null;
		try{
			is = StartupParams.class.getResourceAsStream("/testcase/config.properties");		
			return loadStartupParams(is);
		}finally{
			if (is != null)try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public TestServerContext() {
		super(loadDefaultStartupParams());
		installTemplateInstaller();
	}
	
	private void installTemplateInstaller(){
		//安装模板下载对象
		getRepository().setTemplateInstaller(new TemplateInstallerImpl());
	}

	/**
	 * Every request goes to channel 5, whatever it contains.
	 */
	protected int getRequestChannel(WordRequest req) {
		return 5;
	}
	
	private static final Logger logger = Logger.getLogger(TestServerContext.class);

	public static void main(String[] args) throws IOException, InterruptedException, ServerException {
		TestServerContext context = new TestServerContext(TestServerContext.loadDefaultStartupParams());
		context.startup();
		
		Console.WriteLine("Enter exit or quit to stop.");
		String key = Console.readLine();
		// readLine returning null means the console input has ended, which stops the loop just as
		// "exit" does.
		while(key != null){
			if ("exit".equalsIgnoreCase(key)) {
				break;
			}else if ("quit".equalsIgnoreCase(key)) {
				break;
			}
			key = Console.readLine();
		}
		
		context.close();
	}
		
	@Override
	protected Runnable newProcessRunnable(WordRequestQueue requestQueue, WordProcessor wordProcessor,String threadName) {
		return new WordProcessorRunner(requestQueue, wordProcessor,this);
	}

	/**
	 * True only when the report home is non-empty and exists on disk; StringUtils.isEmpty treats
	 * null and "" alike.
	 */
	public boolean isTestSupport(){
		String home = this.getRunningParams().getReportHome();
		if (StringUtils.isEmpty(home) || !(new File(home).exists())) return false;
		return true;
	}
}
