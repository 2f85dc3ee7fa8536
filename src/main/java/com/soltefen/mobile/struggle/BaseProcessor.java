/*
 * Forms one link of a chain of event handlers. Each processor's dispatch runs its own process
 * step, logs timing at debug level, and then passes the same event and type to the next handler. A
 * Discard result stops the chain by throwing EventAbortedException, so handlers further down never
 * see the event. Subclasses supply only process, and the order of the chain comes from setNext
 * calls.
 */
package com.soltefen.mobile.struggle;

import com.soltefen.mobile.events.user.TouchEvent;
import com.soltefen.mobile.events.user.EventType;
import com.soltefen.mobile.exceptions.EventAbortedException;
import com.soltefen.mobile.exceptions.ProcessingException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.services.ServiceRegistry;

/**
 * Struggle processor member of a processor Chain of responsibility.
 */
public abstract class BaseProcessor implements EventHandler {

    public ServiceRegistry context;
    public boolean debugLogging;
    public static final Logger LOG = LogFactory.getLogger(BaseProcessor.class);

    /**
     * Successor in the chain; while it is null, dispatch ends after this processor.
     */
    public EventHandler next;

    public enum ProcessResult {
        Discard,
        Processed
    }

    public BaseProcessor() {
    }

    public BaseProcessor(ServiceRegistry context) {
        this.context = context;
    }

    public abstract ProcessResult process(TouchEvent e, EventType type) throws ProcessingException;


    @Override
    public EventHandler getNext() {
        return next;
    }

    /**
     * Later processors run inside this call through next.dispatch, so an exception thrown anywhere
     * downstream propagates back out through every earlier dispatch.
     */
    @Override
    public void dispatch(EventType type, TouchEvent info) throws ProcessingException {
        // The elapsed time is taken right after process, so it covers only this processor and not
        // the rest of the chain.
        long time = System.currentTimeMillis();
        ProcessResult res = process(info, type);
        boolean isDebug = LOG.isDebugEnabled();
        // The separator line needs both enableDebug and the logger's debug level, while the timing
        // line below needs only the debug level.
        if (debugLogging && isDebug) {
            LOG.log('d',"==================================================================");
        }
        if (isDebug) {
            time = System.currentTimeMillis()-time;
            LOG.log('d', "Processor %s processing time took %d", this.toString(), time);
        }
        // This check comes after logging, so an aborted event still gets its timing logged.
        if (ProcessResult.Discard == res) {
            throw new EventAbortedException(String.format("Event aborted at processor %s", this));
        }
        if (null != next) {
            next.dispatch(type, info);
        }
    }

    @Override
    public void setNext(EventHandler next) {
        this.next = next;
    }

    public void enableDebug() {
        debugLogging = true;
    }

}
