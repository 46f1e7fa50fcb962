/*
 * Cleans up per-session state when a session ends: notifies ConcurrentLicense, disposes any
 * heap-analysis snapshot held in the "snapshot" attribute and removes it, and requests a JVM
 * garbage collection when App.getApp(null) reports HEAP_HERO. Session creation does nothing, and
 * any exception during cleanup is logged.
 */
package com.renvalor.framework.servlet;

import com.eat.api.EATApplication;
import com.renvalor.framework.license.ConcurrentLicense;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.logging.log4j.Logger;
import org.eclipse.mat.snapshot.ISnapshot;

public class SessionCounterListener implements HttpSessionListener {
	
    /**
     * Obtained through LCFilter.initLogger, so it is null if Log4j could not be set up.
     */
    private static final Logger s_logger = LCFilter.initLogger();

    @Override
    public void sessionCreated(HttpSessionEvent sessionEvent) {
    	
    }
    
    @Override
    public void sessionDestroyed(HttpSessionEvent sessionEvent) {
        try {
            s_logger.info("Session destroyed event invoked.");
            HttpSession session = sessionEvent.getSession();
            ConcurrentLicense.sessionDestroyed(session);

            //Clean heap dump related content
            ISnapshot snapshot = (ISnapshot)session.getAttribute("snapshot");
            // Disposing before removing the attribute means the snapshot is released even though
            // the session is already ending.
            if(snapshot != null){
                EATApplication application = new EATApplication();
                application.disposeSnapshot(snapshot);
                sessionEvent.getSession().removeAttribute("snapshot");
            }
            
            // Explicitly trigger GC for Heap Hero
            App app = App.getApp(null);
            // The app is resolved without a request, so this depends only on how the application
            // itself is identified.
            if(App.HEAP_HERO == app) {
            	System.gc();
            }
        } catch (Exception e) {
            s_logger.error("Failed to handle activeSessions: "+ExceptionUtil.getDetails(e));
        }
    }
 
}
