/*
 * Marks peers by age: each pass calls the shared static repository with the active and inactive
 * status keys, the current time and the hello-time limit. After its first successful pass it
 * creates the hold helper and passes itself in. The hold helper sleeps while this helper's running
 * flag is true, reading it from another timed thread, which is why the flag is volatile.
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

/**
 *
 * Thread for updating peer status
 *
 */
public class HelloTimeHelper implements Threadable, JobHandler {
    /**
     * The directory this thread is serving.
     */
    private P2PDirectory _theDirectory;

    private TimedThread _process;

    private volatile boolean _isRunning;

    private Queue _msgQueue;

    /**
     * Null until the first successful pass, then created once by setHoldTimer and kept.
     */
    private HoldTimeHelper _hotHelper;

    public HelloTimeHelper( Queue msgQueue, P2PDirectory theDirectory )

    {
        _msgQueue = msgQueue;
        _theDirectory = theDirectory;

        int interval = AppToolKit.getConfig().getIntProperty(
                "udpThreadInterval", "0" );

        _process = new TimedThread( "Peer inactive-time process", interval,
                this, true );

        _isRunning = true;
    }

    public boolean isRunning() {
        return _isRunning;
    }

    /**
     * Jobs given to this helper are ignored; all work happens in runAction.
     */
    public void handleJob( Job theJob ) throws AutoMedException {
    }

    public void runAction() throws AutoMedException {

        String activePeerKey = AppToolKit.getConfig().getProperty( "psActive",
                "null" );
        String inactivePeerKey = AppToolKit.getConfig().getProperty( "psInactive",
                "null" );

        // helloTime is read in seconds, 0 if unset, so 30 gives "30000".
        String helloMillis = ( ( AppToolKit.getConfig().getIntProperty( "helloTime", "0" ) ) * 1000 )
                + "";
        // Set true so the hold helper waits while statuses are being changed.
        _isRunning = true;
        System.out
                .println( "HelloTimeHelper: updating peer status aging more than "
                        + helloMillis + " millisecs" );
        try {
            long nowVal = DateUtil.getDateAsMillisecs();
            P2PDirectory.repository.updatePeersStatus( activePeerKey,
                    inactivePeerKey, nowVal + "", helloMillis );
            // Reached only when the update did not throw, so no hold helper is created after a
            // database error.
            setHoldTimer();

        } catch ( SQLException e ) {
            throw new AutoMedException(
                    "Failed to update inactive peers at hold-time ", e );

        }
        _isRunning = false;
    }

    private void setHoldTimer() {
        if ( _hotHelper == null ) {
            // The null check stops repeated passes from creating more hold helpers, each with its
            // own timed thread.
            _hotHelper = new HoldTimeHelper( _msgQueue, _theDirectory, this );
        }
    }

    public void reset() {
        if ( _process != null ) {
            _process.restartThread();
        }
    }

    public void handleAction() {
        System.out.println( "Error in running thread " + getClass() );
        // Clearing the flag lets a hold helper waiting on isRunning go on after a failed pass.
        _isRunning = false;
    }
}
