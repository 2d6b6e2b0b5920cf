/*
 * Runs a background thread that writes queued SaveRecords to a connection's data output stream in
 * FIFO order. It writes one record per pass and sleeps 10 ms between passes. After 500 passes
 * without a write it sends a keep-alive record. open must come first: it resets through close,
 * creates the queue and stream, sets state 1 and starts the thread. close, or any failure inside
 * run, sets state 2, which ends the loop. The queue is guarded by its own monitor.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public final class MessageSender extends Thread
{
	private byte state; //1:processing, 2:closing
	private Object lock;
	private Vector queue;
	private DataOutputStream out;
    private long lastSent;
    private long ticks;

    public MessageSender()
    {
    	this.state = 2; //2:closing
    	this.lock = new Object();
    	this.queue = null;
    	this.out = null;
    	this.lastSent = 0;
    	this.ticks = 0;
	}

    final public boolean open(final StreamConnection connection)
    {
    	// Clears any earlier stream, counters and queue before the new ones are set up.
    	this.close();
        try
		{
        	//open queue and stream
        	this.queue = new Vector();
    		this.out = ((OutputConnection)connection).openDataOutputStream();
    		if (this.out == null) return false;
    		//set flag and start run()
    		synchronized (this.lock)
    		{
    		this.state = 1; //1:processing
        	}
    		// The thread starts only after state is 1, because run exits at once on any other
    		// state.
    		super.start();
    		return true;
		}
        catch (final IOException e)
		{
        	this.out = null;
        	GameScreen.debugText = new StringBuffer().append("NS").append(e.getMessage()).toString();
		}
        return false;
	}

    final public void close()
    {
    	synchronized (this.lock)
    	{
    	// The stream is closed only while processing; closing an idle sender just resets its
    	// fields.
    	if (this.state == 1)
		{	
    		try { this.out.close(); } catch (final IOException e1){}
		}
    	this.lastSent = 0;
    	this.ticks = 0;
    	this.out = null;
    	this.state = 2; //2:closing
    	}
    	//clear the queue
		if (this.queue != null)
		{
			synchronized (this.queue)
			{
				this.queue = null;
			}
		}
	}

	final public void run()
    {
    	while (this.state == 1) //1:processing
        {
            try
            {
            	this.ticks++;
                boolean any;
                if (this.queue != null)
                { 
                	synchronized (this.queue)
                	{
                		any = !this.queue.isEmpty();
                	}
                }
                else
                {
                	any = false;
                }
                if (any)
                {
                	final SaveRecord write;
                    synchronized (this.queue)
                    {
                    	// The head record is only read here and is removed after write returns.
                    	write = (SaveRecord)this.queue.elementAt(0);
                    }
                    SaveRecord.write(this.out, write);
                    this.lastSent = this.ticks;
                    //dequeue items
                    synchronized (this.queue)
                    {
                		this.queue.removeElementAt(0);
                    }
                }
                else if (this.ticks > this.lastSent + 500) //send a keep-alive record after 500 idle ticks
                {
                    // ticks count loop passes, so with 10 ms sleeps, 500 idle passes take at least
                    // 5000 ms.
                    SaveRecord flush = new SaveRecord((byte)3);
                    SaveRecord.write(this.out, flush);
                    this.lastSent = this.ticks;
                }
                //CPU rest
                Thread.yield();
                Thread.sleep(10);
            }
            catch (final IOException e1)
            {
            	// On any failure the message is shown and the sender closes, which drops the queue
            	// with any unsent records, and the thread ends.
            	e1.printStackTrace();
            	GameScreen.debugText = e1.getMessage();
		    	this.close();
		    	return;
        	}   
            catch (final Throwable t1)
    		{
        		t1.printStackTrace();
        		GameScreen.debugText = t1.getMessage();
		    	this.close();
		    	return;
    		}
        }
    }

    final public void enqueue(final SaveRecord record)
    {
    	// Records enqueued while closed or before open() are dropped silently.
    	// A local copy, as close() may null the field meanwhile.
    	final Vector queue = this.queue;
    	if (queue != null && this.state == 1) //1:processing
    	{
            synchronized (queue)
            {
              queue.addElement(record);
            }
    	}
    }
}
