package org.dalvibex.word.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dalvibex.word.common.StartupParams;
import org.dalvibex.word.common.WordServerBase;
import org.dalvibex.word.common.exception.ServerException;
import org.dalvibex.word.common.protocol.ProtocolParser;
import org.dalvibex.word.server.channel.WordHttpInputChannel;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

import system.io.Console;

/**
 * HTTP channel of the report server: each POST body is one protocol message, answered through a
 * WordHttpInputChannel.
 */
public class WordReportServlet extends HttpServlet {

	private WordReportServer server;

	@Override
	public void init() throws ServletException {
		server = new WordReportServer(WordServerBase.loadDefaultStartupParams());
		try {
			server.startup();
		} catch (ServerException e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
		new WordHttpInputChannel(req, rsp).process(server, ProtocolParser.parseRequest(req.getInputStream()));
	}

	@Override
	public void destroy() {
		server.close();
	}

	/**
	 * Serves the servlet on the http.port of word_server.properties until "exit" or "quit" is
	 * typed, in any letter case, or until input ends.
	 */
	public static void main(String[] args) throws Exception {
		StartupParams params = WordServerBase.loadDefaultStartupParams();
		Server jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setPort(params.getInt32("http.port", 8080));
		// Synchronous channels hold the connection for up to sync_wait_process_timeout.
		connector.setIdleTimeout(params.getSyncWaitProcessTimeout());
		jetty.addConnector(connector);
		new ServletContextHandler(jetty, "/").addServlet(WordReportServlet.class, "/*").setInitOrder(0);
		jetty.start();

		Console.WriteLine("HTTP channel on port " + connector.getLocalPort() + ". Enter exit or quit to stop.");
		String command;
		while ((command = Console.readLine()) != null && !"exit".equalsIgnoreCase(command)
				&& !"quit".equalsIgnoreCase(command)) {
		}
		jetty.stop();
	}
}
