/*
 * Hands a paused breakpoint to the breakpoints window, reusing the tool's open frame or else
 * creating one and attaching it to the main Charles window. With no main window, it marks the
 * breakpoint cancelled and changed and wakes any thread waiting on it.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.NoCharlesFrameException;

final class AddBreakpointTask implements Runnable {
	
	private Breakpoint entry;
	private BreakpointsTool tool;
	
	AddBreakpointTask(BreakpointsTool tool, Breakpoint entry) {
		this.tool = tool;
		this.entry = entry;
	}
	
	@Override
	public final void run() {
		if (tool.frame != null) {
			synchronized (tool.frame) {
				if (!tool.frame.isClosed()) {
					tool.frame.addBreakpoint(entry);
					return;					
				}
			}
		}
		
		// no open frame
		try {
			CharlesFrame frame = CharlesFrame.getInstance();
			// The new frame is stored on the tool so later breakpoints are added to it.
			tool.frame = new BreakpointsFrame();
			frame.addFrame(tool.frame);
			tool.frame.addBreakpoint(entry);
			frame.bringToFront();
		} catch (NoCharlesFrameException ex) {
			CharlesContext.getInstance().error("断点无法以无头模式触发: " + entry);
			// with no window to release it the request would wait for ever: let it go on unedited
			synchronized (entry) {
				entry.setCancelled(true);
				entry.setChanged(true);
				entry.notifyAll();
			}
		}		
	}
}
