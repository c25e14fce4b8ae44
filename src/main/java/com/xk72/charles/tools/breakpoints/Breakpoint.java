/*
 * Holds one intercepted transaction while it is paused, plus flags that a waiting thread and the
 * editing window read. Listeners registered through the synchronized add and remove methods are
 * told whenever the changed flag is set. Transaction and index are fixed by the constructor, since
 * their setters are private.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.model.Transaction;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Breakpoint around one transaction and its index, with flags for changed, cancelled and resolved,
 * and listeners that are told when it changes.
 */
public class Breakpoint {
	private static int STATE_ACTIVE = 1;
	private static int STATE_PAUSED = 2;
	private transient EventListenerList listeners;
	private transient ChangeEvent changeEvent;
	private Transaction transaction;
	private boolean changed;
	private boolean cancelled;
	private boolean resolved;
	private int index;	
	
	public Breakpoint(Transaction transaction, int index) {
		this.index = index;
		this.transaction = transaction;
	}
	
	public final synchronized void addChangeListener(ChangeListener listener) {
		if (listeners == null)
			listeners = new EventListenerList();
		listeners.add(ChangeListener.class, listener);
	}

	public final synchronized void removeChangeListener(ChangeListener listener) {
		if (listeners != null) listeners.remove(ChangeListener.class, listener);
	}
	
	private void fireStateChanged() {
		if (listeners == null) return;
		Object[] l = listeners.getListenerList();
		// EventListenerList stores class and listener in alternating slots, so the loop steps back
		// by two from the last pair and reads the listener at i+1; one ChangeEvent is created on
		// first use and reused after that.
		for (int i = l.length - 2; i >= 0; i -= 2) {
			if ( l[i] == ChangeListener.class) {
				if (changeEvent == null) changeEvent = new ChangeEvent(this);
				((ChangeListener)l[i+1]).stateChanged(changeEvent);
			}
		}		
	}
	
	@Override
	public String toString() {
		return transaction != null ? transaction.toString():"未知";
	}
	
	public final boolean isChanged() {
		return changed;
	}

	public final void setChanged(boolean changed) {
		// The argument is not read: the flag only ever becomes true, and each call notifies
		// listeners.
		this.changed = true;
		fireStateChanged();
	}

	public final Transaction getTransaction() {
		return transaction;
	}

	private void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}
	
	public final int getIndex() {
		return index;
	}

	private void setIndex(int index) {
		this.index = index;
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	public final void setCancelled(boolean cancelled) {
		// As with setChanged, the flag is set to true whatever is passed, and no listener is told.
		this.cancelled = true;
	}

	/**
	 * Once released the proxy goes on with the transaction, so only a read-only view of it is
	 * left to show.
	 */
	public final boolean hasTransaction() {
		return changed;
	}

	public final boolean isResolved() {
		return resolved;
	}

	public final void setResolved(boolean resolved) {
		this.resolved = true;
	}

}
