/*
 * Splits blocking network reads from the consumer. open starts this thread on a connection's data
 * stream, run parses Message objects into messageQueue, and poll hands them out oldest first.
 * state, guarded by stateLock, keeps run looping until close sets it to 2. pending is a counter
 * that markPending raises and each received message resets to zero, so getPending reports the
 * marks made since the last message arrived.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;

/**
 * Background thread that reads protocol messages from a stream connection.
 * Messages are queued on a Vector for consumption by the game thread.
 */
public final class MessageReader extends Thread {
   
    private byte state = 2; // 1=running, 2=stopped
    private Object stateLock = new Object();
    private Object counterLock = new Object();
    /**
     * Replaced on each open, so messages queued before open are dropped.
     */
    private Vector messageQueue = null;
    private DataInputStream input = null;
    private int pending = 0;
    
    public MessageReader() {
        messageQueue = new Vector();
    }
    
    public final boolean open(final StreamConnection connection) {
        // Closing first shuts any earlier stream and zeroes pending before the new stream is
        // opened.
        close();
        try {
            messageQueue = new Vector();
            input = ((InputConnection)connection).openDataInputStream();
            if (input == null) {
                return false;
            }
            // state must be 1 before the thread starts, or run's loop condition fails at once and
            // the thread ends.
            synchronized (stateLock) {
                state = 1;
            }
            super.start();
            return true;
        } catch (IOException e) {
            input = null;
            return false;
        }
    }
    
    public final void close() {
        synchronized (stateLock) {
            // The stream is closed only while running; state becomes 2 either way. If close
            // throws, the exception is ignored and input keeps its reference.
            if (state == 1) {
                try {
                    input.close();
                    input = null;
                } catch (IOException e) {}
            }
            state = 2;
        }
        synchronized (counterLock) {
            pending = 0;
        }
    }
     
    /**
     * Blocks in Message.read and queues each message. A failure is recorded in
     * GameScreen.debugText; a failed read of the stream closes the reader, any other failure lets
     * the loop try again. It ends once close has set state to 2.
     */
    public final void run() {
        while (state == 1) {
            try {                
                Message m = Message.read(input);                
                if (messageQueue != null) {
                    synchronized (messageQueue) {
                        System.out.println( "Listner message = " + m.type );
                        messageQueue.addElement(m);
                    }
                }
                // Any received message resets the pending counter.
                synchronized (counterLock) {
                    pending = 0;
                }
            } catch (IOException ioex) {
                GameScreen.debugText   = "NP" + ioex.getMessage();
                // close sets state to 2, which ends the loop after this pass.
                close();
            } catch (Throwable e) {
                // Other errors leave state at 1, so the loop reads again from the same stream.
                GameScreen.debugText   = "NP"+ e.getMessage();
            }
        }
    }
    
    
    public final void enqueue(final Message m) {
        messageQueue.addElement(m);
    }
    
    /**
     * Takes and removes the first element under the queue's lock, which run also holds while
     * adding. Returns null when the queue is empty or null.
     */
    public final Message poll() {
        Message  m  = null;        
        if (messageQueue != null) {
            synchronized(messageQueue) {
                if (!messageQueue.isEmpty()) {
                    m = (Message)messageQueue.firstElement();
                    messageQueue.removeElement(m);
                    return m;
                }
            }
            return null;
        }
        return m;
    }
    
    public final void markPending() {
        synchronized (counterLock) {
            pending++;
        }
    }
    public final int getPending() {
        int  i = 0;
        synchronized (counterLock) {
            i = pending;
        }
        return i;
    }
}
