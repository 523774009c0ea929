package uk.ac.ic.doc.automed.p2p.communication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.util.Logger;
import uk.ac.ic.doc.automed.p2p.util.Util;

/**
 * A generic interface to the implementation of a server.
 * Servers are daemons running in the background through threads.
 * It is possible for the user to specify a timeout and the number of worker
 * threads. In addition, it is possible to specify the port number to listen to.
 * If this port number is set to 0, the system will choose a free port number and
 * the code can get the port number through getPort(). 
 */
public abstract class AbstractDaemon implements Runnable {
    /**
     * Null until init runs, which is why getPort returns -1 before then.
     */
    private ServerSocket serverSocket;
    /**
     * Holds only idle pooled workers. A worker is removed while it serves a socket and re-adds
     * itself afterwards.
     */
    private Set workers;
    
    /**
     * Creates a server socket listening to the given port number and will create
     * a pool of worker threads which will serve connections.
     *
     * @exception IOException if a problem happens on initialising the server.
     */
    public void init() throws IOException {
        // A desired port of 0 lets the system choose a free port, which getPort then reports.
        serverSocket = new ServerSocket(getDesiredPort());
        Logger.debug("Created Socket "+serverSocket);
        // The pool must exist before the accept thread starts, because assignSocket locks on it.
        makeWorkers();
        // Starts this server in a new background thread
        new Thread(this).start();
    }
    
    /**
     * Gets the timeout during which a reply on a socket connection is expected.
     *
     * @return the timeout
     */
    public abstract int getTimeOut();
    
    /**
     * Gets the number of worker threads started. Each worker will serve an active
     * connection.
     *
     * @return the number of workers.
     */
    public abstract int getWorkersNumber();
    
    /**
     * Gets the port to listen to. 
     *
     * @return the port number.
     */
    public abstract int getDesiredPort();
    
    /**
     * Get the number of bytes to be read when communication byte data.
     *
     * @return the buffer size
     */
    public abstract int getBufferSize();
    
    /**
     * Replies to a given message.
     * 
     * @param msg the message to reply to.
     * @param out the stream to write the reply to.
     */
    public abstract void replyToMessage(AbstractMessage msg, OutputStream out) 
        throws IOException;
    
    /**
     * Returns the port this server is listening to.
     *
     * @return the port this server is listening to.  
     */
    public int getPort() {
        if (serverSocket == null) {
            return -1;
        } else {
            return serverSocket.getLocalPort();
        }
    }
    
    /**
     * Gets the daemon serve running in a separate thread.
     */
    public void run() {
        while (true) operate();
    }
    
    /**
     * Accept a socket connection to be served by a worker (either a new worker
     * or an already created one).
     */
    private void operate() {
        try {
            // Accept errors are logged and the loop carries on, so the accept thread never exits.
            assignSocket(serverSocket.accept());
        } catch(IOException e) {
            Logger.error(e); 
        }
    }

    /**
     * Assigns the connection socket to a worker to serve it.
     *
     * @param socket  the connection socket
     */
    private void assignSocket(Socket socket) {
        Worker worker = null;
        synchronized(workers) {
            if (workers.isEmpty()) {
                // When the pool is empty, an extra worker with no pool serves this one connection
                // and then ends. The pool therefore never grows beyond getWorkersNumber.
                worker = new Worker(null);
                worker.start();
            } else {
                // Removed from the pool while busy, so it cannot be handed a second socket.
                worker = (Worker)workers.iterator().next();
                workers.remove(worker);
            }
        }
        worker.setSocket(socket);
    }
    
    /**
     * Creates a number of worker threads, according to the value of method
     * getWorkersNumber.
     */
    private void makeWorkers() {
        workers = new HashSet();
        synchronized (workers) {
            for (int i = 0; i < getWorkersNumber(); i++) {
                // Each pooled worker starts by waiting, so it is idle until assignSocket gives it
                // a socket.
                Worker worker = new Worker(workers);
                worker.start();
                workers.add(worker);
            }
        }
    }
    
    /**
     * The worker thread which reads input messages from a client and replies to them.
     */
    private class Worker extends Thread {
        private Set pool;
        private Socket socket;
        
        public Worker(Set pool) {
            this.pool = pool;
            this.socket = null;
        }
        
        /**
         * Starts the worker thread to keep reading messages from socket which are then
         * handled to produce a reply.
         */
        public synchronized void run() {
            while (true) {
                sleep();
                try {
                    work();
                } catch(IOException e) {
                    Logger.error(e);
                }
                // A worker without a pool handles exactly one connection.
                if (pool == null) return;
                getInPool();
            }
        }
        
        /**
         * Sets the socket for the worker to start working again.
         *
         * @param socket the socket for the worker to use.
         */
        public synchronized void setSocket(Socket socket) {
            this.socket = socket;
            // Wake up the thread, so it will continue.
            notify();
        }
        
        /**
         * Puts the worker to sleep until wake-up (when setSocket is called).
         */
        public void sleep() {
            try {
                // An interrupt while waiting ends the whole process, not just this worker. A socket
                // set before this worker waits is served at once.
                while (socket == null) wait();
            } catch(InterruptedException e) {
                Logger.error(e);
                System.exit(-1);
            }
        }
        
        /**
         * Reads from socket input stream and replies. Closes socket in the end.
         */
        public void work() throws IOException {
            try {
                BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
                PrintStream out = new PrintStream(socket.getOutputStream());
                // Set up the timeout if there is one.
                socket.setSoTimeout(getTimeOut());
                // One message is read and answered per connection, and the socket is then closed.
                AbstractMessage message = Util.getMessageFromInput(in);
                // The actual service happens here ...
                replyToMessage(message, out);
            } finally {
                // ... but remember to always close the socket
                socket.close();
            }
        }
        
        public void getInPool() {
            // Cleared before rejoining the pool, so an idle worker holds no socket.
            socket = null;
            if (pool != null) {
                synchronized (pool) {
                    pool.add(this);
                }
            }
        }
    }
}
