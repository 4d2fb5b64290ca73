/*
 * Base for WordProcessor implementations that keeps the ServerContext and copies its console-mode
 * flag when it is set. It reports Word2Xbrl as the process type unless overridden, has an empty
 * close, and builds year strings from the current date.
 */
package org.dalvibex.word.common.processor;

import java.util.Calendar;
import java.util.Date;

import org.dalvibex.word.common.ServerContext;

public abstract class WordProcessorBase implements WordProcessor {

    private boolean       consoleMode;
    private ServerContext serverContext;


    // ---------------------------------------- implements --------------------------------------------

    @Override
    public void setServerContext(ServerContext context) {
        this.serverContext = context;
        // The flag is copied only here, so a later change in the context is not seen, and a null
        // context gives false.
        if (context != null) {
            this.consoleMode = context.isConsoleMode();
        } else {
            this.consoleMode = false;
        }
    }

    @Override
    public ProcessType getProcessType(){
        return ProcessType.Word2Xbrl;
    }

    protected boolean isConsoleMode() {
        return consoleMode;
    }

    @Override
    public ServerContext getServerContext() {
        return this.serverContext;
    }

    @Override
    public void close(){
    }




    /**
     * One Calendar per instance is changed by every year call, so concurrent calls on the same
     * instance can interleave.
     */
    private Calendar calendar = Calendar.getInstance();

    public String getCurrentYear(){
        calendar.setTime( new Date());
        return Integer.toString(calendar.get(Calendar.YEAR));
    }

    public String getYear(int beforeThis){
        calendar.setTime( new Date());
        // The offset is added to the current year: getYear(-1) gives the previous year and
        // getYear(2) two years ahead.
        return Integer.toString(calendar.get(Calendar.YEAR) + beforeThis);
    }
}
