/*
 * Sets up the Word report server. Both constructors register a validation processor for ordinary
 * requests and a query processor for query requests, and both install the template installer on
 * the repository. The overrides tag every request with channel 5 and give each worker a
 * WordProcessorRunner bound to this server. main runs the server as a console service until the
 * operator stops it, then closes it.
 */
package org.dalvibex.word.server;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.StartupParams;
import org.dalvibex.word.common.WordRequest;
import org.dalvibex.word.common.WordRequestQueue;
import org.dalvibex.word.common.WordServerBase;
import org.dalvibex.word.common.exception.ServerException;
import org.dalvibex.word.common.processor.WordProcessor;
import org.dalvibex.word.common.processor.WordProcessorRunner;
import org.dalvibex.word.server.processor.WordQueryProcessor;
import org.dalvibex.word.server.processor.WordValidateProcessor;
import org.dalvibex.word.template.TemplateInstallerImpl;

import system.io.Console;

public class WordReportServer extends WordServerBase {
	
    public WordReportServer(StartupParams params){
    	super(params);
    	registerProcessors();
    }

    public WordReportServer(){
    	super(WordServerBase.loadDefaultStartupParams());
    	registerProcessors();
    }
    
    /**
     * Runs in both constructors, so either way of building the server ends up with the same two
     * processors and the same template installer.
     */
    private void registerProcessors(){
    	//定制注册的处理器
    	this.registerProcessor(WordValidateProcessor.class);//报告校验上传处理处理器
    	this.registerQueryProcessor(WordQueryProcessor.class);//验证结果查询处理器
    	
    	this.getRepository().setTemplateInstaller(new TemplateInstallerImpl());
    }
    
	@Override
    protected int getRequestChannel(WordRequest req) {
        // Returns the same value for every request, whatever its type or origin.
        return 5;
    }

	private static final Logger logger = LoggerFactory.getLogger(WordReportServer.class);

	/**
	 * Runs with the default startup parameters until "exit" or "quit" is typed, in any letter
	 * case, or until input ends.
	 */
	public static void main(String[] args) throws IOException, InterruptedException, ServerException {
		WordReportServer server =new WordReportServer(WordServerBase.loadDefaultStartupParams());
		server.startup();
		
		Console.WriteLine("Enter exit or quit to stop.");
        String command;
        while (true) {
            command = Console.readLine();
            if (command == null || "exit".equalsIgnoreCase(command)) {
                break;
            } else if ("quit".equalsIgnoreCase(command)) {
                break;
            }
        }
 
		// Reached by breaking out of the loop on exit, quit or end of input.
		server.close();
	}
    
    @Override
    protected Runnable newProcessRunnable(WordRequestQueue queue, WordProcessor processor, String name) {
        // Each worker thread runs a WordProcessorRunner tied to this server and to the queue it
        // serves.
        return new WordProcessorRunner(queue, processor, this);
    }
    
}
