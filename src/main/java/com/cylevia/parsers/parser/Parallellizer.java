/*
 * Runs a worker over every item of an array or collection on a fixed set of four threads. The
 * constructor snapshots the items into an array and creates the threads. work starts the threads
 * and blocks until all have ended, and may run only once per instance. The threads share a status
 * array and claim items while holding its lock. A worker that returns false marks its item for a
 * retry, which the same thread skips on its very next claim.
 */
package com.cylevia.parsers.parser;

import java.util.Collection;

public class Parallellizer<T> {
	
	/**
	 * The thread count does not depend on the item count. With fewer items than threads, the extra
	 * threads find nothing to claim and end at once.
	 */
	private static final int THREADS = 4;
	private Thread[] threads = new Thread[THREADS];
	private Object[] workBuffer;
	/**
	 * Indexes line up with workBuffer. Its own monitor is the lock that every thread holds while
	 * it claims an item.
	 */
	private int[] workStatus;
	/**
	 * Set by work, so that a second call throws instead of trying to restart threads that have
	 * already run.
	 */
	private boolean tainted = false;
	
	public interface ParallelWorker<T> {
		boolean work(T obj);
	}
	
	
	public Parallellizer(Collection<T> workBuffer, final ParallelWorker<T> worker) {
		this.workBuffer = workBuffer.toArray(); 
		init(worker);		
	}

	public Parallellizer(T[] workBuffer, final ParallelWorker<T> worker) {
		this.workBuffer = workBuffer;
		init(worker);
	}

	@SuppressWarnings("unchecked")
	private void init(final ParallelWorker<T> worker) {
		
		
		// All statuses start at 0, so every item is new before work begins.
		workStatus = new int[workBuffer.length];
		
		for (int i = 0; i < THREADS; i++) {
			threads[i] = new Thread(new Runnable() {
				public void run() {
					// Index this thread handled last. Skipping it on the next claim keeps a thread
					// from retrying its own failure back to back. For example, if only item 5 is
					// left and has just failed, that thread finds nothing and ends, leaving item 5
					// to any thread still running.
					int prevIdx = -1;
					while (true) {
						int workWith = -1;
						
						// status 0 = new, 1 = in progress, 2 = failed (retried later), 3 = done
						synchronized(workStatus) {
							// Passes status 0 then 2, so new items are always claimed before failed
							// ones are retried.
							for (int status = 0; status <= 2; status += 2) {
								for (int i = 0; i < workBuffer.length; i++) {
									if (workStatus[i] == status && prevIdx != i) {
										workStatus[i] = 1;
										workWith = i;
										break;
									}
								}
								
								if (workWith >= 0) {
									break;
								}
							}
						}
						
						// No claimable item was found, so this thread ends even if other items are
						// still in progress and may fail later.
						if (workWith < 0) {
							break;
						}
						
						// The cast is unchecked because items are held as Object[]. The worker
						// runs outside the lock, so items are processed in parallel.
						if (worker.work((T)workBuffer[workWith])) {
							workStatus[workWith] = 3;
						} else {
							workStatus[workWith] = 2;
						}
						
						prevIdx = workWith;
					}
				}
			});
		}
	}

	/**
	 * Starts all four threads, then blocks until every one has ended; a second call throws
	 * RuntimeException.
	 */
	public void work() {
		if (tainted) {
			throw new RuntimeException("Parallellizer has already run");
		}
		
		tainted = true;
		
		for (int i = 0; i < threads.length; i++) {
			threads[i].start();
		}

		// An interrupt while waiting is swallowed, and the loop moves on to join the next thread.
		for (int i = 0; i < threads.length; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException e) {
			}
		}
	}
	
	

	
	
	//	 Test 
	
	static class WorkState {
		int first, second;
		boolean done;
		WorkState(){}
		WorkState(int x, int y) { first = x; second = y; }
		void add(int a, int b) { first += a; second += b; }
	}
	/**
	 * Demo harness: ten rounds over the strings "0" to "99", each printing its elapsed time in
	 * milliseconds.
	 */
	public static void main(String[] args) {
		for (int j = 0; j < 10; j++) {
			String[] buf = new String[100];
			
			for (int i = 0; i < buf.length; i++) {
				buf[i] = "" + i;
			}

			final WorkState state = new WorkState();
			
			long t = System.currentTimeMillis();
			
			Parallellizer<String> pl = new Parallellizer<String>(buf, new ParallelWorker<String>() {
				public boolean work(String arg) {
					
					// Item "10" reports failure while state.done is false. done is set only when
					// an item "100" is processed, and the buffer built above holds "0" to "99".
					if (arg.equals("10")) {
						if (!state.done) return false;
					} else if (arg.equals("100")) {
						state.done = true;
					}
					
					
					// Allocates a million small objects to give each item measurable work.
					for (int i = 0; i < 1000000; i++) {
						new WorkState(1,2).add(3,4);
					}
					
					return true;
				}
			});
			
			pl.work();
			
			t = System.currentTimeMillis() - t;
			
			System.out.println("Completed in " + t + " ms");
		}
	}



	
}
