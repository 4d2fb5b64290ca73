/*
 * A closeable handler for one ProcessType that turns a Request into a Response using the
 * ServerContext assigned to it.
 */
package org.dalvibex.word.common.processor;

import java.io.Closeable;

import org.dalvibex.word.common.Request;
import org.dalvibex.word.common.Response;
import org.dalvibex.word.common.ServerContext;

public interface Processor extends Closeable {
    ProcessType getProcessType();
    public void setServerContext(ServerContext context);
    public ServerContext getServerContext();
    Response process(Request data);
}
