/*
 * Removes peers in the flush status that have aged past the flush time; this is the last stage
 * after the hello and hold helpers. Each pass first waits while the hold helper passed in reports
 * that it is running, checking again every threadWaitTime milliseconds. It then deletes through
 * the shared static repository, passing the current time and the age limit as strings. Its own
 * running flag is false while it waits and after a completed pass.
 */
package uk.ac.ic.doc.automed.p2p.directory;

import java.sql.SQLException;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.util.DateUtil;
import uk.ac.ic.doc.automed.util.queue.Job;
import uk.ac.ic.doc.automed.util.queue.JobHandler;
import uk.ac.ic.doc.automed.util.queue.Queue;
import uk.ac.ic.doc.automed.util.thread.Threadable;
import uk.ac.ic.doc.automed.util.thread.TimedThread;

public class FlushTimeHelper implements Threadable, JobHandler {
    private P2PDirectory _theDirectory;

    private TimedThread _process;

    private boolean _isRunning;

    private Queue _msgQueue;

    private HoldTimeHelper _hoHelper;

    public FlushTimeHelper( Queue msgQueue, P2PDirectory theDirectory,
            HoldTimeHelper hoHelper )

    {
        _msgQueue = msgQueue;
        _theDirectory = theDirectory;
        _hoHelper = hoHelper;

        // Interval for the timed thread that drives runAction; the hello and hold helpers read the
        // same key.
        int interval = AppToolKit.getConfig().getIntProperty(
                "udpThreadInterval", "0" );

        _process = new TimedThread( "Peer flush-time process", interval, this,
                true );

        _isRunning = true;
    }

    public boolean isRunning() {
        return _isRunning;
    }

    public void handleJob( Job theJob ) throws AutoMedException {
    }

    public void runAction() throws AutoMedException {

        //thread is sleeping while hold-timer is running
        while ( _hoHelper.isRunning() ) {
            // Kept false while only waiting, so the flag is true only during the removal itself.
            _isRunning = false;
            try {
                Thread.sleep( AppToolKit.getConfig().getIntProperty(
                        "threadWaitTime", "50" ) );
            } catch ( InterruptedException e ) {
            }
        }

        _isRunning = true;

        String flushPeerStatus = AppToolKit.getConfig().getProperty(
                "psFlush", "null" );
        // flushTime is read in seconds and turned into a millisecond string, so 60 gives "60000".
        String flushMillis = AppToolKit.getConfig()
                .getIntProperty( "flushTime", "null" ) * 1000
                + "";

        System.out.println( "FlushTimeHelper: removing peers aging more than "
                + flushMillis + " millisecs" );

        try {
            long nowVal = DateUtil.getDateAsMillisecs();
            // Passes the flush status key, the current time and the age limit; a database error is
            // rethrown as AutoMedException and skips the final flag reset.
            P2PDirectory.repository.removePeers( flushPeerStatus, nowVal
                    + "", flushMillis );
        } catch ( SQLException e ) {
            throw new AutoMedException( "Failed to remove peers at flush-time ",
                    e );
        }

        _isRunning = false;
    }

    public void reset() {
        if ( _process != null ) {
            _process.restartThread();
        }
    }

    public void handleAction() {
        System.out.println( "Error in running thread " + getClass() );
        _isRunning = false;
    }
}
