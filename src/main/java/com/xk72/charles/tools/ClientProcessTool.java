/*
 * Provides the Client Process tool and the two static lookups its filter uses to map a client
 * socket to the name of its owning process. Each lookup starts an external command, drains its
 * error stream and parses its standard output line by line. It then waits for the exit code, logs
 * a warning if it is non-zero, and destroys the process. Any exception is logged and becomes a
 * null result, as does a run with no match, so callers only have to handle null.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.io.StreamDrainer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

public class ClientProcessTool extends AbstractSimpleFilterTool {

   private static final Logger LOGGER = Logger.getLogger("com.xk72.charles.tools.ClientProcessTool");

   private static int defaultOrder = 100;

   public ClientProcessTool() {
      super(CharlesContext.getInstance().getBundle().getString("tools.ClientProcess.name"));
   }

   @Override
   public KeyStroke getAccelerator() {
      return null;
   }

   @Override
   protected final CharlesToolFilter createFilter() {
      return new ClientProcessFilter(this);
   }

   @Override
   protected final String getBlurb() {
      return context.getBundle().getString("tools.ClientProcess.blurb");
   }

   @Override
   protected final String getHelp() {
      return context.getBundle().getString("tools.ClientProcess.help");
   }

   public static String findProcessForAddress(String addr) {
      String processName = null;
      try {
         final long start = System.currentTimeMillis();
         // +c 0 keeps the full command name, and -n, -l and -P keep hosts, users and ports
         // numeric, so the text compared against addr is in the same numeric form it was built in.
         String[] cmd = {"lsof", "+c", "0", "-i", "@" + addr, "-n", "-l", "-M", "-P", "-F", "cn"};
         Process process = Runtime.getRuntime().exec(cmd);
         try(BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            StreamDrainer.drain(process.getErrorStream());
            String line = r.readLine();
            while(line != null) {
               if(line.startsWith("c")) {
                  processName = line.substring(1);
               }
               else if(line.startsWith("n")) {
                  int index = line.indexOf(addr);
                  if(index != 1) {
                     line = r.readLine();
                     continue;
                  }
                  break;
               }
               line = r.readLine();
            }
            if(line == null) {
               processName = null;
            }
         }
         try {
            // Runs only after all output has been read; an interrupt is ignored and the name
            // already parsed is still returned.
            int exitCode = process.waitFor();
            if(exitCode != 0) {
               if(LOGGER.isLoggable(Level.WARNING))
                  LOGGER.warning("客户端可执行工具: lsof 退出状态为: " + exitCode);
            }
            if(LOGGER.isLoggable(Level.FINER))
               LOGGER.finer("lsof 退出状态为: " + exitCode + " took " + (System.currentTimeMillis() - start) + " ms");
         }
         catch(InterruptedException e) {
         }
         finally {
            // In finally so the child process is destroyed even when waitFor is interrupted.
            process.destroy();
         }
         return processName;
      }
      catch(Throwable t) {
         LOGGER.log(Level.WARNING, t.toString(), t);
         return null;
      }
   }

   /**
    * Runs netstat -nb for TCP and scans every row with exactly five whitespace-separated tokens,
    * using the second and third as local and foreign address. When both equal the arguments, the
    * following non-blank lines are joined with spaces. If the joined text is wrapped in square
    * brackets, they are removed, so [app.exe] becomes app.exe. Scanning goes on after a match, so
    * a later matching row replaces an earlier one; with no match the result stays null.
    */
   public static String findProcessForConnection(String address, String foreignAdress) {
      String processName = null;
      try {
         final long start = System.currentTimeMillis();
         String[] cmd = {"netstat", "-nb", "-p", "TCP"};
         Process process = Runtime.getRuntime().exec(cmd);
         try(BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            StreamDrainer.drain(process.getErrorStream());
            String line = r.readLine();
            while(line != null) {
               StringTokenizer tk;
               if((tk = new StringTokenizer(line)).countTokens() == 5) {
                  String tmp = tk.nextToken();
                  String laddr = tk.nextToken();
                  String faddr = tk.nextToken();
                  tmp = tk.nextToken();
                  tmp = tk.nextToken();
                  if(laddr.equals(address) && faddr.equals(foreignAdress)) {
                     StringBuffer sb = new StringBuffer();
                     // The inner loop leaves line on the blank separator or null, and the outer
                     // readLine below moves past it.
                     line = r.readLine();
                     while(line != null && line.trim().length() > 0) {
                        sb.append(line);
                        sb.append(" ");
                        line = r.readLine();
                     }
                     processName = sb.toString().trim();
                     if(processName.startsWith("[") && processName.endsWith("]"))
                        processName = processName.substring(1, processName.length() - 1);
                  }
               }
               line = r.readLine();
            }
         }
         try {
            int exitCode = process.waitFor();
            if(exitCode != 0) {
               if(LOGGER.isLoggable(Level.WARNING))
                  LOGGER.warning("客户端可执行工具: netstat 退出状态为: " + exitCode);
            }
            if(LOGGER.isLoggable(Level.FINER))
               LOGGER.finer("netstat 退出状态为: " + exitCode + " took " + (System.currentTimeMillis() - start) + " ms");
         }
         catch(InterruptedException e) {
         }
         process.destroy();
         return processName;
      }
      catch(Throwable t) {
         LOGGER.log(Level.WARNING, t.toString(), t);
         return null;
      }
   }
}
