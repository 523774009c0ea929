/*
 * Second stage of peer aging: each pass updates peer status in the shared static repository,
 * passing the inactive and flush status keys, the current time and the hold-time limit. It is
 * created by the hello helper and does not start updating while a hello pass is in progress.
 * Instead it sleeps in threadWaitTime steps until that helper's flag is false. After its first
 * successful update it creates the flush helper, which in turn waits on this helper's flag.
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

public class HoldTimeHelper implements Threadable, JobHandler {
    /**
     * The directory this thread is serving.
     */
    private P2PDirectory _theDirectory;

    private TimedThread _process;

    private volatile boolean _isRunning;

    private Queue _msgQueue;

    /**
     * Set by the constructor and read by the wait loop in runAction, so it must not be null.
     */
    private HelloTimeHelper _heHelper = null;

    /**
     * Created once by setFlushTimer after the first successful update, then kept.
     */
    private FlushTimeHelper _flHelper = null;

    public HoldTimeHelper( Queue msgQueue, P2PDirectory theDirectory,
            HelloTimeHelper heHelper )

    {
        _msgQueue = msgQueue;
        _theDirectory = theDirectory;
        _heHelper = heHelper;

        int interval = AppToolKit.getConfig().getIntProperty(
                "udpThreadInterval", "0" );

        _process = new TimedThread( "Peer hold-time process", interval, this,
                true );
        _isRunning = true;

    }

    /**
     * True while this helper's pass runs; the flush helper polls this to decide when to start.
     */
    public boolean isRunning() {
        return _isRunning;
    }

    public void handleJob( Job theJob ) throws AutoMedException {
    }

    public void runAction() throws AutoMedException {

        //thread is sleeping while hello-timer is running
        while ( _heHelper.isRunning() ) {
            // Reported false while only waiting, so a flush helper is not held back by a pass that
            // has not started work.
            _isRunning = false;
            try {
                // Sleep length comes from threadWaitTime, 50 ms if unset; an interrupt only ends
                // one sleep early and the loop checks again.
                Thread.sleep( AppToolKit.getConfig().getIntProperty(
                        "threadWaitTime", "50" ) );
            } catch ( InterruptedException e ) {
            }
        }

        _isRunning = true;

        String inactivePeerKey = AppToolKit.getConfig().getProperty(
                "psInactive", "null" );
        String flushPeerStatus = AppToolKit.getConfig().getProperty( "psFlush",
                "null" );

        // holdTime is read in seconds, so 120 gives "120000".
        String holdMillis = ( AppToolKit.getConfig().getIntProperty( "holdTime",
                "null" ) )
                * 1000 + "";
        System.out
                .println( "HoldTimeHelper: updating peer status aging more than "
                        + holdMillis + " millisecs" );

        try {
            long nowVal = DateUtil.getDateAsMillisecs();
            P2PDirectory.repository.updatePeersStatus( inactivePeerKey,
                    flushPeerStatus, nowVal + "", holdMillis );
            // Reached only when the update did not throw, so no flush helper is created after a
            // database error.
            setFlushTimer();
        } catch ( SQLException e ) {

            throw new AutoMedException(
                    "Failed to update inactive peers at hold-time ", e );
        }

        // Cleared at the end so a flush helper waiting on this flag can run its removal.
        _isRunning = false;
    }

    public void reset() {
        if ( _process != null ) {
            _process.restartThread();
        }
    }

    private void setFlushTimer() {
        if ( _flHelper == null ) {
            _flHelper = new FlushTimeHelper( _msgQueue, _theDirectory, this );
        }
    }

    public void handleAction() {
        System.out.println( "Error in running thread " + getClass() );
        // Clearing the flag here lets the flush helper stop waiting after a failed pass.
        _isRunning = false;
    }
}
